/*
 * Shows the registered user's details as one text block, one field per line, read from AppConfig
 * once when the screen opens; the text does not refresh while it stays open.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.example.util.AppConfig;

/** The registered user, as registration filled AppConfig. */
public class CMyInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("我的信息");
		((TextView) findViewById(R.id.screen_text)).setText("用户名：" + AppConfig.userName + "\n车牌号：" + AppConfig.plateNo
				+ "\n手机号：" + AppConfig.msisdn + "\n助理电话：" + AppConfig.mobilePhone + "\n性别：" + AppConfig.gender
				+ "\n地区：" + AppConfig.hlAddr + " " + AppConfig.areaCode);
	}
}
