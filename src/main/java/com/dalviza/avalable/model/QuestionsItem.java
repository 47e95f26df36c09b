/*
 * Data holder. question and both answers can be read back, while questionId and locale have only
 * setters.
 */
package com.dalviza.avalable.model;

/**
 * Match test question with its two answers.
 */
public class QuestionsItem {

    private int questionId;
    private String question;
    private String answerFirst;
    private String answerSecond;
    /**
     * Kept as a string, unlike the Locale fields in the user models.
     */
    private String locale;


    public void setQuestionId(int questionId) { this.questionId = questionId; }

    public String getQuestion() { return question; }

    public void setQuestion(String question) { this.question = question; }

    public String getAnswerFirst() { return answerFirst; }

    public void setAnswerFirst(String answerFirst) { this.answerFirst = answerFirst; }

    public String getAnswerSecond() { return answerSecond; }

    public void setAnswerSecond(String answerSecond) { this.answerSecond = answerSecond; }

    public void setLocale(String locale) { this.locale = locale; }
}
