/*
 * Under Robolectric, sets up the Sye client for the test application, creates a player for a built
 * Activity, and plays a live channel while recording each state change and each reported error as
 * a string in one list. It then checks that the player is Playing on that channel straight away,
 * and that stopping it leaves exactly three transitions in order with no error entries. Finally it
 * checks that ShadowNativeSyeAPI.sInitializedFor holds the application's package name.
 */
package com.valvovik.sye.standin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.amazon.avod.playback.sye.SyeInitializer;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyePlayerConfig;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Live playback reaches the native player stand-in and reports its states.
 */
@RunWith(RobolectricTestRunner.class)
public class SyeStandInPlayerTest {

    @Test
    public void playsALiveChannelAndReportsItsStates() {
        SyeInitializer.setup(RuntimeEnvironment.getApplication(), new SyeAPIConfig());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        final ISyePlayer player = SyeAPI.createPlayer(new SyeSystem(new SyeFrontend("http://127.0.0.1:1", "token")),
                new SyePlayerConfig(), activity, new IErrorListener() {
                    @Override
                    public void onError(final SyePlayerError code, final String description) {
                        // Errors go into the same list as transitions, so the exact-list check
                        // after stop also fails if any error was reported.
                        events.add("error " + code);
                    }

                    @Override
                    public void onErrorRetry(final SyePlayerError code, final String description, final int retryInMillis) {
                    }
                });
        // Each transition is stored as "from->to"; the expected first entry starts from Stopped,
        // so the new player must begin in Stopped.
        player.addListener((from, to) -> events.add(from + "->" + to));

        player.playFromLive("channel-1");
        // Checked right after playFromLive with no waiting, so in this setup the player must reach
        // Playing before that call returns.
        assertEquals(SyePlayerState.Playing, player.getPlayerState());
        assertEquals("channel-1", player.getCurrentChannelId());

        player.stop();
        assertEquals(List.of("Stopped->Loading", "Loading->Playing", "Playing->Stopped"), events);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), ShadowNativeSyeAPI.sInitializedFor);
    }
}
