/*
 * Downloads an APK from a given URL into a "download" folder on external storage, showing progress
 * both in a dialog and in an ongoing status-bar notification. Update() looks up layout and view
 * IDs from the host app's R classes by reflection, builds the dialog and notification, then starts
 * a background thread. The thread streams the response body to disk and posts DOWNLOAD messages to
 * mHandler, which copies the shared progress and infoStr fields into the notification and the
 * dialog. The static cancelUpdate flag, set by the dialog's cancel button, is polled by both the
 * thread and the handler. On completion an install notification is sent and the app exits; on most
 * failures the URL is handed to DeviceHelper.openUrl instead.
 */
package com.lorvorix.ext;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorvorix.ext.notify.MyIntentService;
import com.lorvorix.ext.notify.NotifyManager;
import com.lorvorix.rts.BattleAlert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateHelper {
	/**
	 * Static so the dialog's cancel button, the download thread and the handler all read one flag;
	 * the constructor and Update() reset it to false.
	 */
	public static boolean cancelUpdate = false;
	private Context mContext = null;
	private ProgressBar mProgress = null;
	private TextView DownloadInfo = null;
	/**
	 * Whole percent from 0 to 100, written by the download thread and read by mHandler.
	 */
	private int progress = 0;
	private static final int DOWNLOAD = 1;
	private Dialog mDownloadDialog = null;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private RemoteViews mRemoteViews = null;
	/**
	 * Built by the download thread, for example "42%, 1.23 MB / 2.93 MB", and shown in the dialog
	 * by mHandler.
	 */
	private String infoStr;

	// アプリの R クラスからリフレクションで取得するリソースID
	private int id_app_download_notification = 0;
	private int id_softupdate_progress = 0;
	private int id_update_progress = 0;
	private int id_downloadInfoContent = 0;
	private int id_update_notification_progresstext = 0;
	private int id_update_notification_progressbar = 0;

	private String url = "";

	public UpdateHelper(Context context, String u) {
		mContext = context;
		url = u;
		cancelUpdate = false;
	}

	/**
	 * Every one of the six resource names must exist in the host app's R classes before any UI is
	 * built; a failed lookup logs the error and exits the app.
	 */
	public void Update() {
		cancelUpdate = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		try {
			String strPackageName = BattleAlert.getInstance()
					.getApplicationInfo().packageName;
			// 指定したクラスの型（class）を取得
			Class<?> c1 = Class.forName(strPackageName + ".R$layout");
			// These R fields are static, so Field.get ignores the object passed to it.
			Field softupdate_progressField = c1.getField("softupdate_progress");
			id_softupdate_progress = (Integer) softupdate_progressField.get(c1);
			id_app_download_notification = (Integer) c1.getField(
					"app_download_notification").get(c1);
			Class<?> c2 = Class.forName(strPackageName + ".R$id");
			id_update_progress = (Integer) c2.getField("update_progress").get(
					c2);
			id_downloadInfoContent = (Integer) c2.getField("downloadInfoContent").get(c2);
			id_update_notification_progresstext = (Integer) c2.getField(
					"update_notification_progresstext").get(c2);
			id_update_notification_progressbar = (Integer) c2.getField(
					"update_notification_progressbar").get(c2);
			
		} catch (Exception exp) {
			Log.e("debug", "Error:" + exp.getMessage());
			DeviceHelper.exitApp();
			return;
		}

		View v = inflater.inflate(id_softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(id_update_progress);
		DownloadInfo = (TextView) v.findViewById(id_downloadInfoContent);

		builder.setView(v);

		// The positive button only sends the user to the home screen, so the thread keeps
		// downloading and the notification keeps showing progress.
		builder.setPositiveButton("后台更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceHelper.backToHome();
			}
		});
		// The cancel button sets the flag, removes the progress notification and exits the app;
		// the thread notices the flag at its next check.
		builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelUpdate = true;
				NotificationManager tnotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// IDで通知を停止
				tnotificationManager.cancel(20140403);
				UpdateHelper.cancelUpdate = true;
				DeviceHelper.exitApp();
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// ステータスバーに表示する通知(ノティフィケーション)を作成
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = mContext.getApplicationInfo().icon;
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, null, when);
		// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification from being swiped away until
		// it is cancelled by the same ID.
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.number = 0;

		Intent intent = new Intent();
		intent.putExtra("msg", "downloadAPK");
		// Tapping the notification starts MyIntentService with the "msg" extra set to
		// "downloadAPK".
		intent.setClassName(mContext, MyIntentService.class.getName());
		PendingIntent contentIntent = PendingIntent.getService(mContext,
				20140403, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		mNotification.contentIntent = contentIntent;
		mRemoteViews = new RemoteViews(mContext.getPackageName(),
				id_app_download_notification);
		mRemoteViews.setTextViewText(id_update_notification_progresstext,
				"更新进度: 1%");
		mRemoteViews.setProgressBar(id_update_notification_progressbar, 100, 1,
				false);
		mNotification.contentView = mRemoteViews;
		mNotificationManager.notify(20140403, mNotification);
		// 以下でダウンロード作成
		downloadApkThread ddl = new downloadApkThread();
		ddl.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Updates are skipped after a cancel so notify() cannot repost the notification under the
		// cancelled ID; both update blocks swallow exceptions, so a failed view update does not
		// stop the other.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// 更新进度
				if(cancelUpdate) break;
				try {
					if (mRemoteViews != null) {
						mRemoteViews.setTextViewText(
								id_update_notification_progresstext, "更新进度: "
										+ progress + "%");
						mRemoteViews.setProgressBar(
								id_update_notification_progressbar, 100,
								progress, false);
						// Reposting with the same ID and Notification object is what pushes the
						// changed RemoteViews to the status bar.
						mNotificationManager.notify(20140403, mNotification);
					}
				} catch (Exception e) {
				}
				try {
					mProgress.setProgress(progress);
					DownloadInfo.setText(infoStr);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		};
	};

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			// Counts retries after timeouts or host lookup failures; the loop gives up once it
			// reaches 3.
			int nErrorCount = 0;
			while (true) {
				Log.d("debug", "try.Download.Thread");
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					String sdCardExist = Environment.getExternalStorageState();
					// If storage is not mounted, nothing is downloaded and the URL goes to
					// DeviceHelper.openUrl.
					if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
						URL urlv = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) urlv
								.openConnection();
						if (conn == null) {
							mNotificationManager.cancel(20140403);
							DeviceHelper.openUrl(url);
							return;
						}
						HttpURLConnection.setFollowRedirects(true);
						// 10 * 6 * 1000 = 60,000 ms read timeout.
						conn.setReadTimeout(10 * 6 * 1000);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						conn.setInstanceFollowRedirects(true);
						conn.connect();
						// Without a Content-Length this is -1, so the length > 0 check fails and
						// the code falls back to opening the URL.
						int length = conn.getContentLength();
						int httpCode = conn.getResponseCode();
						if (httpCode == HttpURLConnection.HTTP_OK) {
							if (length > 0) {
								is = conn.getInputStream();
								File file = new File(Environment.getExternalStorageDirectory(), "download");
								if (!file.exists()) {
									file.mkdir();
								}
								File apkFile = new File(file,"BattleAlert.apk");
								if (apkFile.exists()) {
									apkFile.delete();
								}
								fos = new FileOutputStream(apkFile);
								int count = 0;
								byte buf[] = new byte[1024 * 4];
								int numread;
								int nPreProcess = 0;
								// The loop ends at end of stream or on cancel.
								while (!cancelUpdate) {
									numread = is.read(buf);
									count += numread;
									// At end of stream the file is closed, the dialog dismissed
									// and an install notification posted with the APK path, then
									// the progress notification is removed and the app exits.
									if (numread <= 0) {
										fos.close();
										is.close();
										Log.d("debug", "Download.finish");
										mDownloadDialog.dismiss();
										NotifyManager.sendNotify(
												BattleAlert.getInstance(),
												1,
												"install",
												"apk",
												apkFile.toString(),
												1);
										conn.disconnect();
										mNotificationManager.cancel(20140403);
										DeviceHelper.exitApp();
										return;
									}
									if (!cancelUpdate) {
										fos.write(buf, 0, numread);
										// Example: 1,048,576 bytes read of 4,194,304 gives 25.
										progress = (int) (((float) count / length) * 100);
										// One MB here is 2^20 bytes, so 3,145,728 bytes formats as
										// "3.00 ".
										double totalMB = length / Math.pow(2, 20);
										double currentMB = count / Math.pow(2, 20);
										String totalMBStr = String.format(Locale.ENGLISH, "%.2f ", totalMB);
										String currentMBStr = String.format(Locale.ENGLISH, "%.2f ", currentMB);
										infoStr = "" + progress + "%, "+ currentMBStr + "MB / " + totalMBStr + "MB";
										// A message is posted only when the whole percent rises,
										// so the UI gets about one update per percent.
										if(!cancelUpdate && progress > nPreProcess) {
											Log.d("debug", infoStr);
											nPreProcess = progress;
											mHandler.sendEmptyMessage(DOWNLOAD);
										}
									}
									if(cancelUpdate) break;
								}
								// Reached only after a cancel: resources are closed and the
								// notification removed; exiting the app is left to the cancel
								// button.
								fos.close();
								is.close();
								conn.disconnect();
								mNotificationManager.cancel(20140403);
								return;
							} else {
								// download faild
								mNotificationManager.cancel(20140403);
								DeviceHelper.openUrl(url);
								conn.disconnect();
								return;
							}
						} else {
							// download faild
							mNotificationManager.cancel(20140403);
							DeviceHelper.openUrl(url);
							conn.disconnect();
							return;
						}
					} else {
						mNotificationManager.cancel(20140403);
						DeviceHelper.openUrl(url);
						return;
					}
				} catch (Exception e) {
					// Close streams before deciding whether to retry, so a retry opens fresh ones.
					try {
						if (fos != null) fos.close();
						if (is != null) is.close();
					} catch (Exception e2) {
					}
					// 超时或域名解析失败时重试
					String strMsg = e.getMessage();
					if (strMsg == null) {
						strMsg = "";
					}
					// Only errors whose message mentions a timeout or a failed host lookup are
					// retried. Example: with nErrorCount 0, 1 and 2 the loop retries, so there are
					// up to four attempts in all.
					if (nErrorCount < 3
							&& (strMsg.indexOf("Connection timed out") >= 0 || strMsg.indexOf("No address associated with hostname") >= 0)) { 
						if(!cancelUpdate) {
							nErrorCount++;
						} else {
							Log.d("debug", "DownloadDialog.dismiss");
							mDownloadDialog.dismiss();
						}
						if(cancelUpdate) return;
						continue;
					} else {
						// download faild
						mNotificationManager.cancel(20140403);
						Log.d("debug", "Error:" + e.getMessage());
						DeviceHelper.openUrl(url);
						return;
					}
				}
			}
		}
	};
}
