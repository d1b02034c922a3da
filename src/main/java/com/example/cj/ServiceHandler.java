/*
 * Runs on the looper it is given and turns numbered messages into changes on the shared
 * CBootService: floating-window views, call and talk icons, navigation text and the self-update
 * dialog. The state it reads and writes lives in service fields and in static fields of
 * NaviService, CMainActivity and AppConfig. Message 1015 ends the startup animation phase, sets
 * initState to 2 and starts two self-repeating loops through CBootService.handler. In one loop,
 * 103 reloads the home package list every minute. In the other, 102 shows or hides the windows
 * every 1.5 seconds. 1013 builds the update dialog and assigns the views that 1025 and 1082 later
 * update.
 */
package com.example.cj;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.store.LogStore;
import com.example.model.LogRecord;
import com.example.network.NaviService;
import com.example.pmyihangcj.CMainActivity;
import com.example.pmyihangcj.R;
import com.example.util.AppConfig;
import com.example.util.AppUtils;

import java.io.File;
import java.util.Date;

public class ServiceHandler extends Handler {

	final CBootService service;

	public ServiceHandler(CBootService cbootservice, Looper looper) {
		super(looper);
		service = cbootservice;
	}

	@Override
	public void handleMessage(Message message) {
		// Index for the home-package scan in case 102; it ends equal to the list size when no
		// entry matches.
		int i = 0;
		
		switch (message.what) {
		case 1003:
			Log.i("ProcessLog", "CBootService---MT_ThreadInit");
			Intent mIntent = new Intent();
			mIntent.setAction("android.intent.action.MAIN");
			mIntent.addCategory("android.intent.category.LAUNCHER");
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(new ComponentName(service.context,
					CMainActivity.class));
			service.startActivity(mIntent);
			break;
		case 101:
			Log.i("ProcessLog", "CBootService---MT_RESTART");
			service.initUI();
			break;
		case 1126:
			service.updateMusicIcon();
			break;
		case 1145:
			service.updateNewMessageIcon();
			break;
		case 1033:// 导航文字变化时刷新显示
			// Acts only when the navigation text changed. The news line is then made visible only
			// if it is hidden, newsShown is false and the text lacks AppConfig.hideKeyword.
			if (!NaviService.naviText.equals(service.mainNews.getText())) {
				service.mainNews.setText(NaviService.naviText);
				service.bigNews.setText(NaviService.naviText);
				if ((service.mainNews.getVisibility() == View.INVISIBLE || service.mainNews
						.getVisibility() == View.GONE) && !service.newsShown&&!NaviService.naviText.contains(AppConfig.hideKeyword)) {
					service.mainNews.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 1080:
			Log.i("ProcessLog", "CBootService---MT_ResultOfDialout");
			// dialStatus 0 restores the idle logo and info icon and hides the speaking icon, and 1
			// shows the speaking icon. 2 swaps in the hang-on logo. 3 and 5 set the hang-on info
			// icon and 4 sets the hang-off one. Any other value changes nothing.
			switch (CMainActivity.callController.dialStatus) {
			case 0:
				if(service.dialoutSpeakingIcon!=null)
					service.dialoutSpeakingIcon.setVisibility(View.GONE);
				if(service.logoIcon!=null)
					service.logoIcon.setImageResource(R.drawable.main_activity_logo);
				service.myInfoIcon.setImageDrawable(service.getResources().getDrawable(R.drawable.myinfo));
				break;
			case 1:
				if(service.dialoutSpeakingIcon!=null)
					service.dialoutSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 2:
				if(service.logoIcon!=null)
					service.logoIcon.setImageResource(R.drawable.main_activity_logo_hangon);
				break;
			case 3:
				service.myInfoIcon.setImageDrawable(service.getResources().getDrawable(R.drawable.main_hangon));
				break;
			case 4:
				service.myInfoIcon.setImageDrawable(service.getResources().getDrawable(R.drawable.main_hangoff));
				break;
			case 5:
				service.myInfoIcon.setImageDrawable(service.getResources().getDrawable(R.drawable.main_hangon));
				break;
			default:
				break;
			}
			break;
		case 1041:
			Log.i("ProcessLog", "CBootService---MT_ResultOfStartIPPTT");
			// networkState 0 hides the talk icon and 1, 6 and 8 show it; any other value leaves it
			// as it is.
			switch (CMainActivity.callService.networkState) {
			//空闲
			case 0:
				Log.i("ProcessLog", "对话状态：空闲");
				service.shortMessageSpeakingIcon.setVisibility(View.GONE);
				break;
			case 1:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 6:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 8:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			break;		
		case -1041:
			Log.i("ProcessLog", "CBootService---MT_ResultOfStartCSPTT");
			// circuitState 10 through 14 show the talk icon and 15 hides it; other values leave it
			// unchanged.
			switch (CMainActivity.callService.circuitState) {
			case 10:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 11:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 12:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 13:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 14:
				service.shortMessageSpeakingIcon.setVisibility(View.VISIBLE);
				break;
			case 15:
				service.shortMessageSpeakingIcon.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			break;
		case 1015:
			Log.i("ProcessLog", "CBootService---MT_AnimationFinish");
			// Unlike 1033, this shows the news line whenever the text is non-empty and lacks the
			// hide keyword, without checking newsShown.
			if(!NaviService.naviText.equals("")&&!NaviService.naviText.contains(AppConfig.hideKeyword))
				service.mainNews.setVisibility(View.VISIBLE);
			service.mainNews.setText(NaviService.naviText);
			service.bigNews.setText(NaviService.naviText);
			service.initState = 2;
			// 103 is queued ahead of 102, so on one queue the package list is loaded before the
			// first visibility check; each case then re-posts itself with a delay.
			CBootService.handler.sendEmptyMessage(103);
			CBootService.handler.sendEmptyMessage(102);
			break;
		case 1004:
			service.stopSelf();
			break;
		case 103:// 每分钟刷新一次桌面应用包名列表
			service.homePackages = service.getHomePackages();
			CBootService.handler.sendEmptyMessageDelayed(103, 60 * 1000);
			break;
		case 102:// 前台为桌面时显示悬浮窗，否则隐藏
			// With a null list nothing is shown or hidden and only the next check is scheduled. An
			// empty list hides all windows, because i stays 0, which equals the size.
			if (service.homePackages != null) {
				while (i < service.homePackages.size()) {
					// getTopPackageName is called again for every entry compared.
					if (service.homePackages.get(i).equals(
							service.getTopPackageName())) {
						service.showMainWindow();
						if(service.newsShown){
							service.showNewsWindow();
						}
						if(service.updating){
							service.showShortcutWindow();
						}
						// Leaves the while with i below the size, so the hide branch below is
						// skipped.
						break;
					}
					i++;
				}
				if (i == service.homePackages.size()) {
					service.hideShortcutWindow();
					service.hideMainWindow();
					service.hideNewsWindow();
				}
			}
			// Re-posted even when the list is null, so polling continues once 1015 has started it.
			CBootService.handler.sendEmptyMessageDelayed(102, 1500);
			break;
		case 1013:/*****************************************************************更新弹窗建立，每次弹窗都会重建*/
			// Each field below is replaced with a view from the new layout. The service itself
			// receives clicks on the update and cancel texts.
			service.shortcutView = service.inflater.inflate(
					R.layout.layout_dialog_system_update, null);
			service.updateContentLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_updateContent_dialog_update);
			service.downloadLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_download_dialog_update);
			service.notFoundLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_notfound_dialog_update);
			service.updateButtonLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_line_dialog_update);
			service.progressLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_progress_update);
			service.progressBgLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_progress_bg_update);
			service.errorLayout = (LinearLayout) service.shortcutView
					.findViewById(R.id.lnlo_updateContent_dialog_error);
			service.updateActionText = (TextView) service.shortcutView
					.findViewById(R.id.tex_update_dialog_update);
			service.cancelUpdateText = (TextView) service.shortcutView
					.findViewById(R.id.tex_cancle_dialog_update);
			service.updateTitleText = (TextView) service.shortcutView
					.findViewById(R.id.tex_name_dialog_update);
			service.updateSizeText = (TextView) service.shortcutView
					.findViewById(R.id.tex_size_dialog_update);
			service.updateDateText = (TextView) service.shortcutView
					.findViewById(R.id.tex_date_dialog_update);
			service.progressText = (TextView) service.shortcutView
					.findViewById(R.id.tex_progress_update);
			service.updateStatusText = (TextView) service.shortcutView
					.findViewById(R.id.tex_update_error);
			service.updateActionText.setOnClickListener(service);
			service.cancelUpdateText.setOnClickListener(service);

			// The dialog opens on the content panel, with the download, error and not-found panels
			// hidden.
			service.updateContentLayout.setVisibility(View.VISIBLE);
			service.downloadLayout.setVisibility(View.GONE);
			service.errorLayout.setVisibility(View.GONE);
			service.notFoundLayout.setVisibility(View.GONE);
			
			service.updateTitleText
					.setText("一键导航"+ " v" + AppConfig.updateInfo.version);
			service.updateSizeText.setText(AppConfig.updateInfo.size);
			service.updateDateText.setText(AppConfig.updateInfo.updateTime);			
			
			service.addProgressBgListener();
			service.updateActionText.setText("更新");
			service.updateActionText.setVisibility(View.VISIBLE);
			service.updateButtonLayout.setVisibility(View.VISIBLE);
			service.cancelUpdateText.setText("取消");
			service.showShortcutWindow();
			// With updating true, each 102 check re-shows this window whenever a home app is on
			// top.
			service.updating=true;
			Log.i("ProcessLog", "程序更新");
			break;
		case 1025:/*******************************************************下载APK的进度信息*/
			// progressBgWidth is the width BgWidthListener copies before each draw; while it is
			// still 0 the bar is set to 0 px.
			service.progressText.setText(message.arg1 + "%");
			// arg1 is a percentage; for example, progressBgWidth 400 and arg1 25 give 400 * 0.25 =
			// 100 px.
			service.progressParams.width = (int) (service.progressBgWidth * (message.arg1 / 100.0f));
			service.progressLayout
					.setLayoutParams(service.progressParams);
			service.progressLayout.setVisibility(View.VISIBLE);
			break;
		case 1026:// 下载完成，安装新版本
			// obj must be the downloaded file's path as a String; if no file exists there, nothing
			// else in this case runs.
			File file = new File((String) message.obj);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + file.toString()),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(intent);
				// A failure while logging or hiding the window is only logged, so the steps below
				// still run.
				try {
					LogStore.record(new LogRecord(-1,new Date(System.currentTimeMillis()),500, "安装新版本apk",0,
                        "版本："+AppConfig.updateInfo.version+"\n"+"下载地址："+AppConfig.updateInfo.updateUrl));
					service.hideShortcutWindow();
					service.updating=false;
				} catch (Exception e) {
					Log.i("ProcessLog", "UpdateWindow.dismiss---error"
							+ e.toString());
				}
				// After launching the installer, the service hides the more menu, sends 1019 to
				// CMainActivity.handler, shows a toast and stops itself.
				service.moreMenu.setVisibility(View.GONE);
				CMainActivity.handler.sendEmptyMessage(1019);
				AppUtils.showToast(service.getApplicationContext(), "退出", 0);
				service.stopSelf();
			}
			break;
		case 1082:	/*************************************************下载更新失败*/
			// Switches the dialog to the error panel and offers a retry. arg1 picks the log code
			// and status text, and any other arg1 leaves the status text unchanged.
			service.updateContentLayout.setVisibility(View.GONE);
			service.downloadLayout.setVisibility(View.GONE);
			service.errorLayout.setVisibility(View.VISIBLE);	
			service.updateActionText.setText("更新");
			service.updateActionText.setVisibility(View.VISIBLE);
			service.updateButtonLayout.setVisibility(View.VISIBLE);
			service.cancelUpdateText.setText("取消");
			switch (message.arg1) {
			case 501:
				LogStore.record(new LogRecord(-1,new Date(System.currentTimeMillis()),501, 
						"更新失败,更新包损坏",0,
						"版本："+AppConfig.updateInfo.version+"\n"+"下载地址："+AppConfig.updateInfo.updateUrl));
				service.updateStatusText
						.setText("更新失败!\n软件更新包遭到损坏.\n是否重新更新？");
				break;

			case 502:
				LogStore.record(new LogRecord(-1,new Date(System.currentTimeMillis()),502, 
						"更新失败,原因未知",0,
						"版本："+AppConfig.updateInfo.version+"\n"+"下载地址："+AppConfig.updateInfo.updateUrl));
				service.updateStatusText
						.setText("更新失败!\n请检查您的网络.\n是否重新更新？");
				break;
				
			case 504:
				// Only 504 removes the dialog from the window manager. removeView throws if the
				// view is not attached, and that exception is ignored.
				try {
					service.windowManager.removeView(service.shortcutView);
				} catch (Exception e) {
				}
				LogStore.record(new LogRecord(-1,new Date(System.currentTimeMillis()),504, 
						"更新失败,存储卡空间不足",0,
						"版本："+AppConfig.updateInfo.version+"\n"+"下载地址："+AppConfig.updateInfo.updateUrl));
				service.updateStatusText
						.setText("更新失败!\n存储卡空间不足.\n是否重新更新？");
				break;
				
			default:
				break;
			}
			break;
			
		default:
			break;
		}
		super.handleMessage(message);
	}

}
