/*
 * Owns a low-priority worker thread with its own Looper, on which a NetworkHandler runs
 * connectivity checks, server requests and the update download. The constructor starts the thread
 * and blocks until run() publishes looper, so getWorkHandler() is non-null once construction
 * returns. pingNetwork() sets netState, and checkNetwork() combines it with the active network
 * info to drive two counters: stage for registration, and state, which decides whether a connect
 * triggers an update check or only a config reload. Results go into AppConfig statics and are
 * announced through uiHandler and the page handlers.
 */
package com.example.network;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.cj.CBootService;
import com.example.entity.UpdateInfo;
import com.example.net_entity_gson.CUserInfo;
import com.example.pmyihangcj.CMainActivity;
import com.example.util.AppConfig;
import com.example.util.AppUtils;
import com.example.util.HttpForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkController extends Thread{
	//--------------------------------------------------------------------------------------------------------------
		//应用文件分配
		static final String storageDir = Environment.getExternalStorageDirectory().getPath();
		/**
		 * DownloadThread writes the APK to this path and also reads it back for the signature
		 * check.
		 */
		static final String apkPath=storageDir+"/PMYiHang.apk";
		//--------------------------------------------------------------------------------------------------------------

        private final Object lock = new Object();

        /* package */Looper looper;
        /* package */Handler workHandler;
        /* package */Context context;

		private TelephonyManager telephonyManager = null;
		private ConnectivityManager connectivityManager = null;
		private PackageManager packageManager = null;
		/* package */Handler uiHandler;

		/**
		 * Shared with DownloadThread's copy loop; clearing it stops the copy after the current
		 * chunk.
		 */
		boolean downloading = false;
		/**
		 * Starts true so fetchConfig may set AppConfig.promo; once checkRegistration has read
		 * Promo from the server it turns false, and fetchConfig then fills promo only when it is
		 * empty.
		 */
		private boolean promoFromConfig = true;
		IntentFilter intentFilter;
		NetworkChangeReceiver networkReceiver;
		String updateUrl = "";
		/**
		 * Limits the automatic registration in checkRegistration to a single request per
		 * controller.
		 */
		private int autoRegisterCount = 0;
		
		// 0 while the network answers the ping check
	    int netState=1;
		/**
		 * Connection cycle used by checkNetwork: 0 before the first connection, 1 while first
		 * connected, 2 after that drops, 3 when connected again, 4 after any later drop.
		 */
		private int state;
		
		private URL pingUrl=null;
		
		/**
		 * Returns 0 when the network is reachable and non-zero otherwise. It runs one system ping
		 * and takes its exit code; if that is non-zero, an HTTP connect with a one-second timeout
		 * to the same host counts as success. It blocks the calling thread for the whole probe,
		 * which is why NetworkHandler calls it on the worker looper.
		 */
		final int pingNetwork() {
			int ping = -1;
			try {
				Process p = Runtime
						.getRuntime()
						.exec("/system/bin/ping -c 1 www.baidu.com");
				ping = p.waitFor();
				p.destroy();
			} catch (IOException | InterruptedException e) {
				// An exec or wait failure counts as unreachable, so the HTTP fallback still runs.
				ping = 1;
			}
			if (ping != 0) {
				// 如果ping不通，再试一下 url connection 通不通。
				try {
					if (pingUrl==null)pingUrl = new URL("http://www.baidu.com/");
					URLConnection connection = pingUrl.openConnection();
					connection.setConnectTimeout(1000);
					connection.connect();
					((HttpURLConnection) connection).disconnect();
					ping=0;
				} catch (MalformedURLException e1) {
				} catch (IOException e1) {
				}
			}
			return ping;
		}
		
		public Handler getWorkHandler() {
			return workHandler;
		}

		/**
		 * Posts phone number, imsi, software version and feedback type as a registration form. If
		 * the number contains +86, its first three characters are dropped from
		 * AppConfig.phoneNumber in place, so a 14-character +861 number becomes 11 characters.
		 * Only a non-zero type sends the server reply to the UI as 1056; the automatic path from
		 * checkRegistration uses type 0.
		 */
		public void reportUser(int type) {
			try {
				requestForm = new HttpForm();
				if (AppConfig.phoneNumber.indexOf("+86") >= 0) {
					AppConfig.phoneNumber = AppConfig.phoneNumber.substring(3,
							AppConfig.phoneNumber.length());
				}
				requestForm.addParam("MSISDN", AppConfig.phoneNumber);
				requestForm.addParam("RegisterCode",  AppConfig.imsi);
				requestForm.addParam("SoftWareCode",  AppConfig.softwareVersion);
				requestForm.addParam("SMFeedback", String.valueOf(type));
				String result = requestForm.post(
						"http://api.navservice.example/NavWeiXinSrv/AddTUser");
	
				if (type!=0)
					uiHandler.sendMessage(uiHandler.obtainMessage(
							1056,result));
	
			} catch (Exception e) {
	
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs on the worker looper after netState changes. The device counts as online only with
		 * an available active network and a successful ping (netState 0). Online, a stage of 0 or
		 * 3 moves to 4 and queues a registration check, state picks the extra work, and the UI
		 * gets 1011. Offline, state 1 becomes 2, state 3 becomes 4, and the UI gets 1012.
		 */
		public void checkNetwork()
		{
			// NetworkHandler sends 1047 to the UI only while this count is at most 1.
			AppConfig.netCheckCount++;
	        Log.i("ProcessLog", "HTCAnimation---判断网络");
			NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
			if (networkInfo!=null&&networkInfo.isAvailable()&&netState==0)
			{
				if (stage==0||stage==3)
				{
					setStage(4);
					workHandler.sendEmptyMessage(1052);
				}
				
				// the first connection also checks for updates, later reconnections only reload the config
				switch(state)
				{
					case 0:
						state=1;
						fetchConfig();
						workHandler.sendEmptyMessage(1081);
						if (CMainActivity.callPage!=null)CMainActivity.callPage.getHandler().sendEmptyMessage(1053);
						break;
					// A reconnection from 2 or 4 lands in 3 and reloads the config without another
					// update check.
					case 2:
						state=3;
						fetchConfig();
						if (CMainActivity.callPage!=null)CMainActivity.callPage.getHandler().sendEmptyMessage(1053);
						break;
					case 4:
						state=3;
						fetchConfig();
						if (CMainActivity.callPage!=null)CMainActivity.callPage.getHandler().sendEmptyMessage(1053);
						break;
				}
				uiHandler.sendEmptyMessage(1011);
			}else
			{
				switch(state)
				{
					case 1:
						state=2;
						break;
					case 3:
						state=4;
						break;
				}
				uiHandler.sendEmptyMessage(1012);
			}
		}
		
		/* package */HttpForm requestForm;
		private int stage;

		/**
		 * The calling thread blocks until run() has published looper, with interrupts ignored,
		 * before the NetworkHandler is created.
		 */
		public NetworkController(Context context,Handler uiHandler, PackageManager packageManager,TelephonyManager telephonyManager,ConnectivityManager connectivityManager) {
			this.context=context;
			this.uiHandler = uiHandler;
			this.packageManager=packageManager;
			this.telephonyManager=telephonyManager;
			this.connectivityManager=connectivityManager;
			requestForm=new HttpForm();
			Thread workThread = new Thread(this);
			workThread.setPriority(Thread.MIN_PRIORITY);
			workThread.start();
			synchronized (lock) {
				while (looper == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			workHandler = new NetworkHandler(this,looper);
			
		}

		/**
		 * Synchronized because stage is written on the worker looper and may be read from other
		 * threads through getStage().
		 */
		public synchronized void setStage(int stage) {
			this.stage = stage;
		}

		public synchronized int getStage() {
			return stage;
		}
		
		/**
		 * Asks the server whether this IMSI is registered and maps the reply's State to stage: 2
		 * gives stage 1 and loads the first user record into AppConfig, 3 gives stage 2 and may
		 * queue one automatic registration, and anything else gives stage 3. A missing Promo or
		 * SayHiContent is only logged. Network and JSON failures propagate to NetworkHandler,
		 * which sets stage 3.
		 */
		public void checkRegistration() throws PackageManager.NameNotFoundException, IOException, JSONException
		{
			HttpForm form=new HttpForm();
			if (AppConfig.softwareVersion.equals(""))
			AppConfig.softwareVersion= CMainActivity.instance.getPackageManager()
					.getPackageInfo(CMainActivity.instance.getPackageName(), 0).versionName;
			form.addParam("IMSI", String.valueOf(AppConfig.imsi));
			if (AppConfig.softwareVersion.equals(""))
				form.addParam("SoftwareCode", "null");
			else form.addParam("SoftwareCode", AppConfig.softwareVersion);
			String result=form.post("http://api.navservice.example/NavSrv/ChangeData/IsRegister");				
			JSONObject json = new JSONObject(result);
			Log.i("ProcessLog", "检测注册：" + result);
			try {
				AppConfig.promo=json.getString("Promo");
				promoFromConfig=false;
				AppConfig.sayHiContent=json.getString("SayHiContent");
			} catch (Exception e) {
				Log.i("ProcessLog", "检测注册："+e.toString());
			}
			// 2: registered user with data, 3: not registered yet
			switch(Integer.valueOf(json.getString("State")))
			{
				case 2:
					setStage(1);
					Gson gson = new Gson();
					ArrayList<CUserInfo> userinfos = gson
							.fromJson(json.getString("Data"),
									new UserInfoListType(
											this)
											.getType());
					// Only the first record of Data is used; an empty list throws here, and
					// NetworkHandler then overwrites stage 1 with 3.
					AppConfig.userId=userinfos.get(0).UserID;
					AppConfig.msisdn=userinfos.get(0).MSISDN;
					AppConfig.plateNo=userinfos.get(0).PlateNO;
					AppConfig.userName=userinfos.get(0).UserName;
					AppConfig.mobilePhone=userinfos.get(0).MobilePhone;
					AppConfig.gender=userinfos.get(0).Gender;
					AppConfig.activeConferId=userinfos.get(0).ActiveConferID;
					AppConfig.i66Phone=userinfos.get(0).I66Phone;
					AppConfig.netType=userinfos.get(0).NetType;
					AppConfig.hlAddr=userinfos.get(0).HLAddr;
					AppConfig.areaCode=userinfos.get(0).AreaCode;
					AppConfig.rights=userinfos.get(0).Rights;
					AppUtils.saveUserName(CMainActivity.instance, AppConfig.userName);
					AppUtils.saveGender(CMainActivity.instance, AppConfig.gender);
				break;
				case 3:
					setStage(2);
					// Auto-registration needs a device id and a mobile number that is either 11
					// digits starting with 1 or 14 characters starting with +861. It queues 1055
					// with type 0, so reportUser sends nothing to the UI.
					if (autoRegisterCount==0&&AppConfig.deviceId!=null&&!AppConfig.deviceId.equals("")&&AppConfig.phoneNumber!=null&&!AppConfig.phoneNumber.equals("")&&
							((AppConfig.phoneNumber.length()==11&&AppConfig.phoneNumber.startsWith("1"))||
							(AppConfig.phoneNumber.length()==14&&AppConfig.phoneNumber.startsWith("+861"))))
						{
							
							Log.i("ProcessLog", "自动注册");
							workHandler.sendMessage(workHandler.obtainMessage(1055,Integer.valueOf(0)));
							autoRegisterCount++;
						}
					break;
				default:
					setStage(3);
					break;
			}
		}

		/**
		 * Posts with the shared requestForm and copies server addresses, ports, phone numbers and
		 * timer values into AppConfig. A missing key or failure stops at that point and is only
		 * printed, so fields before it keep their new values and the rest keep the old ones.
		 */
		public void fetchConfig() {
			try {
				String result = requestForm.post("http://api.navservice.example/NavSrv/GetConfig");// 通过ＵＲＬ来获取到数据
				JSONObject jsonResult = new JSONObject(result);
				if (jsonResult != null) {
					AppConfig.locCenterIp=jsonResult.getString("IP_PMLocCenter");
					AppConfig.secureSrvIp=jsonResult.getString("IP_PMSecureSrv");
					AppConfig.smscIp=jsonResult.getString("IP_PMSMSC");
					AppConfig.callCenterPhone=jsonResult.getString("Phone_CallCenter");
					AppConfig.smRegisterPhone=jsonResult.getString("Phone_SMRegisterSrv");
					AppConfig.locCenterPort=jsonResult.getInt("Port_PMLocCenter");
					AppConfig.secureSrvPort=jsonResult.getInt("Port_PMSecureSrv");
					AppConfig.smscPort=jsonResult.getInt("Port_PMSMSC");
					AppConfig.heartBeatTimer=jsonResult.getInt("Timer_HeartBeat");
					AppConfig.locReportTimer=jsonResult.getInt("Timer_LocReport");
					AppConfig.netCheckTimer=jsonResult.getInt("Timer_NetCheck");
					AppConfig.secureAlarmTimer=jsonResult.getInt("Timer_SecureAlarm");
					AppConfig.uploadCdrTimer=jsonResult.getInt("Timer_UpLoadCDR");
					if (promoFromConfig||AppConfig.promo.equals(""))AppConfig.promo=jsonResult.getString("Promo");
					AppConfig.pttPhone=jsonResult.getString("Phone_PTT");
					Log.i("ProcessLog","参数配置:" +
							"Config_IP_PMLocCenter:" + AppConfig.locCenterIp+
							"  IP_PMSecureSrv:" + AppConfig.secureSrvIp+
							"  Config_IP_PMSMSC:" + AppConfig.smscIp+
							"  Config_Phone_CallCenter:" + AppConfig.callCenterPhone+
							"  Config_Phone_SMRegisterSrv:" + AppConfig.smRegisterPhone+
							"  Config_Port_PMLocCenter:" + AppConfig.locCenterPort+
							"  Port_PMSecureSrv:" + AppConfig.secureSrvPort+
							"  :Config_Port_PMSMSC" + AppConfig.smscPort+
							"  Timer_HeartBeat:" + AppConfig.heartBeatTimer+
							"  Timer_LocReport:" + AppConfig.heartBeatTimer+
							"  Timer_LocReport:" + AppConfig.locReportTimer+
							"  :Timer_NetCheck" + AppConfig.netCheckTimer+
							"  Timer_SecureAlarm:" + AppConfig.secureAlarmTimer);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends the installed versionName to the update endpoint and stores the reply in
		 * AppConfig.updateInfo and updateUrl, where DownloadThread reads it. Only when the
		 * installed version is older does CBootService.handler get 1013. Request and parse
		 * failures are only logged.
		 */
		public void checkUpdate() {
			JSONObject json = null;
			String st = null;
			PackageInfo pinfo = null;
			try {
				pinfo = packageManager.getPackageInfo(context.getPackageName(),
						0);
				requestForm=new HttpForm();
				AppConfig.softwareVersion=pinfo.versionName;
				requestForm.addParam("SoftWareCode", AppConfig.softwareVersion);
				st = requestForm
						.post("http://api.navservice.example/NavSrv/ChangeData/GetUpdateInfo");
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				if (st != null) {
					json = new JSONObject(st);
					if (pinfo != null && json != null) {
						// Negative when the installed version is older: 1.0.9 against 1.0.10
						// compares 9 with 10.
						int order = compareVersions(pinfo.versionName, json.getString("Version"));
						AppConfig.updateInfo = new UpdateInfo();
						AppConfig.updateInfo.memo=json.getString("Memo");
						AppConfig.updateInfo.size=json.getString("Size");
						AppConfig.updateInfo.updateTime=json.getString("UpdateTime");
						AppConfig.updateInfo.updateUrl=json.getString("UpdateUrl");
						updateUrl=AppConfig.updateInfo.updateUrl;
						AppConfig.updateInfo.version=json.getString("Version");
						Log.i("ProcessLog", "version:"+pinfo.versionName+" newversion:"+AppConfig.updateInfo.version);
						if (order < 0) {
							if (CBootService.handler != null) {
								CBootService.handler
										.sendEmptyMessage(1013);
							}
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("ProcessLog", e.toString());
			}
			Log.i("ProcessLog", "HTCAnimation---检验更新:"+st);
		}

		/** Compares two version names such as 1.0.10.0 part by part as numbers; a missing part counts as 0. */
		static int compareVersions(String a, String b) {
			String[] x = a.split("\\."), y = b.split("\\.");
			for (int i = 0; i < x.length || i < y.length; i++) {
				int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
				if (d != 0)
					return d;
			}
			return 0;
		}

		
		@Override
		public void run() {
			// Prepares and publishes the Looper under lock before waking the constructor;
			// Looper.loop() then blocks until 1004 quits it.
			synchronized (lock) {
				Looper.prepare();
				looper = Looper.myLooper();
				lock.notifyAll();
			}
			Looper.loop();
			Log.i("ProcessLog", "结束网络监测线程");

		}
}
