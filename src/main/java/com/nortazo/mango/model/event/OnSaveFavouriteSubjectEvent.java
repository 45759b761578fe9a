package com.nortazo.mango.model.event;

/**
 * Stores a quotation subject the user looked at, for suggestions.
 */
public class OnSaveFavouriteSubjectEvent {

    private String subjectId;

    public OnSaveFavouriteSubjectEvent(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectId() {
        return subjectId;
    }
}
