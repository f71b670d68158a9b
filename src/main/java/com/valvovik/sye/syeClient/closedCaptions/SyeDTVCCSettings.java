/*
 * Holds a set of caption display settings in which each of twelve attributes pairs a value with a
 * flag saying whether the caller chose it. Every typed setter stores the value and raises its
 * flag, while the matching setXOverrided method changes only the flag, so a value can be kept but
 * left out. toJson emits just the flagged attributes, writing enums as their integer codes.
 * toStringValues writes all twelve value and flag pairs in a fixed order. The copy constructor
 * copies both values and flags, so one instance can start from another.
 */
package com.valvovik.sye.syeClient.closedCaptions;

import com.valvovik.sye.syeClient.generated.enums.cEA708.AspectRatio;
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle;
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle;
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity;
import com.valvovik.sye.syeClient.generated.enums.cEA708.PenSize;
import com.valvovik.sye.syeClient.generated.enums.cEA708.SafeTitleArea;

import org.json.JSONException;
import org.json.JSONObject;

public class SyeDTVCCSettings {
    /**
     * Colors are plain ints with no range check here; an unset color stays 0 with its flag false,
     * so toJson leaves it out even though its getter returns 0.
     */
    private int windowFillColor;
    private boolean windowFillColorOverrided;
    /**
     * Enum fields start at non-null defaults so toStringValues, which calls getValue on each,
     * works on a fresh instance; passing null to a typed setter makes both toJson (since the flag
     * is raised) and toStringValues throw NullPointerException.
     */
    private Opacity windowOpacity = Opacity.Transparent;
    private boolean windowOpacityOverrided;
    private int textBackgroundColor;
    private boolean textBackgroundColorOverrided;
    private Opacity textBackgroundOpacity = Opacity.Transparent;
    private boolean textBackgroundOpacityOverrided;
    private int textColor;
    private boolean textColorOverrided;
    private Opacity textOpacity = Opacity.Solid;
    private boolean textOpacityOverrided;
    private int textEdgeColor;
    private boolean textEdgeColorOverrided;
    private EdgeStyle textEdgeStyle = EdgeStyle.None;
    private boolean textEdgeStyleOverrided;
    private FontStyle fontStyle = FontStyle.Default;
    private boolean fontStyleOverrided;
    private PenSize penSize = PenSize.Standard;
    private boolean penSizeOverrided;
    private SafeTitleArea safeTitleArea = SafeTitleArea.Percent_80;
    private boolean safeTitleAreaOverrided;
    private AspectRatio aspectRatio = AspectRatio.Aspect_4_3;
    private boolean aspectRatioOverrided;

    /**
     * Leaves every attribute at its field default with all twelve flags false, so toJson returns
     * "{}".
     */
    public SyeDTVCCSettings() {}

    /**
     * Copies all twenty-four fields one by one; a new attribute needs both its value and its flag
     * added here, or copies will reset it to the default.
     */
    public SyeDTVCCSettings(SyeDTVCCSettings source) {
        // A null source gives the same state as the no-argument constructor instead of throwing.
        if(source == null){
            return;
        }
        windowFillColor = source.windowFillColor;
        windowFillColorOverrided = source.windowFillColorOverrided;
        windowOpacity = source.windowOpacity;
        windowOpacityOverrided = source.windowOpacityOverrided;
        textBackgroundColor = source.textBackgroundColor;
        textBackgroundColorOverrided = source.textBackgroundColorOverrided;
        textBackgroundOpacity = source.textBackgroundOpacity;
        textBackgroundOpacityOverrided = source.textBackgroundOpacityOverrided;
        textColor = source.textColor;
        textColorOverrided = source.textColorOverrided;
        textOpacity = source.textOpacity;
        textOpacityOverrided = source.textOpacityOverrided;
        textEdgeColor = source.textEdgeColor;
        textEdgeColorOverrided = source.textEdgeColorOverrided;
        textEdgeStyle = source.textEdgeStyle;
        textEdgeStyleOverrided = source.textEdgeStyleOverrided;
        fontStyle = source.fontStyle;
        fontStyleOverrided = source.fontStyleOverrided;
        penSize = source.penSize;
        penSizeOverrided = source.penSizeOverrided;
        safeTitleArea = source.safeTitleArea;
        safeTitleAreaOverrided = source.safeTitleAreaOverrided;
        aspectRatio = source.aspectRatio;
        aspectRatioOverrided = source.aspectRatioOverrided;
    }

    /**
     * Getters return the stored value whether or not its flag is set; use the matching
     * isXOverrided method to tell a chosen value from a default.
     */
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }


    public FontStyle getFontStyle() {
        return fontStyle;
    }


    public PenSize getPenSize() {
        return penSize;
    }


    public SafeTitleArea getSafeTitleArea() {
        return safeTitleArea;
    }


    public int getTextBackgroundColor() {
        return textBackgroundColor;
    }


    public Opacity getTextBackgroundOpacity() {
        return textBackgroundOpacity;
    }


    public int getTextColor() {
        return textColor;
    }


    public int getTextEdgeColor() {
        return textEdgeColor;
    }

    public EdgeStyle getTextEdgeStyle() {
        return textEdgeStyle;
    }


    public Opacity getTextOpacity() {
        return textOpacity;
    }


    public int getWindowFillColor() {
        return windowFillColor;
    }


    public Opacity getWindowOpacity() {
        return windowOpacity;
    }



    /**
     * Flag getters report whether the attribute will be written by toJson.
     */
    public boolean isAspectRatioOverrided() {
        return aspectRatioOverrided;
    }

    public boolean isFontStyleOverrided() {
        return fontStyleOverrided;
    }


    public boolean isPenSizeOverrided() {
        return penSizeOverrided;
    }

    public boolean isSafeTitleAreaOverrided() {
        return safeTitleAreaOverrided;
    }


    public boolean isTextBackgroundColorOverrided() {
        return textBackgroundColorOverrided;
    }


    public boolean isTextBackgroundOpacityOverrided() {
        return textBackgroundOpacityOverrided;
    }

    public boolean isTextColorOverrided() {
        return textColorOverrided;
    }

    public boolean isTextEdgeColorOverrided() {
        return textEdgeColorOverrided;
    }

    public boolean isTextEdgeStyleOverrided() {
        return textEdgeStyleOverrided;
    }

    public boolean isTextOpacityOverrided() {
        return textOpacityOverrided;
    }


    public boolean isWindowFillColorOverrided() {
        return windowFillColorOverrided;
    }

    public boolean isWindowOpacityOverrided() {
        return windowOpacityOverrided;
    }

    /**
     * Each typed setter both stores the value and marks it chosen; calling
     * setAspectRatioOverrided(false) afterwards keeps the value but drops it from the JSON.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        this.aspectRatioOverrided = true;
    }

    /**
     * Flag setters touch only the flag: setting it true without calling the value setter first
     * makes toJson emit the field default, here Aspect_4_3 written as its code 1.
     */
    public void setAspectRatioOverrided(boolean aspectRatioOverrided) {
        this.aspectRatioOverrided = aspectRatioOverrided;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
        this.fontStyleOverrided = true;
    }

    public void setFontStyleOverrided(boolean fontStyleOverrided) {
        this.fontStyleOverrided = fontStyleOverrided;
    }

    public void setPenSize(PenSize penSize) {
        this.penSize = penSize;
        this.penSizeOverrided = true;
    }

    public void setPenSizeOverrided(boolean penSizeOverrided) {
        this.penSizeOverrided = penSizeOverrided;
    }

    public void setSafeTitleArea(SafeTitleArea safeTitleArea) {
        this.safeTitleArea = safeTitleArea;
        this.safeTitleAreaOverrided = true;
    }

    public void setSafeTitleAreaOverrided(boolean safeTitleAreaOverrided) {
        this.safeTitleAreaOverrided = safeTitleAreaOverrided;
    }

    public void setTextBackgroundColor(int textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
        this.textBackgroundColorOverrided = true;
    }

    public void setTextBackgroundColorOverrided(boolean textBackgroundColorOverrided) {
        this.textBackgroundColorOverrided = textBackgroundColorOverrided;
    }

    public void setTextBackgroundOpacity(Opacity textBackgroundOpacity) {
        this.textBackgroundOpacity = textBackgroundOpacity;
        this.textBackgroundOpacityOverrided = true;
    }

    public void setTextBackgroundOpacityOverrided(boolean textBackgroundOpacityOverrided) {
        this.textBackgroundOpacityOverrided = textBackgroundOpacityOverrided;
    }

    /**
     * Color setters accept any int; setTextColor(0xFF0000) stores 16711680 and flags it, so toJson
     * then contains "textColor":16711680.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textColorOverrided = true;
    }

    public void setTextColorOverrided(boolean textColorOverrided) {
        this.textColorOverrided = textColorOverrided;
    }

    public void setTextEdgeColor(int textEdgeColor) {
        this.textEdgeColor = textEdgeColor;
        this.textEdgeColorOverrided = true;
    }

    public void setTextEdgeColorOverrided(boolean textEdgeColorOverrided) {
        this.textEdgeColorOverrided = textEdgeColorOverrided;
    }

    public void setTextEdgeStyle(EdgeStyle textEdgeStyle) {
        this.textEdgeStyle = textEdgeStyle;
        this.textEdgeStyleOverrided = true;
    }

    public void setTextEdgeStyleOverrided(boolean textEdgeStyleOverrided) {
        this.textEdgeStyleOverrided = textEdgeStyleOverrided;
    }

    public void setTextOpacity(Opacity textOpacity) {
        this.textOpacity = textOpacity;
        this.textOpacityOverrided = true;
    }

    public void setTextOpacityOverrided(boolean textOpacityOverrided) {
        this.textOpacityOverrided = textOpacityOverrided;
    }

    public void setWindowFillColor(int windowFillColor) {
        this.windowFillColor = windowFillColor;
        this.windowFillColorOverrided = true;
    }

    public void setWindowFillColorOverrided(boolean windowFillColorOverrided) {
        this.windowFillColorOverrided = windowFillColorOverrided;
    }

    public void setWindowOpacity(Opacity windowOpacity) {
        this.windowOpacity = windowOpacity;
        this.windowOpacityOverrided = true;
    }

    public void setWindowOpacityOverrided(boolean windowOpacityOverrided) {
        this.windowOpacityOverrided = windowOpacityOverrided;
    }

    /**
     * Builds a JSONObject holding only the attributes whose flag is true, keyed by field name;
     * enum attributes are written as their getValue integer, not their name. For example, a fresh
     * instance after setTextColor(0xFF0000) and setAspectRatio(AspectRatio.Aspect_16_9) yields
     * textColor 16711680 and aspectRatio 0 and nothing else. Key order in the returned string is
     * decided by JSONObject, not by the order of the checks below.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        if(windowFillColorOverrided){
            object.put("windowFillColor", windowFillColor);
        }
        if(windowOpacityOverrided){
            object.put("windowOpacity", windowOpacity.getValue());
        }
        if(textBackgroundColorOverrided){
            object.put("textBackgroundColor", textBackgroundColor);
        }
        if(textBackgroundOpacityOverrided){
            object.put("textBackgroundOpacity", textBackgroundOpacity.getValue());
        }
        if(textColorOverrided){
            object.put("textColor", textColor);
        }
        if(textOpacityOverrided){
            object.put("textOpacity", textOpacity.getValue());
        }
        if(textEdgeColorOverrided){
            object.put("textEdgeColor", textEdgeColor);
        }
        if(textEdgeStyleOverrided){
            object.put("textEdgeStyle", textEdgeStyle.getValue());
        }
        if(fontStyleOverrided){
            object.put("fontStyle", fontStyle.getValue());
        }
        if(penSizeOverrided){
            object.put("penSize", penSize.getValue());
        }
        if(safeTitleAreaOverrided){
            object.put("safeTitleArea", safeTitleArea.getValue());
        }
        if(aspectRatioOverrided){
            object.put("aspectRatio", aspectRatio.getValue());
        }
        // Returns "{}" when no flag is set.
        return object.toString();
    }

    /**
     * Serialises every attribute regardless of its flag as value:flag pairs joined by commas, in
     * the same order as toJson's checks, with a comma after the last pair too. Colors appear as
     * decimal ints and enums as their codes. For example, a fresh instance after
     * setWindowFillColor(5) starts with "5:1," and ends with "1:0," for the default aspect ratio,
     * whose code is 1.
     */
    public String toStringValues() {
        // The true branch is the string "1" and the false branch the int 0; string concatenation
        // turns both into one digit, so each pair reads like "5:1" or "0:0".
        return windowFillColor + ":" + (windowFillColorOverrided ? "1" : 0) + "," +
        windowOpacity.getValue() + ":" + (windowOpacityOverrided ? "1" : 0) + "," +
        textBackgroundColor + ":" + (textBackgroundColorOverrided ? "1" : 0) + "," +
        textBackgroundOpacity.getValue() + ":" + (textBackgroundOpacityOverrided ? "1" : 0) + "," +
        textColor + ":" + (textColorOverrided ? "1" : 0) + "," +
        textOpacity.getValue() + ":" + (textOpacityOverrided ? "1" : 0) + "," +
        textEdgeColor + ":" + (textEdgeColorOverrided ? "1" : 0) + "," +
        textEdgeStyle.getValue() + ":" + (textEdgeStyleOverrided ? "1" : 0) + "," +
        fontStyle.getValue() + ":" + (fontStyleOverrided ? "1" : 0) + "," +
        penSize.getValue() + ":" + (penSizeOverrided ? "1" : 0) + "," +
        safeTitleArea.getValue() + ":" + (safeTitleAreaOverrided ? "1" : 0) + "," +
        aspectRatio.getValue() + ":" + (aspectRatioOverrided ? "1" : 0) + ",";
    }

}
