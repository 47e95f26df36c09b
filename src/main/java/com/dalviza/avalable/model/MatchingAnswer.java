/*
 * Three strings side by side, so the two answers to one question can be compared. There is no
 * logic beyond getters and setters.
 */
package com.dalviza.avalable.model;

/**
 * A match test question with the user's answer and the friend's.
 */
public class MatchingAnswer {

    private String question;
    /**
     * Set and read on its own, apart from friendAnswer.
     */
    private String myAnswer;
    private String friendAnswer;


    public String getQuestion() { return question; }

    public void setQuestion(String question) { this.question = question; }

    public String getMyAnswer() { return myAnswer; }

    public void setMyAnswer(String myAnswer) { this.myAnswer = myAnswer; }

    public String getFriendAnswer() { return friendAnswer; }

    public void setFriendAnswer(String friendAnswer) { this.friendAnswer = friendAnswer; }
}
