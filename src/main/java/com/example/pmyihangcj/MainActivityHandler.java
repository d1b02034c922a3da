/*
 * Runs the main screen's message loop: one switch on msg.what drives start-up, talk and dial
 * status displays, spoken confirmation countdowns, media playback and bringing screens back to the
 * front. Most shared state lives in static fields of CMainActivity and in the service objects that
 * message 1003 creates, so 1003 must run before any case that reads those services, and message
 * 1015 binds the views that the status cases update. Countdowns and retries work by posting a
 * fresh message with the same what, with arg1 lowered by one each second or left as it was after a
 * delay. Talk and dial status changes are passed on by sending the same what to CBootService, the
 * listen service UI handler and an active CSearchPoiActivity, which redraw from the shared state
 * themselves.
 */
package com.example.pmyihangcj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.navisdk.comapi.tts.BNTTSPlayer;
import com.example.cj.CBootService;
import com.example.core.ShortcutHolder;
import com.example.entity.ConferenceInfo;
import com.example.entity.DialRequest;
import com.example.entity.HeartbeatReply;
import com.example.entity.MediaFile;
import com.example.entity.NavRequest;
import com.example.entity.PendingMedia;
import com.example.model.LogRecord;
import com.example.model.MediaItem;
import com.example.model.MusicItem;
import com.example.net_entity_gson.CFans;
import com.example.net_entity_gson.CPTTCDR;
import com.example.network.CallController;
import com.example.network.CallService;
import com.example.network.DataLineService;
import com.example.network.DownloadService;
import com.example.network.ListenService;
import com.example.network.MusicService;
import com.example.network.NaviService;
import com.example.network.NetworkController;
import com.example.network.SmsService;
import com.example.network.SyncService;
import com.example.store.LogStore;
import com.example.store.MusicStore;
import com.example.util.AppConfig;
import com.example.util.AppUtils;
import com.example.util.CallTickTask;
import com.example.util.CMarqueeText;
import com.example.util.Flags;
import com.example.util.MapHelper;
import com.example.util.ServiceHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches by numeric what alone; depending on the case, arg1 is a countdown, a retry counter or
 * a flag, and obj is the request or item that the case casts it to.
 */
class MainActivityHandler extends Handler {
    /**
     * Used as the Context and for instance methods such as initPhone, onNavRequest and
     * getTopActivityName; most other state is read from static fields of CMainActivity.
     */
    final CMainActivity activity;

    /**
     * Ties message handling to the given Looper, so every case below, including its Thread.sleep
     * pauses, runs on that Looper's thread.
     */
    public MainActivityHandler(CMainActivity cMainActivity, Looper looper) {
        super(looper);
        activity = cMainActivity;
    }

    /**
     * Cases that retry or count down build a new Message rather than resending msg, because the
     * Looper recycles msg once this method returns.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Circuit-switched talk status: the UI follows callService.circuitState, then the same
            // what is forwarded and the map is shown only while the talk is connected. It reads
            // callService without a null check, so it relies on 1003 having created it.
            case -1041:
                switch (CMainActivity.callService.circuitState) {
                    // State 10 is the connected talk; the AcceptTime stamped here is what the
                    // state 15 cleanup later uses both to decide on an upload and to compute the
                    // duration.
                    case 10:
                        Log.i("ProcessLog", "对话状态：电路交换对讲中");
                        // Record type 301 marks a talk start and 303 its end; both carry
                        // CallService.currentNumber.
                        LogStore.record(new LogRecord(-1, new Date(System.currentTimeMillis()), 301, "接入对讲", 0, CallService.currentNumber));
                        // States 10 to 14 use callStatusView without a null check, so they expect
                        // message 1015 to have bound the main layout already.
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        CMainActivity.callService.pttRecord.AcceptTime = new Date(System.currentTimeMillis());
                        // The conference owner reports periodically while the talk lasts
                        if (CMainActivity.callService.conference.creatorId == AppConfig.userId) {
                            // A fresh Timer ticks every 5 s from now. In this handler it is
                            // cancelled only by the state-15 cleanup through talkTimer, so the
                            // field must keep pointing at the latest timer.
                            activity.talkTimer = new Timer();
                            activity.talkTimer.schedule(new CallTickTask(), 0L, 5000L);
                        }
                        AppUtils.showToast(activity.getApplicationContext(), "电话对讲已接通", 0);
                        break;
                    case 11:
                        Log.i("ProcessLog", "对话状态：电路交换请求成功");
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        AppUtils.showToast(activity.getApplicationContext(), "电话对讲正在连接，请稍后...", 0);
                        break;
                    case 12:
                        Log.i("ProcessLog", "对话状态：收到他人电路交换请求");
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        AppUtils.showToast(activity.getApplicationContext(), "有电话对讲发起，请稍后...", 0);
                        break;
                    case 13:
                        Log.i("ProcessLog", "对话状态：电路交换第一次回拨");
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        break;
                    case 14:
                        Log.i("ProcessLog", "对话状态：电路交换开始请求");
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        AppUtils.showToast(activity.getApplicationContext(), "电话对讲正在呼叫，请稍后...", 0);
                        break;
                    // State 15 is the return to idle. The cleanup runs only when callStatusView
                    // exists and stage is 1, and it sets stage to -1 at once, so a repeated 15
                    // only logs the idle line.
                    case 15:
                        if (CMainActivity.callStatusView != null && CMainActivity.callService.stage == 1) {
                            CMainActivity.callStatusView.setVisibility(View.GONE);
                            CMainActivity.callService.stage = -1;
                            // Puts the music stream back at its maximum volume, with no sound or
                            // vibration feedback from the change.
                            CMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, CMainActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            // The 303 end record is written at most once per talk, because
                            // currentNumber is cleared right after; a null or empty number skips
                            // it.
                            if (!(CallService.currentNumber == null || CallService.currentNumber.equals(""))) {
                                LogStore.record(new LogRecord(-1, new Date(System.currentTimeMillis()), 303, "结束对讲", 0, CallService.currentNumber));
                                CallService.currentNumber = null;
                            }
                            if (activity.talkTimer != null) {
                                activity.talkTimer.cancel();
                            }
                            // Hand the finished call record over for upload
                            if (CMainActivity.callService.pttRecord.AcceptTime != null) {
                                CMainActivity.callService.pttRecord.DID = AppConfig.deviceId;
                                CMainActivity.callService.pttRecord.ConferID = String.valueOf(CMainActivity.callService.conference.id);
                                // Duration is in whole seconds: the millisecond difference is cast
                                // to int and then divided, so a talk accepted at 10:00:00.000 and
                                // ended at 10:01:05.500 gives 65500 ms and 65.
                                CMainActivity.callService.pttRecord.Duration = (int) (System.currentTimeMillis() - CMainActivity.callService.pttRecord.AcceptTime.getTime()) / 1000;
                                CMainActivity.callService.pttRecord.TimeStamp = new Date(System.currentTimeMillis());
                                // The record object travels with message 1140 to the download
                                // service; a new CPTTCDR is assigned below instead of clearing
                                // this one, so the queued object is not changed afterwards.
                                CMainActivity.downloadService.handler.sendMessage(CMainActivity.downloadService.handler.obtainMessage(1140, CMainActivity.callService.pttRecord));
                            }
                            try {
                                // Blocks this Looper's thread for one second before the toast and
                                // speech; no other message of this Looper runs meanwhile.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            AppUtils.showToast(activity.getApplicationContext(), "对讲结束", 0);
                            // exitRequested chooses which phrase is spoken and is reset a few
                            // lines below, so it applies to one talk only.
                            if (!CMainActivity.callService.exitRequested) {
                                BNTTSPlayer.playTTSText("对讲结束", 0);
                            } else {
                                BNTTSPlayer.playTTSText("退出对讲", 0);
                            }
                            // Pending entries, the exit flag, the conference and the call record
                            // are reset so that the next talk starts from empty state.
                            CMainActivity.callService.pendingList.clear();
                            CMainActivity.callService.exitRequested = false;
                            CMainActivity.callService.conference = new ConferenceInfo();
                            CMainActivity.callService.pttRecord = new CPTTCDR();
                            AppUtils.resetCallState();
                        }
                        Log.i("ProcessLog", "对话状态：空闲");
                        break;
                }
                // Forwarding carries no data, only the same what; each receiver is expected to
                // read the new state from callService, so the state must be final before these
                // sends.
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(-1041);
                }
                if (CMainActivity.listenService.getUiHandler() != null) {
                    CMainActivity.listenService.getUiHandler().sendEmptyMessage(-1041);
                }
                if (CSearchPoiActivity.active && CSearchPoiActivity.poiHandler != null) {
                    CSearchPoiActivity.poiHandler.sendEmptyMessage(-1041);
                }
                // The map is shown only in state 10 and hidden in every other state; with no
                // mapHelper nothing happens either way.
                if (CMainActivity.callService.circuitState == 10) {
                    if (CMainActivity.mapHelper != null) {
                        CMainActivity.mapHelper.showMap();
                        return;
                    }
                    return;
                } else if (CMainActivity.mapHelper != null) {
                    CMainActivity.mapHelper.hideMap();
                    return;
                } else {
                    return;
                }
            // Navigation request with a spoken prompt and a countdown dialog; arg1 runs down from
            // AppConfig.COUNTDOWN_START by one per second, and 0 starts navigation.
            case 1001:
                // Dropping queued 1001 messages on CMainActivity.handler keeps a single countdown
                // chain; a request that arrives mid-countdown removes the old chain's next tick.
                CMainActivity.handler.removeMessages(1001);
                NavRequest navRequest = (NavRequest) msg.obj;
                // While defaultFlag holds any other activity, such as a dial countdown, the same
                // request is retried after RETRY_DELAY with its arg1 unchanged; NAV_ACTIVE passes
                // so that this countdown can keep ticking.
                if (CMainActivity.defaultFlag != Flags.IDLE && CMainActivity.defaultFlag != Flags.NAV_ACTIVE) {
                    Message navMsg = new Message();
                    navMsg.arg1 = msg.arg1;
                    navMsg.obj = msg.obj;
                    navMsg.what = 1001;
                    CMainActivity.handler.sendMessageDelayed(navMsg, AppConfig.RETRY_DELAY);
                    return;
                }
                // First tick: claims defaultFlag, speaks the destination, the optional via point
                // and the route mode, then shows the dialog that later ticks update.
                if (msg.arg1 == AppConfig.COUNTDOWN_START) {
                    CMainActivity.defaultFlag = Flags.NAV_ACTIVE;
                    String navText = "收到新目的地：" + navRequest.destination;
                    String navSpeech = navRequest.via != null ? navText + ";途经:" + navRequest.via : navText;
                    // routeMode indexes CRoutePlanActivity.routeModes directly, so it has to lie
                    // within that array.
                    BNTTSPlayer.playTTSText(navSpeech + ",导航方式：" + CRoutePlanActivity.routeModes[navRequest.routeMode] + ";是否进行导航。", 1);
                    CMainActivity.navDialog = CMainActivity.createNavDialog(activity, navRequest);
                    CMainActivity.navDialog.setCanceledOnTouchOutside(false);
                    CMainActivity.navDialog.setCancelable(false);
                    // TYPE_SYSTEM_ALERT lets the dialog appear above other apps such as the
                    // navigator; it needs the overlay window permission, and the dialog can only
                    // be closed through its own buttons.
                    CMainActivity.navDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    CMainActivity.navDialog.show();
                    Message navMsg2 = new Message();
                    // Example with a start of 10: ticks arrive as 10, 9, ..., 1, 0 one second
                    // apart; 10 shows the dialog, 9 to 1 update its text, and 0 navigates about
                    // ten seconds after the first tick.
                    navMsg2.arg1 = msg.arg1 - 1;
                    navMsg2.obj = msg.obj;
                    navMsg2.what = 1001;
                    CMainActivity.handler.sendMessageDelayed(navMsg2, 1000);
                    return;
                }
                // At zero the request goes to onNavRequest and no further tick is posted, which
                // ends the chain.
                if (msg.arg1 == 0) {
                    activity.onNavRequest(navRequest);
                    return;
                }
                // Middle ticks rewrite the dialog text with the destination, the optional via line
                // and the seconds left; they rely on navDialog having been created by the chain's
                // first tick.
                String navLines = navRequest.via != null ? navRequest.destination + "\r\n" + navRequest.via : navRequest.destination;
                CMainActivity.navDialog.setMessage(navLines + "\r\n                           (" + msg.arg1 + ")秒");
                Message navMsg3 = new Message();
                navMsg3.arg1 = msg.arg1 - 1;
                navMsg3.obj = msg.obj;
                navMsg3.what = 1001;
                CMainActivity.handler.sendMessageDelayed(navMsg3, 1000);
                return;
            case 1003:
                // Start-up sequence. It first retries until a SIM number is present, then creates all
                // services.
                if (CMainActivity.telephonyManager == null) {
                    CMainActivity.telephonyManager = (TelephonyManager) activity.getSystemService("phone");
                }
                // initPhone runs again on every attempt, before the SIM number is checked.
                activity.initPhone();
                // Wait up to 15 retries for the SIM number before initialising
                if ((AppConfig.simNumber == null || AppConfig.simNumber.equals("")) && msg.arg1 < 15) {
                    // arg1 counts attempts. The 15 retries are 1 s apart, so start-up waits about
                    // 15 s at most and then continues with no SIM number.
                    CMainActivity.handler.sendMessageDelayed(CMainActivity.handler.obtainMessage(1003, msg.arg1 + 1, 0), 1000);
                    return;
                }
                try {
                    // The current screen-off timeout is saved before the write further down
                    // replaces it with 1800000 ms, which is 30 minutes; if the setting is missing,
                    // the saved value stays as it was.
                    AppConfig.screenOffTimeout = Settings.System.getLong(activity.getContentResolver(), "screen_off_timeout");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    // ShortcutHolder gets one more try after 200 ms; if both attempts throw,
                    // shortcutHolder stays null and is still passed to the services below.
                    CMainActivity.shortcutHolder = new ShortcutHolder();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (CMainActivity.shortcutHolder == null) {
                        try {
                            Thread.sleep(200);
                            CMainActivity.shortcutHolder = new ShortcutHolder();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The single click listener is made here; 1015 attaches it to every main-screen
                // view and 1007 to the overlay cancel button, so both need this case to have run
                // first.
                CMainActivity.clickListener = new MainClickListener(activity);
                CMainActivity.connectivityManager = (ConnectivityManager) activity.getSystemService("connectivity");
                CMainActivity.packageManager = activity.getPackageManager();
                CMainActivity.smsManager = SmsManager.getDefault();
                CMainActivity.windowManager = (WindowManager) activity.getApplicationContext().getSystemService("window");
                CMainActivity.audioManager = (AudioManager) activity.getSystemService("audio");
                CMainActivity.locationManager = (LocationManager) activity.getSystemService("location");
                CMainActivity.powerManager = (PowerManager) activity.getSystemService("power");
                // Dim wake lock tagged with this class's canonical name; it is acquired below with
                // no timeout.
                CMainActivity.wakeLock = CMainActivity.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
                // The data-line service is built and started with 1003 before initNetworking and
                // before all other services.
                CallService.dataLineService = new DataLineService(CMainActivity.handler, CMainActivity.connectivityManager);
                CallService.dataLineService.getHandler().sendEmptyMessage(1003);
                activity.initNetworking();
                CMainActivity.wakeLock.acquire();
                Settings.System.putLong(activity.getContentResolver(), "screen_off_timeout", 1800000L);
                activity.initServices();
                CMainActivity.listenService = new ListenService(CMainActivity.handler);
                CMainActivity.networkController = new NetworkController(activity, CMainActivity.handler, CMainActivity.packageManager, CMainActivity.telephonyManager, CMainActivity.connectivityManager);
                CMainActivity.syncService = new SyncService();
                CMainActivity.downloadService = new DownloadService();
                CMainActivity.listenService = new ListenService(CMainActivity.handler);
                CMainActivity.callController = new CallController(CMainActivity.handler, CMainActivity.telephonyManager, CMainActivity.audioManager);
                CMainActivity.naviService = new NaviService(CMainActivity.handler, CMainActivity.connectivityManager);
                CMainActivity.callService = new CallService(CMainActivity.handler, CMainActivity.shortcutHolder, CMainActivity.telephonyManager, CMainActivity.connectivityManager);
                CMainActivity.smsService = new SmsService(CMainActivity.handler, CMainActivity.shortcutHolder, CMainActivity.packageManager, CMainActivity.locationManager, CMainActivity.connectivityManager, activity.getApplicationContext());
                // MusicService takes the work handlers of the call controller, navigation, call,
                // SMS, listen and network services, so it must be built after all of them.
                CMainActivity.musicService = new MusicService(CMainActivity.handler, CMainActivity.callController.getWorkHandler(), CMainActivity.naviService.getWorkHandler(), CMainActivity.callService.getWorkHandler(), CMainActivity.smsService.getWorkHandler(), CMainActivity.listenService.getWorkHandler(), CMainActivity.networkController.getWorkHandler(), CMainActivity.shortcutHolder, CMainActivity.connectivityManager);
                // Still no SIM number after the retries: the listen worker starts, the SIM toast is
                // queued, and the splash ends after 3 s. With a SIM number, only the network
                // controller worker is started here.
                if (AppConfig.simNumber == null || AppConfig.simNumber.equals("")) {
                    CMainActivity.listenService.getWorkHandler().sendEmptyMessage(1003);
                    CMainActivity.handler.sendEmptyMessage(1027);
                    CMainActivity.handler.sendEmptyMessageDelayed(1015, 3000);
                } else {
                    CMainActivity.networkController.getWorkHandler().sendEmptyMessage(1003);
                }
                // The sync and download workers are started in both branches.
                CMainActivity.syncService.getWorkHandler().sendEmptyMessage(1003);
                CMainActivity.downloadService.getWorkHandler().sendEmptyMessage(1003);
                return;
            case 1007:
                // Dial request: orientation and request are kept on the activity, and the top
                // activity name is read before the call screen appears, so it can be restored
                // later through 1144.
                activity.orientation = activity.getResources().getConfiguration().orientation;
                activity.pendingDial = (DialRequest) msg.obj;
                String topActivity = activity.getTopActivityName();
                // Only the two names compared here lead to a call; any other name is just stored
                // in pendingDial.
                if (activity.pendingDial.name.equals("客服中心")) {
                    // The inflater and the overlay view are created once and reused, while the
                    // cancel button listener is bound again on each dial.
                    if (CMainActivity.layoutInflater == null) {
                        CMainActivity.layoutInflater = (LayoutInflater) activity.getApplicationContext().getSystemService("layout_inflater");
                    }
                    if (CMainActivity.dialoutView == null) {
                        CMainActivity.dialoutView = CMainActivity.layoutInflater.inflate(R.layout.main_activity_ll_dialout, null);
                    }
                    CMainActivity.cancelButton = (ImageView) CMainActivity.dialoutView.findViewById(R.id.mainactivity_but_cancel);
                    CMainActivity.cancelButton.setOnClickListener(CMainActivity.clickListener);
                    // ACTION_CALL started from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK, and placing the call needs the phone-call
                    // permission.
                    Intent callIntent = new Intent("android.intent.action.CALL");
                    callIntent.setData(Uri.parse("tel:" + activity.pendingDial.number));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplicationContext().startActivity(callIntent);
                    LogStore.record(new LogRecord(-1, new Date(System.currentTimeMillis()), 100, "呼叫客服中心", 0, activity.pendingDial.number));
                    // dialStatus 1 followed by 1080 shows the ringing icon; case 1080 maps each
                    // status to its icons.
                    CMainActivity.callController.dialStatus = 1;
                    CMainActivity.handler.sendEmptyMessage(1080);
                    try {
                        // The background is added before the dial-out view so the latter lies
                        // above it; any exception, such as adding a view that is still attached
                        // from an earlier dial, is ignored.
                        CMainActivity.windowManager.addView(CMainActivity.blackBackground, CMainActivity.floatLayoutParams);
                        CMainActivity.windowManager.addView(CMainActivity.dialoutView, CMainActivity.floatLayoutParams);
                    } catch (Exception e) {
                    }
                    Log.i("ProcessLog", "MT_DialOut 当前task：" + topActivity);
                    // Only when the navigator or the POI search screen was on top is 1144
                    // scheduled, ten seconds later, to bring that screen back and remove the
                    // overlays.
                    if (topActivity.contains("CNavigatorActivity") || topActivity.contains("CSearchPoiActivity")) {
                        CMainActivity.handler.sendMessageDelayed(CMainActivity.handler.obtainMessage(1144, topActivity), 10000);
                    }
                } else if (activity.pendingDial.name.equals("私人助理")) {
                    Intent assistantCallIntent = new Intent("android.intent.action.CALL");
                    assistantCallIntent.setData(Uri.parse("tel:" + activity.pendingDial.number));
                    assistantCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplicationContext().startActivity(assistantCallIntent);
                    LogStore.record(new LogRecord(-1, new Date(System.currentTimeMillis()), 102, "呼叫私人助理", 0, activity.pendingDial.number));
                    CMainActivity.callController.dialStatus = 2;
                    CMainActivity.handler.sendEmptyMessage(1080);
                    CMainActivity.handler.sendMessageDelayed(CMainActivity.handler.obtainMessage(1144, topActivity), 10000);
                }
                return;
            case 1008:
                // The logout result code in arg1 is only logged.
                Log.i("ProcessLog", "登出返回：" + msg.arg1);
                return;
            case 1009:
                // heartbeatCount rises before the test, so the registration toast can appear only
                // for the very first reply and only if its connectId is zero or negative; later
                // replies just update connectId.
                AppConfig.heartbeatCount++;
                HeartbeatReply response = (HeartbeatReply) msg.obj;
                AppConfig.connectId = response.connectId;
                Log.i("ProcessLog", "接收到心跳返回   ConnectID:" + response.connectId + "  MSISDN:" + response.msisdn);
                if (AppConfig.heartbeatCount == 1 && AppConfig.connectId <= 0) {
                    AppUtils.showToast(activity.getApplicationContext(), "你还没注册账号，请先注册", 0);
                    return;
                }
                return;
            case 1010:
                // Notification with the fixed id 0, so a newer one replaces it; tapping opens
                // CShortNewsActivity, and msg.obj supplies the count shown in the title.
                Notification nf = new Notification(R.drawable.logo, "一键导航", System.currentTimeMillis());
                NotificationManager notify = (NotificationManager) activity.getSystemService("notification");
                Intent innerIntent = new Intent(activity, CShortNewsActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, innerIntent, 0);
                nf.setLatestEventInfo(activity, "收到" + msg.obj + "条新简讯", "马上查看", pendingIntent);
                notify.notify(0, nf);
                // The new-message icon follows MusicStore.count(): visible above zero, hidden at
                // zero, untouched while the list or the icon does not exist yet.
                if (!(MusicStore.list == null || CMainActivity.newMessageIcon == null)) {
                    if (MusicStore.count() > 0) {
                        CMainActivity.newMessageIcon.setVisibility(View.VISIBLE);
                    } else {
                        CMainActivity.newMessageIcon.setVisibility(View.GONE);
                    }
                }
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(1145);
                    return;
                }
                return;
            case 1011:
                // networkAvailable is kept on CSearchPoiActivity as 1 after this message and 0
                // after 1012.
                CSearchPoiActivity.networkAvailable = 1;
                Log.i("ProcessLog", "网络可用...");
                return;
            case 1012:
                CSearchPoiActivity.networkAvailable = 0;
                AppUtils.showToast(activity, "网络不可用，请先连接网络！", 0);
                Log.i("ProcessLog", "网络不可用...CheckNetCount" + AppConfig.netCheckCount);
                return;
            case 1015:
                // End of the splash: the main layout replaces it and every view field used by the
                // status cases is bound here; before this those fields are null, which is why 1032
                // retries and 1080 checks each view.
                Log.i("ProcessLog", "开机画面结束");
                CMainActivity.instance.setContentView(R.layout.activity_main);
                CMainActivity.marqueeText = (CMarqueeText) CMainActivity.instance.findViewById(R.id.tv_main_news);
                CMainActivity.marqueeText.setText(AppConfig.promo);
                CMainActivity.moreMenu = (LinearLayout) CMainActivity.instance.findViewById(R.id.lnlo_Menu_More);
                CMainActivity.moreMenu2 = (LinearLayout) CMainActivity.instance.findViewById(R.id.lnlo_Menu_More2);
                CMainActivity.menuIcon = (ImageView) CMainActivity.instance.findViewById(R.id.menu);
                CMainActivity.logoView = (ImageView) CMainActivity.instance.findViewById(R.id.logo);
                CMainActivity.newMessageIcon = (ImageView) CMainActivity.instance.findViewById(R.id.LinearLayout_Main_ShortMessage_IV_New);
                CMainActivity.dialoutButton = (Button) CMainActivity.instance.findViewById(R.id.CMainActivity_BT_Dialout);
                CMainActivity.navigateButton = (Button) CMainActivity.instance.findViewById(R.id.LinearLayout_Main_Navigate);
                CMainActivity.talkbackButton = (Button) CMainActivity.instance.findViewById(R.id.LinearLayout_Main_Talkback);
                CMainActivity.shortMessageButton = (Button) CMainActivity.instance.findViewById(R.id.LinearLayout_Main_ShortMessage);
                CMainActivity.callStatusView = (ImageView) CMainActivity.instance.findViewById(R.id.LinearLayout_Main_ShortMessage_Speaking);
                CMainActivity.ringView = (ImageView) CMainActivity.instance.findViewById(R.id.LinearLayout_Main_Dialout_Speaking);
                CMainActivity.hangView = (ImageView) CMainActivity.instance.findViewById(R.id.dial);
                TextView exitTextView = (TextView) CMainActivity.instance.findViewById(R.id.txv_Exit);
                TextView logoutTextView = (TextView) CMainActivity.instance.findViewById(R.id.txv_Log);
                TextView updateTextView = (TextView) CMainActivity.instance.findViewById(R.id.CMainActivity_TV_Download);
                TextView myinfoTextView = (TextView) CMainActivity.instance.findViewById(R.id.CMainActivity_TV_MyInfo);
                TextView versionTextView = (TextView) CMainActivity.instance.findViewById(R.id.txv_Version);
                TextView exitTextView2 = (TextView) CMainActivity.instance.findViewById(R.id.txv_Exit2);
                TextView logTextView2 = (TextView) CMainActivity.instance.findViewById(R.id.txv_Log2);
                TextView updateTextView2 = (TextView) CMainActivity.instance.findViewById(R.id.CMainActivity_TV_Download2);
                TextView myinfoTextView2 = (TextView) CMainActivity.instance.findViewById(R.id.CMainActivity_TV_MyInfo2);
                TextView versionTextView2 = (TextView) CMainActivity.instance.findViewById(R.id.txv_Version2);
                TextView regTextView = (TextView) CMainActivity.instance.findViewById(R.id.CMainActivity_TV_Register);
                // AppConfig.ready becomes true only in this case, once the layout is in place.
                CMainActivity.configChanging = true;
                AppConfig.ready = true;
                ServiceHelper.updateStatus(AppUtils.getVersionName(activity), AppUtils.getChannelName(activity));
                exitTextView.setOnClickListener(CMainActivity.clickListener);
                logoutTextView.setOnClickListener(CMainActivity.clickListener);
                myinfoTextView.setOnClickListener(CMainActivity.clickListener);
                versionTextView.setOnClickListener(CMainActivity.clickListener);
                updateTextView.setOnClickListener(CMainActivity.clickListener);
                exitTextView2.setOnClickListener(CMainActivity.clickListener);
                logTextView2.setOnClickListener(CMainActivity.clickListener);
                updateTextView2.setOnClickListener(CMainActivity.clickListener);
                myinfoTextView2.setOnClickListener(CMainActivity.clickListener);
                versionTextView2.setOnClickListener(CMainActivity.clickListener);
                regTextView.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.menuIcon.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.logoView.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.dialoutButton.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.navigateButton.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.talkbackButton.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.shortMessageButton.setOnClickListener(CMainActivity.clickListener);
                CMainActivity.hangView.setOnClickListener(CMainActivity.clickListener);
                // Same icon rule as in 1010, now that newMessageIcon has been bound.
                if (!(MusicStore.list == null || CMainActivity.newMessageIcon == null)) {
                    if (MusicStore.count() > 0) {
                        CMainActivity.newMessageIcon.setVisibility(View.VISIBLE);
                    } else {
                        CMainActivity.newMessageIcon.setVisibility(View.GONE);
                    }
                }
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(1145);
                }
                // A non-empty NaviService.naviText overrides the news text set just above.
                if (!(CMainActivity.marqueeText == null || NaviService.naviText.equals(""))) {
                    CMainActivity.marqueeText.setText(NaviService.naviText);
                }
                CMainActivity.optionsEnabled = true;
                // Try to switch GPS on through the settings widget; ask the user if that fails
                if (!CMainActivity.locationManager.isProviderEnabled("gps")) {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
                    intent.addCategory("android.intent.category.ALTERNATIVE");
                    intent.setData(Uri.parse("custom:3"));
                    try {
                        PendingIntent.getBroadcast(CMainActivity.instance, 0, intent, 0).send();
                        Thread.sleep(2000);
                        if (!CMainActivity.locationManager.isProviderEnabled("gps")) {
                            CMainActivity.handler.sendEmptyMessage(1083);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 1015 is passed to the boot service last, after the GPS handling.
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(1015);
                    return;
                }
                return;
            case 1019:
                Log.i("ProcessLog", "退出程序---------");
                // Exit order: the running flag is cleared first, then the boot service is stopped,
                // then the other services and the activity itself.
                AppConfig.running = false;
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(CMainActivity.instance, CBootService.class);
                activity.stopService(serviceIntent);
                activity.stopServices();
                activity.finishApp();
                return;
            case 1027:
                // Posted by 1003 when no SIM number appeared within its retries.
                AppUtils.showToast(activity.getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
                return;
            case 1028:
                // Removes only the dial-out overlay and then sends 1045 to the call controller's
                // worker; if removeView throws, for example because the view is not attached, that
                // worker message is skipped too.
                try {
                    CMainActivity.windowManager.removeView(CMainActivity.dialoutView);
                    CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1032:
                // Sets the news ticker text; until 1015 binds marqueeText, the same text is posted
                // again every 200 ms, and the retries go on until the view exists.
                if (CMainActivity.marqueeText != null) {
                    CMainActivity.marqueeText.setText(String.valueOf(msg.obj));
                    return;
                } else {
                    CMainActivity.handler.sendMessageDelayed(CMainActivity.handler.obtainMessage(msg.what, msg.obj), 200);
                    return;
                }
            // Proxy-dial request, with the same countdown pattern as 1001 plus extra waits while a
            // talk is busy.
            case 1034:
                DialRequest dialRequest = (DialRequest) msg.obj;
                CMainActivity.handler.removeMessages(1034);
                // Postpone while a talk is running
                if (CMainActivity.callService != null && (CMainActivity.callService.networkState == 1 || CMainActivity.callService.circuitState == 10 || CMainActivity.callService.networkState == 8 || CMainActivity.callService.circuitState == 13 || CMainActivity.callService.circuitState == 11 || CMainActivity.callService.circuitState == 12)) {
                    // Busy means network state 1 or 8, or circuit state 10, 11, 12 or 13; the
                    // request keeps its arg1 and comes back after RETRY_DELAY.
                    Message tMsg = new Message();
                    tMsg.arg1 = msg.arg1;
                    tMsg.obj = msg.obj;
                    tMsg.what = 1034;
                    CMainActivity.handler.sendMessageDelayed(tMsg, AppConfig.RETRY_DELAY);
                    return;
                }
                // A dial status of 0 becomes 5, which shows the hang button with its hang-on
                // image, as soon as the talk check passes, even if the flag check below postpones
                // the countdown.
                if (CMainActivity.callController != null && CMainActivity.callController.dialStatus == 0) {
                    CMainActivity.callController.dialStatus = 5;
                    CMainActivity.handler.sendEmptyMessage(1080);
                }
                // NAV_ACTIVE blocks this countdown and DIAL_ACTIVE blocks 1001, so the two
                // countdowns never hold the shared CMainActivity.navDialog field at the same time.
                if (CMainActivity.defaultFlag != Flags.IDLE && CMainActivity.defaultFlag != Flags.DIAL_ACTIVE) {
                    Message tMsg2 = new Message();
                    tMsg2.arg1 = msg.arg1;
                    tMsg2.obj = msg.obj;
                    tMsg2.what = 1034;
                    CMainActivity.handler.sendMessageDelayed(tMsg2, AppConfig.RETRY_DELAY);
                } else if (msg.arg1 == AppConfig.COUNTDOWN_START) {
                    // First tick: claims defaultFlag, speaks the callee's name and number, shows
                    // the dial dialog and schedules the next tick one second later.
                    CMainActivity.defaultFlag = Flags.DIAL_ACTIVE;
                    BNTTSPlayer.playTTSText("收到新代拨电话；被叫名称:" + dialRequest.name + ";被叫号码：" + dialRequest.number + ";是否进行拨打。", 0);
                    CMainActivity.navDialog = CMainActivity.createDialDialog(activity, dialRequest);
                    CMainActivity.navDialog.setCanceledOnTouchOutside(false);
                    CMainActivity.navDialog.setCancelable(false);
                    CMainActivity.navDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    CMainActivity.navDialog.show();
                    Message tMsg3 = new Message();
                    tMsg3.arg1 = msg.arg1 - 1;
                    tMsg3.obj = msg.obj;
                    tMsg3.what = 1034;
                    CMainActivity.handler.sendMessageDelayed(tMsg3, 1000);
                } else if (msg.arg1 == 0) {
                    // At zero the request goes to onDialRequest and no further tick is posted.
                    activity.onDialRequest(dialRequest);
                } else {
                    // Middle ticks show name, number and the seconds left in the dialog created by
                    // the first tick.
                    CMainActivity.navDialog.setMessage(dialRequest.name + "\r\n" + dialRequest.number + "\r\n" + "                           (" + msg.arg1 + ")秒");
                    Message tMsg4 = new Message();
                    tMsg4.arg1 = msg.arg1 - 1;
                    tMsg4.obj = msg.obj;
                    tMsg4.what = 1034;
                    CMainActivity.handler.sendMessageDelayed(tMsg4, 1000);
                }
                return;
            case 1035:
                // Clears the back-press counter kept on CMainActivity.
                CMainActivity.backPressCount = 0;
                return;
            case 1041:
                // Network talk status: the UI follows callService.networkState, then, as in -1041,
                // the what is forwarded and the map is shown only while connected, here state 1.
                Log.i("ProcessLog", "对话状态：" + CMainActivity.callService.networkState);
                // States without a case here, such as 7, only log and forward.
                switch (CMainActivity.callService.networkState) {
                    // State 0 is idle. The cleanup runs only when callStatusView exists and stage
                    // is 0, where the circuit path needs 1; otherwise the case returns at once, so
                    // nothing is forwarded and the map is left as it is.
                    case 0:
                        Log.i("ProcessLog", "对话状态：空闲");
                        if (!(CMainActivity.callStatusView == null || CMainActivity.callService.stage != 0)) {
                            CMainActivity.callStatusView.setVisibility(View.GONE);
                            CMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, CMainActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            if (!(CallService.currentNumber == null || CallService.currentNumber.equals(""))) {
                                LogStore.record(new LogRecord(-1, new Date(System.currentTimeMillis()), 303, "结束对讲", 0, CallService.currentNumber));
                                CallService.currentNumber = null;
                            }
                            // This path resets callRecord rather than conference and sends no call
                            // record for upload.
                            CMainActivity.callService.callRecord = new ConferenceInfo();
                            CMainActivity.callService.stage = -1;
                            AppUtils.showToast(activity.getApplicationContext(), "对讲结束", 0);
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // arg1 equal to 1 suppresses the spoken end phrase; the toast is still
                            // shown.
                            if (msg.arg1 != 1) {
                                if (!CMainActivity.callService.exitRequested) {
                                    BNTTSPlayer.playTTSText("对讲结束", 0);
                                } else {
                                    BNTTSPlayer.playTTSText("退出对讲", 0);
                                }
                            }
                            CMainActivity.callService.pendingList.clear();
                            CMainActivity.callService.exitRequested = false;
                            AppUtils.resetCallState();
                            break;
                        }
                        return;
                    case 1:
                        BNTTSPlayer.getTTSState();
                        LogStore.record(new LogRecord(-1, new Date(System.currentTimeMillis()), 301, "接入对讲", 0, CallService.currentNumber));
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        Log.i("ProcessLog", "对话状态：忙碌");
                        // Music drops to 80% of its maximum while a network talk runs, truncated
                        // toward zero; a maximum of 15 gives 12, and 7 gives 5.
                        CMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (CMainActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8d), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        AppUtils.showToast(activity.getApplicationContext(), "网络对讲已接通", 0);
                        BNTTSPlayer.playTTSText("对讲开始", 0);
                        break;
                    case 2:
                        // Registration success is folded back into idle state 0 inside the switch,
                        // so the forwarding below already sees 0 and the map gets hidden.
                        CMainActivity.callService.networkState = 0;
                        Log.i("ProcessLog", "对话状态：注册成功");
                        break;
                    case 3:
                        // Registration failure is reported as a toast through message 1065.
                        CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1065, "对讲正在初始化,请稍等！"));
                        Log.i("ProcessLog", "对话状态：注册失败");
                        break;
                    case 4:
                        Log.i("ProcessLog", "对话状态：注销成功");
                        break;
                    case 5:
                        Log.i("ProcessLog", "对话状态：注销失败");
                        break;
                    case 6:
                        // State 6 is an outgoing call in progress; 1073 shows the chat dialog only
                        // while this state holds.
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        Log.i("ProcessLog", "对话状态：正在呼叫");
                        AppUtils.showToast(activity.getApplicationContext(), "网络对讲正在呼叫，请稍后...", 0);
                        break;
                    case 8:
                        BNTTSPlayer.getTTSState();
                        // State 8 shows the speaking icon while the talk connects; it counts as
                        // busy for the 1034 check.
                        CMainActivity.callStatusView.setVisibility(View.VISIBLE);
                        Log.i("ProcessLog", "对话状态:呼叫完成");
                        AppUtils.showToast(activity.getApplicationContext(), "网络对讲正在连接，请稍后...", 0);
                        break;
                }
                // Same forwarding and map rule as in -1041.
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(1041);
                }
                if (CMainActivity.listenService.getUiHandler() != null) {
                    CMainActivity.listenService.getUiHandler().sendEmptyMessage(1041);
                }
                if (CSearchPoiActivity.active && CSearchPoiActivity.poiHandler != null) {
                    CSearchPoiActivity.poiHandler.sendEmptyMessage(1041);
                }
                if (CMainActivity.callService.networkState == 1) {
                    if (CMainActivity.mapHelper != null) {
                        CMainActivity.mapHelper.showMap();
                        return;
                    }
                    return;
                } else if (CMainActivity.mapHelper != null) {
                    CMainActivity.mapHelper.hideMap();
                    return;
                } else {
                    return;
                }
            case 1045:
                // Each overlay removal has its own try, so a dial-out view that is not attached
                // does not keep the background from being removed.
                try {
                    CMainActivity.windowManager.removeView(CMainActivity.dialoutView);
                } catch (Exception e) {
                }
                try {
                    CMainActivity.windowManager.removeView(CMainActivity.blackBackground);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1047:
                Log.i("ProcessLog", "HTCAnimation---开启数据线程");
                // Sends 1003 to the work handlers of six services, the ones that 1003 itself did
                // not start in either branch, apart from listenService, which 1003 may already
                // have started.
                CMainActivity.callController.getWorkHandler().sendEmptyMessage(1003);
                CMainActivity.listenService.getWorkHandler().sendEmptyMessage(1003);
                CMainActivity.naviService.getWorkHandler().sendEmptyMessage(1003);
                CMainActivity.callService.getWorkHandler().sendEmptyMessage(1003);
                CMainActivity.musicService.getWorkHandler().sendEmptyMessage(1003);
                CMainActivity.smsService.getWorkHandler().sendEmptyMessage(1003);
                Log.i("ProcessLog", "启动完成");
                return;
            case 1056:
                try {
                    // obj is a JSON string whose Message field becomes the toast; invalid JSON or
                    // a missing field is only logged.
                    JSONObject json = new JSONObject((String) msg.obj);
                    AppUtils.showToast(activity.getApplicationContext(), json.getString("Message"), 0);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            case 1065:
                // Shows obj as a toast; 1041 uses this for the registration failure text.
                AppUtils.showToast(activity.getApplicationContext(), (String) msg.obj, 0);
                return;
            case 1073:
                // Drops duplicate 1073 messages still queued; the chat dialog appears only while
                // networkState is 6, so a request that arrives after the call moved on shows
                // nothing.
                removeMessages(1073);
                if (CMainActivity.callService != null && CMainActivity.callService.networkState == 6) {
                    CMainActivity.chatDialog = activity.createChatDialog();
                    CMainActivity.chatDialog.setCanceledOnTouchOutside(false);
                    CMainActivity.chatDialog.setCancelable(false);
                    CMainActivity.chatDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    CMainActivity.chatDialog.show();
                }
                return;
            case 1075:
                // Dropping queued 1075 messages turns a burst of requests into one intercom
                // dialog.
                removeMessages(1075);
                CMainActivity.intercomDialog = activity.createIntercomDialog();
                CMainActivity.intercomDialog.setCanceledOnTouchOutside(false);
                CMainActivity.intercomDialog.setCancelable(false);
                CMainActivity.intercomDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                CMainActivity.intercomDialog.show();
                return;
            case 1079:
                // Bring the main screen back to the front, retrying a few times
                if (CMainActivity.returnHomeCount < 5) {
                    // The main activity is started only when another package is on top;
                    // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                    // new one.
                    if (!activity.getTopPackageName().equals(activity.getPackageName())) {
                        Intent homeIntent = new Intent(activity.getApplicationContext(), CMainActivity.class);
                        homeIntent.setAction("android.intent.action.MAIN");
                        homeIntent.addCategory("android.intent.category.LAUNCHER");
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.getApplicationContext().startActivity(homeIntent);
                        Log.i("ProcessLog", "回到主界面");
                    }
                    CMainActivity.returnHomeCount = CMainActivity.returnHomeCount + 1;
                    CMainActivity.handler.sendEmptyMessageDelayed(1079, 500);
                    return;
                }
                CMainActivity.returnHomeCount = 0;
                return;
            case 1083:
                // Shows the GPS dialog posted by 1015; touch-outside and cancel are both disabled,
                // so only its own buttons close it.
                removeMessages(1075);
                CMainActivity.gpsDialog = activity.createGpsDialog();
                CMainActivity.gpsDialog.setCanceledOnTouchOutside(false);
                CMainActivity.gpsDialog.setCancelable(false);
                CMainActivity.gpsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                CMainActivity.gpsDialog.show();
                return;
            case 1085:
                // suppressNotice is a plain flag, set by 1085 and cleared by 1086.
                AppConfig.suppressNotice = true;
                return;
            case 1086:
                AppConfig.suppressNotice = false;
                return;
            case 1095:
                // Incoming call from a fan entry: its identifiers go to CCallActivity as extras
                // with Isincoming true, and SINGLE_TOP delivers to an instance already on top
                // through onNewIntent.
                Intent fanCallIntent = new Intent(activity, CCallActivity.class);
                CFans fan = (CFans) msg.obj;
                Bundle fanArgs = new Bundle();
                fanArgs.putBoolean("Isincoming", true);
                fanArgs.putString("IMSI", fan.IMSI);
                fanArgs.putString("MSISDN", fan.MSISDN);
                fanArgs.putString("UserName", fan.UserName);
                fanArgs.putInt("UserID", fan.UserID);
                fanCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fanCallIntent.putExtras(fanArgs);
                activity.getApplicationContext().startActivity(fanCallIntent);
                return;
            case 1102:
                // A null obj is ignored. An item whose extension ends in mp3, matched
                // case-sensitively, plays through mapHelper, which is created on first use.
                if (msg.obj != null) {
                    MusicItem musicItem = (MusicItem) msg.obj;
                    String suffix = AppUtils.getExtension(musicItem.path);
                    if (suffix.endsWith("mp3")) {
                        if (CMainActivity.mapHelper == null) {
                            CMainActivity.mapHelper = new MapHelper(activity);
                        }
                        CMainActivity.mapHelper.playMusic(activity, musicItem);
                        return;
                    }
                    // Non-mp3 files are handed to the first installed Duomi player
                    boolean duomiActivated = false;
                    // Only the first package whose name contains com.duomi.android is checked;
                    // when none is installed or the check returns false, the install hint appears
                    // if needsDuomiInstall also agrees.
                    Iterator<PackageInfo> iterator = activity.getPackageManager().getInstalledPackages(0).iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().packageName.contains("com.duomi.android")) {
                            duomiActivated = CMainActivity.checkDuomiPlayable(activity, "com.duomi.android", musicItem.source);
                            break;
                        }
                    }
                    if (!duomiActivated && AppUtils.needsDuomiInstall(activity, musicItem.source)) {
                        AppUtils.showToast(activity, "请安装 “多米” 音乐播放器 ，来进行音乐播放。", 1);
                    }
                    // The music manager screen gets 1116 after every non-mp3 attempt, whether
                    // playback started or not.
                    if (CMusicManageActivity.musicHandler != null) {
                        CMusicManageActivity.musicHandler.sendEmptyMessage(1116);
                        return;
                    }
                    return;
                }
                return;
            case 1104:
                if (CMainActivity.mapHelper == null) {
                    CMainActivity.mapHelper = new MapHelper(activity);
                }
                // obj set adds that item; a null obj refreshes the playlist instead.
                if (msg.obj != null) {
                    CMainActivity.mapHelper.addMusicItem((MusicItem) msg.obj);
                    return;
                } else {
                    CMainActivity.mapHelper.refreshPlaylist();
                    return;
                }
            case 1105:
                // As in the other playback cases, mapHelper is created on demand so these messages
                // work before any map or music use.
                if (CMainActivity.mapHelper == null) {
                    CMainActivity.mapHelper = new MapHelper(activity);
                }
                CMainActivity.mapHelper.clearSelection();
                return;
            case 1114:
                CMainActivity.handler.removeMessages(1114);
                // Media countdown: queued 1114 messages are dropped so that one chain runs; each
                // tick passes arg1 to updateMediaCountdown and posts arg1 minus one a second
                // later, with no lower bound checked here, so zero and negative values are passed
                // on as well.
                MediaFile video = (MediaFile) msg.obj;
                CMainActivity.updateMediaCountdown(activity, video, msg.arg1);
                Message tMsg5 = new Message();
                tMsg5.arg1 = msg.arg1 - 1;
                tMsg5.obj = msg.obj;
                tMsg5.what = 1114;
                CMainActivity.handler.sendMessageDelayed(tMsg5, 1000);
                return;
            case 1117:
                PendingMedia pending = (PendingMedia) msg.obj;
                // While CMainActivity.pendingMedia is null, only a tick equal to
                // AppConfig.PENDING_START draws and schedules the next one; later ticks are
                // dropped until pendingMedia is set.
                if (CMainActivity.pendingMedia == null) {
                    if (msg.arg1 == AppConfig.PENDING_START) {
                        CMainActivity.updatePendingCountdown(activity, pending, msg.arg1);
                        Message tMsg6 = new Message();
                        tMsg6.arg1 = msg.arg1 - 1;
                        tMsg6.obj = msg.obj;
                        tMsg6.what = 1117;
                        CMainActivity.handler.sendMessageDelayed(tMsg6, 1000);
                        return;
                    }
                    return;
                } else if (CMainActivity.pendingMedia == null || CMainActivity.pendingMedia.id != pending.id) {
                    // Another item's countdown holds pendingMedia, so this item waits three
                    // seconds with its arg1 unchanged and tries again.
                    Message tMsg7 = new Message();
                    tMsg7.obj = msg.obj;
                    tMsg7.arg1 = msg.arg1;
                    tMsg7.what = 1117;
                    CMainActivity.handler.sendMessageDelayed(tMsg7, 3000);
                    return;
                } else if (msg.arg1 >= 0) {
                    CMainActivity.updatePendingCountdown(activity, pending, msg.arg1);
                    Message tMsg8 = new Message();
                    tMsg8.arg1 = msg.arg1 - 1;
                    tMsg8.obj = msg.obj;
                    tMsg8.what = 1117;
                    CMainActivity.handler.sendMessageDelayed(tMsg8, 1000);
                    return;
                } else {
                    return;
                }
            case 1118:
                if (msg.obj != null) {
                    // A null obj is ignored; otherwise the item goes straight to playMediaItem
                    // with no extension check.
                    CMainActivity.playMediaItem(activity, (MediaItem) msg.obj);
                    return;
                }
                return;
            case 1119:
                if (msg.obj != null) {
                    // Same dispatch as 1102 for a MediaItem, through playMedia; the music manager
                    // screen gets 1115 instead of 1116.
                    MediaItem mediaItem = (MediaItem) msg.obj;
                    String mediaSuffix = AppUtils.getExtension(mediaItem.path);
                    if (mediaSuffix.endsWith("mp3")) {
                        if (CMainActivity.mapHelper == null) {
                            CMainActivity.mapHelper = new MapHelper(activity);
                        }
                        CMainActivity.mapHelper.playMedia(activity, mediaItem);
                        return;
                    }
                    boolean mediaDuomiActivated = false;
                    Iterator<PackageInfo> mediaIterator = activity.getPackageManager().getInstalledPackages(0).iterator();
                    while (mediaIterator.hasNext()) {
                        if (mediaIterator.next().packageName.contains("com.duomi.android")) {
                            mediaDuomiActivated = CMainActivity.checkDuomiPlayable(activity, "com.duomi.android", mediaItem.source);
                            break;
                        }
                    }
                    if (!mediaDuomiActivated && AppUtils.needsDuomiInstall(activity, mediaItem.source)) {
                        AppUtils.showToast(activity, "请安装 “多米” 音乐播放器 ，来进行音乐播放。", 1);
                    }
                    if (CMusicManageActivity.musicHandler != null) {
                        CMusicManageActivity.musicHandler.sendEmptyMessage(1115);
                        return;
                    }
                    return;
                }
                return;
            case 1120:
                if (CMainActivity.mapHelper == null) {
                    CMainActivity.mapHelper = new MapHelper(activity);
                }
                // Stops all playback through mapHelper, creating it first if needed.
                CMainActivity.mapHelper.stopAll();
                return;
            case 1121:
                if (CMainActivity.mapHelper == null) {
                    CMainActivity.mapHelper = new MapHelper(activity);
                }
                if (msg.obj != null) {
                    // With a null obj nothing is added and no toast shows, yet the music manager
                    // screen still gets 1121 to refresh.
                    CMainActivity.mapHelper.addToPlaylist((MusicItem) msg.obj);
                    AppUtils.showToast(activity, "添加成功", 0);
                }
                if (CMusicManageActivity.musicHandler != null) {
                    CMusicManageActivity.musicHandler.sendMessage(CMusicManageActivity.musicHandler.obtainMessage(1121));
                    return;
                }
                return;
            case 1122:
                if (CMainActivity.mapHelper == null) {
                    CMainActivity.mapHelper = new MapHelper(activity);
                }
                if (msg.obj != null) {
                    // Removes the given item; a null obj is ignored.
                    CMainActivity.mapHelper.removeFromPlaylist((MusicItem) msg.obj);
                    return;
                }
                return;
            case 1125:
                // Pause does not create mapHelper; when there is none the message is ignored.
                if (CMainActivity.mapHelper != null) {
                    CMainActivity.mapHelper.pausePlayback();
                    return;
                } else {
                    return;
                }
            case 1126:
                if (CMainActivity.mapHelper != null) {
                    // floatWindow.apply runs only when mapHelper exists; 1126 is then forwarded
                    // like the talk status messages.
                    CMainActivity.floatWindow.apply(CMainActivity.mapHelper.currentView);
                }
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(1126);
                }
                if (!(CMainActivity.listenService == null || CMainActivity.listenService.getUiHandler() == null)) {
                    CMainActivity.listenService.getUiHandler().sendEmptyMessage(1126);
                }
                if (CSearchPoiActivity.active && CSearchPoiActivity.poiHandler != null) {
                    CSearchPoiActivity.poiHandler.sendEmptyMessage(1126);
                    return;
                }
                return;
            case 1127:
                // arg1 carries the network state passed to handleNetworkState.
                activity.handleNetworkState(msg.arg1);
                return;
            case 1135:
                // Starts navigation at once, without the spoken prompt or countdown of 1001.
                activity.onNavRequest((NavRequest) msg.obj);
                return;
            case 1143:
                Log.i("ProcessLog", "CMainActivity:MT_Register");
                activity.startRegistration();
                return;
            case 1144:
                // obj names the screen that was on top at dial time, from 1007; if that screen is
                // no longer on top and is the navigator or the POI search, it is brought back and
                // the case ends without removing the overlays.
                if (!(msg.obj == null || activity.getTopActivityName().contains((String) msg.obj))) {
                    String taskName = (String) msg.obj;
                    if (taskName.contains("CNavigatorActivity")) {
                        Intent navigatorIntent = new Intent(activity.getApplicationContext(), CNavigatorActivity.class);
                        navigatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.getApplicationContext().startActivity(navigatorIntent);
                        return;
                    } else if (taskName.contains("CSearchPoiActivity")) {
                        Intent searchIntent = new Intent(activity.getApplicationContext(), CSearchPoiActivity.class);
                        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.getApplicationContext().startActivity(searchIntent);
                        return;
                    }
                }
                // Otherwise the main activity comes forward when another package is on top; then
                // both overlays are removed in one try, so if the dial-out view is not attached,
                // the background stays.
                if (!activity.getTopPackageName().equals(activity.getPackageName())) {
                    Intent mainIntent = new Intent(activity.getApplicationContext(), CMainActivity.class);
                    mainIntent.setAction("android.intent.action.MAIN");
                    mainIntent.addCategory("android.intent.category.LAUNCHER");
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.getApplicationContext().startActivity(mainIntent);
                    Log.i("ProcessLog", "回到主界面");
                }
                try {
                    CMainActivity.windowManager.removeView(CMainActivity.dialoutView);
                    CMainActivity.windowManager.removeView(CMainActivity.blackBackground);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1080:
                // Dial status display: the boot service is told before the icons change, the
                // listen UI and the search screen after.
                Log.i("ProcessLog", "秘书状态：" + CMainActivity.callController.dialStatus);
                if (CBootService.handler != null) {
                    CBootService.handler.sendEmptyMessage(1080);
                }
                // 0 resets all three icons, 1 shows the ringing icon, 2 switches the logo to its
                // hang-on image, 3 and 5 show the hang button with the hang-on image and 4 with
                // the hang-off image; only 0 undoes earlier changes, and each view is null-checked
                // because it exists only after 1015.
                switch (CMainActivity.callController.dialStatus) {
                    case 0:
                        if (CMainActivity.ringView != null) {
                            CMainActivity.ringView.setVisibility(View.GONE);
                        }
                        if (CMainActivity.logoView != null) {
                            CMainActivity.logoView.setImageResource(R.drawable.main_activity_logo);
                        }
                        if (CMainActivity.hangView != null) {
                            CMainActivity.hangView.setImageResource(R.drawable.main_hangoff);
                            CMainActivity.hangView.setVisibility(View.GONE);
                            break;
                        }
                        break;
                    case 1:
                        if (CMainActivity.ringView != null) {
                            CMainActivity.ringView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case 2:
                        if (CMainActivity.logoView != null) {
                            CMainActivity.logoView.setImageResource(R.drawable.main_activity_logo_hangon);
                            break;
                        }
                        break;
                    case 3:
                        if (CMainActivity.hangView != null) {
                            CMainActivity.hangView.setVisibility(View.VISIBLE);
                            CMainActivity.hangView.setImageResource(R.drawable.main_hangon);
                            break;
                        }
                        break;
                    case 4:
                        if (CMainActivity.hangView != null) {
                            CMainActivity.hangView.setVisibility(View.VISIBLE);
                            CMainActivity.hangView.setImageResource(R.drawable.main_hangoff);
                            break;
                        }
                        break;
                    case 5:
                        if (CMainActivity.hangView != null) {
                            CMainActivity.hangView.setVisibility(View.VISIBLE);
                            CMainActivity.hangView.setImageResource(R.drawable.main_hangon);
                            break;
                        }
                        break;
                }
                if (CMainActivity.listenService.getUiHandler() != null) {
                    CMainActivity.listenService.getUiHandler().sendEmptyMessage(1080);
                }
                if (CSearchPoiActivity.active && CSearchPoiActivity.poiHandler != null) {
                    CSearchPoiActivity.poiHandler.sendEmptyMessage(1080);
                    return;
                }
                return;
            // Any other what value is ignored.
            default:
                return;
        }
    }
}
