/*
 * Turns a JSON description into an AlarmManager alarm whose PendingIntent broadcasts back to this
 * same receiver, and onReceive then builds and posts the notification from that intent's extras.
 * The JSON id has three roles: it is the PendingIntent request code, an extra carried to
 * onReceive, and the notification id. As a result, one id maps to one alarm and one notification.
 * cancelNotify rebuilds a matching PendingIntent from the id alone to cancel it.
 */
package com.zentalia.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the game's local notifications and posts each one when its alarm fires.
 */
public class Cocos2dxAlarmManager extends BroadcastReceiver
{
  /**
   * Expects the keys id, ticker, title, text and triggerOffset; getInt, getString and getLong
   * throw JSONException if any of them is missing. Because FLAG_UPDATE_CURRENT is used with
   * request code id, scheduling the same id again replaces the extras of the existing
   * PendingIntent, and the new alarm replaces the old one.
   */
  public static void alarmNotify(Context context, String json) throws JSONException {
    JSONObject j = new JSONObject(json);
    int id = j.getInt("id");
    Intent intent = new Intent(context, Cocos2dxAlarmManager.class);
    intent.putExtra("id", id);
    intent.putExtra("ticker", j.getString("ticker"));
    intent.putExtra("title", j.getString("title"));
    intent.putExtra("text", j.getString("text"));
    PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Wall-clock trigger: for example, a triggerOffset of 60000 fires one minute after this call,
    // and RTC_WAKEUP wakes the device for it.
    long triggerAt = System.currentTimeMillis() + j.getLong("triggerOffset");
    // Only the exact tag once gives a one-shot alarm; a missing or different tag takes the
    // repeating branch, which then also requires intervalAtMillis.
    if ("once".equals(j.optString("tag"))) {
      am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    } else {
      am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, j.getLong("intervalAtMillis"), pi);
    }
  }
  
  /**
   * PendingIntent matching ignores extras, so an intent with the same component and request code
   * id finds the scheduled one; cancelling the PendingIntent as well stops it being reused.
   */
  public static void cancelNotify(Context context, int id) {
    Intent intent = new Intent(context, Cocos2dxAlarmManager.class);
    PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pi);
    pi.cancel();
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Notification notification = new Notification.Builder(context)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setTicker(intent.getStringExtra("ticker"))
        .setContentTitle(intent.getStringExtra("title"))
        .setContentText(intent.getStringExtra("text"))
        .setAutoCancel(true)
        .build();
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting again with the same id replaces the earlier notification; 0 is used only when the
    // extra is missing.
    nm.notify(intent.getIntExtra("id", 0), notification);
  }
}
