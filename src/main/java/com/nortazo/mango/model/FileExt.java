package com.nortazo.mango.model;

/**
 * How the reader opens a book file, chosen from the file extension and the book type.
 */
public enum FileExt {
    comic_json("application/divina+json"),
    epub("application/epub+zip"),
    json("application/audiobook+json"),
    pdf("application/pdf");

    private final String mediaType;

    FileExt(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Comics always open as comic_json, whatever their chapter file extension. Other books use
     * their file extension ("epub", "pdf", "json"); an unknown extension gives null.
     */
    public static FileExt from(String ext, BookType bookType) {
        if (BookType.comic == bookType) {
            return comic_json;
        }
        for (FileExt fileExt : values()) {
            if (fileExt.name().equalsIgnoreCase(ext)) {
                return fileExt;
            }
        }
        return null;
    }
}
