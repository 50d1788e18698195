/*
 * Token read from the JSON key Token, returned by getLogInToken.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class LoginMessage {
    
    
    @SerializedName ("Token")
    private String Token;
    
    
    public String getLogInToken() {
        return Token;
    }
}
