/*
 * Runs NetworkController's work on its worker looper, chosen by message code. 1003 retries every
 * 500 ms until CMainActivity.userState is non-zero, then starts the one-second ping loop (1131),
 * registers the connectivity receiver and schedules 1015 on the UI after three seconds. The ping
 * loop posts 1022 only when netState changes, and 1022 runs checkNetwork and sends the new state
 * to every open page and the call service. 1004 clears the download flag, unregisters the receiver
 * and quits the looper.
 */
package com.example.network;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.pmyihangcj.CMainActivity;
import com.example.util.AppConfig;

class NetworkHandler extends Handler {
		final NetworkController owner;

		public NetworkHandler(NetworkController controller,Looper looper) {
			super(looper);
			this.owner = controller;
		}

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1055: // register with the given feedback type
				try {
					owner.reportUser(((Integer) msg.obj).intValue());
				} catch (Exception e) {
				}
				break;
			
			case 1052: // check registration
				try {
					// Any failure, including a malformed reply, marks registration as failed with
					// stage 3.
					owner.checkRegistration();
				} catch (Exception e) {
					owner.setStage(3);
					e.printStackTrace();
				}
				break;
			case 1004: // stop monitoring
				// Clearing the flag first lets a running DownloadThread leave its loop; the
				// receiver may not have been registered yet, so an unregister failure is ignored.
				owner.downloading = false;
				try {
					CMainActivity.instance.unregisterReceiver(owner.networkReceiver);
				} catch (Exception e) {
				}
				owner.looper.quit();
				Log.i("ProcessLog", "结束网络监测线程");
				break;

			case 1003: // start monitoring once the main activity is ready
				if (CMainActivity.userState==0)
				{
					// Nothing else starts until userState leaves 0.
					owner.workHandler.sendEmptyMessageDelayed(1003, 500);
				}else
				{
					Log.i("ProcessLog", "启动网络监测线程");
					owner.pingNetwork();
					owner.workHandler.sendEmptyMessage(1131);
					owner.intentFilter = new IntentFilter();
					owner.intentFilter
							.addAction("android.net.conn.CONNECTIVITY_CHANGE");
					owner.networkReceiver = new NetworkChangeReceiver(
							owner);
					try {
						CMainActivity.instance
								.registerReceiver(owner.networkReceiver,
										owner.intentFilter);
					} catch (Exception e) {
					}
					owner.uiHandler.sendEmptyMessageDelayed(
							1015, 3000);
				}
				break;

			case 1081: // check for updates
				owner.checkUpdate();
				break;
			case 1022: // network state changed, notify all listeners
				owner.checkNetwork();
				owner.uiHandler.sendMessage(owner.uiHandler.obtainMessage(1127,owner.netState,0));
			    if (CMainActivity.homePage!=null)CMainActivity.homePage.getHandler().sendMessage(CMainActivity.homePage.getHandler().obtainMessage(1127,owner.netState,0));
			    if (CMainActivity.infoPage!=null)CMainActivity.infoPage.getHandler().sendMessage(CMainActivity.infoPage.getHandler().obtainMessage(1127,owner.netState,0));
			    if (CMainActivity.statusPage!=null)CMainActivity.statusPage.getHandler().sendMessage(CMainActivity.statusPage.getHandler().obtainMessage(1127,owner.netState,0));
			    if (CMainActivity.callPage!=null)CMainActivity.callPage.getHandler().sendMessage(CMainActivity.callPage.getHandler().obtainMessage(1127,owner.netState,0));
			    if (CMainActivity.callService!=null)CMainActivity.callService.getWorkHandler().sendMessage(CMainActivity.callService.getWorkHandler().obtainMessage(1127,owner.netState,0));
				if (AppConfig.netCheckCount<=1) owner.uiHandler.sendEmptyMessage(1047);
				break;
				
			case 1131: // ping every second
				int n=owner.pingNetwork();
				if (n!=owner.netState)
				{
					owner.netState=n;
					owner.workHandler.sendEmptyMessage(1022);
				}
				// Reschedules itself every second whatever the result, and each run blocks for the
				// length of the ping.
				owner.workHandler.sendEmptyMessageDelayed(1131, 1000);
				break;
			case 1023: // download the update
				owner.downloading = true;
				// Each 1023 starts a new DownloadThread, which reads updateUrl; while that is
				// still empty, the URL fails and 502 is reported.
				new DownloadThread(this).start();
				break;
			case 1024: // cancel the download
				owner.downloading = false;
				break;
			default:
				break;
			}
			
			
		}

		
	}
