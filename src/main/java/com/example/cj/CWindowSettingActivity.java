/*
 * Shows a screen whose commit button sends the user to a system page for granting this app
 * permissions, then checks the float-window permission when that page returns. On devices whose
 * manufacturer string is exactly HUAWEI it first tries a vendor notification-manager action. If
 * launching that throws, or on any other device, it opens the app details page instead. Both
 * launches use request code 101, which onActivityResult matches before deciding whether to finish.
 */
package com.example.cj;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.example.pmyihangcj.R;
import com.example.util.AppUtils;

@SuppressLint("NewApi")
public class CWindowSettingActivity extends Activity implements View.OnClickListener {
	private final int requestCode = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingwindow);
		findViewById(R.id.windowsetting_commit).setOnClickListener(this);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View view) {
		if (Build.MANUFACTURER.equals("HUAWEI")) {
			try {
				Intent intent = new Intent();
				intent.setAction("huawei.intent.action.NOTIFICATIONMANAGER");
				startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				openAppDetailSettings();
			}
		} else {
			openAppDetailSettings();
		}
	}

	/**
	 * 打开本应用的详情设置界面
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openAppDetailSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, requestCode);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode here is the returned code, not the field, and only 101 is acted on.
		switch (requestCode) {
		case 101:
			if(AppUtils.isFloatWindowEnabled(getApplicationContext())){
				Toast.makeText(getApplicationContext(), "开启浮动窗口成功", Toast.LENGTH_SHORT)
						.show();
				finish();
			}else{
				// The screen stays open while the permission is still off, so the user can press
				// commit again.
				Toast.makeText(getApplicationContext(), "未开启浮动窗口", Toast.LENGTH_SHORT)
				.show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
