package com.nortazo.mango.model;

/**
 * The default home background: the last book cover, blurred, at 40 percent. Its colors are drawn
 * at random once per app start and are the same on every call, which is also where the
 * random_color backgrounds take theirs from.
 */
public class BackgroundSettingDefaultHolder {

    private static final float DEFAULT_ALPHA = 40f;
    private static final int[] COLORS = {randomColor(), randomColor(), randomColor(), randomColor()};

    public static BackgroundSetting getDefault() {
        BackgroundSetting setting = new BackgroundSetting();
        setting.setBackgroundType(BackgroundType.image);
        setting.setBackgroundImageType(BackgroundImageType.book_cover);
        setting.setColorGradient(true);
        setting.setColorAlpha(DEFAULT_ALPHA);
        setting.setCustomImageAlpha(DEFAULT_ALPHA);
        setting.setCustomImageBlur(true);
        setting.setColor1(COLORS[0]);
        setting.setColor2(COLORS[1]);
        setting.setColor3(COLORS[2]);
        setting.setColor4(COLORS[3]);
        return setting;
    }

    /**
     * Gives the setting the colors of the default.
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
