/*
 * Downloads the update APK from the controller's updateUrl into apkPath, reporting to
 * CBootService.handler with messages obtained from the controller's uiHandler. It first compares
 * free space with the advertised size, then copies the stream in 1 KB chunks while
 * owner.downloading stays true, so clearing that flag from another thread stops the copy after the
 * current chunk. At end of stream it compares the APK's signature with the installed app's and
 * reports either the path (1026) or code 501. A lack of space reports 504, and any exception
 * reports 502.
 */
package com.example.network;

import android.os.StatFs;

import com.example.cj.CBootService;
import com.example.util.AppConfig;
import com.example.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadThread extends Thread {
	final NetworkHandler handler;

	DownloadThread(NetworkHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {

			URL url = new URL(handler.owner.updateUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.connect();
			int length = conn.getContentLength();// 得到文件的总长度
			is = conn.getInputStream();
			File file = new File(NetworkController.storageDir);
			if (!file.exists()) {
				file.mkdir();
			}
			StatFs statFs = new StatFs(NetworkController.storageDir);
			// Free space in MB is available blocks times block size, divided by 1024 twice; the
			// long cast keeps the product from overflowing an int.
			long availableSize = ((long) statFs.getAvailableBlocks() * statFs
					.getBlockSize()) / 1024 / 1024;
			double filesize = 11.2;
			// Parses the number before MB in the size string, so 8.5MB gives 8.5; if there is no
			// MB or the parse fails, the default stays.
			try {
				filesize = Float.valueOf(AppConfig.updateInfo.size.substring(0,
						AppConfig.updateInfo.size.indexOf("MB")));
			} catch (Exception e2) {
			}
			if (availableSize < filesize) {
				handler.owner.downloading = false;
				if (CBootService.handler != null) {
					CBootService.handler
							.sendMessage(handler.owner.uiHandler
									.obtainMessage(
											1082,
											504, 0));
				}
				is.close();
				conn.disconnect();
				return;
			}
			File apkFile = new File(NetworkController.apkPath);
			fos = new FileOutputStream(apkFile);
			int count = 0;
			byte buf[] = new byte[1024];
			do {
				int numread = is.read(buf); // 填充buf，每次最大只有1024字节
				if (numread > 0)
					count += numread;
				// Percent of the bytes read so far: 512000 of 1024000 gives 50. An unknown length
				// of -1 reports 0.
				int progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
				// 更新进度
				if (CBootService.handler != null) {
					CBootService.handler.sendMessage(handler.owner.uiHandler
							.obtainMessage(1025,
									progress, 0));
				}
				// A read of zero or less ends the loop here, before any write, so a negative count
				// is never passed to fos.write.
				if (numread <= 0) { // 下载完成
					String apkSignature=AppUtils.getApkSignature(NetworkController.apkPath).toCharsString();
					String appSignature=AppUtils.getAppSignature(handler.owner.context.getApplicationContext(), handler.owner.context.getPackageName()).toCharsString();
					
					if (apkSignature.equals(appSignature)) {
						if (CBootService.handler != null) {
							CBootService.handler.sendMessage(handler.owner.uiHandler
									.obtainMessage(
											1026,
											NetworkController.apkPath));
						}
					} else {
						if (CBootService.handler != null) {
							CBootService.handler
									.sendMessage(handler.owner.uiHandler
											.obtainMessage(
													1082,
													501, 0));
						}
					}
					break;
				}
				fos.write(buf, 0, numread);
			} while (handler.owner.downloading);// 点击取消就停止下载
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (CBootService.handler != null) {
				CBootService.handler.sendMessage(handler.owner.uiHandler
						.obtainMessage(1082,
								502, 0));
			}
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
