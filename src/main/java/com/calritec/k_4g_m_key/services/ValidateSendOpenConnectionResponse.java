package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

/**
 * Open-connection reply. Payload is the box's hello response, base64 encoded. A field missing
 * from the JSON reads as null.
 */
public class ValidateSendOpenConnectionResponse {
    @SerializedName("Status")
    private String status;

    @SerializedName("Message")
    private String message;

    @SerializedName("Payload")
    private String payload;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getPayload() { return payload; }
}
