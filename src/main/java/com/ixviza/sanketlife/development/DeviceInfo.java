/*
 * Gson model that carries a username, a link timestamp string and a mobile identifier, each
 * exposed and mapped to its JSON key.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class DeviceInfo {

    @Expose
    @SerializedName("username")
    public String username;

    @Expose
    @SerializedName("linkTs")
    public String linkTs;


    @Expose
    @SerializedName("mobileId")
    public String mobileId;



}
