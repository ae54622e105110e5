/*
 * Sorts schedules in ascending order of their dateFrom start values.
 */
package com.dorroria.couplete.util;

import com.dorroria.couplete.models.Schedule;

import java.util.Comparator;

public class ScheduleComparator implements Comparator<Schedule> {
	@Override
	public int compare(Schedule s1, Schedule s2) {
		return s1.dateFrom.compareTo(s2.dateFrom);
	}
}
