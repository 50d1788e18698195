/*
 * Body for the gateway command call: Gson writes the key id, the command data and the command code
 * as MKeyId, CommandData and CommandCode.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class SendCommandRequest {
    @SerializedName("MKeyId")
    private String mkeyId;
    @SerializedName("CommandData")
    private String commandData;
    @SerializedName("CommandCode")
    private String commandCode;

    public SendCommandRequest(String mkeyId, String commandData, String commandCode){
        this.mkeyId = mkeyId;
        this.commandData = commandData;
        this.commandCode = commandCode;
    }
}
