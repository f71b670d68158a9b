package com.amazon.avod.playback.renderer.visualon;

/**
 * How the VisualOn renderer decodes; the native side knows each type by its number.
 */
public enum VisualOnRendererType {
    SOFTWARE(0),
    HARDWARE(1);

    private final int mType;

    VisualOnRendererType(final int type) {
        mType = type;
    }

    public int getTypeAsInt() {
        return mType;
    }
}
