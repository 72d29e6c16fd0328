package com.welritro.customerkeeper.enter;

import com.welritro.customerkeeper.DateHelper;
import com.bj.db.DBField;
import com.bj.db.DBTable;
import com.bj.json.JsonField;
import com.bj.utls.CodeUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Persisted to table T_CATEGORY and serialized to JSON. Each field's column and JSON key come from
 * its own annotations.
 */
@DBTable(name = "T_CATEGORY")
public class Category implements Serializable {

	/**
	 * ID
	 */
	@DBField(name = "ID", primaryKey = true, type = DBField.Type.INTEGER)
	@JsonField(name = "ID")
	public Long id;

	/**
	 * 名称
	 */
	@DBField(fineldName = "Name", name = "NAME", type = DBField.Type.TEXT)
	@JsonField(name = "Name")
	public String name;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	/**
	 * 同步id(GUID)
	 */
	@DBField(fineldName = "SyncID", length = 32, name = "SYNC_ID", type = DBField.Type.TEXT)
	@JsonField(name = "SyncID")
	public String syncId = CodeUtils.getUUID();

	/**
	 * @return the syncId
	 */
	public String getSyncId() {
		// Set from a fresh UUID when the object is constructed, so each new category gets its own
		// sync id unless this setter overwrites it.
		return syncId;
	}

	/**
	 * @param syncId the syncId to set
	 */
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}
	
	
	/**
	 * 修改时间
	 */
	@DBField(fineldName = "DateUpdate", name = "DATE_UPDATE", type = DBField.Type.DATE)
	@JsonField(name = "DateUpdate")
	public java.util.Date dateUpdate = DateHelper.getUTCByLocal(new java.util.Date());
	
	/**
	 * @return the dateUpdate
	 */
	public java.util.Date getDateUpdate() {
		return dateUpdate;
	}

	/**
	 * @param dateUpdate the dateUpdate to set
	 */
	public void setDateUpdate(java.util.Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}
	
	/**
	 * @param dateUpdate the local dateUpdate, stored as UTC
	 */
	public void setDateUpdateUTC(java.util.Date dateUpdate) {
		// Converts a local time to UTC before storing it. setDateUpdate stores its argument
		// unchanged.
		this.dateUpdate = DateHelper.getUTCByLocal(dateUpdate);
	}


	/**
	 * @return the local dateUpdate 
	 */
	public String getDateUpdateLocal() {
		// Treats the stored dateUpdate as UTC and formats it back to local time.
		return DateHelper.formatDateUTC2Local(dateUpdate);
	}
	

	/**
	 * isDeleted 删除状态
	 */
	@DBField(fineldName = "isDeleted", name = "DELETE_STATE", type = DBField.Type.INTEGER)
	@JsonField(name = "isDeleted")
	public Integer deleteState = 0;
	/**
	 * @return the deleteState
	 */
	public Integer getDeleteState() {
		return deleteState;
	}

	/**
	 * @param deleteState the deleteState to set
	 */
	public void setDeleteState(Integer deleteState) {
		// Defaults to 0 on construction.
		this.deleteState = deleteState;
	}
}
