package com.welritro.customerkeeper;

/**
 * Puts a client's name parts in the order that the name display setting (Cfg.display) asks for.
 */
public class ContactOrder {

	/**
	 * "FirstLast" gives "Ann Lee" for "Ann", "Lee"; any other value gives "Lee Ann". A null part
	 * counts as "", and the space is dropped when a part is missing.
	 */
	public static String SortBy(String firstName, String lastName) {
		firstName = firstName == null ? "" : firstName;
		lastName = lastName == null ? "" : lastName;
		String name;
		if (Cfg.display.equals("FirstLast")) {
			name = firstName + " " + lastName;
		} else {
			name = lastName + " " + firstName;
		}
		return name.trim();
	}
}
