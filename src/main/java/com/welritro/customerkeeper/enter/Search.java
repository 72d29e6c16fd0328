/*
 * Plain field holder pairing a client with one record's text, time and type.
 */
package com.welritro.customerkeeper.enter;

public class Search {
	public int Client_ID;
	public String ClientName;
	public String CompanyName;
	public String Description;
	public String DateTime;
	public int Record_ID;
	public int Type;
	public String Client_SyncID;
	
}
