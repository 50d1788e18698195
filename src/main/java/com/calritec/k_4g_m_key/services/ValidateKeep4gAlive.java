/*
 * Response to the keep-alive call; Gson fills Status and Message as strings, read back through the
 * getters.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class ValidateKeep4gAlive {
    @SerializedName("Status")
    private String status;

    @SerializedName("Message")
    private String message;

    public String getStatus(){ return status; }
    public String getMessage(){ return message; }

}
