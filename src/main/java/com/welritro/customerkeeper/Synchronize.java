/*
 * Uploads the local Client, Category, Setting and Record rows changed since the last sync, then
 * merges the server's replies into the local database. synchronize collects the rows and calls
 * send once per table. Each reply handler stores its array in the matching field, and when all
 * four fields are set, SyncCompleted passes them to the client service. SyncEnded then clears the
 * busy flags and reports the result to Application.synchronizeHandler. The static inSync flag
 * blocks a second run, whichever instance starts it.
 */
package com.welritro.customerkeeper;

import android.content.Context;
import android.os.Message;

import com.welritro.Debug;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.service.ManagerService;
import com.bj.json.JsonUtils;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class Synchronize {
	
	
	/**
	 * Set by synchronize and cleared only in SyncEnded.
	 */
	public static boolean inSync = false;
	
	Context context = null;
	/**
	 * Each of these fields holds the server's reply for one table and stays null until that reply
	 * arrives.
	 */
	JSONArray newCustomers;
	JSONArray newCategories;
	JSONArray newSets;
	JSONArray newRecords;
	
	/**
	 * Serialises the rows, posts them to the table's Sync action, and routes the reply by
	 * tableName. It throws if UTF-8 encoding fails.
	 */
	public void send(List rows, final String tableName) throws Exception{
		
		String username = HttpInterface.getUserName(context);
		String userpass =  HttpInterface.getUserPass(context);
		Date lastDateUpdate = HttpInterface.getLastDateUpdate(context);
		// step back ten minutes so recent changes are not missed
		final String _lastDateUpdate = DateHelper.formatDate(new Date(lastDateUpdate.getTime()  - 10 * 60 * 1000));
		
		Debug.Log(getClass().getCanonicalName(), "同步" + tableName + "表开始.." + _lastDateUpdate);

		final JSONArray jsonData = JsonUtils.getJSONArrayByList(rows);
		
		Debug.Log("_lastDateUpdate:", _lastDateUpdate);
		Debug.Log("Data", jsonData.toString());
		String url = Cfg.apiUrl + "?m=" + tableName + "&a=Sync";

		
		HttpClientHelper client = new HttpClientHelper();
		client.setUseLogin(true);
		RequestParams params = new RequestParams();
		
		// The time is URL-encoded here before it is placed into RequestParams.
		params.put("LastDateUpdate", URLEncoder.encode(_lastDateUpdate, "UTF-8"));
		
		params.put("Data", jsonData.toString());
		
		client.postSync(url, params, new JSONHttpHelper.JSONHttpResponseHandler() {
			
			@Override
			public void Success() {

					// The table name picks the field, so the replies may arrive in any order.
					if(tableName.equals("Client")) newCustomers = datas;
					else if(tableName.equals("Category")) newCategories = datas;
					else if(tableName.equals("Setting")) newSets = datas;
					else if(tableName.equals("Record")) newRecords = datas;

					// Completion needs all four fields to be non-null. An empty array counts,
					// because it is not null.
					if(newSets != null && newCustomers != null && newCategories != null && newRecords != null){
						//Save Datas;
						SyncCompleted();
					}
				
			}
			
			@Override
			public void Failure() {
				super.Failure();
				SyncEnded(2, error);
			}

		});
		
	}
	
	/**
	 * Runs once the four replies are in.
	 */
	public void SyncCompleted(){
		Debug.Log(getClass().toString(), "同步数据库开始.");
		
		ManagerService ms = ManagerService.instance(context);
		boolean saved = ms.getClientService().sync(newCustomers, newCategories, newSets, newRecords);

		Debug.Log("setting", newSets.toString());
		
		Debug.Log(getClass().toString(), "同步完成.");
		
		// The sync point moves forward only when the save succeeds, so after a failure the same
		// rows are selected again next time.
		if (saved) HttpInterface.setLastDateUpdate(context, new Date());
		SyncEnded(saved ? 1 : 2, null);
	}

	/**
	 * Ends the sync and tells Application.synchronizeHandler: result 1 = completed, 2 = false
	 * (error says why).
	 */
	private void SyncEnded(int result, Object error){
		// Both busy flags are cleared here. arg1 carries the result and obj carries the error,
		// which is null on success.
		inSync = false;
		Message msg = new Message();
		msg.arg1 = result;
		msg.obj = error;
		Application.synchronizeHandler.sendMessage(msg);
		
		Application.isSynchronize = false;
	}
	
	
	/**
	 * Returns at once if a sync is already running. The context is kept in a field because send
	 * and SyncCompleted read it later.
	 */
	public void synchronize(Context context){
		
		if(inSync) return;
		inSync  = true;
		
		this.context = context;
		
		Date lastDateUpdate = HttpInterface.getLastDateUpdate(context);
		// This uses the same ten-minute step back as send. For example, a stored time of 12:00:00
		// selects rows updated since 11:50:00.
		Date lastDateUpdateMinus = new Date(lastDateUpdate.getTime() - 10 * 60 * 1000);
		
		ManagerService ms = ManagerService.instance(context);
		List<Client> cList =  ms.getClientService().findAllByDateUpdate(lastDateUpdateMinus);
		List<Category> caList = ms.getCategoryService().findAllByDateUpdate(lastDateUpdateMinus);
		List<com.welritro.customerkeeper.enter.Setting> sList = ms.getSetService().findAllByDateUpdate(lastDateUpdateMinus);
		List<Record> rList = ms.getRecordService().findAllByDateUpdate(lastDateUpdateMinus);
		
		try {
			// The four fields are reset so that arrays left over from an earlier run cannot count
			// toward completion.
			newCustomers = newCategories = newRecords = newSets = null;
			send(cList, "Client");
			send(caList, "Category");
			send(sList, "Setting");
			send(rList, "Record");
		} catch (Exception e) {
			Debug.Log(getClass().toString(), "同步失败." + e.getMessage());
			e.printStackTrace();
			SyncEnded(2, e.toString());
		}
	}
}
