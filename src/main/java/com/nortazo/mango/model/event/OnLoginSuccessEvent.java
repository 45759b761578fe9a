package com.nortazo.mango.model.event;

/**
 * A user signed in (signInEmail: through an e-mail link).
 */
public class OnLoginSuccessEvent {

    private boolean signInEmail;

    public OnLoginSuccessEvent() {
    }

    public OnLoginSuccessEvent(boolean signInEmail) {
        this.signInEmail = signInEmail;
    }

    public boolean isSignInEmail() {
        return signInEmail;
    }
}
