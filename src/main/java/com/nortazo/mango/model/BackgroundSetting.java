/*
 * Plain holder of the home background choice with getters and setters; nothing here checks or
 * relates the fields to each other.
 */
package com.nortazo.mango.model;

/**
 * The home background chosen by the user, kept as JSON in the SETTING_BACKGROUND state.
 * colorAlpha and customImageAlpha are percents (0 to 100).
 */
public class BackgroundSetting {

    private BackgroundType backgroundType;
    private BackgroundImageType backgroundImageType;
    /**
     * Boxed, unlike color2 to color4, so it can be null when never set, while the others default
     * to 0.
     */
    private Integer color1;
    private int color2;
    private int color3;
    private int color4;
    private boolean colorGradient;
    private float colorAlpha;
    private String imageUri;
    private float customImageAlpha;
    private boolean customImageBlur;

    /**
     * Leaves every field at its default: both enums, color1 and imageUri null, the other colors
     * and both alphas 0, and both flags false.
     */
    public BackgroundSetting() {
    }

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public BackgroundImageType getBackgroundImageType() {
        return backgroundImageType;
    }

    public void setBackgroundImageType(BackgroundImageType backgroundImageType) {
        this.backgroundImageType = backgroundImageType;
    }

    /**
     * May return null; unboxing it into an int then throws NullPointerException.
     */
    public Integer getColor1() {
        return color1;
    }

    public void setColor1(Integer color1) {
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

    public float getColorAlpha() {
        return colorAlpha;
    }

    public void setColorAlpha(float colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public float getCustomImageAlpha() {
        return customImageAlpha;
    }

    /**
     * Stores the value as given; the 0 to 100 range is not enforced here.
     */
    public void setCustomImageAlpha(float customImageAlpha) {
        this.customImageAlpha = customImageAlpha;
    }

    public boolean isCustomImageBlur() {
        return customImageBlur;
    }

    public void setCustomImageBlur(boolean customImageBlur) {
        this.customImageBlur = customImageBlur;
    }
}
