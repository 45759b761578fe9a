/*
 * Turns a BackgroundSetting into its string form: toExport reads the four int colors and the
 * gradient flag from the setting and returns a new object whose colors have each gone through
 * toHex.
 */
package com.nortazo.mango.model;

/**
 * Colors of a background setting as "#AARRGGBB" strings, for copying to the clipboard.
 */
public class BackgroundSettingToExport {

    private String color1;
    private String color2;
    private String color3;
    private String color4;
    private boolean colorGradient;

    public BackgroundSettingToExport() {
    }

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public String getColor3() {
        return color3;
    }

    public void setColor3(String color3) {
        this.color3 = color3;
    }

    public String getColor4() {
        return color4;
    }

    public void setColor4(String color4) {
        this.color4 = color4;
    }

    public boolean isColorGradient() {
        return colorGradient;
    }

    public void setColorGradient(boolean colorGradient) {
        this.colorGradient = colorGradient;
    }

    /**
     * All four colors are exported whatever colorGradient is, and the flag is copied as it stands,
     * so the reader of the export decides how many colors count. A null setting throws
     * NullPointerException at the first getter call.
     */
    public static BackgroundSettingToExport toExport(BackgroundSetting setting) {
        BackgroundSettingToExport export = new BackgroundSettingToExport();
        export.setColor1(toHex(setting.getColor1()));
        export.setColor2(toHex(setting.getColor2()));
        export.setColor3(toHex(setting.getColor3()));
        export.setColor4(toHex(setting.getColor4()));
        export.setColorGradient(setting.isColorGradient());
        return export;
    }

    /**
     * %08X prints the int as eight upper-case hex digits, zero-padded, and a negative int prints
     * as its two's-complement bits: 0xFF336699 gives "#FF336699", and 0x00336699 keeps its leading
     * zeros as "#00336699".
     */
    private static String toHex(int color) {
        return String.format("#%08X", color);
    }
}
