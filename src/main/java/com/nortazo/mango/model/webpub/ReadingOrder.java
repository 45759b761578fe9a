/*
 * Mutable bean for one entry of WebPubAudio's readingOrder list; every field is null until its
 * setter runs, and none is checked.
 */
package com.nortazo.mango.model.webpub;

/**
 * An audio file of an audio book manifest; chapterId ties it to a book chapter.
 */
public class ReadingOrder {

    private String href;
    private String type;
    private String title;
    /**
     * Boxed, so an entry without a duration stays null, and unboxing it unchecked throws.
     */
    private Double duration;
    /**
     * Boxed for the same reason; null when absent.
     */
    private Integer bitrate;
    /**
     * Toc has a field of the same name, so an audio file and a table of contents entry can be
     * matched on it.
     */
    private String chapterId;

    public ReadingOrder() {
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
