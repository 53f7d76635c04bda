/*
 * Keeps one statistic's running values for the current day, week, month and year plus an all-time
 * total. It also keeps the previous period's values and sample counts for averages. Values persist
 * through AppSettingsManager under keys prefixed "STAT_" plus the type name, and the constructor
 * restores them immediately. The date keys are not prefixed, so every statistic shares them.
 * Depending on the statistic, callers feed values through inc (sums), setMaxVal (maxima) or
 * addToAvgVal (running means), and call updateDate to roll periods over.
 */
package de.velravik.maptrip.statistics;

import de.velravik.settings.AppSettingsManager;

import java.util.Calendar;

public class MaptripStatistics {

	private MaptripStatsType statsType;

	public int dateDay;
	public int dateWeek;
	public int dateMonth;
	public int dateYear;

	public float day;
	public float week;
	public float month;
	public float year;
	public float total;

	/**
	 * Accumulated by inc alongside the other values but never cleared by period rollover; only
	 * reset() zeroes it.
	 */
	public float diff;
	public float tmp_diff;

	public float lday;
	public float lweek;
	public float lmonth;
	public float lyear;

	public int cnt_day;
	public int cnt_week;
	public int cnt_month;
	public int cnt_year;
	public int cnt_total;

	private String prefix;
	
	public MaptripStatistics(MaptripStatsType t) {
		prefix = "STAT_" + t;
		statsType = t;
		restore();
	}

	public MaptripStatsType getType(){
		return statsType;
	}

	/**
	 * Zero date fields mean unset, as after reset(), so the first call adopts the given date
	 * without a rollover. Each field is compared independently: moving from day 14 to day 15
	 * copies day into lday and zeroes day and cnt_day, leaving week untouched unless dweek also
	 * changed.
	 */
	public void updateDate(int dday, int dweek, int dmonth, int dyear) {
		boolean hasChanged = false;
		if (dateYear == 0) {
			dateYear = dyear;
		}
		if (dateMonth == 0) {
			dateMonth = dmonth;
		}
		if (dateWeek == 0) {
			dateWeek = dweek;
		}
		if (dateDay == 0) {
			dateDay = dday;
		}

		if (dyear != dateYear) {
			lyear = year;
			dateYear = dyear;
			year = 0;
			cnt_year = 0;
			hasChanged = true;
		}
		if (dmonth != dateMonth) {
			lmonth = month;
			dateMonth = dmonth;
			month = 0;
			cnt_month = 0;
			hasChanged = true;
		}
		if (dweek != dateWeek) {
			lweek = week;
			dateWeek = dweek;
			week = 0;
			cnt_week = 0;
			hasChanged = true;
		}
		if (dday != dateDay) {
			lday = day;
			dateDay = dday;
			day = 0;
			cnt_day = 0;
			hasChanged = true;
		}
		
		if (hasChanged) {
			save();
			saveLast();
			saveDate();
		}
	}

	/**
	 * Adds the value to every period and to the total, so the periods are sums since their last
	 * rollover.
	 */
	public void inc(float val) {
		diff += val;

		day += val;
		week += val;
		month += val;
		year += val;

		total += val;
	}

	/**
	 * Only ever raises values; a lower sample leaves them unchanged.
	 */
	public void setMaxVal(float val) {

		if (val > day) {
			day = val;
		}
		if (val > week) {
			week = val;
		}
		if (val > month) {
			month = val;
		}
		if (val > year) {
			year = val;
		}
		if (val > total) {
			total = val;
		}
	}

	/**
	 * Incremental mean, avg += (val - avg) / n, computed in double. Example: day 50 with cnt_day 1
	 * and val 80 gives cnt_day 2 and day 50 + 30 / 2 = 65.
	 */
	public void addToAvgVal(int val) {

		cnt_day++;
		day = (float) (day + (val - day) / (double) cnt_day);

		cnt_week++;
		week = (float) (week + (val - week) / (double) cnt_week);

		cnt_month++;
		month = (float) (month + (val - month) / (double) cnt_month);

		cnt_year++;
		year = (float) (year + (val - year) / (double) cnt_year);

		cnt_total++;
		total = (float) (total + (val - total) / (double) cnt_total);
	}

	private void saveLast() {
		AppSettingsManager am = AppSettingsManager.Instance();

		am.setFloat(prefix + "_lday", lday);
		am.setFloat(prefix + "_lweek", lweek);
		am.setFloat(prefix + "_lmonth", lmonth);
		am.setFloat(prefix + "_lyear", lyear);
	}

	/**
	 * Stores the fields of the current Calendar, not dateDay and the other instance fields, under
	 * keys shared by all statistics.
	 */
	private static void saveDate() {
		AppSettingsManager am = AppSettingsManager.Instance();
		Calendar cal = Calendar.getInstance();
		am.setInt("stats_day", cal.get(Calendar.DAY_OF_MONTH));
		am.setInt("stats_week", cal.get(Calendar.WEEK_OF_YEAR));
		am.setInt("stats_month", cal.get(Calendar.MONTH));
		am.setInt("stats_year", cal.get(Calendar.YEAR));
	}
	
	public void save() {
		AppSettingsManager am = AppSettingsManager.Instance();

		am.setFloat(prefix + "_diff", diff);

		am.setFloat(prefix + "_day", day);
		am.setFloat(prefix + "_week", week);
		am.setFloat(prefix + "_month", month);
		am.setFloat(prefix + "_year", year);
		am.setFloat(prefix + "_total", total);

		am.setInt(prefix + "_cnt_day", cnt_day);
		am.setInt(prefix + "_cnt_week", cnt_week);
		am.setInt(prefix + "_cnt_month", cnt_month);
		am.setInt(prefix + "_cnt_year", cnt_year);
		am.setInt(prefix + "_cnt_total", cnt_total);
	}

	/**
	 * Zeroing the dates makes the next updateDate adopt its date without a rollover. saveAll then
	 * persists the zeros, and saveDate writes today's date.
	 */
	public void reset() {

		day = 0;
		week = 0;
		month = 0;
		year = 0;
		total = 0;
		
		diff = 0;
		tmp_diff = 0;

		lday = 0;
		lweek = 0;
		lmonth = 0;
		lyear = 0;
		
		cnt_day = 0;
		cnt_week = 0;
		cnt_month = 0;
		cnt_year = 0;
		cnt_total = 0;
		
		dateDay = 0;
		dateWeek = 0;
		dateMonth = 0;
		dateYear = 0;
		
		saveAll();
	}
	
	public void saveAll(){
		save();
		saveLast();
		saveDate();
	}

	/**
	 * tmp_diff is not persisted. When no date was stored yet, the dates default to today, so a
	 * fresh install does not trigger an immediate rollover.
	 */
	public void restore() {
		AppSettingsManager am = AppSettingsManager.Instance();

		diff = am.getFloat(prefix + "_diff", 0);

		day = am.getFloat(prefix + "_day", 0);
		week = am.getFloat(prefix + "_week", 0);
		month = am.getFloat(prefix + "_month", 0);
		year = am.getFloat(prefix + "_year", 0);

		lday = am.getFloat(prefix + "_lday", 0);
		lweek = am.getFloat(prefix + "_lweek", 0);
		lmonth = am.getFloat(prefix + "_lmonth", 0);
		lyear = am.getFloat(prefix + "_lyear", 0);

		total = am.getFloat(prefix + "_total", 0);

		cnt_day = am.getInt(prefix + "_cnt_day", 0);
		cnt_week = am.getInt(prefix + "_cnt_week", 0);
		cnt_month = am.getInt(prefix + "_cnt_month", 0);
		cnt_year = am.getInt(prefix + "_cnt_year", 0);
		cnt_total = am.getInt(prefix + "_cnt_total", 0);

		Calendar cal = Calendar.getInstance();
		dateDay = am.getInt("stats_day", cal.get(Calendar.DAY_OF_MONTH));
		dateWeek = am.getInt("stats_week", cal.get(Calendar.WEEK_OF_YEAR));
		dateMonth = am.getInt("stats_month", cal.get(Calendar.MONTH));
		dateYear = am.getInt("stats_year", cal.get(Calendar.YEAR));
	}
}
