package com.amazon.avod.media

/**
 * Defines the various audio stream formats, in the order in which audio streams are sorted.
 *
 * fourCC: the code that identifies the stream format in manifests (compared ignoring case)
 */
enum class AudioStreamType(val fourCC: String) {
    /** AAC low complexity */
    AACL("AACL"),
    /** High efficiency AAC */
    AACH("AACH"),
    /** High efficiency AAC version 2 */
    AACHV2("AACP"),
    /** Dolby Digital Plus */
    DDP("EC-3"),
    /** Dolby Atmos carried in Dolby Digital Plus; reported as DDP to the renderers */
    ATMOS("ATMO");

    companion object {
        /**
         * @return the type whose fourCC matches, ignoring case; null for an unknown or missing code.
         */
        fun fromFourCC(fourCC: String?): AudioStreamType? =
            if (fourCC == null) null else values().firstOrNull { it.fourCC.equals(fourCC, ignoreCase = true) }
    }
}
