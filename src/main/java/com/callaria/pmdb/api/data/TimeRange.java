/*
 * Describes a query period, either absolute, with fixed start and end dates, or relative, counted
 * back from now as value units of unit. Either way, granularity is the level of the data inside
 * the period. A relative range recomputes getStart and getEnd from the current clock on each call,
 * so the same instance yields different dates over time. equals treats any two snapshot ranges as
 * equal, and the constants give common periods.
 */
package com.callaria.pmdb.api.data;

import com.callaria.common.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间周期定义
 */
public class TimeRange implements Serializable {	
	/**性能快照*/
	public static final TimeRange TIME_SNAPSHOT = new TimeRange(TimeGranularity.SNAPSHOT, null, null);
	/**最近24小时，按小时*/
	public static final TimeRange HOUR_LAST24 = new TimeRange(TimeGranularity.HOUR, TimeGranularity.HOUR, 24, true);
	/**最近7天，按小时*/
	public static final TimeRange DAY_LAST7 = new TimeRange(TimeGranularity.HOUR, TimeGranularity.DAY, 7, true);
	/**今天，按小时*/
	public static final TimeRange DAY_TODAY = new TimeRange(TimeGranularity.HOUR, TimeGranularity.DAY, 1, true);
	/**昨日，按小时*/
	public static final TimeRange DAY_YESTERDAY = new TimeRange(TimeGranularity.HOUR, TimeGranularity.DAY, 1, false);
	/**上周，按天*/
	public static final TimeRange WEEK_LAST1 = new TimeRange(TimeGranularity.DAY, TimeGranularity.WEEK, 1, false);
	/**本周，按天*/
	public static final TimeRange WEEK_THIS = new TimeRange(TimeGranularity.DAY, TimeGranularity.WEEK, 1, true);
	/**上月，按天*/
	public static final TimeRange MONTH_LAST1 = new TimeRange(TimeGranularity.DAY, TimeGranularity.MONTH, 1, false);
	/**本月，按天*/
	public static final TimeRange MONTH_THIS = new TimeRange(TimeGranularity.DAY, TimeGranularity.MONTH, 1, true);
	/**去年，按天*/
	public static final TimeRange YEAR_LAST = new TimeRange(TimeGranularity.DAY, TimeGranularity.YEAR, 1, false);
	/**今年，按天*/
	public static final TimeRange YEAR_THIS = new TimeRange(TimeGranularity.DAY, TimeGranularity.YEAR, 1, true);
	/**
	 * Marks an absolute range in value; the relative constructor rejects values of 0 or less, so a
	 * relative range can never hold it.
	 */
	private static final int VALUE_ABSOLUTE = -1;
	private static final long serialVersionUID = 1L;
	private TimeGranularity granularity;
	private TimeGranularity unit;
	private Date start;
	private Date end;
	private int value;
	private boolean includeCurrent;

	/**
	 * 指定绝对时间的配置
	 * @param start 开始时间
	 * @param end 结束时间
	 */
	public TimeRange(TimeGranularity granularity, Date start, Date end) {
		// Only SNAPSHOT may have null dates, which TIME_SNAPSHOT relies on.
		if (granularity != TimeGranularity.SNAPSHOT && (start == null || end == null))
			throw new IllegalArgumentException("除性能快照的粒度外，start与end不能为null");
		this.granularity = granularity;
		this.start = start;
		this.end = end;
		this.value = VALUE_ABSOLUTE;
	}
	
	/**
	 * 指定相对时间的配置
	 * @param granularity 粒度
	 * @param unit 时间单位
	 * @param value 时间值
	 * @param includeCurrent 是否包括当前周期。如在小时级别下，true表示当前周期为包括当前时间为截至时间，为false表示截至时间为上一小时末
	 */
	public TimeRange(TimeGranularity granularity, TimeGranularity unit, int value, boolean includeCurrent) {
		// With includeCurrent true, value 1 means just the current unit, such as today for
		// DAY_TODAY.
		if (value <= 0)
			throw new IllegalArgumentException("时间值不能小于等于0");
		this.unit = unit;
		this.granularity = granularity;
		this.value = value;
		this.includeCurrent = includeCurrent;
	}
	
	public TimeGranularity getGranularity() {
		return granularity;
	}
	
	public boolean isAbsolute() {
		if (value == VALUE_ABSOLUTE)
			return true;
		else
			return false;
	}

	public Date getStart() {
		if (isAbsolute())
			return start;
		Calendar cal = GregorianCalendar.getInstance();
		// Aligns the start to the top of the hour; milliseconds keep their current value.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		switch(getUnit()) {
		case HOUR:
			// Relies on the lenient calendar to roll across days: for HOUR_LAST24 at 15:40 the
			// start value is 23, HOUR becomes 3 - 23 = -20 in the afternoon, which gives 16:00
			// yesterday, and getEnd gives 15:59:59 today.
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getStartValue());
			return cal.getTime();
		case DAY:
			// Midnight is set first, so HOUR then reads 0 in the morning and going back
			// startValue*24 hours lands on a midnight: DAY_LAST7 starts 6 days ago at 00:00,
			// DAY_YESTERDAY at yesterday's 00:00.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getStartValue() * 24);
			return cal.getTime();
		case WEEK:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			// Moves to the Sunday of the calendar week, whose placement follows the default
			// locale's first day of week, then goes back whole weeks.
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getStartValue() * 7 * 24);
			return cal.getTime();
		case MONTH: 
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// The calendar is lenient, so going back one month in January gives December of the
			// year before.
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - getStartValue());
			return cal.getTime();
		case YEAR:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - getStartValue());
			// Year is moved first, then DAY_OF_YEAR 1 gives 1 January of that year.
			cal.set(Calendar.DAY_OF_YEAR, 1);
			return cal.getTime();
		// Other units, such as REAL, throw here, and a null unit throws NullPointerException at
		// the switch.
		default: throw new RuntimeException("未实现的日期类型");
		}
	}	
	
	/**
	 * An end value of 0 ends the range in the current unit, and 1 ends it at the end of the
	 * previous unit.
	 */
	private int getEndValue() {
		if (isIncludeCurrent())
			return 0;
		else
			return 1;
	}
	
	/**
	 * With includeCurrent the current unit counts as one of the value units, so the start goes
	 * back only value - 1 units.
	 */
	private int getStartValue() {
		if (isIncludeCurrent())
			return value - 1;
		else
			return value;		
	}
	
	public Date getEnd() {
		if (isAbsolute())
			return end;
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		switch(getUnit()) {
		case HOUR: 
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getEndValue());
			return cal.getTime();
		case DAY:
			cal.set(Calendar.HOUR_OF_DAY, 23);
			// HOUR reads 11 in the afternoon after HOUR_OF_DAY 23, so for DAY_YESTERDAY 11 - 24 =
			// -13 rolls to 23:00 yesterday, giving 23:59:59.
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - (getEndValue() * 24));
			return cal.getTime();
		case WEEK:
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - (getEndValue() * 7 * 24));
			return cal.getTime();
		case MONTH: 
			cal.set(Calendar.HOUR_OF_DAY, 23);
			// The day is set to 1 before the month moves back, so the 31st of a month does not
			// overflow past a shorter month; then the day is set to that month's last day.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - getEndValue());
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			return cal.getTime();
		case YEAR: 
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - getEndValue());
			// Going to the last day of the year covers both 365-day and 366-day years.
			cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
			return cal.getTime();
		default: throw new RuntimeException("未实现的日期类型");
		}
	}
	
	
	public TimeGranularity getUnit() {
		return unit;
	}
	
	public boolean isIncludeCurrent() {
		return includeCurrent;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TimeRange))
			return false;
		TimeRange another = (TimeRange)obj;
		// Two snapshot ranges are equal whatever their dates or other fields.
		if (this.getGranularity().equals(TimeGranularity.SNAPSHOT) && another.getGranularity().equals(TimeGranularity.SNAPSHOT))
			return true;
		if (this.isAbsolute() != another.isAbsolute())
			return false;
		if (this.getGranularity() != another.getGranularity())
			return false;
		if (this.isAbsolute()) {
			// For absolute ranges getStart and getEnd return the stored dates unchanged.
			if (!this.getStart().equals(another.getStart()) || !this.getEnd().equals(another.getEnd()))
				return false;
		} else {
			if (this.unit != another.unit || this.value != another.value || this.includeCurrent != another.includeCurrent)
				return false;
		}
		return true;
	}
	
	public int hashCode() {
		// 绝对时间的配置没有时间单位
		return String.format("%d,%d,%b", unit == null ? -1 : unit.getCode(), value, includeCurrent).hashCode();
	}
	
	public String toString() {
		if (this.getGranularity() == TimeGranularity.SNAPSHOT)
			return String.format("%s粒度", this.getGranularity().getName());
		else if (isAbsolute())
			return String.format("%s~%s %s粒度", DateUtil.format(start), DateUtil.format(end), this.getGranularity());
		else {
			// For example, DAY_LAST7 prints "最近7天 小时粒度" and WEEK_LAST1 prints "前1周 天粒度", using
			// each granularity's name.
			if (isIncludeCurrent())
				return String.format("最近%d%s %s粒度", value, unit.getName(), this.getGranularity());
			else
				return String.format("前%d%s %s粒度", value, unit.getName(), this.getGranularity());			
		}
	}

	public static void main(String[] args) {
		// Prints an absolute range and then each relative constant's bounds as computed now, for
		// checking by eye.
		TimeRange abrange = new TimeRange(TimeGranularity.DAY, new Date(), new Date());
		System.out.println(String.format("%s", abrange));
		
		TimeRange range = new TimeRange(TimeGranularity.DAY, TimeGranularity.YEAR, 1, true);
		System.out.println(range.hashCode());
		System.out.println(String.format("%s, %s\t%s", range.getStart(), range.getEnd(), range));
		System.out.println(String.format("最近24小时：%s - %s\t%s", HOUR_LAST24.getStart(), HOUR_LAST24.getEnd(), HOUR_LAST24));
		System.out.println(String.format("最近7天：%s - %s\t%s", DAY_LAST7.getStart(), DAY_LAST7.getEnd(), DAY_LAST7));
		System.out.println(String.format("昨天：%s - %s\t%s", DAY_YESTERDAY.getStart(), DAY_YESTERDAY.getEnd(), DAY_YESTERDAY));
		System.out.println(String.format("今天：%s - %s\t%s", DAY_TODAY.getStart(), DAY_TODAY.getEnd(), DAY_TODAY));
		System.out.println(String.format("上周：%s - %s\t%s", WEEK_LAST1.getStart(), WEEK_LAST1.getEnd(), WEEK_LAST1));
		System.out.println(String.format("本周：%s - %s\t%s", WEEK_THIS.getStart(), WEEK_THIS.getEnd(), WEEK_THIS));
		System.out.println(String.format("上月：%s - %s\t%s", MONTH_LAST1.getStart(), MONTH_LAST1.getEnd(), MONTH_LAST1));
		System.out.println(String.format("本月：%s - %s\t%s", MONTH_THIS.getStart(), MONTH_THIS.getEnd(), MONTH_THIS));
		System.out.println(String.format("去年：%s - %s\t%s", YEAR_LAST.getStart(), YEAR_LAST.getEnd(), YEAR_LAST));		
		System.out.println(String.format("今年：%s - %s\t%s", YEAR_THIS.getStart(), YEAR_THIS.getEnd(), YEAR_THIS));
	}
}
