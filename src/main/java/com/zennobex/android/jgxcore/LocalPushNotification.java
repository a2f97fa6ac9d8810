package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushNotification {
	
	private final String kFileName = "localpushnotification.dat";
	
	private AlarmManager mAlarmManager = null;
	private Activity mMainActivity = null;
	
	Hashtable<String, Notification> mNotifications = new Hashtable<String, Notification>();
	
	public LocalPushNotification(Activity mainActivity) {
		mMainActivity = mainActivity;
		
		mAlarmManager = (AlarmManager) mMainActivity.getSystemService(Context.ALARM_SERVICE);
		
		load();
	
	}
	
	/**
	 * PendingIntent matching compares categories but not extras, so an intent with only the key
	 * category matches the alarm that scheduleLocal set.
	 */
	private void cancelNotification(String todoKey) {
		try {
			Intent intent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);//based on the context and receiver create the intent
			intent.addCategory(todoKey);
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0,
				    intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mAlarmManager.cancel(pendingIntent);//注销
		}catch (Exception e) {
		}
	}
	
	/**
	 * Format: an int count, then four UTF strings per entry; the interval is not stored, so loaded
	 * entries hold 0. A missing or truncated file stops loading quietly and keeps what was read.
	 */
	private void load() {
		File file  = new File(mMainActivity.getFilesDir(), kFileName);
		try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
			
			int count = dis.readInt();
			for (int i=0; i<count; i++) {
				Notification notification = new Notification();
				
				notification.mTodoKey = dis.readUTF();
				notification.mMessage = dis.readUTF();
				notification.mDesc = dis.readUTF();
				notification.mUserData = dis.readUTF();
				
				mNotifications.put(notification.mTodoKey, notification);
			}
		}catch (Exception e) {
			
		}
	}
	
	private void save() {
		File file = new File(mMainActivity.getFilesDir(), kFileName);
		try (DataOutputStream dos = new DataOutputStream(
		            new FileOutputStream(file))) {
			// The count comes first and must equal the number of entries written below.
			dos.writeInt(mNotifications.size());
			
			Enumeration<Notification> enumt = mNotifications.elements();
			if (enumt != null) {
				while (enumt.hasMoreElements()) {
					Notification notification = enumt.nextElement();
					dos.writeUTF(notification.mTodoKey);
					dos.writeUTF(notification.mMessage);
					dos.writeUTF(notification.mDesc);
					dos.writeUTF(notification.mUserData);
				}
			}
			
			dos.flush();
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * The cleared table reaches the file only at the next save, such as free or a later schedule.
	 */
	public void cancelAllLocal() {
		Enumeration<Notification> enumt = mNotifications.elements();
		if (enumt != null) {
			while (enumt.hasMoreElements()) {
				Notification notification = enumt.nextElement();
				cancelNotification(notification.mTodoKey);
			}
		}
		mNotifications.clear();
	}
	
	public void cancelLocal(String todoKey) {
		Notification notification = mNotifications.get(todoKey);
		if (notification != null) {
			cancelNotification(todoKey);
			mNotifications.remove(todoKey);
			save();
		}
	}

	public void free() {
		save();
	}
	
	public void scheduleLocal(int year, int month,int day, int hour, int minute,int second,String todoKey, 
			String body, String desc, String sound, String userdata) {
        Date date = new Date();
        
        // -1 keeps the current time's field; Date.setYear takes years since 1900, and setMonth
        // counts from 0.
        if (-1 != year) {
        	date.setYear(year);
        }
        if (-1 != month) {
        	date.setMonth(month);
        }
        if (-1 != day) {
        	date.setDate(day);
        }
        if (-1 != hour) {
        	date.setHours(hour);
        }
        if (-1 != minute) {
        	date.setMinutes(minute);
        }
        if (-1 != second) {
        	date.setSeconds(second);
        }
        
		// Seconds from now, for example 90 for a date 90 s ahead; a past date gives a negative
		// value that the other overload clamps to 0.
		int interval = (int) ((date.getTime() - System.currentTimeMillis())/1000);
		
        scheduleLocal(interval, todoKey, body, desc, sound, userdata);
	}
	
	public void scheduleLocal(int num, String todoKey, String message, String desc, String sound, String userData){
		// Any alarm already set under this key is cancelled first.
		cancelLocal(todoKey);
		
		num = Math.max(0, num);
		Notification notification = new Notification();
		notification.mInterval = num;
		notification.mTodoKey = todoKey;
		notification.mMessage = message;
		notification.mDesc = desc;
		notification.mUserData = userData;
		
		try {	

        	Bundle bundle = new Bundle();
        	
        	bundle.putString("todokey", notification.mTodoKey);
        	bundle.putString("message", notification.mMessage);
        	bundle.putString("desc", notification.mDesc);
        	bundle.putString("sound", sound);
        	bundle.putString("userdata", notification.mUserData);
        	
        	String mClassName = mMainActivity.getClass().getName();
        	String mPackageName = mMainActivity.getPackageName();
        
        	bundle.putString("entry", mClassName);
        	bundle.putString("package", mPackageName);
				
        	Intent intent = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);//based on the context and receiver create the intent
        	intent.putExtras(bundle);
        	intent.addCategory(notification.mTodoKey);
        	
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for the same key
        	// and replaces its extras.
        	PendingIntent pendingIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0,
        		    intent, PendingIntent.FLAG_UPDATE_CURRENT);

        	long firstTime =  System.currentTimeMillis();
        	// The 1000L keeps the product in long; an int product would overflow past about 24.8
        	// days.
        	firstTime += notification.mInterval*1000L;
        	
        	mAlarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);//set the alarm with parameters AlarmManager.XX, when systemtime , intent
       	
			// The entry is recorded only after the alarm is set, so an exception skips both the
			// put and the save.
			mNotifications.put(notification.mTodoKey, notification);
			
			save();
		}catch (Exception e) {
		}
	}
	
	class Notification {
		
		public int mInterval = 0;
		public String mTodoKey = "";
		public String mMessage = "";
		public String mDesc = "";
		public String mUserData = "";
	}
}
