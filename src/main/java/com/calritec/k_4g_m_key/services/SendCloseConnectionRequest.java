/*
 * Body for the close-connection gateway call, serialized with MKeyId and CommandData taken from
 * the constructor.
 */
package com.calritec.k_4g_m_key.services;

import com.google.gson.annotations.SerializedName;

public class SendCloseConnectionRequest {
   @SerializedName("MKeyId")
    private String mkeyId;
    @SerializedName("CommandData")
    private String commandData;

   public SendCloseConnectionRequest(String mkeyId, String commandData){

       this.mkeyId = mkeyId;
       this.commandData = commandData;
   }
}
