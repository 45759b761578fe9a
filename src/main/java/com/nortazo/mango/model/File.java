/*
 * Holds the remote description of a file and, in the local fields, where its downloaded copy is
 * and how large it is. The two halves are set separately, and nothing in this class checks that
 * they agree. No equals or hashCode is defined, so two File objects compare by instance.
 */
package com.nortazo.mango.model;

/**
 * A downloadable file of a book: its book file, cover or a chapter file. The local* fields
 * describe the downloaded copy.
 */
public class File {

    private String id;
    /**
     * numId is a Long kept next to the string id; both are null when the JSON lacks them.
     */
    private Long numId;
    private String name;
    private String ext;
    private String hash;
    /**
     * size is boxed and is null when unknown, while localSize is a primitive long that stays 0
     * until set, so comparing the two needs a null check on size first.
     */
    private Long size;
    private String url;
    private long time;
    private String localFile;
    private long localSize;
    private String localUrl;

    public File() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getNumId() {
        return numId;
    }

    public void setNumId(Long numId) {
        this.numId = numId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public long getLocalSize() {
        return localSize;
    }

    public void setLocalSize(long localSize) {
        this.localSize = localSize;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }
}
