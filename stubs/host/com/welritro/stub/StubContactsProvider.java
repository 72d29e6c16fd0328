/*
 * Stand-in (test and start only): the phone's contacts. A ContentProvider for ContactsContract.AUTHORITY that
 * serves the ContactsContract.Contacts list and the ContactsContract.Data rows (StructuredName, Phone, Email,
 * Event birthday, StructuredPostal) from memory, as PeopleActivity and AndroidContacts read them. Whoever
 * registers it (register(), under Robolectric) fills it with addContact / addData.
 * Selections: terms "column = ?" / "column = literal" (also !=, <>, IS NULL, IS NOT NULL) joined by AND / OR.
 */
package com.welritro.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubContactsProvider extends ContentProvider {

	/** Columns of a Contacts row. */
	private static final String[] CONTACT_COLUMNS = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.HAS_PHONE_NUMBER,
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.IN_VISIBLE_GROUP,
			ContactsContract.Contacts.STARRED,
			ContactsContract.Contacts.PHOTO_ID,
	};

	/** Columns of a Data row. */
	private static final String[] DATA_COLUMNS = {
			ContactsContract.Data._ID,
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.RAW_CONTACT_ID,
			ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.DISPLAY_NAME,
			ContactsContract.Data.LOOKUP_KEY,
			ContactsContract.Data.IS_PRIMARY,
			ContactsContract.Data.IS_SUPER_PRIMARY,
			"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
			"data9", "data10", "data11", "data12", "data13", "data14", "data15",
	};

	private final List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private long nextDataId = 1;

	/** Registers a new, empty provider for ContactsContract.AUTHORITY in the running Robolectric sandbox. */
	public static StubContactsProvider register() {
		return Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds a contact with a StructuredName row (given name = all but the last word of name, family name = the
	 * last word, or only a given name for one word) and, for each non-null value, a mobile Phone row, a home
	 * Email row, a birthday Event row (birthday as yyyy-MM-dd) and a home StructuredPostal row.
	 * @return the contact's _ID
	 */
	public synchronized long addContact(String name, String phone, String email, String birthday, String address) {
		long id = contacts.size() + 1;
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put(ContactsContract.Contacts._ID, id);
		c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		c.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
		c.put(ContactsContract.Contacts.LOOKUP_KEY, "stub" + id);
		c.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 1);
		c.put(ContactsContract.Contacts.STARRED, 0);
		contacts.add(c);

		String given = name;
		String family = null;
		int space = name.trim().lastIndexOf(' ');
		if (space > 0) {
			given = name.trim().substring(0, space).trim();
			family = name.trim().substring(space + 1);
		}
		addData(id, StructuredName.CONTENT_ITEM_TYPE,
				StructuredName.DISPLAY_NAME, name, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
		if (phone != null) {
			addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
		}
		if (email != null) {
			addData(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE, String.valueOf(Email.TYPE_HOME));
		}
		if (birthday != null) {
			addData(id, Event.CONTENT_ITEM_TYPE, Event.START_DATE, birthday, Event.TYPE, String.valueOf(Event.TYPE_BIRTHDAY));
		}
		if (address != null) {
			addData(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, address,
					StructuredPostal.TYPE, String.valueOf(StructuredPostal.TYPE_HOME));
		}
		return id;
	}

	/**
	 * Adds one Data row to a contact, e.g. addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555", Phone.TYPE, "3").
	 * @param columnsAndValues column name, value, column name, value, ...
	 */
	public synchronized void addData(long contactId, String mimeType, String... columnsAndValues) {
		Map<String, Object> contact = contacts.get((int) contactId - 1);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put(ContactsContract.Data._ID, nextDataId++);
		d.put(ContactsContract.Data.CONTACT_ID, contactId);
		// The raw contact id is set equal to the contact id here; in the real contacts provider it
		// is the id of a separate raw contact row and need not match.
		d.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
		d.put(ContactsContract.Data.MIMETYPE, mimeType);
		d.put(ContactsContract.Data.DISPLAY_NAME, contact.get(ContactsContract.Contacts.DISPLAY_NAME));
		d.put(ContactsContract.Data.LOOKUP_KEY, contact.get(ContactsContract.Contacts.LOOKUP_KEY));
		d.put(ContactsContract.Data.IS_PRIMARY, 0);
		d.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
		for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
			d.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		data.add(d);
		if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String[] columns;
		if (path.size() > 0 && path.get(0).equals("contacts")) {
			columns = CONTACT_COLUMNS;
			if (path.size() >= 3 && path.get(2).equals(ContactsContract.Contacts.Data.CONTENT_DIRECTORY)) {
				// contacts/#/data: that contact's data rows
				columns = DATA_COLUMNS;
				rows.addAll(where(data, ContactsContract.Data.CONTACT_ID, path.get(1)));
			} else if (path.size() >= 2) {
				rows.addAll(where(contacts, ContactsContract.Contacts._ID, path.get(1)));
			} else {
				rows.addAll(contacts);
			}
		} else if (path.size() > 0 && path.get(0).equals("data")) {
			columns = DATA_COLUMNS;
			String kind = path.size() > 1 ? path.get(1) : null;
			if (kind == null) {
				rows.addAll(data);
			} else if (kind.equals("phones")) {
				// Every phone row is returned and any id segment after phones is ignored, while
				// the real provider's data/phones/# address gives only that one row.
				rows.addAll(where(data, ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE));
			} else if (kind.equals("emails")) {
				rows.addAll(where(data, ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE));
			} else if (kind.equals("postals")) {
				rows.addAll(where(data, ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE));
			} else {
				rows.addAll(where(data, ContactsContract.Data._ID, kind));
			}
		} else {
			throw new IllegalArgumentException("StubContactsProvider: unknown URI " + uri);
		}

		List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (selection == null || selection.trim().length() == 0 || matches(row, selection, selectionArgs)) {
				kept.add(row);
			}
		}
		// Only the first sort column counts and values are compared as text, so _ID 10 sorts
		// before 9 and a missing value sorts as the word null; the real provider runs the whole
		// ORDER BY in SQLite, where numbers compare as numbers.
		sort(kept, sortOrder);

		String[] cols = projection != null ? projection : columns;
		MatrixCursor cursor = new MatrixCursor(cols);
		for (Map<String, Object> row : kept) {
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				values[i] = value(row, cols[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static List<Map<String, Object>> where(List<Map<String, Object>> rows, String column, String value) {
		List<Map<String, Object>> re = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (value.equals(String.valueOf(row.get(column)))) {
				re.add(row);
			}
		}
		return re;
	}

	/** A row's value by column name; has_phone_number is 0 when no phone was added. */
	private static Object value(Map<String, Object> row, String column) {
		if (row.containsKey(column)) return row.get(column);
		if (column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER)) return 0;
		return null;
	}

	/** Terms joined by OR of ANDs; "?" takes the next selection argument. */
	private static boolean matches(Map<String, Object> row, String selection, String[] args) {
		int[] argIndex = {0};
		boolean any = false;
		for (String alternative : split(strip(selection), "OR")) {
			boolean all = true;
			for (String term : split(strip(alternative), "AND")) {
				if (!term(row, strip(term), args, argIndex)) {
					all = false;
				}
			}
			any |= all;
		}
		return any;
	}

	private static boolean term(Map<String, Object> row, String term, String[] args, int[] argIndex) {
		String upper = term.toUpperCase(Locale.US);
		if (upper.endsWith(" IS NOT NULL")) {
			return value(row, term.substring(0, term.length() - 12).trim()) != null;
		}
		if (upper.endsWith(" IS NULL")) {
			return value(row, term.substring(0, term.length() - 8).trim()) == null;
		}
		String[] ops = {"!=", "<>", "==", "="};
		for (String op : ops) {
			int at = term.indexOf(op);
			if (at > 0) {
				String column = term.substring(0, at).trim();
				String literal = term.substring(at + op.length()).trim();
				String wanted;
				if (literal.equals("?")) {
					wanted = args[argIndex[0]++];
				} else if (literal.length() >= 2 && (literal.startsWith("'") || literal.startsWith("\""))) {
					wanted = literal.substring(1, literal.length() - 1);
				} else {
					wanted = literal;
				}
				Object v = value(row, column);
				boolean equal = v != null && String.valueOf(v).equals(wanted);
				return op.equals("!=") || op.equals("<>") ? !equal : equal;
			}
		}
		// Any term other than equality, inequality or a null test, such as LIKE, IN or >, throws
		// here, while the real provider runs the selection as SQL.
		throw new IllegalArgumentException("StubContactsProvider: unsupported selection term \"" + term + "\"");
	}

	/** Removes blanks and parentheses around the whole text. */
	private static String strip(String s) {
		s = s.trim();
		while (s.startsWith("(") && closes(s) == s.length() - 1) {
			s = s.substring(1, s.length() - 1).trim();
		}
		return s;
	}

	/** Where the parenthesis opening s closes. */
	private static int closes(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '(') depth++;
			else if (s.charAt(i) == ')' && --depth == 0) return i;
		}
		return -1;
	}

	/** Splits on a keyword surrounded by blanks, outside quotes and parentheses. */
	private static List<String> split(String s, String keyword) {
		List<String> parts = new ArrayList<String>();
		String upper = s.toUpperCase(Locale.US);
		String key = " " + keyword + " ";
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') quoted = !quoted;
			else if (!quoted && c == '(') depth++;
			else if (!quoted && c == ')') depth--;
			else if (!quoted && depth == 0 && upper.startsWith(key, i)) {
				parts.add(s.substring(start, i));
				start = i + key.length();
				i = start - 1;
			}
		}
		parts.add(s.substring(start));
		return parts;
	}

	/** Sorts by the first column of sortOrder (text, case-insensitive), DESC if it says so. */
	private static void sort(List<Map<String, Object>> rows, String sortOrder) {
		if (sortOrder == null || sortOrder.trim().length() == 0) return;
		final String column = sortOrder.trim().split("[\\s,]+")[0];
		final boolean desc = sortOrder.toUpperCase(Locale.US).contains(" DESC");
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				String x = String.valueOf(value(a, column));
				String y = String.valueOf(value(b, column));
				int c = x.compareToIgnoreCase(y);
				return desc ? -c : c;
			}
		});
	}

	@Override
	public String getType(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 0 && path.get(0).equals("contacts")) {
			return path.size() == 1 ? ContactsContract.Contacts.CONTENT_TYPE : ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		}
		// Every data address gives the generic Data.CONTENT_TYPE, including phones, emails and
		// postals, where the real provider returns each kind's own type such as
		// Phone.CONTENT_TYPE.
		return ContactsContract.Data.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert, like delete and update below, always throws here, while the real contacts
		// provider writes the rows.
		throw new UnsupportedOperationException("StubContactsProvider is read-only; use addContact/addData");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("StubContactsProvider is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("StubContactsProvider is read-only");
	}
}
