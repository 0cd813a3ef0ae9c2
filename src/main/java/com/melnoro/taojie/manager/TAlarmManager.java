/*
 * Schedules and cancels a repeating wake-up alarm that starts TTService every five minutes, and
 * checks whether that service is running. StartPushAlarm and CancelPushAlarm each build the same
 * explicit service intent, so the cancel call finds the alarm that the start call set. Cancelling
 * also stops the service when isServiceWorked finds it among the running services.
 */
package com.melnoro.taojie.manager;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnoro.taojie.service.TTService;

import java.util.Calendar;
import java.util.List;

public class TAlarmManager {
    private Context mContext;
    private AlarmManager mAlarm;

    public TAlarmManager(Context context) {
        mContext = context;
        mAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void StartPushAlarm() {
        Intent newintent = new Intent();
        newintent.setClass(mContext, TTService.class);
        // Request code 0 and the same explicit intent are used in both methods, so they yield
        // matching PendingIntents. That match lets cancel() in CancelPushAlarm remove this alarm.
        PendingIntent sender = PendingIntent.getService(mContext, 0, newintent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is ten seconds from now. RTC_WAKEUP counts in wall-clock time and
        // wakes the device if it is asleep; the interval is 5 * 60 * 1000 = 300000 ms.
        calendar.add(Calendar.SECOND, 10);
        // 每隔5分钟启动一次服务
        mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5 * 60 * 1000, sender);
        Log.e("AM", "start");
    }

    /**
     * 停止服务和定时器
     */
    public void CancelPushAlarm() {
        Log.e("AM", "cancel");
        Intent newintent = new Intent();
        newintent.setClass(mContext, TTService.class);
        PendingIntent sender = PendingIntent.getService(mContext, 0, newintent, 0);
        mAlarm.cancel(sender);
        // stopService is called only when the service is found running; the alarm is cancelled in
        // either case.
        if (isServiceWorked()) {
            Log.e("AM", "stop service");
            mContext.stopService(newintent);
        }
    }

    /**
     * service
     * 
     * @return 判断service是否开启
     */
    public boolean isServiceWorked() {
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals("com.melnoro.taojie.service.TTService")) {
                return true;
            }
        }
        return false;
    }

}
