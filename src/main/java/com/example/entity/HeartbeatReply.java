/*
 * Gson maps the server's ConnectID and MSISDN keys onto these fields through the SerializedName
 * annotations.
 */
package com.example.entity;

import com.google.gson.annotations.SerializedName;

/** The server's answer to a heartbeat: the connection id (0 or less for no account). */
public class HeartbeatReply {
	@SerializedName("ConnectID")
	public int connectId;
	@SerializedName("MSISDN")
	public String msisdn;
}
