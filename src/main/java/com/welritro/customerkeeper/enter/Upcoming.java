/*
 * Plain field holder for one upcoming entry's date, time, title and type.
 */
package com.welritro.customerkeeper.enter;

public class Upcoming {
	public int ID;
	public String Date;
	public String Time;   
	public String Title;
	public String Description;
	public String FullDate;
	public int Type;
}
