/*
 * Checks the MP4 fragment parser's validation on a generated video fragment, both whole and
 * truncated. Robolectric instruments the parser's package. The parser gets a native library loader
 * whose waitForInitialization returns true immediately, so no native libraries are waited for.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.smoothstream.dash.standin.Mp4TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The fragment check of downloaded fragments, on the MP4 fragment parser's test-side stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon.avod.content.smoothstream")
public class Mp4FragmentValidationTest {
    @Test
    public void aFragmentCutShortPassesTheHeaderCheckButNotTheSampleCheck() throws Exception {
        final Mp4FragmentParser parser = new Mp4FragmentParser(new PlaybackNativeLibrariesLoader(new MediaSystemSharedContext()) {
            @Override
            public boolean waitForInitialization() {
                return true;
            }
        });
        final SlowGrowingDirectBuffer buffer = new SlowGrowingDirectBuffer(1024);
        final byte[] fragment = Mp4TestMedia.videoFragment(1, 0, 4, 3000, 1000);
        // The fragment has 4 samples of 1000 bytes each, so cutting 2000 bytes drops the last two
        // samples while the moof and mdat header stay whole.
        final int cut = fragment.length - 2000;

        assertTrue(parser.validate(fragment, 0, fragment.length, false, true, buffer));
        // With the fourth argument true the cut fragment is accepted, but with it false the same
        // cut fragment is rejected, while the whole fragment passes with false.
        assertTrue(parser.validate(fragment, 0, cut, true, true, buffer));
        assertFalse(parser.validate(fragment, 0, cut, false, true, buffer));
    }
}
