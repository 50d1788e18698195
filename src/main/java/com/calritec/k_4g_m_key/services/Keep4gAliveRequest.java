/*
 * Keep-alive request body, serialized as a JSON object with one MKeyId field.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class Keep4gAliveRequest {
    
    @SerializedName ("MKeyId")
    private String mkeyid;
    
    public Keep4gAliveRequest(String mkeyid) {
        this.mkeyid = mkeyid;
    }
    
}
