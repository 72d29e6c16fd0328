package com.welritro.customerkeeper.enter;

import com.welritro.customerkeeper.DateHelper;
import com.bj.db.DBField;
import com.bj.db.DBTable;
import com.bj.json.JsonField;
import com.bj.utls.CodeUtils;

import java.io.Serializable;

/**
 * Persisted to table T_RECORD and serialized to JSON. Each field's column and JSON key come from
 * its own annotations. The columns Description and date keep the case that the list queries read
 * them by.
 */
@DBTable(name = "T_RECORD")
public class Record implements Serializable {

	/**
	 * ID
	 */
	@DBField(name = "ID", primaryKey = true, type = DBField.Type.INTEGER)
	@JsonField(name = "ID")
	public Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 客户: the client's syncId
	 */
	@DBField(fineldName = "ClientID", name = "CLIENT_ID", type = DBField.Type.TEXT)
	@JsonField(name = "ClientID")
	public String clientId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * 详情
	 */
	@DBField(fineldName = "Description", name = "Description", type = DBField.Type.TEXT)
	@JsonField(name = "Description")
	public String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 日期 (UTC): when the record starts
	 */
	@DBField(fineldName = "Date", name = "date", type = DBField.Type.UTCDATETIME)
	@JsonField(name = "Date")
	public java.util.Date date;

	public java.util.Date getDate() {
		return date;
	}

	/**
	 * 时长: minutes, 0 for none
	 */
	@DBField(fineldName = "Duration", name = "DURATION", type = DBField.Type.INTEGER)
	@JsonField(name = "Duration")
	public Integer duration = 0;

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	/**
	 * 提醒时间 (UTC), null for no reminder
	 */
	@DBField(fineldName = "BellTime", name = "BELL_TIME", type = DBField.Type.UTCDATETIME)
	@JsonField(name = "BellTime")
	public java.util.Date bellTime;

	public java.util.Date getBellTime() {
		return bellTime;
	}

	public void setBellTime(java.util.Date bellTime) {
		this.bellTime = bellTime;
	}

	/**
	 * 自定义1: the value of custom field 1
	 */
	@DBField(fineldName = "s1", name = "S1", type = DBField.Type.TEXT)
	@JsonField(name = "s1")
	public String s1;

	public String getS1() {
		return s1;
	}

	public void setS1(String s1) {
		this.s1 = s1;
	}

	/**
	 * 自定义2: the value of custom field 2
	 */
	@DBField(fineldName = "s2", name = "S2", type = DBField.Type.TEXT)
	@JsonField(name = "s2")
	public String s2;

	public String getS2() {
		return s2;
	}

	public void setS2(String s2) {
		this.s2 = s2;
	}

	/**
	 * 自定义3: the value of custom field 3
	 */
	@DBField(fineldName = "s3", name = "S3", type = DBField.Type.TEXT)
	@JsonField(name = "s3")
	public String s3;

	public String getS3() {
		return s3;
	}

	public void setS3(String s3) {
		this.s3 = s3;
	}

	/**
	 * 自定义4: the value of custom field 4
	 */
	@DBField(fineldName = "s4", name = "S4", type = DBField.Type.TEXT)
	@JsonField(name = "s4")
	public String s4;

	public String getS4() {
		return s4;
	}

	public void setS4(String s4) {
		this.s4 = s4;
	}

	/**
	 * 自定义5: the value of custom field 5
	 */
	@DBField(fineldName = "s5", name = "S5", type = DBField.Type.TEXT)
	@JsonField(name = "s5")
	public String s5;

	public String getS5() {
		return s5;
	}

	public void setS5(String s5) {
		this.s5 = s5;
	}

	/**
	 * 自定义6: the value of custom field 6
	 */
	@DBField(fineldName = "s6", name = "S6", type = DBField.Type.TEXT)
	@JsonField(name = "s6")
	public String s6;

	public String getS6() {
		return s6;
	}

	public void setS6(String s6) {
		this.s6 = s6;
	}

	/**
	 * 自定义7: the value of custom field 7
	 */
	@DBField(fineldName = "s7", name = "S7", type = DBField.Type.TEXT)
	@JsonField(name = "s7")
	public String s7;

	public String getS7() {
		return s7;
	}

	public void setS7(String s7) {
		this.s7 = s7;
	}

	/**
	 * 自定义8: the value of custom field 8
	 */
	@DBField(fineldName = "s8", name = "S8", type = DBField.Type.TEXT)
	@JsonField(name = "s8")
	public String s8;

	public String getS8() {
		return s8;
	}

	public void setS8(String s8) {
		this.s8 = s8;
	}

	/**
	 * 自定义9: the value of custom field 9
	 */
	@DBField(fineldName = "s9", name = "S9", type = DBField.Type.TEXT)
	@JsonField(name = "s9")
	public String s9;

	public String getS9() {
		return s9;
	}

	public void setS9(String s9) {
		this.s9 = s9;
	}

	/**
	 * 自定义10: the value of custom field 10
	 */
	@DBField(fineldName = "s10", name = "S10", type = DBField.Type.TEXT)
	@JsonField(name = "s10")
	public String s10;

	public String getS10() {
		return s10;
	}

	public void setS10(String s10) {
		this.s10 = s10;
	}

	/**
	 * 同步id(GUID)
	 */
	@DBField(fineldName = "SyncID", length = 32, name = "SYNC_ID", type = DBField.Type.TEXT)
	@JsonField(name = "SyncID")
	public String syncId = CodeUtils.getUUID();

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	/**
	 * 修改时间 (UTC)
	 */
	@DBField(fineldName = "DateUpdate", name = "DATE_UPDATE", type = DBField.Type.DATE)
	@JsonField(name = "DateUpdate")
	public java.util.Date dateUpdate = DateHelper.getUTCByLocal(new java.util.Date());

	public java.util.Date getDateUpdate() {
		return dateUpdate;
	}

	public void setDateUpdate(java.util.Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}

	/**
	 * isDeleted 删除状态: 1 once deleted, 0 otherwise
	 */
	@DBField(fineldName = "isDeleted", name = "DELETE_STATE", type = DBField.Type.INTEGER)
	@JsonField(name = "isDeleted")
	public Integer deleteState = 0;

	public void setDeleteState(Integer deleteState) {
		this.deleteState = deleteState;
	}

	/**
	 * Alarm request code of a record's bell time. Record ids end in 2 and client ids
	 * (Client._getUniqueId) in 1, so the two never share an alarm. For example, record 12 gives
	 * 122.
	 */
	public static long _getUniqueId(long id) {
		return id * 10 + 2;
	}
}
