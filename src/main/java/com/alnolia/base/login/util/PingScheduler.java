/*
 * Keeps a logged-in session alive by repeatedly calling UserSessionManager.autoLogin. There are
 * two triggers. One is an alarm broadcast, scheduled with schedulePing and caught by a receiver
 * that the constructor registers. The other is pingOnActivity, which pings at most once in any two
 * whole minutes. If the alarm fires while the user is logged out, the alarm is cancelled instead
 * of pinging.
 */
package com.alnolia.base.login.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.Logger;

public class PingScheduler {
    private final String logTag ="PingUtil";
    private PendingIntent pingIntent;
    private BroadcastReceiver pingReceiver;
    private long lastPingTime;

    public PingScheduler(){
        // The PendingIntent has to exist before the receiver or schedulePing and cancelPing can
        // use it, so it is created first.
        createPingIntent();
        registerPingReceiver();
    }

    private void createPingIntent(){
        Intent intent = new Intent("com.alnolia.xijing.pingAlarm");
        // Request code 0 and the fixed action identify the alarm, so cancel matches the alarm set
        // earlier, and FLAG_UPDATE_CURRENT reuses that same PendingIntent.
        pingIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void registerPingReceiver(){
        pingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.alnolia.xijing.pingAlarm")) {
                        // The receiver never reschedules itself, so another ping needs another
                        // call to schedulePing.
                        if (UserSessionManager.getInstance().isUserLoggedIn()) {
                            Logger.log(logTag, "pingWithBroadcastReceiver");
                            //do ping
                            UserSessionManager.getInstance().autoLogin();
                        } else {
                            Logger.log(logTag, "pingWithBroadcastReceiver no login");
                            cancelPing();
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alnolia.xijing.pingAlarm");
        // Maximum priority puts this receiver first among the ordered-broadcast receivers for this
        // action.
        intentFilter.setPriority(Integer.MAX_VALUE);
        AppContext.getContext().registerReceiver(pingReceiver, intentFilter);
    }

    public void schedulePing(int delayMillis){
        AlarmManager alarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // A zero or negative delay is ignored and leaves any existing alarm in place.
            if (delayMillis > 0) {
                // Any earlier alarm is dropped before the new one is set, so at most one ping is
                // pending.
                alarmManager.cancel(pingIntent);
                long triggerTime = System.currentTimeMillis() + delayMillis;
                // On API 19 and later, alarms set with set() may be batched, so setExact keeps the
                // ping on time there. RTC uses wall-clock time and does not wake a sleeping
                // device.
                if(Build.VERSION.SDK_INT>=19){
                    alarmManager.setExact(AlarmManager.RTC, triggerTime, pingIntent);
                }else{
                    alarmManager.set(AlarmManager.RTC, triggerTime, pingIntent);
                }
            }
        }
    }

    public void cancelPing(){
        AlarmManager alarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(pingIntent);
        }
    }

    public void pingOnActivity(){
        long now = System.currentTimeMillis();
        // lastPingTime starts at 0, so the first call always qualifies. A call 150 s after the
        // last ping gives 2 whole minutes and pings, while 119 s gives 1 minute and does not.
        long diff = now - lastPingTime;
        long minutes = diff/1000/60;
        if(minutes >= 2) {
            if (UserSessionManager.getInstance().isUserLoggedIn()) {
                Logger.log(logTag, "pingWithActivity");
                // The timestamp is updated only when a ping is actually sent, so calls made while
                // logged out do not delay the next ping.
                lastPingTime = now;
                UserSessionManager.getInstance().autoLogin();
            }
        }
    }
}
