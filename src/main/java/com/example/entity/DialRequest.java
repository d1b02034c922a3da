/*
 * Plain data class that Gson fills from a dial request's Data, with no logic of its own.
 */
package com.example.entity;

/** A call to place: the number and the name it is shown and spoken under. */
public class DialRequest {
	public String number;
	public String name;
}
