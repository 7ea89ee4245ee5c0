package com.norlelin.models.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The data of the doctor list reply: {"doctors":[Doctor, ...]}. */
public class DoctorsListResponse {

    @SerializedName("doctors")
    private ArrayList<Doctor> doctors;

    public ArrayList<Doctor> getDoctors() {
        return doctors;
    }
}
