/*
 * Holds the Token value from a refresh payload, returned by getRefreshToken.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class RefreshMessage {
    
    @SerializedName ("Token")
    private String Token;

    
    public String getRefreshToken() {
        return Token;
    }
}
