package com.nortazo.mango.model.event;

import com.nortazo.mango.model.ColorSettingInReel;

/**
 * A background colour was picked on the book snap screen.
 */
public class OnChangeSnapBackgroundColorEvent {

    private ColorSettingInReel color;

    public OnChangeSnapBackgroundColorEvent(ColorSettingInReel color) {
        this.color = color;
    }

    public ColorSettingInReel getColor() {
        return color;
    }
}
