/*
 * Gson fills one of these for each entry of IsRegister's Data list, matching keys to field names
 * exactly; ids are longs and every other value stays a string.
 */
package com.example.net_entity_gson;

/** A registered user, as IsRegister sends it. */
public class CUserInfo {
	public long UserID;
	public String MSISDN;
	public String PlateNO;
	public String UserName;
	public String MobilePhone;
	public String Gender;
	public long ActiveConferID;
	public String I66Phone;
	public String NetType;
	public String HLAddr;
	public String AreaCode;
	public String Rights;
}
