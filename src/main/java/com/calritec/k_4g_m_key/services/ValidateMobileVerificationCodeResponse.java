/*
 * Response to mobile-code validation: a Status string, plus Message as an unparsed JsonElement for
 * the caller to read.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ValidateMobileVerificationCodeResponse {
    @SerializedName ("Status")
    private String status;
    
    @SerializedName ("Message")
    private JsonElement message;

    public String getStatus() { return status; }
    
    public JsonElement getMessage() { return message; }
    
}
