package com.bj.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.welritro.customerkeeper.DateHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds table SQL and maps rows to objects by reflection, from the class's DBTable name and the
 * DBField annotations of its fields. Date columns (DATE, DATETIME, UTCDATETIME) hold TEXT in the
 * fixed-width form yyyy-MM-dd HH:mm:ss (DateHelper.formatDate), so SQL can compare them as text;
 * the value is stored as the field holds it, with no time zone change.
 */
public class DBUtils {

	/**
	 * The name given by the class's DBTable annotation.
	 */
	public static String getTableName(Class<?> clazz) {
		DBTable table = clazz.getAnnotation(DBTable.class);
		return table.name();
	}

	/**
	 * CREATE TABLE for the class's own table.
	 */
	public static String getCreateSqlByClass(Class<?> clazz) {
		return getCreateSqlByClass(clazz, getTableName(clazz));
	}

	/**
	 * CREATE TABLE with the class's columns under another name. IF NOT EXISTS keeps an existing
	 * table and its rows. The primary key column becomes INTEGER PRIMARY KEY AUTOINCREMENT.
	 */
	public static String getCreateSqlByClass(Class<?> clazz, String tableName) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		List<Field> fields = getFields(clazz, DBField.class);
		for (int i = 0; i < fields.size(); i++) {
			DBField dbField = fields.get(i).getAnnotation(DBField.class);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(dbField.name()).append(" ").append(getColumnType(dbField));
			if (dbField.primaryKey()) {
				sql.append(" PRIMARY KEY AUTOINCREMENT");
			}
		}
		sql.append(")");
		return sql.toString();
	}

	public static String getDropSqlByClass(Class<?> clazz) {
		return "DROP TABLE IF EXISTS " + getTableName(clazz);
	}

	/**
	 * Copies the current cursor row into the object's DBField fields, matching each field's column
	 * name exactly. Fields whose column is not in the cursor keep their value; a NULL column sets a
	 * field to null (a primitive field is left as it is).
	 */
	public static void setObjectPropertyByCursor(Object obj, Cursor cursor) {
		for (Field field : getFields(obj.getClass(), DBField.class)) {
			DBField dbField = field.getAnnotation(DBField.class);
			int index = cursor.getColumnIndex(dbField.name());
			if (index < 0) {
				continue;
			}
			Class<?> type = field.getType();
			Object value;
			if (cursor.isNull(index)) {
				if (type.isPrimitive()) {
					continue;
				}
				value = null;
			} else if (type == Long.class || type == long.class) {
				value = cursor.getLong(index);
			} else if (type == Integer.class || type == int.class) {
				value = cursor.getInt(index);
			} else if (type == Double.class || type == double.class) {
				value = cursor.getDouble(index);
			} else if (type == Float.class || type == float.class) {
				value = cursor.getFloat(index);
			} else if (type == Boolean.class || type == boolean.class) {
				value = cursor.getInt(index) != 0;
			} else if (type == Date.class) {
				value = DateHelper.parseDate(cursor.getString(index));
			} else {
				value = cursor.getString(index);
			}
			setValue(field, obj, value);
		}
	}

	/**
	 * The fields of the class and its superclasses that carry the annotation (DBField, JsonField),
	 * superclass fields first, each in declaration order.
	 */
	public static List<Field> getFields(Class<?> clazz, Class<? extends Annotation> annotation) {
		List<Field> fields = new ArrayList<Field>();
		if (clazz.getSuperclass() != null) {
			fields.addAll(getFields(clazz.getSuperclass(), annotation));
		}
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(annotation)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The field marked primaryKey, or null when the class has none.
	 */
	static Field getPrimaryKeyField(Class<?> clazz) {
		for (Field field : getFields(clazz, DBField.class)) {
			if (field.getAnnotation(DBField.class).primaryKey()) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The field bound to the named column, or null when the class has none.
	 */
	static Field getFieldByColumn(Class<?> clazz, String columnName) {
		for (Field field : getFields(clazz, DBField.class)) {
			if (field.getAnnotation(DBField.class).name().equals(columnName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Column values of every DBField field except the primary key, which the table assigns on
	 * insert and which identifies the row on update. Nulls are written as NULL.
	 */
	static ContentValues getContentValues(Object obj) {
		ContentValues values = new ContentValues();
		for (Field field : getFields(obj.getClass(), DBField.class)) {
			DBField dbField = field.getAnnotation(DBField.class);
			if (dbField.primaryKey()) {
				continue;
			}
			String column = dbField.name();
			Object value = getValue(field, obj);
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Date) {
				values.put(column, DateHelper.formatDate((Date) value));
			} else if (value instanceof Long) {
				values.put(column, (Long) value);
			} else if (value instanceof Integer) {
				values.put(column, (Integer) value);
			} else if (value instanceof Double) {
				values.put(column, (Double) value);
			} else if (value instanceof Float) {
				values.put(column, (Float) value);
			} else if (value instanceof Boolean) {
				values.put(column, (Boolean) value);
			} else {
				values.put(column, value.toString());
			}
		}
		return values;
	}

	static Object getValue(Field field, Object obj) {
		try {
			return field.get(obj);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void setValue(Field field, Object obj, Object value) {
		try {
			field.set(obj, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * SQLite column type of a DBField type. Dates are TEXT, since their stored form is text.
	 */
	private static String getColumnType(DBField dbField) {
		switch (dbField.type()) {
			case INTEGER:
				return "INTEGER";
			case VARCHAR:
				return "VARCHAR(" + dbField.length() + ")";
			case DECIMAL:
				return "DECIMAL";
			default:
				// TEXT, DATE, DATETIME, UTCDATETIME
				return "TEXT";
		}
	}
}
