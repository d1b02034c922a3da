/*
 * Handles messages on the CallController worker looper: it quits that looper, switches the
 * speakerphone, routes dial requests and resets dial state, and reports back only by posting to
 * the controller's uiHandler.
 */
package com.example.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.entity.DialRequest;
import com.example.pmyihangcj.CMainActivity;
import com.example.util.AppConfig;
import com.example.util.AppUtils;

class CallHandler extends Handler{
		final CallController owner; 
		
		public CallHandler(CallController controller,Looper looper)
		{
			super(looper);
			this.owner=controller;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1003:
				Log.i("ProcessLog", "启动秘书线程");
				break;
			case 1004:
				owner.looper.quit();
				break;
				
			case 1030:
				owner.audioManager.setSpeakerphoneOn(true);
				 break; 
			case 1031:
				owner.audioManager.setSpeakerphoneOn(false);
				break;

			case 1007: // dial out
				Log.i("ProcessLog", "CDialOut_Thread---MT_DialOut");
				DialRequest request = (DialRequest)msg.obj;
				// only the two service lines are dialled here, anything else goes to the call dialog
				if (request.name.equals("客服中心")||request.name.equals("私人助理"))
				{
					// A service-line dial is refused only when the phone is not idle and the call
					// page holds a call id other than -1; then dialStatus goes back to 0 and the
					// UI gets 1080 plus a 1065 message carrying text.
					if (owner.callState!=TelephonyManager.CALL_STATE_IDLE&&CMainActivity.callPage!=null&&CMainActivity.callPage.callId!=-1)
					{
						owner.dialStatus=0;
						owner.uiHandler.sendEmptyMessage(1080);
						owner.uiHandler.sendMessage(owner.uiHandler.obtainMessage(1065, "正在通话中，请结束当前通话！"));
					}else
					{
						owner.dialing = true;
						
						// Forwards the original 1007 code and its DialRequest to the UI handler,
						// with dialing now set.
						owner.uiHandler.sendMessage(owner.uiHandler.obtainMessage(msg.what, msg.obj));
					}
				}else
				{
					// Any other name goes to the UI as 1034, with the configured dial mode in
					// arg1.
					Message message = owner.uiHandler.obtainMessage(1034, msg.obj);
					message
							.arg1 = AppConfig.dialMode;
					owner.uiHandler.sendMessage(message);
				}
				break;
				
			case 1045:
				owner.dialing=false;
				owner.dialStatus=0;
				owner.uiHandler.sendEmptyMessage(1080);
				AppUtils.endCall();
				// After ending the call, the same 1045 code is echoed to the UI two seconds later.
				owner.uiHandler.sendEmptyMessageDelayed(1045, 2000);
				break;
			case 1028:
				owner.dialStatus=0;
				owner.uiHandler.sendEmptyMessage(1080);
				// As with 1045, the UI gets 1080 at once and the same code again after two
				// seconds.
				owner.uiHandler.sendEmptyMessageDelayed(1028, 2000);
				break;
			default:
				break;

			}
		}
	}
