/*
 * Checks how subtitles are chosen, from stored preferences through to the picker. Preferences
 * written through the subtitle config are read back with the font scale moved to an offered size.
 * The language picker then ranks candidate subtitles against the stored preference. The first test
 * shows that a type match outranks an exact tag match, but that a language match outranks a type
 * match alone. The second test shows that the region part of a tag is not read as a language.
 */
package com.amazon.avod.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;
import android.app.Application;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.SubtitleLanguagePicker;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguagePreference;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Subtitle selection: the user's preferences are stored in the subtitle config (the font size kept
 * to a size the view offers) and the picker chooses the available subtitle that fits them best,
 * a matching type counting more than the full language tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleSelectionTest {

    @Test
    public void storedPreferencesPickTheBestFittingSubtitle() {
        // The registry is a singleton. Resetting it and initializing it with this test's
        // application keeps preferences stored by the other test out of this one, and it must
        // happen before the subtitle config singleton is touched.
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        final SubtitleConfig config = SubtitleConfig.getInstance();

        final SubtitlePreferences preferences = config.getSubtitlePreferences();
        preferences.setSubtitlesEnabled(true);
        preferences.setLanguageCode("pt-BR");
        preferences.setSubtitleType(SubtitleType.SUBTITLE);
        // 137 is not an offered scale, so the stored value read back below is 125.
        preferences.setFontScaleInPercent(137);
        config.setSubtitlePreferences(preferences);

        final SubtitlePreferences stored = config.getSubtitlePreferences();
        assertTrue(stored.areSubtitlesEnabled());
        assertEquals(125, stored.getFontScaleInPercent());

        final SubtitleLanguage brazilianCaptions = language("pt-BR", SubtitleType.CAPTION);
        final SubtitleLanguage portugueseSubtitles = language("pt-PT", SubtitleType.SUBTITLE);
        final SubtitleLanguage english = language("en-US", SubtitleType.SUBTITLE);
        // Both lookups pass the stored preference (pt-BR, SUBTITLE). When pt-PT subtitles are
        // present they win over pt-BR captions, because type counts more than the full tag.
        // Without them, the pt-BR captions win over en-US subtitles, which match only the type.
        final SubtitleLanguagePicker picker = new SubtitleLanguagePicker("en-US", config);

        assertEquals(portugueseSubtitles,
                picker.getBestMatch(ImmutableList.of(english, brazilianCaptions, portugueseSubtitles), stored.getLanguage()));
        assertEquals(brazilianCaptions,
                picker.getBestMatch(ImmutableList.of(english, brazilianCaptions), stored.getLanguage()));
    }

    /** Spanish for Argentina ("es-AR") picks the Spanish subtitle, not the Arabic ("ar") one listed first. */
    @Test
    public void regionOfTheTagIsNoLanguage() {
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        final SubtitleLanguage arabic = language("ar-EG", SubtitleType.SUBTITLE);
        final SubtitleLanguage spanish = language("es-ES", SubtitleType.SUBTITLE);
        assertEquals(spanish, new SubtitleLanguagePicker("en-US", SubtitleConfig.getInstance()).getBestMatch(
                ImmutableList.of(arabic, spanish), new SubtitleLanguagePreference("es-AR", SubtitleType.SUBTITLE)));
    }

    /**
     * Only the language code and the type vary between the options built here; every other field
     * of the Subtitle is the same for all of them.
     */
    private static SubtitleLanguage language(final String languageCode, final SubtitleType type) {
        return new SubtitleLanguage(new Subtitle(languageCode, languageCode, "", type.name(), "DIALOG", "DFXP", null, false));
    }
}
