package com.zennobex.android.jgxcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

/**
 * Receives the alarms that LocalPushNotification sets. While the game is not running it posts
 * the alarm's message as a notification that opens the game; while it runs, nothing is posted.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Static, so it lasts only as long as the process; a newly started process sees false until
	 * something sets it.
	 */
	public static boolean mAppRunning = false;
	
	private static final String CHANNEL_ID = "jgxcore_local";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(mAppRunning){
			return;
		}
		String todoKey = intent.getStringExtra("todokey");
		String message = intent.getStringExtra("message");
		String entry = intent.getStringExtra("entry");
		String packageName = intent.getStringExtra("package");
		if(null==packageName){
			packageName = context.getPackageName();
		}
		
		// A package with no launcher activity falls back to a bare MAIN/LAUNCHER intent, which
		// targets a component only if entry names one.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if(null==open){
			open = new Intent(Intent.ACTION_MAIN);
			open.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		if(null!=entry){
			open.setClassName(packageName, entry);
		}
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes alarms that open the same activity share
		// one PendingIntent, refreshed with the latest intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		ApplicationInfo ai = context.getApplicationInfo();
		// An app without its own icon gets the system info icon, since a notification needs a
		// small icon.
		int icon = (0!=ai.icon) ? ai.icon : android.R.drawable.ic_dialog_info;
		CharSequence title = context.getPackageManager().getApplicationLabel(ai);
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			// Recreating a channel with an existing id keeps the user's settings for it, so this
			// runs on every alarm without resetting them.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}else{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		nm.notify(null!=todoKey ? todoKey.hashCode() : 0, builder.build());
	}
}
