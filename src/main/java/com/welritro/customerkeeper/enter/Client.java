package com.welritro.customerkeeper.enter;

import com.welritro.customerkeeper.ContactOrder;
import com.welritro.customerkeeper.DateHelper;
import com.bj.db.DBField;
import com.bj.db.DBTable;
import com.bj.json.JsonField;
import com.bj.utls.CodeUtils;

import java.io.Serializable;

/**
 * Persisted to table T_CLIENT and serialized to JSON. Each field's column and JSON key come from
 * its own annotations. Records point to a client by its syncId, not by its id.
 */
@DBTable(name = "T_CLIENT")
public class Client implements Serializable {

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
	 * 姓名 (名)
	 */
	@DBField(fineldName = "FirstName", name = "FIRST_NAME", type = DBField.Type.TEXT)
	@JsonField(name = "FirstName")
	public String firstName;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * 姓名 (姓)
	 */
	@DBField(fineldName = "LastName", name = "LAST_NAME", type = DBField.Type.TEXT)
	@JsonField(name = "LastName")
	public String lastName;

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * 性别: "male" or "female"
	 */
	@DBField(fineldName = "Gender", name = "GENDER", type = DBField.Type.TEXT)
	@JsonField(name = "Gender")
	public String gender;

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * 生日 (local date, not moved to UTC)
	 */
	@DBField(fineldName = "Birthday", name = "BIRTHDAY", type = DBField.Type.DATE)
	@JsonField(name = "Birthday")
	public java.util.Date birthday;

	public java.util.Date getBirthday() {
		return birthday;
	}

	public void setBirthday(java.util.Date birthday) {
		this.birthday = birthday;
	}

	/**
	 * 创建时间 (UTC)
	 */
	@DBField(fineldName = "CreateDate", name = "CREATE_DATE", type = DBField.Type.UTCDATETIME)
	@JsonField(name = "CreateDate")
	public java.util.Date createDate = DateHelper.getUTCByLocal(new java.util.Date());

	/**
	 * 手机
	 */
	@DBField(fineldName = "Mobile", name = "MOBILE", type = DBField.Type.TEXT)
	@JsonField(name = "Mobile")
	public String mobile;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * 工作电话
	 */
	@DBField(fineldName = "Work", name = "WORK", type = DBField.Type.TEXT)
	@JsonField(name = "Work")
	public String work;

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	/**
	 * 家庭电话
	 */
	@DBField(fineldName = "Home", name = "HOME", type = DBField.Type.TEXT)
	@JsonField(name = "Home")
	public String home;

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	/**
	 * 传真
	 */
	@DBField(fineldName = "Fax", name = "FAX", type = DBField.Type.TEXT)
	@JsonField(name = "Fax")
	public String fax;

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	/**
	 * 邮箱
	 */
	@DBField(fineldName = "Email", name = "EMAIL", type = DBField.Type.TEXT)
	@JsonField(name = "Email")
	public String email;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * 地址
	 */
	@DBField(fineldName = "Address", name = "ADDRESS", type = DBField.Type.TEXT)
	@JsonField(name = "Address")
	public String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 公司
	 */
	@DBField(fineldName = "Company", name = "COMPANY", type = DBField.Type.TEXT)
	@JsonField(name = "Company")
	public String company;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * 分类: the category's sync id; NULL or "" for none
	 */
	@DBField(fineldName = "CategoryID", name = "CATEGORY_ID", type = DBField.Type.TEXT)
	@JsonField(name = "CategoryID")
	public String categoryId;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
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

	public Integer getDeleteState() {
		return deleteState;
	}

	public void setDeleteState(Integer deleteState) {
		this.deleteState = deleteState;
	}

	/**
	 * The name for display, its parts ordered by the name display setting (ContactOrder.SortBy).
	 */
	public String getName() {
		return ContactOrder.SortBy(firstName, lastName);
	}

	/**
	 * This client's reminder and notification id, see _getUniqueId.
	 */
	public int getUniqueId() {
		return (int) _getUniqueId(id);
	}

	/**
	 * Alarm request code of a client's birthday reminder. Client ids end in 1 and record ids
	 * (Record._getUniqueId) in 2, so a client and a record with the same row id never share an
	 * alarm. For example, client 12 gives 121.
	 */
	public static long _getUniqueId(long id) {
		return id * 10 + 1;
	}
}
