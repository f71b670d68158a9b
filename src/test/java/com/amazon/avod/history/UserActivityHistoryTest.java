/*
 * Writes watched titles through the user activity history writer and reads them back through its
 * reader, for a signed-in test identity. initializeHistory resets and starts, in order, the config
 * registry, storage, identity and history provider, so each test begins with a fresh database.
 * Each test waits on a CountDownLatch counted down by a UserActivityWatcher listener before
 * reading back. The first test checks that one title's fields survive the round trip. The second
 * checks that a timestamp refresh between two updates does not bring back the older watched
 * position.
 */
package com.amazon.avod.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.SignedInTestIdentity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A watched title is written to the user activity history database for the signed-in user, its
 * listeners are told, and it is read back among the most recent titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserActivityHistoryTest {

    /**
     * Clears the singletons that initializeHistory replaced, so the next test's identity and
     * provider are built anew.
     */
    @After
    public void tearDown() {
        Identity.resetInstance();
        UserActivityHistoryProvider.resetInstance();
    }

    /** The configuration, storage, signed-in identity and history provider that the history needs. */
    private static void initializeHistory() {
        final Application app = RuntimeEnvironment.getApplication();
        // Config and storage come first, and the provider is initialized last, after the identity
        // it keys entries to.
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(app);
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        Identity.setInstance(new SignedInTestIdentity());
        UserActivityHistoryProvider.resetInstance();
        UserActivityHistoryProvider.getInstance().initialize(app);
    }

    @Test
    public void watchedTitleIsStoredAndReadBackAsMostRecent() throws Exception {
        initializeHistory();
        final CountDownLatch added = new CountDownLatch(1);
        // One countdown for each notification the watcher sends, whatever the item.
        UserActivityWatcher.getInstance().addListener((item, userId) -> added.countDown());

        UserActivityHistoryProvider.getInstance().getWriter().updateEntry(
                LauncherItem.newBuilder(LauncherItem.UpdateReason.SYSTEM_QUERY, "amzn1.dv.gti.1", ContentType.MOVIE,
                        "A Movie", SignedInTestIdentity.ACCOUNT_ID)
                        .setImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE, "https://images.test/a.jpg")
                        .setWatchedPositionMillis(60000L)
                        .setShowInLauncher(true)
                        .build(),
                LauncherItem.UpdateReason.SYSTEM_QUERY, null);
        // Reading only after the listener fires means the write is expected to be visible; a
        // missed notification fails within ten seconds.
        assertTrue(added.await(10, TimeUnit.SECONDS));

        // At most five titles are asked for, and one was written, so one comes back.
        final List<LauncherItem> recent = UserActivityHistoryProvider.getInstance().getReader().getMostRecentTitles(5);
        assertEquals(1, recent.size());
        final LauncherItem item = recent.get(0);
        assertEquals("amzn1.dv.gti.1", item.getAsin());
        assertEquals("A Movie", item.getTitle());
        assertEquals("https://images.test/a.jpg", item.getImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE));
        assertEquals(Long.valueOf(60000L), item.getWatchedPositionMillis().get());
        assertTrue(item.getShowInLauncher());
    }

    @Test
    public void timestampRefreshDoesNotUndoALaterUpdate() throws Exception {
        initializeHistory();
        // Three notifications are awaited: two updateEntry calls and one updateTimestamp.
        final CountDownLatch written = new CountDownLatch(3);
        UserActivityWatcher.getInstance().addListener((item, userId) -> written.countDown());
        final UserActivityHistory writer = UserActivityHistoryProvider.getInstance().getWriter();
        // The same builder is reused, so the second build differs from the first only in the
        // watched position.
        final LauncherItem.Builder movie = LauncherItem.newBuilder(LauncherItem.UpdateReason.SYSTEM_QUERY,
                "amzn1.dv.gti.2", ContentType.MOVIE, "A Movie", SignedInTestIdentity.ACCOUNT_ID);

        writer.updateEntry(movie.setWatchedPositionMillis(1000L).build(), LauncherItem.UpdateReason.SYSTEM_QUERY, null);
        // The refresh is keyed by the title's id alone and carries no watched position.
        writer.updateTimestamp(LauncherItem.UpdateReason.SYSTEM_QUERY, null, "amzn1.dv.gti.2");
        writer.updateEntry(movie.setWatchedPositionMillis(90000L).build(), LauncherItem.UpdateReason.SYSTEM_QUERY, null);
        assertTrue(written.await(10, TimeUnit.SECONDS));

        final List<LauncherItem> recent = UserActivityHistoryProvider.getInstance().getReader().getMostRecentTitles(5);
        // 90000 is the last position written, so it must win over 1000 even with the refresh in
        // between.
        assertEquals(Long.valueOf(90000L), recent.get(0).getWatchedPositionMillis().get());
    }
}
