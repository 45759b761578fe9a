package com.nortazo.mango.model.webpub;

/**
 * A table of contents entry of an audio book manifest; chapterId ties it to a book chapter.
 */
public class Toc {

    private String href;
    private String title;
    private String chapterId;

    public Toc() {
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
