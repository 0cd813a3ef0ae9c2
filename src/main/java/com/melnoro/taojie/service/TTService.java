/*
 * A background service that books push on creation and on each start registers a dispatcher with
 * the application's UI message handler, then either posts a polling request or books again.
 * doPolling stores the polling href in the static mPollingUrl and sets the static isBooked, so
 * later starts poll at once. Poll results go to notifyStatus, which posts notifications when the
 * app's package is not the top task, and otherwise sends a local broadcast plus a sound-only
 * notification.
 */
package com.melnoro.taojie.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melnoro.taojie.MainActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Books push when created, then polls with a link delivered as message ON_PUSH_LOGIN. Results
 * arrive as message ON_POLLING and become notifications or a broadcast.
 */
public class TTService extends Service {

	private static final String TAG = "TTService";
	/**
	 * Static and raised once per polled item, so notification ids keep growing across polls within
	 * one process.
	 */
	private static int notifyId = 0xa1;
	/**
	 * Public and static; set by doPolling and read in onStart to choose between polling and
	 * booking.
	 */
	public static  boolean isBooked = false;
	private static String mPollingUrl;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
		
		Log.e(TAG, "TTService oncreate~~~");
		super.onCreate();

		TApi.getInstance().bookPush();
	}
	
	/**
	 * Bound to the thread that creates the service, so pollingRunable runs there.
	 */
	private Handler mHandler = new Handler(){};

	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);

		Log.e(TAG, "TTService @ onStart");
		
		// Checked first so repeated onStart calls do not register the dispatcher twice; onDestroy
		// unregisters it.
		if(!TApplication.getInstance().getUIMsgHandler().isRegisterObserver(mImMsgDispatch))
		{
			TApplication.getInstance().getUIMsgHandler()
		    .registerObserver(mImMsgDispatch);
		}
		
		if(isBooked)
		{
			// Polls with the href doPolling stored earlier.
			mHandler.post(pollingRunable);
		}
		else
		{
			int count = 0;
			// not booked yet: book again
			if(count<=10)
			{
				if(count < 10)
				{
					Log.e(TAG, "book fail try again.");
					TApi.getInstance().bookPush();					
				}
				count ++;
			}
		}
	}

	@Override
	public void onDestroy() {
		
		Log.e(TAG, "TTService onDestroy~~~");
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
	
	private void notifyStatus(JSONObject obj)
	{
		System.out.println(obj);
		int msgCount = JSONUtil.getInt(obj, "count");
		// A count of zero or below posts nothing.
		if(msgCount != 0)
		{
			if(msgCount > 0)
			{
				JSONObject linkObject = JSONUtil.getJsonObject(obj, "link");
				String url = JSONUtil.getString(linkObject, "href");
				JSONArray items = JSONUtil.getJsonArrays(obj, "items");
				Intent intent = new Intent();
				intent.putExtra("msg_url", url);
				
				//目前考虑使用activity是否存活先判断
				if(!isActivityWorked()) {
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					 // NEW_TASK is needed to start an activity from a service context, and
					 // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent so it
					 // carries the newest msg_url.
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					 intent.setClass(this, MainActivity.class);
					 PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					 Notification notification = new Notification();
					 notification.icon = R.drawable.taojie;
					 notification.tickerText = "你有"+msgCount+"未读消息";
					 notification.defaults = Notification.DEFAULT_SOUND;
					 notification.flags = Notification.FLAG_AUTO_CANCEL;//点到后才去掉
					 notifyByItems(notificationManager,notification,items,pIntent);
				}else{
					// Sent through LocalBroadcastManager, so only receivers in this process get
					// the action and the count.
					intent.setAction("com.melnoro.polling.msg");
					intent.putExtra("msg_count", msgCount);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification();
					notification.icon = R.drawable.taojie;
					notification.defaults = Notification.DEFAULT_SOUND;
					// Posted under the fixed id 1, so each new one replaces the last.
					notificationManager.notify(1, notification);
				}
			}
		}
	}
	
	private void notifyByItems(NotificationManager notificationManager,Notification notification,JSONArray items,PendingIntent pIntent)
	{
		// Only the first three items post a notification, each under its own id; every item still
		// raises notifyId. Example: starting at 0xa1 with four items posts 0xa1, 0xa2 and 0xa3 and
		// leaves notifyId at 0xa5.
		for (int i = 0; i < items.length(); i++) {
			String tikerText = JSONUtil.getString(JSONUtil.getJsonObjByIndex(items, i), "title");
			if(i == 0)
			{
				 notification.tickerText = tikerText;
				 // The text joins the total item count with this item's title.
				 notification.setLatestEventInfo(TTService.this, "通知", "你有"+items.length()+"条新消息:"+tikerText, pIntent);
				notificationManager.notify(notifyId, notification);
			}
			else if(i == 1)
			{
				 notification.tickerText = tikerText;
				 notification.setLatestEventInfo(TTService.this, "通知", "你有"+items.length()+"条新消息:"+tikerText, pIntent);
				notificationManager.notify(notifyId, notification);
			}
			else if(i == 2)
			{
				 notification.tickerText = tikerText;
				 notification.setLatestEventInfo(TTService.this, "通知", "你有"+items.length()+"条新消息:"+tikerText, pIntent);
				notificationManager.notify(notifyId, notification);
			}
			
			notifyId ++;
		}
	}
	private void doPolling(JSONObject obj)
	{
		// The polling href is taken from the message's links by rel "polling".
		mPollingUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(obj, "links"), "polling");
		TApi.getInstance().polling(mPollingUrl);
		
		// Set after the first poll is sent, so later onStart calls post pollingRunable instead of
		// booking.
		isBooked = true;
	}
	
	/**
	 * UI Message handle dispatch class handle the message that passed from UIMessage handler.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch()
	{
		@Override
		public Bundle handleImMsg(Message msg) {

			// Every message is cast to JSONObject; codes other than the two below are ignored, and
			// null is always returned.
			JSONObject obj = (JSONObject) msg.obj;
			switch(msg.what)
			{
		    	case MsgDef.ON_PUSH_LOGIN:
		    		doPolling(obj);
		    		break;
		    	case MsgDef.ON_POLLING:	
		    		notifyStatus(obj);
		    		break;
			}
			return null;
		}
	};
	
	private Runnable pollingRunable = new Runnable() {  
		   @Override  
		   public void run() {  
			   Log.e("TAG", "thread running..");
			   TApi.getInstance().polling(mPollingUrl);
		   }  
		};
		
		
	public boolean isServiceWorked() {  
		boolean isWork = false;
	    ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
	    ArrayList<ActivityManager.RunningTaskInfo> runningService = (ArrayList<ActivityManager.RunningTaskInfo>) myManager.getRunningTasks(30);  
	    for (int i = 0; i < runningService.size(); i++) {  
	        if (runningService.get(i).baseActivity.getClassName().toString().equals("com.melnoro.taojie.service.TTService")) {  
	        	isWork = true;
	        	break;
	        }
	    }  
	    return isWork;
	}

	/**
	 * getRunningTasks(1) gives at most the top task; the result is true only when that task's top
	 * activity belongs to the app's package, and an empty list gives false.
	 */
	public boolean isActivityWorked() {  
		
		boolean isWork = false;
	    ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningTaskInfo> runningAct = myManager.getRunningTasks(1);  
	    if(!runningAct.isEmpty() && runningAct.get(0).topActivity.getPackageName().toString().equals("com.melnoro.taojie"))
	    {
	    	isWork = true;
	    }		
	    return isWork;
	}
}
