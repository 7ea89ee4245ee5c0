package com.norlelin.models.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The data of the question list reply: {"questions":[Question, ...]}. */
public class QuestionsResponse {

    @SerializedName("questions")
    private ArrayList<Question> questions;

    public ArrayList<Question> getQuestions() {
        return questions;
    }
}
