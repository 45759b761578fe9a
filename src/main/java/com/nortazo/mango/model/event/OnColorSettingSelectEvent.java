package com.nortazo.mango.model.event;

/**
 * A background colour (up to four gradient colours) was picked; idx is its position in the list.
 */
public class OnColorSettingSelectEvent {

    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private int idx;

    public OnColorSettingSelectEvent(int color1, int color2, int color3, int color4) {
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }

    public int getColor3() {
        return color3;
    }

    public int getColor4() {
        return color4;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
