package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

/**
 * Send-command reply. A field missing from the JSON reads as null.
 */
public class ValidateSendCommandResponse {
    @SerializedName("Status")
    private String status;

    @SerializedName("Message")
    private String message;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
}
