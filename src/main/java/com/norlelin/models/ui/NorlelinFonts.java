/*
 * Describes a font by name plus optional style, size and color. Each constructor overload fills
 * one more of these, in that order.
 */
package com.norlelin.models.ui;

public class NorlelinFonts {

    /**
     * Style codes are plain int constants, so fontStyle accepts any int and nothing checks it
     * against these three.
     */
    public static final int STYLE_BOLD=101;
    public static final int STYLE_REGULAR=100;
    public static final int STYLE_ITALIC=102;

    private String fontName="";
    private int fontStyle=STYLE_REGULAR;
    /**
     * -1 is the value left in size and color when a shorter constructor omits them.
     */
    private int fontSize=-1;
    private int fontColor=-1;

    public NorlelinFonts(String fontName){
        this.fontName=fontName;
    }

    public NorlelinFonts(String fontName,int fontStyle){
        this.fontName=fontName;
        this.fontStyle=fontStyle;
    }


    public NorlelinFonts(String fontName,int fontStyle,int fontSize){
        this.fontName=fontName;
        this.fontStyle=fontStyle;
        this.fontSize=fontSize;
    }

    public NorlelinFonts(String fontName,int fontStyle,int fontSize,int fontColor){
        this.fontName=fontName;
        this.fontStyle=fontStyle;
        this.fontSize=fontSize;
        this.fontColor=fontColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }
}
