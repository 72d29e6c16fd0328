package com.welritro.customerkeeper.enter;

/**
 * One row of the category list: a category with the number of live clients in it. Not persisted.
 */
public class CategoryAndCount {

	private Long id;

	private String name;

	/**
	 * Live clients whose CATEGORY_ID is this category's sync id.
	 */
	private int count;

	private String syncID;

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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSyncID() {
		return syncID;
	}

	public void setSyncID(String syncID) {
		this.syncID = syncID;
	}
}
