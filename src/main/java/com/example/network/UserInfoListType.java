/*
 * Subclassing TypeToken keeps the generic type ArrayList<CUserInfo>, which Gson needs in order to
 * build a typed list.
 */
package com.example.network;

import com.example.net_entity_gson.CUserInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** The Gson type of IsRegister's Data: a list of users. */
class UserInfoListType extends TypeToken<ArrayList<CUserInfo>> {
	UserInfoListType(NetworkController controller) {
	}
}
