/*
 * Schedules and cancels the AlarmManager alarms that start ActionService for birthday and record
 * reminders. Every alarm is a service PendingIntent from getPendingIntent, keyed by the owner's
 * unique id as request code and carrying the action type (1 client birthday, 2 record) and the row
 * id. Rebuilding it with the same key finds the same pending intent, so each add method cancels
 * first and the remove methods only cancel. Birthday times come from getBirthdayReminderTime minus
 * a configured lead; record times are converted from UTC and must lie in the future.
 */
package com.welritro.customerkeeper.remind;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welritro.Debug;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Remind;

import java.util.Calendar;
import java.util.Date;

public class RemindUtils {
	
	/**
	 * Replaces the client's birthday alarm: the old one is always cancelled, and a new one is set
	 * only when Cfg turns birthday reminders on, DeleteState is 0 and birthday is non-null;
	 * otherwise the call just clears it.
	 */
	public static void addClientRemind(Context context,long id,Date birthday,int DeleteState){
		Debug.Log("执行方法", "addClientRemind");
		AlarmManager am;

		am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The (int) cast keeps the low 32 bits of the unique id, which becomes the request code.
		long uniqueId = Client._getUniqueId(id);
		PendingIntent pi = getPendingIntent(context,id,(int)uniqueId,1);
		am.cancel(pi);
		
		if(Cfg.birthdayRemind && DeleteState == 0 && birthday != null){
			Date reminderBirthday = getBirthdayReminderTime(birthday);
			Debug.Log(" CK_Remind "," 生日提示时间 "+DateHelper.formatDate(reminderBirthday));
			long leadTime = 0;
			// Lead time in milliseconds: "min" reads birthdayRemindTime as minutes, anything else
			// as hours; for example, 2 hours gives 7,200,000 ms, so the alarm fires at 22:00 on
			// the day before.
			if(Cfg.birthdayRemindType.equals("min")){
				 leadTime = Cfg.birthdayRemindTime * 60 * 1000;
			}else{
				leadTime = Cfg.birthdayRemindTime * 60 * 60 * 1000;					
			}
			Debug.Log(" CK_Remind "," 生日提示时间+1 "+DateHelper.formatDate(new Date(reminderBirthday.getTime() - leadTime)));
			// RTC_WAKEUP fires at wall-clock time and wakes the device; a time already past makes
			// AlarmManager fire at once.
			am.set(AlarmManager.RTC_WAKEUP, reminderBirthday.getTime() - leadTime, pi);
		}
	}
	
	/**
	 * Cancels the birthday alarm by rebuilding the same pending intent; any exception is ignored.
	 */
	public static void removeClientRemind(Context context,long id){
		try {
			AlarmManager am;
			am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			long uniqueId = Client._getUniqueId(id);
			PendingIntent pi = getPendingIntent(context,id,(int)uniqueId,1);
			am.cancel(pi);
			
		}catch(Exception e) {}
	}
	
	/**
	 * Next birthday at local midnight: the month and day of date are placed in the current year,
	 * then moved one year on when that midnight has passed. On the birthday itself midnight is
	 * already past, so the result is next year's date.
	 */
	public static Date getBirthdayReminderTime(Date date){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.YEAR, year);
		
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND, 0);

		// birthday already passed this year: remind next year
		long time = calendar.getTime().getTime();
		if(time < System.currentTimeMillis()){
			calendar.set(Calendar.YEAR, year + 1);
		}
		return  calendar.getTime();
	}
	/**
	 * Same as removeClientRemind for records, under action type 2 and the record's unique id.
	 */
	public static void removeRecordRemind(Context context,long id){
		try {
			AlarmManager am;
			am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			long uniqueId = Record._getUniqueId(id);
			PendingIntent pi = getPendingIntent(context,id,(int)uniqueId,2);
			am.cancel(pi);
			
		}catch(Exception e) {}
	}
	
	/**
	 * UTCBellTime is converted to local time before scheduling; a past time leaves only the
	 * cancel, so no stale alarm fires.
	 */
	public static void addRecordRemind(Context context,long id,Date UTCBellTime,int DeleteState){
		Debug.Log("执行方法", "addRecordRemind");
		AlarmManager am;
		am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long uniqueId = Record._getUniqueId(id);
		PendingIntent pi = getPendingIntent(context,id,(int)uniqueId,2);
		
		am.cancel(pi);
		if(UTCBellTime != null && DeleteState==0){
			Date bellTime = DateHelper.getLocalByUTC(UTCBellTime);
			if(bellTime.getTime() > System.currentTimeMillis()){
				Debug.Log(" CK_Remind "," 日程提示时间 "+DateHelper.formatDate(bellTime));
				am.set(AlarmManager.RTC_WAKEUP, bellTime.getTime(), pi);
			}
		}
		
	}
	
	/**
	 * Schedules a prepared Remind after cancelling any alarm with the same key; a past time only
	 * cancels, and any exception, such as a null time, is swallowed.
	 */
	public static void addRemind(Context context,Remind remind){
		try {
			AlarmManager am;

			am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = getPendingIntent(context, remind.id,(int) remind.uniqueId, remind.type);
			am.cancel(pi);
			if (remind.time.getTime() > System.currentTimeMillis()) {
				am.set(AlarmManager.RTC_WAKEUP, remind.time.getTime(), pi);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Alarms are told apart by request code, not extras: PendingIntent matching ignores extras, so
	 * the same uniqueId reaches the same pending intent and FLAG_UPDATE_CURRENT writes the new act
	 * and id into it.
	 */
	public static PendingIntent getPendingIntent(Context context, long id,int uniqueId, int type) {
		Intent intent = new Intent(context, ActionService.class);
		intent.putExtra("act", type);
		intent.putExtra("id", id);
		return PendingIntent.getService(context, uniqueId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
