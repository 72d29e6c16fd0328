package com.bj.utls;

import java.util.Collection;
import java.util.UUID;

public class CodeUtils {

	/**
	 * A new GUID as 32 hex digits without dashes, e.g. "3f2c...9a01", which fits a 32-character
	 * sync id column.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * True for null and for "". Whitespace is not trimmed, so " " is not empty.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * An id is empty when it is null, as for an entity that has not been saved yet.
	 */
	public static boolean isEmpty(Long value) {
		return value == null;
	}

	/**
	 * True when the list is not null and holds at least one element.
	 */
	public static boolean isNotEmpty(Collection<?> list) {
		return list != null && !list.isEmpty();
	}
}
