/*
 * Holds the app's state as static fields that other classes fill and read directly; nothing here
 * loads or saves them. Phone and user strings start empty, userId starts at -1, and the server's
 * ports and timers start at 0 until set.
 */
package com.example.util;

import com.example.entity.UpdateInfo;

/** The app's shared settings and state: what the phone, the server and the user gave it. */
public class AppConfig {
	/** Seconds that a navigation or dial countdown starts from. */
	public static final int COUNTDOWN_START = 10;
	/** Milliseconds before a countdown that had to wait tries again. */
	public static final int RETRY_DELAY = 3000;
	/** The countdown start that CallHandler gives a remote dial request. */
	public static int dialMode = COUNTDOWN_START;
	/** Seconds that pushed media counts down before it plays. */
	public static final int PENDING_START = 5;
	/** A navigation text containing this stays out of the news strip. */
	public static String hideKeyword = "[隐藏]";

	public static boolean started = false;
	public static boolean ready = false;
	public static boolean running = true;
	public static boolean suppressNotice = false;
	public static long screenOffTimeout = 60000;

	// the phone (CMainActivity.initPhone)
	public static String imsi = "";
	public static String deviceId = "";
	public static String phoneNumber = "";
	/**
	 * A null or empty value makes MainClickListener treat the device as having no SIM.
	 */
	public static String simNumber = "";

	// the registered user (NetworkController.checkRegistration)
	public static long userId = -1;
	public static String msisdn = "";
	public static String plateNo = "";
	public static String userName = "";
	/**
	 * The assistant number dialled by the logo button. When it is empty, that button shows a setup
	 * hint instead.
	 */
	public static String mobilePhone = "";
	public static String gender = "";
	public static long activeConferId;
	public static String i66Phone = "";
	public static String netType = "";
	public static String hlAddr = "";
	public static String areaCode = "";
	public static String rights = "";
	public static String promo = "";
	public static String sayHiContent = "";
	public static String softwareVersion = "";
	public static int heartbeatCount = 0;
	public static int connectId = 0;

	// the server's configuration (NetworkController.fetchConfig)
	public static String locCenterIp = "";
	public static String secureSrvIp = "";
	public static String smscIp = "";
	/**
	 * The number dialled by the service centre button.
	 */
	public static String callCenterPhone = "";
	public static String smRegisterPhone = "";
	public static String pttPhone = "";
	public static int locCenterPort;
	public static int secureSrvPort;
	public static int smscPort;
	public static int heartBeatTimer;
	public static int locReportTimer;
	public static int netCheckTimer;
	public static int secureAlarmTimer;
	public static int uploadCdrTimer;
	public static int netCheckCount = 0;
	public static UpdateInfo updateInfo;
}
