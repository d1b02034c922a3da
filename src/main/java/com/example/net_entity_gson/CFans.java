/*
 * Gson fills these fields from the server's keys by name, so the names must match those keys
 * exactly.
 */
package com.example.net_entity_gson;

/** A fan of the user, as the server sends it. */
public class CFans {
	public String IMSI;
	public String MSISDN;
	public String UserName;
	public int UserID;
}
