package com.bj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.db.DBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the data services. clazz selects the table that the finders read. save and update
 * take the table from the entity's own class, so one service can write any entity.
 *
 * Every entity carries DATE_UPDATE, the UTC time of its last change, which sync compares. A save
 * or update with isSynchronize false stamps it with the current UTC time; with isSynchronize true
 * the entity's own DATE_UPDATE is kept, as for rows merged from the server or for screens that
 * stamp the time themselves. The forms without the flag follow Application.isSynchronize, so they
 * keep the incoming time while a sync runs.
 */
public class BasisService {

	private static final String COLUMN_SYNC_ID = "SYNC_ID";
	private static final String COLUMN_DATE_UPDATE = "DATE_UPDATE";

	protected Context context;

	protected SQLiteOpenHelper sqlHelper;

	protected SQLiteDatabase database;

	protected Class clazz;

	/**
	 * Opens the app database through its own DBHelper. The subclass sets clazz.
	 */
	public BasisService(Context context) {
		this.context = context;
		this.sqlHelper = new DBHelper(context);
		this.database = this.sqlHelper.getWritableDatabase();
	}

	/**
	 * Works on a helper and database that the caller already has open, e.g. inside its
	 * transaction.
	 */
	public BasisService(Context context, SQLiteOpenHelper sqlHelper, SQLiteDatabase database, Class clazz) {
		this.context = context;
		this.sqlHelper = sqlHelper;
		this.database = database;
		this.clazz = clazz;
	}

	public void save(Object enter) {
		save(enter, Application.isSynchronize);
	}

	/**
	 * Inserts a new row, whatever id the entity holds, and sets the entity's id to the new row id.
	 * So saving a loaded entity stores a copy.
	 */
	public void save(Object enter, boolean isSynchronize) {
		if (!isSynchronize) {
			stampDateUpdate(enter);
		}
		ContentValues values = DBUtils.getContentValues(enter);
		long id = database.insert(DBUtils.getTableName(enter.getClass()), null, values);
		Field key = DBUtils.getPrimaryKeyField(enter.getClass());
		if (id != -1 && key != null) {
			DBUtils.setValue(key, enter, id);
		}
	}

	public void update(Object enter) {
		update(enter, Application.isSynchronize);
	}

	/**
	 * Writes every column of the row whose primary key equals the entity's id.
	 */
	public void update(Object enter, boolean isSynchronize) {
		if (!isSynchronize) {
			stampDateUpdate(enter);
		}
		Field key = DBUtils.getPrimaryKeyField(enter.getClass());
		ContentValues values = DBUtils.getContentValues(enter);
		database.update(DBUtils.getTableName(enter.getClass()), values,
				key.getAnnotation(DBField.class).name() + " = ?",
				new String[]{String.valueOf(DBUtils.getValue(key, enter))});
	}

	/**
	 * The row of clazz's table with this primary key, soft-deleted rows included, or null.
	 */
	public <T> T findById(Long id) {
		Field key = DBUtils.getPrimaryKeyField(clazz);
		String sql = "SELECT * FROM " + DBUtils.getTableName(clazz) + " WHERE "
				+ key.getAnnotation(DBField.class).name() + " = ?";
		return findFirst(clazz, sql, new String[]{String.valueOf(id)});
	}

	/**
	 * The first row of clazz's table with this SYNC_ID, soft-deleted rows included, or null.
	 */
	public <T> T findBySyncId(String syncId) {
		return findBySyncId(syncId, clazz);
	}

	/**
	 * As findBySyncId(String), on the table of the given class.
	 */
	public <T> T findBySyncId(String syncId, Class clazz) {
		String sql = "SELECT * FROM " + DBUtils.getTableName(clazz) + " WHERE " + COLUMN_SYNC_ID + " = ?";
		return findFirst(clazz, sql, new String[]{String.valueOf(syncId)});
	}

	/**
	 * Rows of clazz's table changed at or after the given UTC date, soft-deleted rows included, so
	 * that deletions are sent too. DATE_UPDATE is compared as yyyy-MM-dd HH:mm:ss text.
	 */
	public <T> List<T> findAllByDateUpdate(Date dateUpdate) {
		List<T> list = new ArrayList<T>();
		String sql = "SELECT * FROM " + DBUtils.getTableName(clazz) + " WHERE " + COLUMN_DATE_UPDATE + " >= ?";
		Cursor cursor = database.rawQuery(sql, new String[]{DateHelper.formatDate(dateUpdate)});
		while (cursor.moveToNext()) {
			T enter = newInstance(clazz);
			DBUtils.setObjectPropertyByCursor(enter, cursor);
			list.add(enter);
		}
		cursor.close();
		return list;
	}

	private <T> T findFirst(Class clazz, String sql, String[] args) {
		T enter = null;
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			enter = newInstance(clazz);
			DBUtils.setObjectPropertyByCursor(enter, cursor);
		}
		cursor.close();
		return enter;
	}

	@SuppressWarnings("unchecked")
	private static <T> T newInstance(Class clazz) {
		try {
			return (T) clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets DATE_UPDATE to the current time in UTC, when the entity has that column.
	 */
	private static void stampDateUpdate(Object enter) {
		Field field = DBUtils.getFieldByColumn(enter.getClass(), COLUMN_DATE_UPDATE);
		if (field != null) {
			DBUtils.setValue(field, enter, DateHelper.getUTCByLocal(new Date()));
		}
	}
}
