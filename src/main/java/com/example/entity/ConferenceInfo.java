/*
 * Plain holder of a conference id and its creator's user id, set field by field.
 */
package com.example.entity;

/** The conference a talk runs in, and the user who opened it. */
public class ConferenceInfo {
	public long id;
	public long creatorId;
}
