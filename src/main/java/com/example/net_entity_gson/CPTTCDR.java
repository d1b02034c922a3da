/*
 * The fields carry the server's key names, since the upload worker serializes this with Gson and
 * writes dates as yyyy-MM-dd HH:mm:ss.
 */
package com.example.net_entity_gson;

import java.util.Date;

/** The record of one finished talk, uploaded to the server. */
public class CPTTCDR {
	public Date AcceptTime;
	public String DID;
	public String ConferID;
	public int Duration;
	public Date TimeStamp;
}
