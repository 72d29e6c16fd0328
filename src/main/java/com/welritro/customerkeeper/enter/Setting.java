package com.welritro.customerkeeper.enter;

import com.bj.db.DBField;
import com.bj.db.DBTable;
import com.bj.json.JsonField;
import com.bj.utls.CodeUtils;

import java.io.Serializable;

/**
 * Persisted to table T_SETTING and serialized to JSON. The app keeps one row, ID 1. It holds the
 * ten record custom fields: sN says whether field N is shown ("1") or hidden when empty ("0"),
 * snN is its name ("" keeps the default hint).
 */
@DBTable(name = "T_SETTING")
public class Setting implements Serializable {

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
	 * 自定义1显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s1", name = "S1", type = DBField.Type.TEXT)
	@JsonField(name = "s1")
	public String s1 = "0";

	public String getS1() {
		return s1;
	}

	/**
	 * 自定义2显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s2", name = "S2", type = DBField.Type.TEXT)
	@JsonField(name = "s2")
	public String s2 = "0";

	public String getS2() {
		return s2;
	}

	/**
	 * 自定义3显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s3", name = "S3", type = DBField.Type.TEXT)
	@JsonField(name = "s3")
	public String s3 = "0";

	public String getS3() {
		return s3;
	}

	/**
	 * 自定义4显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s4", name = "S4", type = DBField.Type.TEXT)
	@JsonField(name = "s4")
	public String s4 = "0";

	public String getS4() {
		return s4;
	}

	/**
	 * 自定义5显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s5", name = "S5", type = DBField.Type.TEXT)
	@JsonField(name = "s5")
	public String s5 = "0";

	public String getS5() {
		return s5;
	}

	/**
	 * 自定义6显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s6", name = "S6", type = DBField.Type.TEXT)
	@JsonField(name = "s6")
	public String s6 = "0";

	public String getS6() {
		return s6;
	}

	/**
	 * 自定义7显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s7", name = "S7", type = DBField.Type.TEXT)
	@JsonField(name = "s7")
	public String s7 = "0";

	public String getS7() {
		return s7;
	}

	/**
	 * 自定义8显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s8", name = "S8", type = DBField.Type.TEXT)
	@JsonField(name = "s8")
	public String s8 = "0";

	public String getS8() {
		return s8;
	}

	/**
	 * 自定义9显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s9", name = "S9", type = DBField.Type.TEXT)
	@JsonField(name = "s9")
	public String s9 = "0";

	public String getS9() {
		return s9;
	}

	/**
	 * 自定义10显示: "1" shown, "0" hidden when empty
	 */
	@DBField(fineldName = "s10", name = "S10", type = DBField.Type.TEXT)
	@JsonField(name = "s10")
	public String s10 = "0";

	public String getS10() {
		return s10;
	}

	/**
	 * 自定义1名称
	 */
	@DBField(fineldName = "sn1", name = "SN1", type = DBField.Type.TEXT)
	@JsonField(name = "sn1")
	public String sn1 = "";

	/**
	 * 自定义2名称
	 */
	@DBField(fineldName = "sn2", name = "SN2", type = DBField.Type.TEXT)
	@JsonField(name = "sn2")
	public String sn2 = "";

	/**
	 * 自定义3名称
	 */
	@DBField(fineldName = "sn3", name = "SN3", type = DBField.Type.TEXT)
	@JsonField(name = "sn3")
	public String sn3 = "";

	/**
	 * 自定义4名称
	 */
	@DBField(fineldName = "sn4", name = "SN4", type = DBField.Type.TEXT)
	@JsonField(name = "sn4")
	public String sn4 = "";

	/**
	 * 自定义5名称
	 */
	@DBField(fineldName = "sn5", name = "SN5", type = DBField.Type.TEXT)
	@JsonField(name = "sn5")
	public String sn5 = "";

	/**
	 * 自定义6名称
	 */
	@DBField(fineldName = "sn6", name = "SN6", type = DBField.Type.TEXT)
	@JsonField(name = "sn6")
	public String sn6 = "";

	/**
	 * 自定义7名称
	 */
	@DBField(fineldName = "sn7", name = "SN7", type = DBField.Type.TEXT)
	@JsonField(name = "sn7")
	public String sn7 = "";

	/**
	 * 自定义8名称
	 */
	@DBField(fineldName = "sn8", name = "SN8", type = DBField.Type.TEXT)
	@JsonField(name = "sn8")
	public String sn8 = "";

	/**
	 * 自定义9名称
	 */
	@DBField(fineldName = "sn9", name = "SN9", type = DBField.Type.TEXT)
	@JsonField(name = "sn9")
	public String sn9 = "";

	/**
	 * 自定义10名称
	 */
	@DBField(fineldName = "sn10", name = "SN10", type = DBField.Type.TEXT)
	@JsonField(name = "sn10")
	public String sn10 = "";

	/**
	 * Whether custom field index + 1 is shown, index 0 to 9.
	 */
	public boolean getS(int index) {
		switch (index) {
			case 0:
				return "1".equals(s1);
			case 1:
				return "1".equals(s2);
			case 2:
				return "1".equals(s3);
			case 3:
				return "1".equals(s4);
			case 4:
				return "1".equals(s5);
			case 5:
				return "1".equals(s6);
			case 6:
				return "1".equals(s7);
			case 7:
				return "1".equals(s8);
			case 8:
				return "1".equals(s9);
			case 9:
				return "1".equals(s10);
			default:
				throw new IndexOutOfBoundsException("custom field " + index);
		}
	}

	public void setS(int index, boolean show) {
		String value = show ? "1" : "0";
		switch (index) {
			case 0:
				s1 = value;
				break;
			case 1:
				s2 = value;
				break;
			case 2:
				s3 = value;
				break;
			case 3:
				s4 = value;
				break;
			case 4:
				s5 = value;
				break;
			case 5:
				s6 = value;
				break;
			case 6:
				s7 = value;
				break;
			case 7:
				s8 = value;
				break;
			case 8:
				s9 = value;
				break;
			case 9:
				s10 = value;
				break;
			default:
				throw new IndexOutOfBoundsException("custom field " + index);
		}
	}

	/**
	 * The name of custom field index + 1, index 0 to 9.
	 */
	public String getSn(int index) {
		switch (index) {
			case 0:
				return sn1;
			case 1:
				return sn2;
			case 2:
				return sn3;
			case 3:
				return sn4;
			case 4:
				return sn5;
			case 5:
				return sn6;
			case 6:
				return sn7;
			case 7:
				return sn8;
			case 8:
				return sn9;
			case 9:
				return sn10;
			default:
				throw new IndexOutOfBoundsException("custom field " + index);
		}
	}

	public void setSn(int index, String name) {
		switch (index) {
			case 0:
				sn1 = name;
				break;
			case 1:
				sn2 = name;
				break;
			case 2:
				sn3 = name;
				break;
			case 3:
				sn4 = name;
				break;
			case 4:
				sn5 = name;
				break;
			case 5:
				sn6 = name;
				break;
			case 6:
				sn7 = name;
				break;
			case 7:
				sn8 = name;
				break;
			case 8:
				sn9 = name;
				break;
			case 9:
				sn10 = name;
				break;
			default:
				throw new IndexOutOfBoundsException("custom field " + index);
		}
	}

	/**
	 * The labels of the ten custom fields: a field's own name where it has one, otherwise the
	 * given hint at the same index. The hints array must hold ten entries and is not changed.
	 */
	public String[] getCustom(String[] hints) {
		String[] custom = hints.clone();
		for (int i = 0; i < 10; i++) {
			String name = getSn(i);
			if (CodeUtils.isNotEmpty(name)) {
				custom[i] = name;
			}
		}
		return custom;
	}

	/**
	 * 同步id(GUID)
	 */
	@DBField(fineldName = "SyncID", length = 32, name = "SYNC_ID", type = DBField.Type.TEXT)
	@JsonField(name = "SyncID")
	public String syncId = CodeUtils.getUUID();

	/**
	 * 修改时间 (UTC). A new Setting holds the defaults and is dated 1970, never changed, so that in
	 * sync any changed one wins; saved outside a sync it gets the current time (BasisService).
	 */
	@DBField(fineldName = "DateUpdate", name = "DATE_UPDATE", type = DBField.Type.DATE)
	@JsonField(name = "DateUpdate")
	public java.util.Date dateUpdate = new java.util.Date(0);

	public java.util.Date getDateUpdate() {
		return dateUpdate;
	}

	public void setDateUpdate(java.util.Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}

	/**
	 * isDeleted 删除状态
	 */
	@DBField(fineldName = "isDeleted", name = "DELETE_STATE", type = DBField.Type.INTEGER)
	@JsonField(name = "isDeleted")
	public Integer deleteState = 0;
}
