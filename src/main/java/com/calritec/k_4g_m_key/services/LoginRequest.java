/*
 * Login request body: license plate, mobile number and code, serialized under the JSON keys
 * LicensePlate, MobileNo and Code.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    
    @SerializedName ("LicensePlate")
    private String licensePlate;
    
    @SerializedName ("MobileNo")
    private String mobileNo;
    
    @SerializedName ("Code")
    private String code;
    
    public LoginRequest(String licensePlate, String mobileNo, String code) {
        this.licensePlate = licensePlate;
        this.mobileNo = mobileNo;
        this.code = code;
    }
    
}
