package com.amazon.avod.playbackclient.live;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Translate the language code mapping configuration from a stream manifest into
 * representations used throughout the app.
 */
public class LiveLanguageTransformer {

    /**
     * Every subtitle built by transformToSubtitles shares this URL value, and DFXP is its format.
     */
    private static final String NO_URL = "";
    private static final String DFXP = SubtitleFormat.DFXP.name();

    private final LiveLanguageConfig mLiveLanguageConfig;

    public LiveLanguageTransformer() {
        this(LiveLanguageConfig.getInstance());
    }

    /* Package */ LiveLanguageTransformer(@Nonnull final LiveLanguageConfig liveLanguageConfig) {
        mLiveLanguageConfig = Preconditions.checkNotNull(liveLanguageConfig, "liveLanguageConfig");
    }

    /**
     * Transform a set of language tags to a list of subtitles.
     */
    public ImmutableList<Subtitle> transformToSubtitles(@Nonnull final Set<String> languageTags) {
        final Map<String, String> manifestToLanguageCodeMap =
                mLiveLanguageConfig.getLanguageCodeMapping();

        final Map<String, String> manifestToDisplayMap = mLiveLanguageConfig.getDisplayNameMapping();

        // Turns one manifest tag into a dialog subtitle. It returns null when the tag is null or
        // lacks either a language code or a display name. Both maps are looked up by the
        // lower-cased tag, so only lower-case keys can ever match.
        final Function<String, Subtitle> toSubtitle = new Function<String, Subtitle>() {
            @Override
            public Subtitle apply(final String manifestCode) {
                if (manifestCode == null) {
                    return null;
                }

                final String lowerCasedManifestCode = manifestCode.toLowerCase();
                final String languageCode = manifestToLanguageCodeMap.get(lowerCasedManifestCode);
                final String displayName = manifestToDisplayMap.get(lowerCasedManifestCode);

                if (languageCode == null || displayName == null) {
                    return null;
                }

                // The language code is lower-cased as well, the same form
                // transformManifestCodeToLanguageCode returns for that tag.
                return new Subtitle(displayName, languageCode.toLowerCase(), NO_URL,
                        SubtitleType.SUBTITLE.name(), SubtitleSubtype.DIALOG.name(), DFXP,
                        null, false);
            }
        };

        final Predicate<Subtitle> NOT_NULL = Predicates.notNull();

        // Null and unmapped tags are dropped instead of failing the whole list. Order follows the
        // set's iteration order, and an empty set gives an empty list.
        return FluentIterable.from(languageTags).transform(toSubtitle).filter(NOT_NULL).toList();
    }

    /**
     * Transform a language code from the avod common library to a manifest code.
     *
     * @param languageCode The language code being transformed.
     *
     * @return A manifest code or null if a mapping does not exist.
     */
    @Nullable
    public String transformLanguageCodeToManifestCode(@Nonnull final String languageCode) {
        Preconditions.checkNotNull(languageCode, "languageCode");

        // inverse() makes this a Guava BiMap, so each language code maps back to exactly one
        // manifest code. The lookup uses the lower-cased language code, so only lower-case values
        // in the mapping can be found.
        final Map<String, String> languageCodeToManifestCodeMapping =
                mLiveLanguageConfig.getLanguageCodeMapping().inverse();

        final String manifestCode = languageCodeToManifestCodeMapping.get(languageCode.toLowerCase());

        // Lower-cased so the result has the same form the other transforms produce for manifest
        // codes.
        return null == manifestCode ? null : manifestCode.toLowerCase();
    }

    /**
     * Transform a manifest code to a common library language code.
     *
     * From:
     * <code><![CDATA[
     *     <provider id="language-codes">
     *         <provider name="java.util.Map">
     *             <entry key="ar">ar-ma</entry>
     *             <entry key="da">da-dk</entry>
     *             <entry key="de">de-de</entry>
     *             <entry key="en">en-us</entry>
     *             ...
     *             <entry key="tr">tr-tr</entry>
     *         </provider>
     *     </provider>
     * ]]></code>
     * Use the entry key, i.e. de, as the input parameter and you will receive de-de returned.
     *
     * @param manifestCode The code from the manifest being transformed.
     *
     * @return The common library language code or null if a mapping does not exist.
     */
    @Nullable
    public String transformManifestCodeToLanguageCode(@Nonnull final String manifestCode) {
        Preconditions.checkNotNull(manifestCode, "manifestCode");

        // Input case makes no difference: DE and de both look up de, and the result, e.g. de-de,
        // is lower-cased.
        final String languageCode =
                mLiveLanguageConfig.getLanguageCodeMapping().get(manifestCode.toLowerCase());

        return null == languageCode ? null : languageCode.toLowerCase();
    }

    /**
     * Transform a manifest code to a display name.
     *
     * From:
     * <code><![CDATA[
     *     <provider id="display-names">
     *         <provider name="java.util.Map">
     *             <entry key="ar">العربية</entry>
     *             <entry key="da">Dansk</entry>
     *             <entry key="de">Deutsch</entry>
     *             <entry key="en">English</entry>
     *             ...
     *             <entry key="tr">Türkçe</entry>
     *         </provider>
     *     </provider>
     * ]]></code>
     * Use the entry key, i.e. de, as the input parameter and you will receive "Deutsch" returned.
     *
     * @param manifestCode The code from the manifest being transformed.
     *
     * @return The display name or null if a mapping does not exist.
     */
    @Nullable
    public String transformManifestCodeToDisplayName(@Nonnull final String manifestCode) {
        Preconditions.checkNotNull(manifestCode, "manifestCode");

        final String displayName =
                mLiveLanguageConfig.getDisplayNameMapping().get(manifestCode.toLowerCase());

        return null == displayName ? null : displayName;
    }
}
