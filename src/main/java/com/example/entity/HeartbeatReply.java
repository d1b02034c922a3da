package com.example.entity;

/** The server's answer to a heartbeat: the connection id (0 or less for no account). */
public class HeartbeatReply {
	public int connectId;
	public String msisdn;
}
