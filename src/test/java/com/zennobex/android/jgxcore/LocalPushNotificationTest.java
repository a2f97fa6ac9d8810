/*
 * Checks that the engine's local notifications go through AlarmManager and are found again by the
 * key each one is scheduled with, which the code uses as an intent category. The first test
 * schedules by interval and by date, reuses a key to replace an alarm, and cancels from a second
 * activity started afterwards. The second test fires alarms through Robolectric's shadow. A
 * notification should appear only after the game's activity is destroyed, and its content intent
 * should reopen GameActivity.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest
{
	/**
	 * The shadow lists scheduled alarms and can fire them on demand.
	 */
	private static ShadowAlarmManager alarms(Context context)
	{
		return shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Matches an alarm by the key stored as a category on its saved intent; a second match fails
	 * the assertion so duplicate alarms are caught, and null means none is scheduled.
	 */
	private static ScheduledAlarm alarm(Context context, String key)
	{
		ScheduledAlarm found = null;
		for(ScheduledAlarm a : alarms(context).getScheduledAlarms()){
			if(shadowOf(a.operation).getSavedIntent().hasCategory(key)){
				assertEquals(null, found);
				found = a;
			}
		}
		return found;
	}

	/** By interval and by date (engine fields as in struct tm), a key again replaces its alarm, cancelLocal after a restart, cancelAllLocal. */
	@Test
	public void scheduleReplaceAndCancel() throws Exception
	{
		GameActivity game = GameHost.startGame();
		long now = System.currentTimeMillis();
		game.mMainApp.scheduleLocalByInterval(60, "energy", "Energy is full", "desc", "sound", "data");
		// Reusing "energy" replaces the 60-second alarm, which is why only two alarms remain at
		// the later size check.
		game.mMainApp.scheduleLocalByInterval(3600, "energy", "Energy is full again", "desc", "sound", "data");
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, 3);
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 30);
		at.set(Calendar.SECOND, 0);
		// Like struct tm, the year is passed as an offset from 1900 and the month is zero-based,
		// matching Calendar.MONTH.
		game.mMainApp.scheduleLocalByDate(at.get(Calendar.YEAR) - 1900, at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 8, 30, 0,
				"event", "The event starts", "desc", "sound", "data");

		assertEquals(2, alarms(game).getScheduledAlarms().size());
		ScheduledAlarm energy = alarm(game, "energy");
		assertEquals(AlarmManager.RTC_WAKEUP, energy.type);
		// 3600 seconds is 3,600,000 ms after now; the two-second tolerance absorbs the time spent
		// scheduling.
		assertTrue(Math.abs(energy.triggerAtTime - (now + 3600000)) < 2000);
		assertEquals("Energy is full again", shadowOf(energy.operation).getSavedIntent().getStringExtra("message"));
		assertTrue(Math.abs(alarm(game, "event").triggerAtTime - at.getTimeInMillis()) < 2000);

		// A new activity and app instance still cancels the alarm by key, so cancellation does not
		// depend on the earlier instance's state.
		GameActivity restarted = GameHost.startGame();
		restarted.mMainApp.cancelLocal("energy");
		assertEquals(null, alarm(restarted, "energy"));
		assertTrue(null != alarm(restarted, "event"));
		restarted.mMainApp.cancelAllLocal();
		assertEquals(0, alarms(restarted).getScheduledAlarms().size());
	}

	/** The alarm posts a notification with the message that opens the game, only while the game is not running. */
	@Test
	public void alarmNotifiesOnlyWhenGameNotRunning() throws Exception
	{
		GameHost.startGame();
		// Giving the window focus makes the game count as running when the first alarm fires.
		ActivityController<GameActivity> game = GameHost.game.windowFocusChanged(true);
		game.get().mMainApp.scheduleLocalByInterval(0, "soon", "Your crops are ready", "desc", "sound", "data");
		game.get().mMainApp.scheduleLocalByInterval(60, "later", "Come back for your reward", "desc", "sound", "data");
		NotificationManager nm = (NotificationManager)game.get().getSystemService(Context.NOTIFICATION_SERVICE);
		alarms(game.get()).fireAlarm(alarm(game.get(), "soon"));
		shadowOf(Looper.getMainLooper()).idle();
		// While the game runs, firing the alarm posts no notification.
		assertEquals(0, shadowOf(nm).size());

		// Pausing, stopping and destroying the activity makes the game no longer running, so the
		// next fired alarm should notify.
		game.pause().stop().destroy();
		alarms(game.get()).fireAlarm(alarm(game.get(), "later"));
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Come back for your reward", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(GameActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
