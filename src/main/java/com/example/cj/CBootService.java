/*
 * Runs a floating control panel as overlay windows. onStart stores the context, sets up the static
 * ServiceHandler and posts 101 or 1003 to it. initUI inflates the panel and a screen-wide news
 * strip, wires their views to this object's click and touch listeners, and adds the panel to the
 * WindowManager. onTouch counts the events of each gesture, so a long one drags the panel and
 * saves its position in the "setting" preferences while a short one lets onClick act. onClick
 * handles the update dialog and news strip first, then, once initState is 2, routes panel taps by
 * sending message codes to handlers held in static fields of CMainActivity or by starting
 * activities.
 */
package com.example.cj;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.store.LogStore;
import com.example.store.MusicStore;
import com.example.model.LogRecord;
import com.example.entity.DialRequest;
import com.example.pmyihangcj.CDownloadActivity;
import com.example.pmyihangcj.CFansActivity;
import com.example.pmyihangcj.CLogActivity;
import com.example.pmyihangcj.CMainActivity;
import com.example.pmyihangcj.CMusicManageActivity;
import com.example.pmyihangcj.CMyInfoActivity;
import com.example.pmyihangcj.CNavigatorActivity;
import com.example.pmyihangcj.CPTTSettingActivity;
import com.example.pmyihangcj.CSearchPoiActivity;
import com.example.pmyihangcj.CShortNewsActivity;
import com.example.pmyihangcj.CVersionActivity;
import com.example.pmyihangcj.R;
import com.example.util.AppConfig;
import com.example.util.AppUtils;
import com.example.util.CMarqueeText;
import com.example.util.NaviState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance listens for every view it wires, so onClick and onTouch tell views apart only by
 * view id, and they share moveCount to tell taps from drags.
 */
public class CBootService extends Service implements View.OnClickListener, View.OnTouchListener{
	/** 初始化状态，2 表示初始化完成*/
	int initState = 0;
	/** 是否显示新闻主条 */
	boolean newsShown = false;
	
	/**
	 * A click dials AppConfig.mobilePhone under the name "私人助理", or sends 1045, depending on the
	 * call controller's dialStatus.
	 */
	ImageView logoIcon;/*一键导航*/
	/**
	 * What a click does depends on the drawable currently shown: the myinfo image opens the info
	 * screen, while the hang-up images end the current call.
	 */
	ImageView myInfoIcon;/*我的信息*/
	/**
	 * Bound to the same view id as shortMessageNewIcon; only shortMessageNewIcon is read by
	 * updateNewMessageIcon.
	 */
	private ImageView newMessageIcon;/*短信*/
	/**
	 * Toggles moreMenu; it is ignored while moreMenu is visible, because only the menu items pass
	 * the gate in onClick then.
	 */
	private ImageView menuIcon;
	
	/** 隐藏*/
	CMarqueeText mainNews;
	
	/**
	 * updateMusicIcon picks its image from mapHelper.playMode, and a click sends 1125 to
	 * CMainActivity.handler.
	 */
	private ImageView musicIcon;
	/**
	 * Opens CPTTSettingActivity only after the SIM, network and user checks in onClick pass.
	 */
	private ImageView pttIcon;
	private ImageView shortMessageNewIcon;
	/** 隐藏*/
	CMarqueeText bigNews;
	/** 隐藏*/
	private ImageView newsCloseIcon;
	/**
	 * While visible, it makes onClick ignore every panel view except its own items, and it is
	 * shown at half of mainWidth.
	 */
	LinearLayout moreMenu;
	/**
	 * These menu items, together with txv_Version, are the only ids onClick acts on while moreMenu
	 * is visible; most of them hide the menu before doing their work.
	 */
	private TextView fansText;
	private TextView musicSettingText;
	private TextView mapManagerText;
	private TextView logText;
	private TextView registerText;
	private TextView versionText;
	private TextView exitText;
	private TextView menuReturnText; 
	
	/**
	 * Each of these four buttons gets both listeners in initUI.
	 */
	private Button dialoutButton;
	private Button navigateButton;
	private Button talkbackButton;
	private Button shortMessageButton;
	/**
	 * Only checked for null before the dial-out button sends 1045 in dialStatus 1.
	 */
	ImageView dialoutSpeakingIcon;
	ImageView shortMessageSpeakingIcon;
	
	/**
	 * Update dialog views. The update click hides the content, error, not-found, action and button
	 * parts and shows downloadLayout.
	 */
	LinearLayout updateContentLayout;
	LinearLayout downloadLayout;
	LinearLayout notFoundLayout;
	LinearLayout updateButtonLayout;
	LinearLayout errorLayout; 
	LinearLayout progressLayout;
	LinearLayout progressBgLayout;
	TextView updateTitleText;
	TextView updateSizeText;
	TextView updateDateText;
	TextView progressText;
	TextView updateStatusText;
	/**
	 * The cancel text is set to "取消更新" when a download starts, and clicking it hides shortcutView.
	 */
	TextView updateActionText;
	/** 取消更新*/
	TextView cancelUpdateText;
	/**
	 * Replaced with a fresh WRAP_CONTENT instance each time a download is started from the update
	 * click.
	 */
	LinearLayout.LayoutParams progressParams;
	/** 下载进度条背景的宽度，即进度 100% 时的宽度*/
	int progressBgWidth;
	
	/** 加载 pjsua2 本地库*/
	static {
		// Runs once when the class is loaded. If the native library cannot be loaded, the class
		// fails to initialize, so the service cannot be created.
		System.loadLibrary("pjsua2");
	}
	
	/**
	 * initUI overwrites both sizes: width 500 and height 500/8*5, which integer division makes
	 * 62*5 = 310 rather than 312.
	 */
	public static int mainWidth = 500;
    public static int mainHeight = 350;
    /**
     * Number of touch events a gesture needs before it counts as a drag; MOVE and UP compare
     * moveCount against it with ">".
     */
    private static int dragThreshold = 20;
	
	/**
	 * Static, so it outlives one service object. onStart creates it if missing and replaces it
	 * whenever the app is not already started.
	 */
	public static ServiceHandler handler = null;
	/**
	 * Shown with mainParams, so it appears at the panel's position and size.
	 */
	View shortcutView;
	/**
	 * Finger position inside the touched view at ACTION_DOWN. Dragging subtracts it from the raw
	 * position so the window keeps that offset under the finger.
	 */
	private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Screen coordinates of the latest touch event, with rawY taken 35 pixels above the reported
     * value.
     */
    private float rawX;
    private float rawY;
    /**
     * Touch events seen since the finger went down. A drag resets it to 0, which makes the
     * following onClick skip the button actions. Each handled click sets it to -1.
     */
    private int moveCount;
    /**
     * Shared by the panel and shortcutView. x and y are loaded from and saved to the "setting"
     * preferences.
     */
    private WindowManager.LayoutParams mainParams;
    /**
     * Full screen width and half the panel height (155). Its y is recomputed from mainParams each
     * time the strip is shown.
     */
    private WindowManager.LayoutParams newsParams;
    LayoutInflater inflater;
    /**
     * Both views are inflated without a parent and attached only through windowManager.addView.
     */
    private View mainView;
    private View newsView;

    
    /** 初始化各种控件设置*/
	final void initUI()
	{
        // The context field must already be set by onStart, because the saved position below is
        // read through it.
        Log.i("ProcessLog", "CBootService---InitUI");
        // These managers are needed by the show, hide, getHomePackages and getTopPackageName
        // methods, so those do nothing useful or fail before this runs.
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        packageManager = this.getPackageManager();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        
        // The display size gives the default y and the bounds used to place the news strip.
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        
        mainWidth = 500;
        mainHeight = mainWidth/8*5;
        
        mainParams = new WindowManager.LayoutParams();
        newsParams = new WindowManager.LayoutParams();
        // TYPE_PHONE makes the panel an overlay above other apps. FLAG_NOT_FOCUSABLE keeps it from
        // taking key focus, so keys go to the window behind it.
        mainParams.type = LayoutParams.TYPE_PHONE;  
        mainParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;  
        mainParams.width = mainWidth;
        mainParams.height = mainHeight;
        
        // Reads the position saved by onTouch after a drag. Without a saved value, x is 2000 and y
        // is a third of the screen height, e.g. 1280/3 = 426.
        SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        mainParams.x = settings.getInt("window_main_x", 2000);
        mainParams.y = settings.getInt("window_main_y", dm.heightPixels/3);

        // LEFT|TOP gravity makes x and y the window's top-left corner in screen pixels, which is
        // what the drag code writes.
        mainParams.gravity = Gravity.LEFT | Gravity.TOP;
        mainParams.format = PixelFormat.RGBA_8888;
        
        newsParams.type = LayoutParams.TYPE_PHONE;  
        newsParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE; 
        // The strip spans the screen width and is 310/2 = 155 pixels high.
        newsParams.width = dm.widthPixels;
        newsParams.height = mainHeight/2;
        newsParams.x = 0;
        // Places the news strip above the main window when it fits there, otherwise below it,
        // otherwise at heightPixels/2. With main y = 100, 100 - 155 < 0, so the strip goes below at
        // 100 + 310 = 410.
        if(mainParams.y - newsParams.height >= 0)
        	newsParams.y = mainParams.y - newsParams.height;
        else if(mainParams.y + mainParams.height + newsParams.height <= dm.heightPixels)
        	newsParams.y = mainParams.y + mainParams.height;
        else
        	newsParams.y = dm.heightPixels/2;
        newsParams.gravity = Gravity.LEFT | Gravity.TOP;
        newsParams.format = PixelFormat.RGBA_8888;
        
        // The inflater is kept in a field; both layouts are inflated once per initUI call.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.window_main, null);
        newsView = inflater.inflate(R.layout.window_news, null);
        dialoutButton = (Button)mainView.findViewById(R.id.CMainActivity_BT_Dialout);
        navigateButton = (Button)mainView.findViewById(R.id.LinearLayout_Main_Navigate);
        talkbackButton = (Button)mainView.findViewById(R.id.LinearLayout_Main_Talkback);
        shortMessageButton = (Button)mainView.findViewById(R.id.LinearLayout_Main_ShortMessage);
        newMessageIcon = (ImageView)mainView.findViewById(R.id.LinearLayout_Main_ShortMessage_IV_New);
        
        menuIcon = (ImageView) mainView.findViewById(R.id.menu);
        logoIcon = (ImageView) mainView.findViewById(R.id.logo);
        myInfoIcon = (ImageView) mainView.findViewById(R.id.myinfo);
        musicIcon = (ImageView) mainView.findViewById(R.id.music);
        pttIcon = (ImageView) mainView.findViewById(R.id.ptt_setting);
        mainNews = (CMarqueeText) mainView.findViewById(R.id.tv_main_news);
        bigNews = (CMarqueeText)newsView.findViewById(R.id.tv_main_news_big);
        newsCloseIcon = (ImageView)newsView.findViewById(R.id.newsview_close);
        moreMenu = (LinearLayout) mainView.findViewById(R.id.lnlo_Menu_More);
        fansText = (TextView) mainView.findViewById(R.id.fans);
        musicSettingText = (TextView) mainView.findViewById(R.id.music_setting);
        mapManagerText = (TextView) mainView.findViewById(R.id.map_manager);
        logText = (TextView) mainView.findViewById(R.id.log);
        registerText = (TextView) mainView.findViewById(R.id.register);
        versionText =(TextView) mainView.findViewById(R.id.txv_Version);
        exitText = (TextView) mainView.findViewById(R.id.exit);
        menuReturnText = (TextView) mainView.findViewById(R.id.menu_return);
        shortMessageNewIcon = (ImageView)mainView.findViewById(R.id.LinearLayout_Main_ShortMessage_IV_New);
        dialoutSpeakingIcon = (ImageView)mainView.findViewById(R.id.LinearLayout_Main_Dialout_Speaking);
        shortMessageSpeakingIcon = (ImageView)mainView.findViewById(R.id.LinearLayout_Main_ShortMessage_Speaking);
        
        // Every view, including bigNews and newsCloseIcon, reports clicks here.
        dialoutButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);
        talkbackButton.setOnClickListener(this);
        shortMessageButton.setOnClickListener(this);
        menuIcon.setOnClickListener(this);
        logoIcon.setOnClickListener(this);
        myInfoIcon.setOnClickListener(this);
        musicIcon.setOnClickListener(this);
        pttIcon.setOnClickListener(this);
        mainNews.setOnClickListener(this);
        bigNews.setOnClickListener(this);
        newsCloseIcon.setOnClickListener(this);
        fansText.setOnClickListener(this);
        musicSettingText.setOnClickListener(this);
        mapManagerText.setOnClickListener(this);
        logText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        versionText.setOnClickListener(this);
        exitText.setOnClickListener(this);
        menuReturnText.setOnClickListener(this);
        
        // bigNews and newsCloseIcon get no touch listener, so their clicks do not update
        // moveCount; onClick handles them before the moveCount check.
        dialoutButton.setOnTouchListener(this); 
        navigateButton.setOnTouchListener(this);
        talkbackButton.setOnTouchListener(this);
        shortMessageButton.setOnTouchListener(this);
        menuIcon.setOnTouchListener(this);
        logoIcon.setOnTouchListener(this);
        myInfoIcon.setOnTouchListener(this);
        musicIcon.setOnTouchListener(this);
        pttIcon.setOnTouchListener(this);
        mainNews.setOnTouchListener(this);
        fansText.setOnTouchListener(this);
        musicSettingText.setOnTouchListener(this);
        mapManagerText.setOnTouchListener(this);
        logText.setOnTouchListener(this);
        registerText.setOnTouchListener(this);
        versionText.setOnTouchListener(this);
        exitText.setOnTouchListener(this); 
        menuReturnText.setOnTouchListener(this);
        // Called last so the panel appears only after all its views are wired.
        showMainWindow();
	}
	/** 更新音乐播放图标显示*/
	final void updateMusicIcon()
	{
		// Nothing changes when mapHelper is null or when playMode is not 0, 1 or 2.
		if(CMainActivity.mapHelper!=null)
		{
			switch(CMainActivity.mapHelper.playMode)
			{
			case 0:
				musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.tooltip_music_stop));
				break;
			case 1:
				musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.tooltip_music_orderplay));
				break;
			case 2:
				musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.tooltip_music_loopplay));
				break;
		}
		}
	}
	
	/**
	 * Moves the panel so its corner sits at the finger minus the touch offset. Exceptions are
	 * dropped, for example when mainView is not attached.
	 */
	private void updateDragPosition()
	{
		mainParams.x = (int)(rawX - touchOffsetX);
        mainParams.y = (int)(rawY - touchOffsetY);
        try {
        	windowManager.updateViewLayout(mainView, mainParams);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Collects the packages whose activities answer ACTION_MAIN with CATEGORY_HOME, i.e. installed
	 * home screens. A package appears once per matching activity, and the list is empty before
	 * initUI sets packageManager.
	 */
	final List<String> getHomePackages()
	{
		List<String> list = new ArrayList<String>();
		if(packageManager!=null)
		{
			 Intent intent = new Intent(Intent.ACTION_MAIN); 
		    intent.addCategory(Intent.CATEGORY_HOME); 
		    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		    for(ResolveInfo res : resolveInfo)
		    {      
		        list.add(res.activityInfo.packageName); 
		    } 
		    return list;
		}
		return list;
	}
	
	/** 跟踪下载进度条背景的宽度*/
	final void addProgressBgListener()
	{
		// Adds a new listener on every call, and it runs before each draw of progressBgLayout.
		progressBgLayout.getViewTreeObserver().addOnPreDrawListener(new BgWidthListener(this));
	}
	
	/*这些方法是启用隐藏各种服务界面窗口*/
	
	 public void showMainWindow() { 
		 // addView throws if the panel is already shown. The exception is swallowed, and
		 // updateNewMessageIcon is then skipped because it follows addView in the same try.
		 try {
			 windowManager.addView(mainView, mainParams);
			 updateNewMessageIcon();
		 } catch (Exception ex) {
		 }
	}
	 
	 /**
	  * Placed with mainParams, so it covers the panel's spot and takes its size; any exception,
	  * such as adding it twice, is ignored.
	  */
	 public void showShortcutWindow() { 
		 try {
			 windowManager.addView(shortcutView, mainParams);
		 } catch (Exception ex) {
		 }
	}
	 
	 /**
	  * Re-reads the display and re-runs initUI's placement rule, because the panel may have been
	  * dragged since then.
	  */
	 public void showNewsWindow()
	 {
		 try {
			 DisplayMetrics dm = new DisplayMetrics();
		     windowManager.getDefaultDisplay().getMetrics(dm);
		     if(mainParams.y - newsParams.height >= 0)
		        	newsParams.y = mainParams.y - newsParams.height;
		        else if(mainParams.y + mainParams.height + newsParams.height <= dm.heightPixels)
		        	newsParams.y = mainParams.y + mainParams.height;
		        else
		        	newsParams.y = dm.heightPixels/2;
			 // A second add while the strip is shown throws and is ignored, leaving the strip
			 // where it was.
			 windowManager.addView(newsView, newsParams);
		 } catch (Exception ex) {
		 }
	}
	/** 更新短信图标显示*/
	 public void updateNewMessageIcon()
	 {
		 // The dot is shown only when there are unread entries. Nothing changes while
		 // MusicStore.list or the icon is null.
		 if(MusicStore.list!=null&&shortMessageNewIcon!=null)
		 {
			 if(MusicStore.count()>0)
				 shortMessageNewIcon.setVisibility(View.VISIBLE);
			 else
				 shortMessageNewIcon.setVisibility(View.GONE);
		 }
	 }
	 
	 /**
	  * removeView throws if the view is not attached. Ignoring it makes hiding a window that is
	  * not shown a no-op; the other two hide methods work the same way.
	  */
	 public void hideMainWindow() { 
		  try {
			  windowManager.removeView(mainView); 
		  } catch (Exception ex) { }      
	}
	 public void hideShortcutWindow() { 
		  try {
			  windowManager.removeView(shortcutView); 
		  } catch (Exception ex) { 
		  } 
	}
	 public void hideNewsWindow() { 
		  try {
			  windowManager.removeView(newsView); 
		  } catch (Exception ex) { 
		  }      
	}
	/*这些方法是启用隐藏各种服务界面窗口*/
	
	WindowManager windowManager = null; 
    PackageManager packageManager = null;
	ActivityManager activityManager = null;
	List<String> homePackages = null; 
	/**
	 * Set to this service in onStart and used for preferences, toasts and starting activities.
	 */
	Context context = null;
	/** 是否正在更新*/
	boolean updating = false;
	/**
	 * Returns the package of the top activity in the first running task. It throws if initUI has
	 * not set activityManager or if the list is empty. Since Android 5.0, getRunningTasks reports
	 * only the caller's own tasks.
	 */
	public String getTopPackageName() {
        return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
    }
	
	/**
	 * Binding is not supported; the service only runs through start requests.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** 所有界面控件点击触发 */
	@Override
	public void onClick(View view) {
		// Clicks pass through two stages: this first switch runs for every click, then the drag,
		// init and menu gates decide whether the second switch runs.
		Log.i("ProcessLog", "CBootService---onClick  "+view.getId());
		switch(view.getId()) { 
		/*这些方法是处理更新的*/
		case R.id.tex_update_dialog_update:
			updateContentLayout.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.GONE);
			updateActionText.setVisibility(View.GONE);
			updateButtonLayout.setVisibility(View.GONE);
			cancelUpdateText.setText("取消更新");
			progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			CMainActivity.networkController.getWorkHandler().sendEmptyMessage(1023);
			LogStore.record(new LogRecord(-1,new Date(System.currentTimeMillis()),503,"下载更新文件",0,"版本："+ AppConfig.updateInfo.version+"\n下载地址："+AppConfig.updateInfo.updateUrl));
			break;
		// Closes the update window, clears updating and sends 1024 to the network controller.
		case R.id.tex_cancle_dialog_update:
			hideShortcutWindow();
			updating = false;
			CMainActivity.networkController.getWorkHandler().sendEmptyMessage(1024);
			break;
		/*这些以上个方法是处理更新的*/
		case R.id.tv_main_news_big:
			Log.i("ProcessLog", "onClick:tv_main_news_big");
			hideNewsWindow();
			mainNews.setVisibility(View.VISIBLE);
			newsShown = false;
			break;
		// Unlike a tap on the strip itself, closing also hides the small marquee.
		case R.id.newsview_close:
			Log.i("ProcessLog", "onClick:newsview_close");
			mainNews.setVisibility(View.INVISIBLE);
			hideNewsWindow();
			newsShown = false;
			break;
		}

        // 防止是拖动电话窗口
        if(moveCount != 0)
        {
	        // A tap arrives here with moveCount 2 (DOWN sets 1, UP adds 1), while a drag's
	        // ACTION_UP reset it to 0 and skips everything below. Update dialog clicks also reach
	        // this point and fall to the default branch.
	        moveCount = -1;
			// Until initialization reports 2, every panel click shows this toast and does nothing
			// else.
			if(initState != 2)
			{
				Toast.makeText(context, "正在初始化，请稍等...", Toast.LENGTH_SHORT).show();
				return;
			}
			
	        // While moreMenu is visible, only its items pass. A tap on the menu icon or a main
	        // button then does nothing, and menu_return is what closes the menu.
	        if (moreMenu.getVisibility() != View.VISIBLE
	        		|| view.getId() == R.id.fans 
	        		|| view.getId() == R.id.music_setting 
	        		|| view.getId() == R.id.log
	        		|| view.getId() == R.id.map_manager
	        		|| view.getId() == R.id.register
	        		|| view.getId() == R.id.txv_Version
	        		|| view.getId() == R.id.exit
	        		|| view.getId() == R.id.menu_return) {
	        	switch (view.getId()) {/*一键导航，更多，我的信息*/
		        // Sets the menu's width to mainWidth/2 = 250 before showing it.
		        case R.id.menu:
		        	Log.i("ProcessLog", "onClick:menu");
		        	if(moreMenu.getVisibility()==View.VISIBLE)
		        		moreMenu.setVisibility(View.GONE);
		        	else
		        	{
		        		moreMenu.getLayoutParams().width = mainWidth/2;
		        		moreMenu.setVisibility(View.VISIBLE);
		        	}
		            break;
		        case R.id.logo:/*一键导航*/
		        	Log.i("ProcessLog", "onClick:logo");
		        	// Without an assistant number, it shows the setup hint. The duration 1 equals
		        	// Toast.LENGTH_LONG.
		        	if (AppConfig.mobilePhone != null&& !AppConfig.mobilePhone.equals("")) {
						// State 0 places the call unless a talkback is active (stage other
						// than -1); with no call controller yet, it shows the no-SIM toast. State 2
						// sends 1045. Any other state shows the in-call toast.
						switch(CMainActivity.callController == null ? 0 : CMainActivity.callController.dialStatus)
						{
						case 0:
							if (CMainActivity.callService != null && CMainActivity.callService.stage != -1)
							{
								AppUtils.showToast(getApplicationContext(), "正在对讲中，请结束当前对讲！", Toast.LENGTH_SHORT);
								break;
							}
							// Message 1007 carries the DialRequest as its obj for the call
							// controller's work thread.
							DialRequest request = new DialRequest();
							request.number = AppConfig.mobilePhone;
							request.name = "私人助理";
							if (CMainActivity.callController != null) {/** 通知拨打电话*/
								CMainActivity.callController.getWorkHandler().sendMessage(CMainActivity.callController.getWorkHandler().obtainMessage(1007, request));
							} else {
								AppUtils.showToast(getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", Toast.LENGTH_SHORT);
							}
							
							
							break;
						case 2:
							if (CMainActivity.callController != null) {
								CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
							}
							break;
						default:
							AppUtils.showToast(getApplicationContext(), "正在通话中，请结束当前通话！", Toast.LENGTH_SHORT);
							break;
						}
					} else {
						AppUtils.showToast(getApplicationContext(), "该按键是<助理电话>按键。\r\n请先通过微信公众号《一键导航》，菜单操作”一键导航功能 | 我的信息”，设置<助理电话>。", 1);
					}
		            break;
		        // Swaps the small marquee for the full-width strip; the big strip's click reverses
		        // this.
		        case R.id.tv_main_news:/*新闻*/
		        	Log.i("ProcessLog", "onClick:tv_main_news");
		        	mainNews.setVisibility(View.INVISIBLE);
		        	showNewsWindow();
		        	newsShown = true;
		            break;
		        // Dials AppConfig.callCenterPhone as "客服中心". Unlike the logo, state 0 also needs a
		        // SIM number, state 1 sends 1045, and states 2 and above (or negative) show the
		        // in-call toast.
		        case R.id.CMainActivity_BT_Dialout:/*客服中心*/
		        	Log.i("ProcessLog", "onClick:CMainActivity_BT_Dialout");
		        	DialRequest serviceRequest = new DialRequest();
		        	serviceRequest.number = AppConfig.callCenterPhone;
		        	serviceRequest.name = "客服中心";
		        	if (CMainActivity.callController != null) {
		        		switch(CMainActivity.callController.dialStatus)
		        		{
		        		case 0:
		        			if (CMainActivity.callService != null && CMainActivity.callService.stage != -1)
		        			{
		        				AppUtils.showToast(getApplicationContext(), "正在对讲中，请结束当前对讲！", Toast.LENGTH_SHORT);
		        				break;
		        			}
		        			if (AppConfig.simNumber != null && !AppConfig.simNumber.equals("")) {
		        				CMainActivity.callController.getWorkHandler().sendMessage(CMainActivity.callController.getWorkHandler().obtainMessage(1007, serviceRequest));
		        				break;
		        			}
		        			AppUtils.showToast(getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", Toast.LENGTH_SHORT);
		        			break;
		        		case 1:
		        			if (dialoutSpeakingIcon != null) {
		        				CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
		        			}
		        			break;
		        		default:
		        			AppUtils.showToast(getApplicationContext(), "正在通话中，请结束当前通话！", Toast.LENGTH_SHORT);
		        			break;
		        		}
		        	} else {
		        		AppUtils.showToast(getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", Toast.LENGTH_SHORT);
		        	}
		            break;
		        // Navigation works only when userState is 1. During active navigation it reopens
		        // the navigator; otherwise it opens POI search.
		        case R.id.LinearLayout_Main_Navigate:/*导航*/
		        	Log.i("ProcessLog", "onClick:LinearLayout_Main_Navigate");
		        	if(CMainActivity.userState!=1)
		        	{
		        		AppUtils.showToast(getApplicationContext(), "导航引擎正在初始化，请稍后!", 0);
		        		break;
		        	}
		        	Intent navigateIntent = new Intent();
		        	if(CMainActivity.naviState == NaviState.NAVIGATING)
		        		navigateIntent.setClass(getApplicationContext(), CNavigatorActivity.class);
		        	else
		        		navigateIntent.setClass(getApplicationContext(), CSearchPoiActivity.class);
		        	// A service context has no task of its own, so starting an activity from it
		        	// needs FLAG_ACTIVITY_NEW_TASK; every activity start here sets it.
		        	navigateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(navigateIntent);
		            break;
		        case R.id.LinearLayout_Main_Talkback:/*对讲*/
		        	Log.i("ProcessLog", "onClick:LinearLayout_Main_Talkback");
		        	// Checks run in order: SIM number, registered user, idle call controller,
		        	// callService present, then the 3-second throttle.
		        	if (AppConfig.simNumber != null && !AppConfig.simNumber.equals("")) {
		        		if (AppConfig.userId == -1L) {
		        			// networkState 0, 2 and 4 count as no network, here and in myinfo,
		        			// ptt_setting and fans. With no user, the toast therefore asks either
		        			// for a network or for registration.
		        			if (CMainActivity.networkState != 0 && CMainActivity.networkState != 2 && CMainActivity.networkState != 4) {
		        				AppUtils.showToast(getApplicationContext(), "没有检测到用户，请先注册", 0);
		        				break;
		        			}
		        			AppUtils.showToast(getApplicationContext(), "网络不可用，请先连接网络！", 0);
		        			break;
		        		}
		        		if (CMainActivity.callController != null && CMainActivity.callController.dialStatus != 0) {
		        			// Message 1065 passes the toast text as its obj to
		        			// CMainActivity.handler, unlike the direct toasts used elsewhere.
		        			CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1065, "正在通话中，请结束当前通话！"));
		        			break;
		        		}
		        		if (CMainActivity.callService == null) {
		        			AppUtils.showToast(getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
		        			break;
		        		}
		        		// Clicks within 3000 ms of the last start are rejected. lastClickTime is
		        		// updated only when a talkback is started (stage -1).
		        		if (System.currentTimeMillis() - CMainActivity.callService.lastClickTime <= 3000L) {
		        			CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1065, "请不要频繁点击对讲按钮！"));
		        			break;
		        		}
		        		Log.i("ProcessLog", "点击多人对讲按钮");
		        		// stage -1 starts a talkback, while 0 and 1 end the IP or dedicated-line
		        		// talkback; only starting records lastClickTime.
		        		switch (CMainActivity.callService.stage) {
		        		case -1:
		        			CMainActivity.callService.lastClickTime = System.currentTimeMillis();
		        			AppUtils.showWaitingDialog(CMainActivity.instance, "正在发起对讲，请稍等···", false);
		        			break;
		        		case 0:
		        			AppUtils.showWaitingDialog(CMainActivity.instance, "正在结束IP对讲，请稍等···", false);
		        			break;
		        		case 1:
		        			AppUtils.showWaitingDialog(CMainActivity.instance, "正在结束专线对讲，请稍等···", false);
		        			break;
		        		}
		        		// Sent for every stage. The waiting dialog above only differs in its
		        		// text.
		        		CMainActivity.callService.getWorkHandler().sendEmptyMessage(1040);
		        	} else {
		        		AppUtils.showToast(getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
		        	}
		            break;
		        // Opens the message screen only when smsService exists; otherwise it shows the
		        // no-SIM toast.
		        case R.id.LinearLayout_Main_ShortMessage:/*短信*/
		        	Log.i("ProcessLog", "onClick:LinearLayout_Main_ShortMessage");
		        	if (CMainActivity.smsService != null) {
		        		Intent shortMessageIntent = new Intent();
		        		shortMessageIntent.setClass(context, CShortNewsActivity.class);
		        		shortMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		startActivity(shortMessageIntent);
		        	} else {
		        		AppUtils.showToast(getApplicationContext(), "检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
		        	}
		            break;
		        case R.id.myinfo:/*我的信息*/
		        	Log.i("ProcessLog", "onClick:myinfo");
		        	// The mode is read from the icon's current image. Drawables loaded from the
		        	// same resource share a ConstantState, so equality tells which image is set.
		        	Drawable.ConstantState cs = ((ImageView) view).getDrawable().getConstantState();  
		        	
		        	// Info mode: it needs a SIM number, a network state other than 0, 2 or 4, and
		        	// a registered user before CMyInfoActivity opens.
		        	if(cs.equals(getResources().getDrawable(R.drawable.myinfo).getConstantState()))
		        	{
		        		if(AppConfig.simNumber!=null&&!AppConfig.simNumber.equals("")) {
							
			        		if(CMainActivity.networkState != 0 && CMainActivity.networkState != 2 && CMainActivity.networkState != 4) {
			        			if(AppConfig.userId == -1){
			    					AppUtils.showToast(getApplicationContext(),"没有检测到用户，请先注册", 0);
			        			} else {
				        			Intent intent = new Intent(context, CMyInfoActivity.class);
				        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        			context.startActivity(intent);
			        			}
			        		} else {
		    					AppUtils.showToast(getApplicationContext(),"网络不可用，请先连接网络！", 0);
			        		}
		        		} else {
		    				AppUtils.showToast(getApplicationContext(),"检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
		        		}
		        	}
		        	else if(cs.equals(getResources().getDrawable(R.drawable.main_hangoff).getConstantState()) || cs.equals(getResources().getDrawable(R.drawable.main_hangon).getConstantState()))
		        	{
		        		if(CMainActivity.callController!=null)
		        			switch(CMainActivity.callController.dialStatus)/** 通知挂断电话*/
		        			{
		        			case 3:
		        				CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);
		        				break;
		        			case 4:
		        				// Ends the call through AppUtils, sets dialStatus to 3 locally and
		        				// sends 1080 to the main activity's handler.
		        				AppUtils.endCall();
		        				CMainActivity.callController.dialStatus = 3;
		        				CMainActivity.handler.sendEmptyMessage(1080);
		        				break;
		        			case 5:
		        				CMainActivity.callController.getWorkHandler().sendEmptyMessage(1045);/** 发送挂断电话消息*/
		        				Log.i("ProcessLog","发送挂断电话消息");
		        				break;
		        			}
		        	}
		            break;
		        // Only asks the main activity's handler to act (1125). The icon itself changes
		        // through updateMusicIcon.
		        case R.id.music:/*音乐*/
		        	Log.i("ProcessLog", "onClick:music");
		        	if(CMainActivity.handler!=null)
			            CMainActivity.handler.sendEmptyMessage(1125);
		            break;
		        // Same SIM, network and user checks as myinfo before CPTTSettingActivity opens.
		        case R.id.ptt_setting:/*多人对讲*/
		        	Log.i("ProcessLog", "onClick:ptt_setting");
		        	if (AppConfig.simNumber != null && !AppConfig.simNumber.equals("")) {
		        		if(CMainActivity.networkState != 0
		        				&& CMainActivity.networkState != 2
		        				&& CMainActivity.networkState != 4) {
		        			if(AppConfig.userId == -1) {
		        				AppUtils.showToast(getApplicationContext(),"没有检测到用户，请先注册", 0);
		        			} else {
				        		Intent intent = new Intent(this, CPTTSettingActivity.class);
					    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    		startActivity(intent);
		        			}
		        		} else {
		    				AppUtils.showToast(getApplicationContext(),"网络不可用，请先连接网络！", 0);
		        		}
		        	} else {
		    			AppUtils.showToast(getApplicationContext(),"检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
		        	}
		            break;
		        
				// The menu is closed before the activity starts, so it is hidden when the user
				// returns.
				case R.id.music_setting:/*音乐设置*/
					Log.i("ProcessLog", "onClick:music_setting");
			    	moreMenu.setVisibility(View.GONE);
			    	Intent intentmusicSetting = new Intent(context,CMusicManageActivity.class);
			    	intentmusicSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	context.startActivity(intentmusicSetting);
					break; 
				// The menu closes even when the SIM, network or user check then stops the activity
				// from opening.
				case R.id.fans:/*粉丝设置*/
					Log.i("ProcessLog", "onClick:fans");
					moreMenu.setVisibility(View.GONE);
					if(AppConfig.simNumber!=null&&!AppConfig.simNumber.equals("")) {
						
		        		if(CMainActivity.networkState != 0 && CMainActivity.networkState != 2 && CMainActivity.networkState != 4) {
		        			if(AppConfig.userId == -1){
		        				AppUtils.showToast(getApplicationContext(),"没有检测到用户，请先注册", 0);
		        			} else {
		    		        	Intent intent = new Intent(this, CFansActivity.class);
		    			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			    	startActivity(intent);
		        			}
		        		} else {
		    				AppUtils.showToast(getApplicationContext(),"网络不可用，请先连接网络！", 0);
		        		}
		    		} else {
		    			AppUtils.showToast(getApplicationContext(),"检测不到SIM卡。使用 秘书/对讲/简讯 等用户功能，请插入SIM卡。", 0);
		    		}
					break;
				case R.id.log:/*日志*/
					Log.i("ProcessLog", "onClick:log");
		        	moreMenu.setVisibility(View.GONE);
					Intent logIntent = new Intent(context,CLogActivity.class);
		        	logIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(logIntent);
					break; 
				// Same userState gate as navigation, because offline maps need the engine to be
				// ready.
				case R.id.map_manager:/*离线地图*/
					Log.i("ProcessLog", "onClick:map_manager");
		        	moreMenu.setVisibility(View.GONE);
		        	
		        	if(CMainActivity.userState!=1)
						AppUtils.showToast(getApplicationContext(), "导航引擎正在初始化，请稍后!", 0);
					else{
			        	Intent downloadIntent = new Intent(context,CDownloadActivity.class);
			        	downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	startActivity(downloadIntent);
					}
					break; 
				// Registration is handed to the main activity's handler as message 1143.
				case R.id.register:/*注册*/
					Log.i("ProcessLog", "onClick:register");
		        	moreMenu.setVisibility(View.GONE);
					CMainActivity.handler.sendEmptyMessage(1143);
					break; 
				// Sends 1019 to the main activity, shows a toast and stops this service. onDestroy
				// here only logs, so it does not remove the windows.
				case R.id.exit:/*退出*/
					Log.i("ProcessLog", "onClick:exit");
		        	moreMenu.setVisibility(View.GONE);
					CMainActivity.handler.sendEmptyMessage(1019);
					AppUtils.showToast(getApplicationContext(), "退出", 0);
					stopSelf();
					break; 
				case R.id.txv_Version:/*版本*/
					Log.i("ProcessLog", "onClick:txv_Version");
		        	moreMenu.setVisibility(View.GONE);
					Intent versionIntent = new Intent(context,CVersionActivity.class);
		        	versionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(versionIntent);
					break; 
				// The same toggle as the menu icon. While the menu is visible, this item is what
				// reaches the toggle and closes it.
				case R.id.menu_return:/*撤回*/
					Log.i("ProcessLog", "onClick:menu_return");
		        	if(moreMenu.getVisibility()==View.VISIBLE)
		        		moreMenu.setVisibility(View.GONE);
		        	else
		        	{
		        		moreMenu.getLayoutParams().width = mainWidth/2;
		        		moreMenu.setVisibility(View.VISIBLE);
		        	}
					break; 
					
		        // Logs ids with no action of their own, such as the update dialog ids after their
		        // first-stage handling.
		        default:
		            Log.i("ProcessLog", "onClick  " + view.getId());
		            break;
	        	}
	        }
        }
	    
	}
	
	/**
	 * Nothing is set up here; all start logic runs in onStart.
	 */
	@Override
	public void onCreate() {
		super.onCreate();  
	}

	public void onDestroy() {
		Log.i("ProcessLog", "CBootService---onDestroy");
        super.onDestroy();  
	}
	
	/**
	 * Reached through the default onStartCommand below on each start request, so this is the
	 * service's start logic.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Must come first, because initUI and onClick read context.
		context = this;
		if(handler==null)
			handler = new ServiceHandler(this,this.getMainLooper());
		// If the app has already started and the main activity exists, it sends 101 to the kept
		// handler. Otherwise it creates a fresh handler and sends 1003.
		if(AppConfig.started&&CMainActivity.instance!=null)
			handler.sendEmptyMessage(101);
		else
		{
			handler = new ServiceHandler(this,this.getMainLooper());
			// The intent can be null when the system restarts the service, so extras are read only
			// when it is present.
			Bundle extras = intent == null ? null : intent.getExtras();
			// When IsBootStart is true, 1003 is delayed 30*1000 = 30000 ms; without the extra, or
			// with false, it is sent at once.
			if (extras != null && extras.get("IsBootStart") != null && (Boolean) extras.get("IsBootStart"))
				handler.sendEmptyMessageDelayed(1003,30 *1000);
			else
				handler.sendEmptyMessage(1003);
		}
	}

	/**
	 * Counts events before the switch, so ACTION_DOWN overwrites the count with 1 and MOVE and UP
	 * see it already incremented.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		moveCount++;
		// 获取相对屏幕的坐标，即以屏幕左上角为原点
		rawX = event.getRawX();
		rawY = event.getRawY() - 35;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moveCount = 1; // a new gesture counts from its first event
			// 获取相对View的坐标，即以此View左上角为原点
			touchOffsetX = event.getX();
			touchOffsetY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The window only follows from the 21st event since the finger went down, so small
			// movement during a tap does not move it.
			if (moveCount > dragThreshold)
				updateDragPosition();
			break;
		case MotionEvent.ACTION_UP:
			try {
				// A gesture of 21 or more events saves the position from the last MOVE; the UP
				// event's own coordinates are not applied. commit writes the preferences
				// synchronously before the layout update.
				if (moveCount > dragThreshold) {
					SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = settings.edit();
					ed.putInt("window_main_x", mainParams.x);
					ed.putInt("window_main_y", mainParams.y);
					ed.commit();
					
					moveCount = 0;
					windowManager.updateViewLayout(mainView, mainParams);
				}
			} catch (Exception ex) {
			}
			// Offsets are cleared on UP and set again at the next ACTION_DOWN.
			touchOffsetY = 0;
			touchOffsetX = 0;
		}
		// Returning false leaves the event to the view, so a tap still produces onClick after this
		// runs.
		return false;
	}
	
	/**
	 * Service's default implementation calls onStart(intent, startId), so the logic above runs on
	 * every start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		return super.onStartCommand(intent, flags, startId);
	}
}
