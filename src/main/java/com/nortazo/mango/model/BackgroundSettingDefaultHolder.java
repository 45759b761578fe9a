package com.nortazo.mango.model;

/**
 * The default home background: the last book cover, blurred, at 40 percent. Its colors are drawn
 * at random on every call, which is also where the random_color backgrounds take theirs from.
 */
public class BackgroundSettingDefaultHolder {

    private static final float DEFAULT_ALPHA = 40f;

    public static BackgroundSetting getDefault() {
        BackgroundSetting setting = new BackgroundSetting();
        setting.setBackgroundType(BackgroundType.image);
        setting.setBackgroundImageType(BackgroundImageType.book_cover);
        setting.setColorGradient(true);
        setting.setColorAlpha(DEFAULT_ALPHA);
        setting.setCustomImageAlpha(DEFAULT_ALPHA);
        setting.setCustomImageBlur(true);
        setting.setColor1(randomColor());
        setting.setColor2(randomColor());
        setting.setColor3(randomColor());
        setting.setColor4(randomColor());
        return setting;
    }

    /**
     * Gives the setting the (new random) colors of the default.
     */
    public static void fillColorsFromDefault(BackgroundSetting setting) {
        BackgroundSetting defaultSetting = getDefault();
        setting.setColor1(defaultSetting.getColor1());
        setting.setColor2(defaultSetting.getColor2());
        setting.setColor3(defaultSetting.getColor3());
        setting.setColor4(defaultSetting.getColor4());
    }

    /**
     * An opaque color: a random RGB with the alpha byte forced to FF.
     */
    private static int randomColor() {
        return (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
    }
}
