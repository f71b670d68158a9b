/*
 * Lists the schema violations the parsers detect. Each constant carries a fixed message that
 * VastException passes to XmlPullParserException as its text, while the constant itself stays
 * available through getError.
 */
package com.amazon.avod.ads.parser.parsers;

/**
 * The schema rules a VAST document can break, reported through
 * {@link com.amazon.avod.ads.parser.vast.VastException}.
 */
public enum VastError {
    COMPANION_MULTIPLE_CHILD_TAGS("A Companion must hold exactly one of StaticResource, IFrameResource or HTMLResource"),
    CREATIVE_EXCESS_CHILD_TAGS("A Creative must hold exactly one of Linear, NonLinearAds or CompanionAds"),
    RESOURCE_MISSING("An Icon or NonLinear must hold one of StaticResource, IFrameResource or HTMLResource"),
    AD_MISSING_CONTENT("An Ad must hold an InLine or a Wrapper"),
    WRAPPER_MISSING_AD_TAG_URI("A Wrapper must hold a VASTAdTagURI"),
    ROOT_ELEMENT_MISSING("The document has no VAST or VMAP root element");

    /**
     * A fixed text per constant, set once by the constructor and never changed.
     */
    private final String mMessage;

    VastError(final String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
