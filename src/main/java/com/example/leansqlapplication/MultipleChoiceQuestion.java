/*
 * One quiz question with its option texts and the 0-based index of the right one, to compare with
 * the adapter's selected indexes.
 */
package com.example.leansqlapplication;

import java.util.List;

public class MultipleChoiceQuestion {
    public final String question;
    public final List<String> options;
    /** 0-based position of the right option in options. */
    public final int correctIndex;

    public MultipleChoiceQuestion(String question, List<String> options, int correctIndex) {
        this.question = question;
        this.options = options;
        this.correctIndex = correctIndex;
    }
}
