/*
 * Keeps a process-wide map of CalendarData keyed by date text, created lazily on first getInstance
 * and emptied by clear.
 */
package com.dorroria.couplete.util;

import com.dorroria.couplete.models.CalendarData;

import java.util.HashMap;

import org.joda.time.DateTime;

public class CalendarCache {
	private static CalendarCache instance = null;
	private HashMap<String, CalendarData> hash;
	
	private CalendarCache() {
		hash = new HashMap<String, CalendarData>();
	}
	
	public static CalendarCache getInstance() {
		if(instance == null)
			instance = new CalendarCache();
		return instance;
	}
	
	public void clear() {
		if (hash != null) {
			hash.clear();
		}
	}
	
	public void setData(CalendarData calendar) {
		// The key is the date formatted with Utils.getSemiLongDateTimeFormatter, so dates with the
		// same formatted text share one entry, and a later setData replaces the earlier one.
		hash.put(calendar.date.toString(Utils.getSemiLongDateTimeFormatter()), calendar);
	}
	
	public CalendarData getData(DateTime date) {
		return hash.get(date.toString(Utils.getSemiLongDateTimeFormatter()));
	}
}
