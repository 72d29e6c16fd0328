/*
 * Alarm data RemindUtils.addRemind schedules: type, request code, time, target id.
 */
package com.welritro.customerkeeper.enter;

import java.util.Date;

public class Remind {
	public int type;
	public long uniqueId;
	public Date time;
	public long id;
}
