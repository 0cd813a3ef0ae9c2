/*
 * Checks the server for a newer build of the app and walks the user through prompt, download and
 * install dialogs. The constructor registers mImMsgDispatch with the application's UI message
 * handler. autoCheckUpdate or manualCheckUpdate then asks TApi for update info, and the reply
 * arrives as OBTAIN_UPDATE_SUCCESS, which compares version codes and shows an optional or
 * mandatory prompt. Choosing update starts a background thread that streams apkUrl into
 * saveFileName and posts progress to mHandler. When the stream ends, mHandler dismisses the
 * progress dialog and passes the file to the system installer after a package-name and signature
 * check.
 */
package com.melnoro.taojie.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.componet.TaoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager implements DialogInterface.OnClickListener{

	private TaoDialog optionaldialog;
	private TaoDialog mandatorydialog;
	private TaoDialog downloaddialog;
	private TaoDialog noneeddialog;
	private TaoDialog loadingdialog;
	private TaoDialog.Builder dialogBuilder;
	private TaoDialog.Builder loadBuilder;
	/**
	 * Overwritten by the "uri" field of each server reply; the download thread reads this field
	 * when it opens the connection.
	 */
	private String apkUrl = "http://softfile.3g.qq.com:8080/msoft/179/1096/57878/qzone_hd_1.1.0.311.apk";
	/**
	 * Default prompt text, replaced by the reply's "prompt" field; when that is null or empty,
	 * checkUpdateInfo leaves the builder's current message in place.
	 */
	private String upMsg = "有最新版本,亲,快下载吧!";
	private Thread downLoadThread;
	/**
	 * Set by the cancel button of the download dialog; the download loop tests it after each chunk
	 * it writes and stops when it is true.
	 */
	private boolean interceptFlag = false;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	/**
	 * Percentage written by the download thread and read by mHandler on DOWN_UPDATE, e.g. 51200 of
	 * 102400 bytes gives (51200/102400)*100 = 50.
	 */
	private int progress;
	private ProgressBar mProgress;
	private Activity mContext;
	private int mCurrentVersionCode = 1;
	/**
	 * Only manualCheckUpdate sets this; it decides whether an up-to-date result is shown to the
	 * user or passes silently.
	 */
	private boolean isManual = false;

	/**
	 * Computed once when the class loads; every download overwrites the same saveFileName under
	 * this directory.
	 */
	public static final String savePath = Environment.getExternalStorageDirectory().getPath() + "/Taojie/";
	private static final String saveFileName = savePath + "TaojieRelease.apk";

	/**
	 * 网络请求到的内容
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		// Handles only the update reply; any other message falls through and returns null.
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_UPDATE_SUCCESS:
				JSONObject obj = (JSONObject) msg.obj;
				// A null reply is treated like "no update": the spinner closes, and the user is
				// told only on a manual check.
				if (obj == null) {
					if (loadingdialog != null) {
						loadingdialog.dismiss();
					}
					if(isManual){						
						noneeddialog = dialogBuilder.setMessage(R.string.no_need_update).setDialogButtons(new int[]{R.string.ok}, UpdateManager.this).create();
						noneeddialog.show();
					}
					// The observer is removed after the first reply, so one UpdateManager instance
					// handles one check; a later check needs a new instance to receive its reply.
					TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
					break;
				}
				try {
					// The installed versionCode is read fresh here, so the comparison always uses
					// the running build.
					mCurrentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					int mVersionCode = JSONUtil.getInt(obj, "versionCode");
					int mMandatory = JSONUtil.getInt(obj, "force");
					upMsg  = JSONUtil.getString(obj, "prompt");
					apkUrl = JSONUtil.getString(obj, "uri");
					
					if (loadingdialog != null) {
						loadingdialog.dismiss();
					}
					// Equal codes count as up to date, e.g. installed 5 and server 5 shows no
					// prompt.
					if (mCurrentVersionCode >= mVersionCode) {
						if(isManual){						
							noneeddialog = dialogBuilder.setMessage(R.string.no_need_update).setDialogButtons(new int[]{R.string.ok}, UpdateManager.this).create();
							noneeddialog.show();
						}
					} else {
						// "force" is compared with the installed code, not the server's. Example:
						// installed 3, server 5, force 4 gives a mandatory prompt; force 3 gives
						// an optional one.
						if (mMandatory > mCurrentVersionCode ) {
							checkUpdateInfo(DIALOG_MANDATORY);
						} else {
							checkUpdateInfo(DIALOG_OPTIONAL);
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// If the app's own package info cannot be read, no prompt appears, but the
					// observer is still removed below.
					e.printStackTrace();
				}
				TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
				break;
			}
			return null;
		}
	};
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so progress updates and
	 * the install launched from the download thread run on that thread.
	 */
	private Handler mHandler = new Handler() {public void handleMessage(Message msg) {switch (msg.what) {
	case DOWN_UPDATE:
		mProgress.setProgress(progress);
		break;
	case DOWN_OVER:
		if(downloaddialog != null){
			downloaddialog.dismiss();
		}
		installApk();
		break;
	default:
		break;
	}};};

/*********************构造****************************************/
	private static final int DIALOG_OPTIONAL = 0;
	/**
	 * Type codes accepted by checkUpdateInfo; any other value shows nothing.
	 */
	private static final int DIALOG_MANDATORY = 1;
	/**
	 * The prompts come from a non-cancellable builder, so they close only through their buttons;
	 * the loading spinner uses a cancellable one. Registering here means the instance must exist
	 * before the update reply is dispatched.
	 */
	public UpdateManager(Activity context) {
		mContext = context;
		dialogBuilder = new TaoDialog.Builder(mContext);
		dialogBuilder
			.setCancellable(false)
			.setMessage(R.string.update_content).setTitle(R.string.update_title).setTitleIcon(0);
		loadBuilder = new TaoDialog.Builder(mContext);
		loadBuilder
			.setCancellable(true)
			.setMessage(R.string.update_content).setTitle(R.string.update_title).setTitleIcon(0);
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}

/***************************逻辑****************************************/

	public void checkUpdateInfo(int type) {
		// Both prompts put Update at button index 0; the optional prompt offers Next at index 1,
		// the mandatory prompt Exit at index 1, which onClick relies on.
		switch (type) {
		case DIALOG_OPTIONAL:
			if (upMsg != null && upMsg.length() > 0) {
				optionaldialog = dialogBuilder.setDialogButtons(new int[]{R.string.update_update,R.string.update_next}, UpdateManager.this).setMessage(upMsg).create();
			} else {
				optionaldialog = dialogBuilder.setDialogButtons(new int[]{R.string.update_update,R.string.update_next}, UpdateManager.this).create();
			}
			optionaldialog.show();
			break;
		case DIALOG_MANDATORY:
			if (upMsg != null && upMsg.length() > 0) {
				mandatorydialog = dialogBuilder.setDialogButtons(new int[]{R.string.update_update,R.string.exit}, UpdateManager.this).setMessage(upMsg).create();
			} else {
				mandatorydialog = dialogBuilder.setDialogButtons(new int[]{R.string.update_update,R.string.exit}, UpdateManager.this).create();
			}
			mandatorydialog.show();
			break;
		}
	}

	/**
	 * mProgress is looked up before the thread starts because the first DOWN_UPDATE message uses
	 * it.
	 */
	private void downloadApk(String url) {
		downloaddialog = dialogBuilder
				.setDialogButtons(new int[] { R.string.cancel },
						UpdateManager.this)
				.setContentView(R.layout.update_loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
				.create();
		//加载视图
		mProgress = (ProgressBar) downloaddialog.findViewById(R.id.progress_download);
		//显示dialog
		downloaddialog.show();
		//开启下载线程
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Returns silently if the file is missing or fails the package check, so no installer screen
	 * appears.
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!isPackageOfThisApp(apkfile)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type lets the system package installer open the downloaded
		// archive.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * Rejects an unreadable archive or a different package name. When archive signatures are
	 * present, they must equal the installed ones in the same order, as compared by Arrays.equals.
	 * An archive whose signatures come back null is accepted on the name alone.
	 */
	private boolean isPackageOfThisApp(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || !mContext.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		if (archiveInfo.signatures == null) {
			return true;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Unlike autoCheckUpdate, this shows a spinner and flags the check as manual, so an up-to-date
	 * result is reported with a dialog.
	 */
	public void manualCheckUpdate(){
		TApi.getInstance().checkUpdate();
		showLoadingDialog();
		isManual = true;
	}
	
	/**
	 * Silent check: a dialog appears only when the reply carries a newer versionCode.
	 */
	public void autoCheckUpdate(){
		TApi.getInstance().checkUpdate();
	}
	
	private void showLoadingDialog(){
		final TextView loadingView = new TextView(mContext);
		loadingView.setText(R.string.update_loading);
		loadingView.setTextColor(Color.parseColor("#767676"));
		loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(20));
		// The left compound drawable is the loading animation; the cast in the posted runnable
		// needs it to inflate to an AnimationDrawable.
		loadingView.setCompoundDrawablesWithIntrinsicBounds(R.anim.qzone_loading, 0, 0, 0);
		
		loadingdialog = loadBuilder
				.setContentView(loadingView, null)
				.create();
		loadingdialog.show();
		// Starting the animation is posted so it runs after the dialog has shown the view.
		loadingView.post(new Runnable() {
	        public void run() {
	        	((AnimationDrawable)loadingView.getCompoundDrawables()[0]).start();
	        }
	    });
		
	}

/***********************Override*****************************************/

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The source dialog is found by identity against the stored fields; which is the button
		// index in the order given to setDialogButtons.
		if (dialog == optionaldialog) {
			optionaldialog.dismiss();
			// On the optional prompt, index 1 (next time) only dismisses.
			switch (which) {
			case 0:// 更新
				downloadApk("");
				break;
			}
		} else if (dialog == mandatorydialog) {
			mandatorydialog.dismiss();
			switch (which) {
			case 0:// 更新
				downloadApk("");
				break;
			case 1:// 退出
				UICore.getInstance().exitApp(mContext);
				break;
			}
		} else if(dialog ==  downloaddialog){
			downloaddialog.dismiss();
			// The download thread sees this after its current chunk and leaves the loop without
			// sending DOWN_OVER, so nothing is installed.
			interceptFlag = true;
		} else if(dialog == noneeddialog){
			noneeddialog.dismiss();
		}

	}

/**************************下载线程****************************************/
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on downLoadThread; UI work is sent to mHandler as messages.
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				// mkdir creates only the last directory level of savePath.
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(ApkFile);

				int count = 0;
				byte[] buf = new byte[1024];

				// Reads up to 1024 bytes per pass and posts a progress update for each pass.
				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream; only this path sends DOWN_OVER, which
					// triggers installApk.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);

				fos.close();
				is.close();

			} catch (MalformedURLException e) {
				// Errors are only printed, and DOWN_OVER is never sent, so the download dialog
				// stays open.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

}
