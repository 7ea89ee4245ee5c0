package com.norlelin.models.network;

import com.google.gson.annotations.SerializedName;

/**
 * A question the patient asked a doctor, with the answer once there is one:
 * {"question":"...","answer":"..." or "","doctor_profile":{"doctor_id","doctor_name",...}}.
 */
public class Question {

    @SerializedName("question")
    private String question;

    @SerializedName("answer")
    private String answer;

    @SerializedName("doctor_profile")
    private ArticleDoctor doctorProfile;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public ArticleDoctor getDoctorProfile() {
        return doctorProfile;
    }
}
