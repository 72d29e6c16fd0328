package com.welritro.customerkeeper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one contact of the phone's address book: its Data rows of one kind (MIMETYPE) by
 * CONTACT_ID. Types are the raw TYPE values as text, e.g. phone "1" home, "2" mobile, "3" work,
 * "4" and "5" fax; address "1" home, "2" work.
 */
public class AndroidContacts {

	/** The Data rows of the contact with the given kind, with the given columns. */
	private static Cursor query(long contactId, String mimeType, String[] projection, ContentResolver resolver) {
		return resolver.query(ContactsContract.Data.CONTENT_URI, projection,
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { String.valueOf(contactId), mimeType }, null);
	}

	/** The given ("given") and family ("family") name; empty when the contact has none. */
	public static Map<String, String> getNameByContactId(long contactId, ContentResolver resolver) {
		Map<String, String> name = new HashMap<String, String>();
		Cursor c = query(contactId, StructuredName.CONTENT_ITEM_TYPE,
				new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME }, resolver);
		if (c.moveToFirst()) {
			name.put("given", c.getString(0));
			name.put("family", c.getString(1));
		}
		c.close();
		return name;
	}

	/** Each number as {"type", "phone"}. */
	public static List<Map<String, String>> getPhoneByContactId(long contactId, ContentResolver resolver) {
		return getTypedByContactId(contactId, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, Phone.NUMBER, "phone", resolver);
	}

	/** Each address as {"type", "email"}. */
	public static List<Map<String, String>> getEmailByContactId(long contactId, ContentResolver resolver) {
		return getTypedByContactId(contactId, Email.CONTENT_ITEM_TYPE, Email.TYPE, Email.ADDRESS, "email", resolver);
	}

	/** Each birthday event as {"birthday"}, its start date as stored (yyyy-MM-dd). */
	public static List<Map<String, String>> getBirthdayByContactId(long contactId, ContentResolver resolver) {
		List<Map<String, String>> birthdays = new ArrayList<Map<String, String>>();
		Cursor c = query(contactId, Event.CONTENT_ITEM_TYPE, new String[] { Event.TYPE, Event.START_DATE }, resolver);
		while (c.moveToNext()) {
			if (c.getInt(0) == Event.TYPE_BIRTHDAY) {
				Map<String, String> birthday = new HashMap<String, String>();
				birthday.put("birthday", c.getString(1));
				birthdays.add(birthday);
			}
		}
		c.close();
		return birthdays;
	}

	/** Each postal address as {"type", "address"}, the address in its formatted form. */
	public static List<Map<String, String>> getAddressByContactId(long contactId, ContentResolver resolver) {
		return getTypedByContactId(contactId, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE,
				StructuredPostal.FORMATTED_ADDRESS, "address", resolver);
	}

	/** Each Data row of the kind as {"type", key}: its type column and its value column. */
	private static List<Map<String, String>> getTypedByContactId(long contactId, String mimeType, String typeColumn,
			String valueColumn, String key, ContentResolver resolver) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor c = query(contactId, mimeType, new String[] { typeColumn, valueColumn }, resolver);
		while (c.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("type", c.getString(0));
			row.put(key, c.getString(1));
			rows.add(row);
		}
		c.close();
		return rows;
	}
}
