/*
 * Shows the notifications that alarms from RemindUtils fire. Each start intent carries an action
 * code in "act" and a row id in "id". Code 1 looks up a client by id and announces its birthday.
 * Code 2 looks up a record, then its client by sync id, and shows the record's description. The
 * notification opens the matching detail screen and is posted under the client's unique id, so a
 * newer reminder for the same client replaces an older one; managerService, set in onCreate,
 * supplies both lookups.
 */
package com.welritro.customerkeeper.remind;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.welritro.Debug;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.service.ManagerService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActionService extends Service {
	/**
	 * Set in onCreate, which Android runs before any onStartCommand, so it is ready when start
	 * intents arrive.
	 */
	private ManagerService managerService;

    private NotificationManager notificationManager;

    /**
     * Returns null: the service works only through started intents, not binding.
     */
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		Log.e("ActionService", "Service start !");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        managerService = ManagerService.instance(this);
	}

	public void onDestroy() {
		Log.e("ActionService", "Service destroy !");
	}
	
	
	/**
	 * Posts under the id passed as type, so NotificationManager replaces any earlier notification
	 * with that id; callers pass the client's unique id here, not an act code.
	 */
	@SuppressWarnings("deprecation")
	public void noti( int type, String title,String text, PendingIntent contentIntent) {
		Notification notification;
		
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification.Builder does not exist before Honeycomb, so older systems set the fields
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification();

            notification.icon = R.drawable.ic_launcher;

            // setLatestEventInfo is looked up by reflection, as it is missing from newer SDKs
            try {
                // Any reflection failure is swallowed, leaving a notification with only its icon
                // set.
                Method m = notification.getClass().getMethod(
                        "setLatestEventInfo", Context.class, CharSequence.class,
                        CharSequence.class, PendingIntent.class);
                m.invoke(notification, this, title, text,contentIntent);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (IllegalArgumentException ex) {
            } catch (InvocationTargetException ex) {
            }
        } else {
        	// The text goes in as ticker text, not content text; ongoing with auto-cancel off, so
        	// tapping does not clear it and the user cannot swipe it away.
        	notification =  
        			new Notification.Builder(this)  
        			.setContentIntent(contentIntent)  
        			.setSmallIcon(R.drawable.ic_launcher)  
        			.setContentTitle(title)  
        			.setTicker(text)  
        			.setAutoCancel(false)  
        			.setOngoing(true)
        			.setNumber(100)
        			.build();
        }
        mNotificationManager.notify(type, notification);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(" CK_Remind "," ActionService ");
		// Android may pass a null intent when it restarts the service; that case skips straight to
		// the superclass result.
		if (intent != null) {
			try{
				// Missing extras default to 0, so an intent without an id falls into the id < 1
				// exit below.
				int act = intent.getIntExtra("act", 0);
				long id = intent.getLongExtra("id", 0);
				Debug.Log(" CK_Remind "," ActionService act="+act+" id="+id);

				// Ids below 1 return 0 at once instead of the superclass's return value.
				if( id < 1){
					return 0;
				}

				// Code 1 comes from addClientRemind, so id is a client id.
				if (act == 1) {
					Debug.Log(" CK_Remind "," 生日提醒回调方法 Client_id = "+id);
					Client client = managerService.getClientService().findById(id);
					if(client == null){
						return 0;
					}
					String title = getString(R.string.app_name);
					String text = String.format(getString(R.string.birthday_msg), String.valueOf(client
							.getName()));
					Intent detailIntent = new Intent(this, CustomerDetailActivity.class);
					detailIntent.putExtra("clientId", client.getId());
					// Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent for this
					// activity and replaces its extras with these.
					PendingIntent contentIntent = PendingIntent
							.getActivity(this, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					noti(client.getUniqueId(),title,text,contentIntent);
				}else if(act == 2){
					Debug.Log(" CK_Remind "," 日程提示回调方法 Record_id = "+id);
					Record record = managerService.getRecordService().findById(id);
					if(record == null){
						return 0;
					}
					// The record's client id is looked up through findBySyncId, so it holds the
					// client's sync id.
					Client client = managerService.getClientService().findBySyncId(record.getClientId());
					// As for a birthday, no notification is shown when the client is gone.
					if(client == null){
						return 0;
					}
					String title = getString(R.string.app_name);
					String  text = record.getDescription();
					Intent detailIntent = new Intent(this, RecordDetailActivity.class);
					detailIntent.putExtra("clientId", client.getId());
					detailIntent.putExtra("recordId", record.getId());
					detailIntent.putExtra("showBackRecord",0);
					PendingIntent contentIntent = PendingIntent
							.getActivity(this, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					noti(client.getUniqueId(),title,text,contentIntent);
				}
			
				Debug.Log("ActionService", "Service New Message !"+act);
			}catch (Exception e) {
				// Any failure in lookup or posting is logged, and the call still returns the
				// superclass result.
				Log.e("ActionService", e.getMessage());
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	 
	 /**
	  * Builds a two-intent stack: MainActivity restarting its task, with the client's detail
	  * screen on top.
	  */
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)  
	 private Intent[] makeIntentStack(Context context, Client client) {  
	     Intent[] intents = new Intent[2];  
	     intents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));  
	     intents[1] = new Intent(context, CustomerDetailActivity.class);  
	     intents[1].putExtra("clientId", client.getId());  
	     return intents;  
	 } 

}
