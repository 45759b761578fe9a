/*
 * Carries the user id together with the new portfolio name; both are set once in the constructor
 * and have no setters.
 */
package com.nortazo.mango.model.event;

/**
 * The portfolio of this user was renamed.
 */
public class OnChangedPortfolioNameEvent {

    private String userId;
    private String name;

    public OnChangedPortfolioNameEvent(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
