/*
 * Retrofit interface for the backend: each method POSTs a JSON body to one endpoint and returns a
 * Call that the caller must execute or enqueue. Login and mobile-code validation return token
 * payloads and refresh renews the session. The gateway methods send keep-alive, open-connection,
 * close-connection and command requests identified by MKeyId.
 */
package com.calritec.k_4g_m_key.services;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    
    /**
     * Language goes in the query string, while the credentials go in the JSON body.
     */
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/auth/login")
    retrofit2.Call<ValidateLoginResponse> login (@Query ("Language") String language,
                                                 @Body LoginRequest loginRequest);
    
    /**
     * A map body is written as a flat JSON object, so the caller picks the keys.
     */
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/session/refresh")
    retrofit2.Call<ValidateRefreshResponse> validateRefresh (@Body HashMap<String, String> jwt);
    
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/auth/validateMobileCode")
    retrofit2.Call<ValidateMobileVerificationCodeResponse> validateMobileCode (@Body HashMap<String, String> verification);
    
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/gateway/sendKeepAlive")
    retrofit2.Call<ValidateKeep4gAlive> sendKeep4gAlive (@Body Keep4gAliveRequest keep4gAliveRequest);
    
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/gateway/sendOpenConnection")
    retrofit2.Call<ValidateSendOpenConnectionResponse> sendOpenConnection (
	    @Body SendOpenConnectionRequest sendOpenConnectionRequest);
    
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/gateway/sendCloseConnection")
    retrofit2.Call<ValidateSendCloseConnectionResponse> sendCloseConnection (
	    @Body SendCloseConnectionRequest sendCloseConnectionRequest);
    
    @Headers ("Content-Type: application/json")
    @POST ("/mkey/gateway/sendCommand")
    retrofit2.Call<ValidateSendCommandResponse> sendCommand (@Body SendCommandRequest sendCommandRequest);
    
}
