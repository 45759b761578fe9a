/*
 * Gson-mapped mirror of the manifest's top-level keys, each held as given with no checks; only
 * context needs @SerializedName, since a Java field cannot be named "@context", while the other
 * fields match their keys by name.
 */
package com.nortazo.mango.model.webpub;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;

/**
 * An audio book manifest (Readium Web Publication), rewritten with local file links after a
 * download.
 */
public class WebPubAudio {

    /**
     * Object lets Gson keep a JSON string as a String and an array as a List.
     */
    @SerializedName("@context")
    private Object context;
    /**
     * Any metadata key is kept; Gson reads JSON numbers held as Object as Double.
     */
    private Map<String, Object> metadata;
    private List<Link> links;
    private List<ReadingOrder> readingOrder;
    private List<Toc> toc;

    public WebPubAudio() {
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<ReadingOrder> getReadingOrder() {
        return readingOrder;
    }

    public void setReadingOrder(List<ReadingOrder> readingOrder) {
        this.readingOrder = readingOrder;
    }

    public List<Toc> getToc() {
        return toc;
    }

    public void setToc(List<Toc> toc) {
        this.toc = toc;
    }
}
