/*
 * Plain fields that Gson fills from a destination message; a via missing from the data stays null.
 */
package com.example.entity;

/** A destination sent to the app; routeMode indexes CRoutePlanActivity.routeModes. */
public class NavRequest {
	public String destination;
	public String via;
	public int routeMode;
}
