package com.nortazo.mango.model.event;

/**
 * A colour setting typed or pasted by the user, as JSON.
 */
public class OnNewInputColorHexEvent {

    private String colorHex;

    public OnNewInputColorHexEvent(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getColorHex() {
        return colorHex;
    }
}
