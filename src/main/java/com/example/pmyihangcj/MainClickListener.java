/*
 * Routes every click on the main screen through a check and then to a message or a new screen.
 * Calls, talks and hang-ups go to the work handlers of CMainActivity.callController and
 * callService. Exit, register and cancel go to CMainActivity.handler, and menu items open
 * activities. Guards such as hasSim and engineReady show their own toast when they fail, so the
 * caller just stops.
 */
package com.example.pmyihangcj;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.example.entity.DialRequest;
import com.example.util.AppConfig;
import com.example.util.AppUtils;
import com.example.util.NaviState;

/** The main screen's clicks: the overlay's actions (CBootService.onClick) for the same controls. */
public class MainClickListener implements View.OnClickListener {
	static final String NO_SIM = "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。";
	final CMainActivity activity;

	MainClickListener(CMainActivity activity) {
		this.activity = activity;
	}

	private void toast(String text) {
		AppUtils.showToast(activity.getApplicationContext(), text, 0);
	}

	private void open(Class<?> screen) {
		activity.startActivity(new Intent(activity, screen));
	}

	/**
	 * A SIM counts as present when AppConfig.simNumber is neither null nor empty.
	 */
	private boolean hasSim() {
		if (AppConfig.simNumber != null && !AppConfig.simNumber.equals("")) return true;
		toast(NO_SIM);
		return false;
	}

	/**
	 * Any networkState other than 0, 2 or 4 counts as a usable network.
	 */
	private boolean hasNetwork() {
		return CMainActivity.networkState != 0 && CMainActivity.networkState != 2 && CMainActivity.networkState != 4;
	}

	private boolean engineReady() {
		if (CMainActivity.userState == 1) return true;
		toast("导航引擎正在初始化，请稍后!");
		return false;
	}

	/**
	 * Hands the request to the call controller's work thread as message 1007; the dialling itself
	 * happens there.
	 */
	private void dial(String number, String name) {
		DialRequest request = new DialRequest();
		request.number = number;
		request.name = name;
		Handler work = CMainActivity.callController.getWorkHandler();
		work.sendMessage(work.obtainMessage(1007, request));
	}

	@Override
	public void onClick(View view) {
		Log.i("ProcessLog", "MainClickListener---onClick  " + view.getId());
		// Any click other than the menu button closes both more-menus first, so picking an item
		// also dismisses them.
		if (view.getId() != R.id.menu) {
			CMainActivity.moreMenu.setVisibility(View.GONE);
			CMainActivity.moreMenu2.setVisibility(View.GONE);
		}
		switch (view.getId()) {
		case R.id.menu:
			// Both menus follow moreMenu's visibility, so they always open and close together.
			int shown = CMainActivity.moreMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
			CMainActivity.moreMenu.setVisibility(shown);
			CMainActivity.moreMenu2.setVisibility(shown);
			break;
		case R.id.logo: // the assistant's call
			// The checks run in order: no assistant number, then no call controller, then
			// dialStatus. At dialStatus 0, a talk in progress (stage not -1) blocks the call.
			if (AppConfig.mobilePhone == null || AppConfig.mobilePhone.equals("")) {
				AppUtils.showToast(activity.getApplicationContext(), "该按键是<助理电话>按键。\r\n请先通过微信公众号《一键导航》，菜单操作”一键导航功能 | 我的信息”，设置<助理电话>。", 1);
			} else if (CMainActivity.callController == null) {
				toast(NO_SIM);
			} else if (CMainActivity.callController.dialStatus == 0) {
				if (CMainActivity.callService.stage != -1) toast("正在对讲中，请结束当前对讲！");
				else dial(AppConfig.mobilePhone, "私人助理");
			} else if (CMainActivity.callController.dialStatus == 2) {
				// Sends 1045, the same message the hang-up button sends.
				CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
			} else {
				toast("正在通话中，请结束当前通话！");
			}
			break;
		case R.id.CMainActivity_BT_Dialout: // the service centre's call
			if (CMainActivity.callController.dialStatus == 0) {
				if (CMainActivity.callService.stage != -1) toast("正在对讲中，请结束当前对讲！");
				else if (hasSim()) dial(AppConfig.callCenterPhone, "客服中心");
			} else if (CMainActivity.callController.dialStatus == 1) {
				CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
			} else {
				toast("正在通话中，请结束当前通话！");
			}
			break;
		case R.id.LinearLayout_Main_Navigate:
			if (engineReady())
				open(CMainActivity.naviState == NaviState.NAVIGATING ? CNavigatorActivity.class : CSearchPoiActivity.class);
			break;
		case R.id.LinearLayout_Main_Talkback:
			if (!hasSim()) break;
			if (AppConfig.userId == -1L) {
				toast(hasNetwork() ? "没有检测到用户，请先注册" : "网络不可用，请先连接网络！");
			} else if (CMainActivity.callController.dialStatus != 0) {
				toast("正在通话中，请结束当前通话！");
			} else if (CMainActivity.callService == null) {
				toast(NO_SIM);
			} else if (System.currentTimeMillis() - CMainActivity.callService.lastClickTime <= 3000L) {
				toast("请不要频繁点击对讲按钮！");
			} else {
				if (CMainActivity.callService.stage == -1) {
					CMainActivity.callService.lastClickTime = System.currentTimeMillis();
					AppUtils.showWaitingDialog(activity, "正在发起对讲，请稍等···", false);
				} else {
					AppUtils.showWaitingDialog(activity, CMainActivity.callService.stage == 0 ? "正在结束IP对讲，请稍等···" : "正在结束专线对讲，请稍等···", false);
				}
				// The same message 1040 is sent whether the talk is starting or ending; only the
				// dialog text differs.
				CMainActivity.callService.getWorkHandler().sendEmptyMessage(1040);
			}
			break;
		case R.id.LinearLayout_Main_ShortMessage:
			if (CMainActivity.smsService != null) open(CShortNewsActivity.class);
			else toast(NO_SIM);
			break;
		case R.id.txv_Exit:
		case R.id.txv_Exit2:
			CMainActivity.handler.sendEmptyMessage(1019);
			break;
		case R.id.txv_Log:
		case R.id.txv_Log2:
			open(CLogActivity.class);
			break;
		case R.id.CMainActivity_TV_Download:
		case R.id.CMainActivity_TV_Download2:
			if (engineReady()) open(CDownloadActivity.class);
			break;
		case R.id.CMainActivity_TV_MyInfo:
		case R.id.CMainActivity_TV_MyInfo2:
			// hasSim has already shown its toast. Otherwise the network is checked next, then the
			// user.
			if (!hasSim()) break;
			if (!hasNetwork()) toast("网络不可用，请先连接网络！");
			else if (AppConfig.userId == -1) toast("没有检测到用户，请先注册");
			else open(CMyInfoActivity.class);
			break;
		case R.id.txv_Version:
		case R.id.txv_Version2:
			open(CVersionActivity.class);
			break;
		case R.id.CMainActivity_TV_Register:
			CMainActivity.handler.sendEmptyMessage(1143);
			break;
		case R.id.dial: // hang up
			CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
			break;
		case R.id.mainactivity_but_cancel:
			CMainActivity.handler.sendEmptyMessage(1028);
			break;
		default:
			break;
		}
	}
}
