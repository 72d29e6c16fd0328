/*
 * Whenever a broadcast reaches this receiver, it fetches the shared ManagerService with the
 * incoming context and has the client service set all reminds again.
 */
package com.welritro.customerkeeper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.welritro.Debug;

public class BootBroadcastReceiver extends BroadcastReceiver {
	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";

	private PackageInfo info;

	private ManagerService managerService;

	@Override
	public void onReceive(Context context, Intent intent) {
        managerService =  ManagerService.instance(context);

		Debug.Log("TAG", "开机自动服务自动启动.....");
        // Reminds are rebuilt from what is stored in the database, so nothing beyond the context
        // is needed from the intent.
        managerService.getClientService().setAllRemind();
	}	
	
}
