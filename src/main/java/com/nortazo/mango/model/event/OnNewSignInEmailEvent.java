package com.nortazo.mango.model.event;

/**
 * The e-mail address used for the e-mail sign-in link.
 */
public class OnNewSignInEmailEvent {

    private String email;

    public OnNewSignInEmailEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
