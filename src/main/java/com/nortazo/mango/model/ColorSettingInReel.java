/*
 * Carries the same four int colors and gradient flag as ColorSetting, but without a selected flag,
 * and the two types share no supertype, so converting between them means copying each field. As
 * with ColorSetting, new ColorSettingInReel(color) leaves the other three colors at 0 and
 * colorGradient false.
 */
package com.nortazo.mango.model;

/**
 * Colors of a card in the book reel.
 */
public class ColorSettingInReel {

    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private boolean colorGradient;

    public ColorSettingInReel() {
    }

    public ColorSettingInReel(int color1) {
        this.color1 = color1;
    }

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public int getColor3() {
        return color3;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    public int getColor4() {
        return color4;
    }

    public void setColor4(int color4) {
        this.color4 = color4;
    }

    public boolean isColorGradient() {
        return colorGradient;
    }

    public void setColorGradient(boolean colorGradient) {
        this.colorGradient = colorGradient;
    }
}
