/*
 * Keeps the TCP link to the location centre alive and routes what comes back. The beat runnable
 * runs on the worker thread, started by 1003 and removed by 1004. It sends a heartbeat that
 * reconnects whenever the socket is gone, then reschedules itself. Each connection gets its own
 * reader thread, which parses every line and posts it to a handler, so the worker thread never
 * blocks on reads.
 */
package com.example.network;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.entity.DialRequest;
import com.example.entity.HeartbeatReply;
import com.example.entity.MediaFile;
import com.example.entity.NavRequest;
import com.example.entity.PendingMedia;
import com.example.model.MediaItem;
import com.example.model.MusicItem;
import com.example.net_entity_gson.CFans;
import com.example.pmyihangcj.CMainActivity;
import com.example.util.AppConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The data line worker: once fetchConfig has named the location centre (AppConfig.locCenterIp and
 * locCenterPort), it keeps one TCP connection to it and sends a heartbeat on connecting and every
 * AppConfig.heartBeatTimer seconds. A reader thread hands each line the server sends, one JSON object
 * of a message code (MT) and its data (Data), on by its code: 1007 to the call controller, every
 * other code to the UI handler.
 */
public class DataLineService extends WorkerThread {
	private final Handler uiHandler;
	private final Gson gson = new Gson();
	private Socket socket;
	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			// With no port yet (0 or less) the beat only polls again after one second. Once the
			// port is set, heartBeatTimer is clamped to at least 1 s, so 30 gives 30000 ms and 0
			// gives 1000 ms.
			long delay = 1000;
			if (AppConfig.locCenterPort > 0) {
				heartbeat();
				delay = Math.max(1, AppConfig.heartBeatTimer) * 1000L;
			}
			workHandler.postDelayed(this, delay);
		}
	};

	public DataLineService(Handler uiHandler, ConnectivityManager connectivityManager) {
		super("数据线路");
		this.uiHandler = uiHandler;
	}

	public Handler getHandler() {
		return workHandler;
	}

	@Override
	Handler newHandler(Looper looper) {
		return new WorkerHandler(this, looper) {
			@Override
			public void handleMessage(Message msg) {
				// 1003 starts the beat, and 1004 removes it and closes the socket; both then reach
				// the base handler, which logs the start or quits the looper.
				if (msg.what == 1003) post(beat);
				if (msg.what == 1004) {
					removeCallbacks(beat);
					close();
				}
				super.handleMessage(msg);
			}
		};
	}

	/** Sends a heartbeat, connecting first when there is no open connection. */
	private void heartbeat() {
		JsonObject line = new JsonObject();
		line.addProperty("IMSI", AppConfig.imsi);
		line.addProperty("MSISDN", AppConfig.phoneNumber);
		line.addProperty("ConnectID", AppConfig.connectId);
		try {
			// A null or closed socket is replaced here, whether it was never opened, nulled after
			// a failed write or closed by its reader. A failed beat is therefore tried again on a
			// fresh connection at the next beat.
			if (socket == null || socket.isClosed()) connect();
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			Log.i("ProcessLog", "数据线路断开：" + e);
			close();
		}
	}

	private void connect() throws IOException {
		final Socket s = new Socket();
		// The field is set before connecting, so if connect throws, the catch in heartbeat still
		// closes this half-made socket.
		socket = s;
		s.connect(new InetSocketAddress(AppConfig.locCenterIp, AppConfig.locCenterPort), 5000);
		Log.i("ProcessLog", "数据线路已连接");
		// The reader reads and closes only its local s, so it never touches a newer connection;
		// once it closes s, the next heartbeat sees it closed and reconnects.
		new Thread(name + "接收") {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					for (String line; (line = in.readLine()) != null;)
						receive(line);
				} catch (Exception e) {
					Log.i("ProcessLog", "数据线路接收结束：" + e);
				}
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}.start();
	}

	private void close() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	/** Hands a line from the server on where its code says. */
	private void receive(String text) {
		// A line that is not a JSON object, or has no MT, throws out of receive, which ends the
		// reader loop and closes the connection.
		JsonObject line = JsonParser.parseString(text).getAsJsonObject();
		int code = line.get("MT").getAsInt();
		Class<?> type = dataType(code);
		// Codes with no class in dataType, and messages without Data, pass null as the message
		// object.
		Object data = type == null || !line.has("Data") ? null : gson.fromJson(line.get("Data"), type);
		if (code == 1007) {
			Handler calls = CMainActivity.callController.getWorkHandler();
			calls.sendMessage(calls.obtainMessage(code, data));
			return;
		}
		Message msg = uiHandler.obtainMessage(code, data);
		// Destination (1001) and media (1114, 1117) messages carry the first countdown value in
		// arg1, so the countdown on the receiving side starts from it.
		if (code == 1001) msg.arg1 = AppConfig.COUNTDOWN_START;
		if (code == 1114 || code == 1117) msg.arg1 = AppConfig.PENDING_START;
		uiHandler.sendMessage(msg);
	}

	/** The class that the receiving case reads a code's data as; null for a code without data. */
	private static Class<?> dataType(int code) {
		switch (code) {
		case 1001:
			return NavRequest.class;
		case 1007:
			return DialRequest.class;
		case 1009:
			return HeartbeatReply.class;
		case 1095:
			return CFans.class;
		case 1104:
			return MusicItem.class;
		case 1114:
			return MediaFile.class;
		case 1117:
			return PendingMedia.class;
		case 1118:
			return MediaItem.class;
		default:
			return null;
		}
	}
}
