package com.nortazo.mango.model.webpub;

/**
 * A link of an audio book manifest; rel "self" is the manifest, "cover" the cover.
 */
public class Link {

    private String rel;
    private String href;
    private String type;

    public Link() {
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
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
}
