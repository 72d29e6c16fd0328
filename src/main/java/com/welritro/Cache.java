package com.welritro;

import com.welritro.customerkeeper.enter.Upcoming;

import java.util.List;

/**
 * Lists kept between screens: the upcoming and the past rows, loaded on first use and reloaded
 * when the list fragments are asked to refresh.
 */
public class Cache {

	public static List<Upcoming> Upcomings = null;
	public static List<Upcoming> Pasts = null;
}
