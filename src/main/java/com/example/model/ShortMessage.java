/*
 * A plain record of one received message; read starts false and nothing here sets it.
 */
package com.example.model;

import java.util.Date;

/** A short message that reached the app. */
public class ShortMessage {
	public String sender;
	public String text;
	public Date time;
	public boolean read;
}
