/*
 * Keeps one shared in-memory cache of schedules, created lazily by getInstance. setData indexes
 * each schedule under every day it spans, by id, and in a per-month list that splits multi-day
 * schedules into single-day copies. It also marks the month so isCached reports it. Anniversaries
 * and holidays are separate lists that are stored and returned as whole references.
 */
package com.dorroria.couplete.util;

import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.models.Schedule;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ScheduleCache {
	private static ScheduleCache instance = null;
	/**
	 * Maps a "yyyy-MM-dd" day key to the schedules on that day.
	 */
	private HashMap<String, ArrayList<Schedule>> dailyHash = new HashMap<>();
    /**
     * Holds the "yyyy-MM" months touched by setData; isCached checks only this map.
     */
    private HashMap<String, Boolean> monthlyHash = new HashMap<>();
    private HashMap<String, ArrayList<Schedule>> monthlyDataHash = new HashMap<>();
    private ArrayList<Anniversary> anniversaries = new ArrayList<>();
    private ArrayList<Schedule> holidayCache = new ArrayList<>();
    private HashMap<String, Schedule> scheduleHash = new HashMap<>();

	public static ScheduleCache getInstance() {
		if (instance == null) {
			instance = new ScheduleCache();
		}
		return instance;
	}

	private ScheduleCache() {}

	/**
	 * Empties the four hash indexes only; the anniversary and holiday lists keep their contents.
	 */
	public void clear() {
        if(monthlyHash != null) {
            monthlyHash.clear();
        }
		if(dailyHash != null) {
			dailyHash.clear();
		}
        if(monthlyDataHash != null) {
            monthlyDataHash.clear();
        }
        if(scheduleHash != null) {
            scheduleHash.clear();
        }
	}

	public void setData(DateTime date, Schedule data) {
        // Counts whole calendar days between start and end, so a schedule that starts and ends on
        // the same day gives 0 and one loop pass.
        int spanDays = Days.daysBetween(data.dateFrom.toDateMidnight(), data.dateTo.toDateMidnight()).getDays();
        for(int offset=0; offset<=spanDays; offset++) {
            // The offsets are added to the date argument, not to the schedule's own start.
            DateTime theDate = date.plusDays(offset);
            String key = theDate.toString("yyyy-MM-dd");
            String monthlyKey = theDate.toString("yyyy-MM");

            ArrayList<Schedule> datas = dailyHash.get(key);

            if(datas != null) {
                if(datas.contains(data)) {
                    // When a day's list already holds this schedule, the whole method returns at
                    // once, so later days and the monthly list are not updated.
                    return;
                } else {
                    datas.add(data);
                }
            } else {
                datas = new ArrayList<>();
                datas.add(data);
            }
            if(data.id != null) {
                scheduleHash.put(data.id, data);
            }

            dailyHash.put(key, datas);
            monthlyHash.put(monthlyKey, true);

            ArrayList<Schedule> monthlyData = monthlyDataHash.get(monthlyKey);
            if(monthlyData == null) {
                monthlyData = new ArrayList<>();
                monthlyDataHash.put(monthlyKey, monthlyData);
            }

            // For a schedule running from 10:00 on the 3rd to 15:00 on the 5th, dayCount is 2. The
            // copies are 3rd 10:00–23:59, 4th 00:00–23:59 and 5th 00:00–15:00. Only hour and
            // minute are changed; seconds are kept.
            if(!monthlyData.contains(data)) {
                int dayCount = Days.daysBetween(data.dateFrom.toDateMidnight(), data.dateTo.toDateMidnight()).getDays();
                boolean isMoreThanOneDay = dayCount != 0;

                if(!isMoreThanOneDay) {
                    monthlyData.add(data);
                } else {
                    // Split a multi-day schedule into one entry per day
                    for(int j = 0; j<=dayCount; j++) {
                        Schedule scheduleData = new Schedule(data);
                        DateTime day = data.dateFrom.plusDays(j);
                        int y = day.getYear();
                        int m = day.getMonthOfYear();
                        int d = day.getDayOfMonth();
                        if(j == 0) {
                            scheduleData.dateFrom = scheduleData.dateFrom.withDate(y, m, d);
                            scheduleData.dateTo = scheduleData.dateTo.withDate(y, m, d).withHourOfDay(23).withMinuteOfHour(59);
                        } else if(j == dayCount) {
                            scheduleData.dateFrom = scheduleData.dateFrom.withDate(y, m, d).withHourOfDay(0).withMinuteOfHour(0);
                            scheduleData.dateTo = scheduleData.dateTo.withDate(y, m, d);
                        } else {
                            scheduleData.dateFrom = scheduleData.dateFrom.withDate(y, m, d).withHourOfDay(0).withMinuteOfHour(0);
                            scheduleData.dateTo = scheduleData.dateTo.withDate(y, m, d).withHourOfDay(23).withMinuteOfHour(59);
                        }
                        monthlyData.add(scheduleData);
                    }
                }
            }
        }
	}

	/**
	 * Returns the live list for that day, or null when nothing was stored for it.
	 */
	public ArrayList<Schedule> getData(DateTime date) {
		String key = date.toString("yyyy-MM-dd");
		return dailyHash.get(key);
	}

    public Schedule getData(String id) { return scheduleHash.get(id); }

    /**
     * Replaces the month's list but does not mark the month in monthlyHash, so isCached stays
     * false unless setData has also covered that month.
     */
    public void setMonthlyData(DateTime date, ArrayList<Schedule> datas) {
        String key = date.toString("yyyy-MM");
        monthlyDataHash.put(key, datas);
    }

    public ArrayList<Schedule> getMonthlyData(DateTime date) {
        String key = date.toString("yyyy-MM");
        return monthlyDataHash.get(key);
    }

    public boolean isCached(DateTime date) {
        String key = date.toString("yyyy-MM");
        return monthlyHash.containsKey(key);
    }

    public ArrayList<Anniversary> getAnniversaries() {
        return anniversaries;
    }

    /**
     * Stores the given list reference itself, and getAnniversaries hands back that same list.
     */
    public void setAnniversaries(ArrayList<Anniversary> anniversaries) {
        this.anniversaries = anniversaries;
    }

    public ArrayList<Schedule> getHolidayCache() {
        return holidayCache;
    }

    public void setHolidayCache(ArrayList<Schedule> holidayCache) {
        this.holidayCache = holidayCache;
    }
}
