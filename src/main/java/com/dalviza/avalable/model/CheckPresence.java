package com.dalviza.avalable.model;

/**
 * Holds three independent flags. Each starts false until its setter is called, so a flag that was
 * never set reads the same as an explicit false.
 */
public class CheckPresence {

    /**
     * check has username
     */
    private boolean usernamePresence;
    /**
     * check has email
     */
    private boolean emailPresence;
    /**
     * check has facebook id
     */
    private boolean facebookIdPresence;

    /**
     * Get user name presence
     * @return usernamePresence
     */
    public boolean isUsernamePresence() {
        return usernamePresence;
    }

    /**
     * Set user name presence
     * @param usernamePresence user name presence
     */
    public void setUsernamePresence(boolean usernamePresence) {
        this.usernamePresence = usernamePresence;
    }
    /**
     * Get email presence
     * @return emailPresence
     */
    public boolean isEmailPresence() {
        return emailPresence;
    }

    /**
     * Set email presence
     * @param emailPresence email presence
     */
    public void setEmailPresence(boolean emailPresence) {
        this.emailPresence = emailPresence;
    }

    /**
     * Get user facebook id presence
     * @return user facebook id presence
     */
    public boolean isFacebookIdPresence() {
        return facebookIdPresence;
    }

    /**
     * Set has facebook id presence
     * @param facebookIdPresence has facebook id presence
     */
    public void setFacebookIdPresence(boolean facebookIdPresence) {
        this.facebookIdPresence = facebookIdPresence;
    }
}
