/*
 * Stores the list of file paths by reference; the getter returns that same list, so changes to it
 * are shared.
 */
package com.nortazo.mango.model.event;

import java.util.List;

/**
 * Deletes partly downloaded files.
 */
public class OnDeleteFilesEvent {

    private List<String> filePaths;

    public OnDeleteFilesEvent(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }
}
