package com.norlelin.models.network;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the server's country list: {"id":1,"country_name":"India","country_code":"91"}.
 * The same names are used when the list is cached in the preferences as JSON (Gson).
 */
public class CountryCode {

    @SerializedName("id")
    private int id;

    @SerializedName("country_name")
    private String countryName;

    /** The dialling code without "+", e.g. "91"; callers parse it as an int. */
    @SerializedName("country_code")
    private String countryCode;

    public CountryCode(int id, String countryName, String countryCode) {
        this.id = id;
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public int getId() {
        return id;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
