/*
 * Plain string fields for one server-held release, with no parsing or checks of their own.
 */
package com.example.entity;

/** The newest version the server holds, as GetUpdateInfo answers it. */
public class UpdateInfo {
	public String version;
	public String memo;
	public String size;
	public String updateTime;
	public String updateUrl;
}
