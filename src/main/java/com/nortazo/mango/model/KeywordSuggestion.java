/*
 * Plain holder for one auto-complete suggestion with no behaviour of its own. Besides the
 * normalized key it carries the raw and displayed forms of the text and a weight.
 */
package com.nortazo.mango.model;

/**
 * An auto-complete entry (realtime "<type>/<key>"); "text" is the normalized search key.
 */
public class KeywordSuggestion {

    private String text;
    private String rawText;
    private String visibleText;
    /**
     * A boxed Integer, so it stays null when no weight was set.
     */
    private Integer weight;

    public KeywordSuggestion() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public String getVisibleText() {
        return visibleText;
    }

    public void setVisibleText(String visibleText) {
        this.visibleText = visibleText;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
