/*
 * Holds the Token from a mobile-code validation payload, returned by getJwtToken.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class ValidateMobileVerificationCodeMessage {
    
    @SerializedName ("Token")
    private String Token;

    
    public String getJwtToken() {
        return Token;
    }


}
