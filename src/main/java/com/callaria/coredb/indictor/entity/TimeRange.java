/*
 * Describes a query time window that is either absolute, holding fixed start and end dates, or
 * relative, holding a unit, a count and an includeCurrent flag and recomputing its bounds from the
 * current clock on every getStart or getEnd call. The value field set to VALUE_ABSOLUTE marks the
 * absolute form. For relative ranges, getStart and getEnd each take a step-back count from
 * includeCurrent, move the clock to the first or last second of the unit, and step back that many
 * units. equals, hashCode and toString branch on the same snapshot, absolute and relative split.
 */
package com.callaria.coredb.indictor.entity;

import com.callaria.common.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间范围
 * 
 */
public class TimeRange implements Serializable {
	/** 性能快照的时间范围 */
	public static final TimeRange TIME_SNAPSHOT = new TimeRange(TimeGranularity.SNAPSHOT, null, null);
	/** 最近24小时 */
	public static final TimeRange HOUR_LAST24 = new TimeRange(TimeGranularity.HOUR, TimeGranularity.HOUR, 24, true);
	/** 最近7天 */
	public static final TimeRange DAY_LAST7 = new TimeRange(TimeGranularity.HOUR, TimeGranularity.DAY, 7, true);
	/** 今天 */
	public static final TimeRange DAY_TODAY = new TimeRange(TimeGranularity.HOUR, TimeGranularity.DAY, 1, true);
	/** 昨天 */
	public static final TimeRange DAY_YESTERDAY = new TimeRange(TimeGranularity.HOUR, TimeGranularity.DAY, 1, false);
	/** 前一周 */
	public static final TimeRange WEEK_LAST1 = new TimeRange(TimeGranularity.DAY, TimeGranularity.WEEK, 1, false);
	/** 本周 */
	public static final TimeRange WEEK_THIS = new TimeRange(TimeGranularity.DAY, TimeGranularity.WEEK, 1, true);
	/** 前一月 */
	public static final TimeRange MONTH_LAST1 = new TimeRange(TimeGranularity.DAY, TimeGranularity.MONTH, 1, false);
	/** 本月 */
	public static final TimeRange MONTH_THIS = new TimeRange(TimeGranularity.DAY, TimeGranularity.MONTH, 1, true);
	/** 前一年 */
	public static final TimeRange YEAR_LAST = new TimeRange(TimeGranularity.DAY, TimeGranularity.YEAR, 1, false);
	/** 今年 */
	public static final TimeRange YEAR_THIS = new TimeRange(TimeGranularity.DAY, TimeGranularity.YEAR, 1, true);

	/**
	 * Marker kept in value for absolute ranges; the relative constructor only accepts values of at
	 * least 1, so the two forms cannot be confused.
	 */
	private static final int VALUE_ABSOLUTE = -1;
	private static final long serialVersionUID = 1L;
	
	// 采集粒度
	private TimeGranularity granularity;
	// 时间段的计量单位，
	// 比如当表示最近一年的数据时，时间段的计量单位就是“年”，相应的value就是1，end=today(),start = now()-unit*value
	private TimeGranularity unit;
	/**
	 * Only the absolute constructor fills start and end, and they may be null for SNAPSHOT;
	 * relative ranges leave them null and compute their bounds instead.
	 */
	private Date start;
	private Date end;
	private int value;
	private boolean includeCurrent;

	/**
	 * 按绝对时间范围构造
	 * 
	 * @param granularity 采集粒度
	 * @param start 起始时间
	 * @param end 结束时间
	 */
	public TimeRange(final TimeGranularity granularity, final Date start, final Date end) {
		// SNAPSHOT is the one granularity allowed without bounds, as TIME_SNAPSHOT uses; unit
		// stays null and includeCurrent false in this form.
		if (granularity != TimeGranularity.SNAPSHOT && (start == null || end == null))
			throw new IllegalArgumentException("除性能快照的粒度外，start与end不能为null");
		this.granularity = granularity;
		this.start = start;
		this.end = end;
		this.value = VALUE_ABSOLUTE;
	}

	/**
	 * 按相对时间范围构造
	 * 
	 * @param granularity 采集粒度
	 * @param unit 时间计量单位
	 * @param value 时间计量单位数量，必须大于0
	 * @param includeCurrent 是否包括当前时间所在的时间单位，为假时以上一个时间单位为终点
	 */
	public TimeRange(final TimeGranularity granularity, final TimeGranularity unit, final int value,
			final boolean includeCurrent) {
		// Rejecting 0 and negatives keeps value apart from VALUE_ABSOLUTE, which isAbsolute relies
		// on.
		if (value <= 0)
			throw new IllegalArgumentException("时间值不能小于等于0");
		this.unit = unit;
		this.granularity = granularity;
		this.value = value;
		this.includeCurrent = includeCurrent;
	}

	/**
	 * 获取采集粒度
	 */
	public TimeGranularity getGranularity() {
		return granularity;
	}
	
	/**
	 * 当前时间段是否为绝对时间段
	 */
	public boolean isAbsolute() {
		return this.value == VALUE_ABSOLUTE;
	}
	
	/**
	 * 获取起始时间
	 */
	public Date getStart() {
		if (isAbsolute())
			return this.start;
		else {
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			switch (this.getUnit()) {
			case HOUR:
				// Calendar.HOUR is the 12-hour field, and a lenient calendar rolls negative
				// results back through AM/PM and days: for HOUR_LAST24 at 14:30, HOUR is 2 PM, and
				// 2-23 = -21 gives 15:00:00 on the previous day.
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getStartValue());
				return cal.getTime();
			case DAY:
				// The get(HOUR) that follows recomputes the fields, so it reads 0 at midnight and
				// the shift is a plain count of hours; DAY_LAST7 steps back 6*24 hours, to 00:00
				// six days ago.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getStartValue() * 24);
				return cal.getTime();
			case WEEK:
				cal.set(Calendar.HOUR_OF_DAY, 0);
				// 1 is Calendar.SUNDAY, so weeks start on Sunday; getEnd uses 7,
				// Calendar.SATURDAY.
				cal.set(Calendar.DAY_OF_WEEK, 1);
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getStartValue() * 7 * 24);
				return cal.getTime();
			case MONTH:
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - getStartValue());
				return cal.getTime();
			case YEAR:
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - getStartValue());
				cal.set(Calendar.DAY_OF_YEAR, 1);
				return cal.getTime();
			default:
				throw new RuntimeException("未实现的日期类型");
			}
		}
	}
	
	/**
	 * Units to step back for the end: 0 ends in the current unit, 1 in the previous one, so
	 * DAY_YESTERDAY ends at 23:59:59 yesterday.
	 */
	private int getEndValue() {
		if (isIncludeCurrent())
			return 0;
		else
			return 1;
	}
	
	/**
	 * With includeCurrent, the current unit counts as one of value: DAY_LAST7 (7, true) starts 6
	 * days back, while DAY_YESTERDAY (1, false) starts 1 day back.
	 */
	private int getStartValue() {
		if (isIncludeCurrent())
			return value - 1;
		else
			return value;
	}
	
	/**
	 * 获取结束时间
	 */
	public Date getEnd() {
		if (isAbsolute())
			return this.end;
		else {
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			switch (this.getUnit()) {
			case HOUR:
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getEndValue());
				return cal.getTime();
			case DAY:
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getEndValue() * 24);
				return cal.getTime();
			case WEEK:
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.DAY_OF_WEEK, 7);
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getEndValue() * 7 * 24);
				return cal.getTime();
			case MONTH:
				cal.set(Calendar.HOUR_OF_DAY, 23);
				// Moving to day 1 before the month shift stops day overflow; on 31 March the date
				// becomes 1 February, not a rolled-over March date, and the next line then moves
				// to the month's last day, 28 or 29.
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - getEndValue());
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				return cal.getTime();
			case YEAR:
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - getEndValue());
				// getActualMaximum gives 365 or 366, so the end falls on 31 December of the
				// shifted year.
				cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
				return cal.getTime();
			default:
				throw new RuntimeException("未实现的日期类型");
			}
		}
	}

	/**
	 * 获取相对时间的时间单位。为Hour、Day、Week、Month或Year
	 */
	public TimeGranularity getUnit() {
		return unit;
	}

	public boolean isIncludeCurrent() {
		return includeCurrent;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TimeRange))
			return false;
		TimeRange another = (TimeRange) obj;
		// Any two snapshot ranges are equal, whatever their other fields.
		if (this.getGranularity().equals(TimeGranularity.SNAPSHOT) && another.getGranularity().equals(TimeGranularity.SNAPSHOT))
			return true; // 性能快照，始终相等
		if (this.isAbsolute() != another.isAbsolute() || this.getGranularity() != another.getGranularity())
			return false;
		// Absolute ranges compare their stored dates; relative ranges compare their defining
		// fields, not computed dates, so they stay equal as the clock moves.
		if (this.isAbsolute())
			return this.getStart().equals(another.getStart()) && this.getEnd().equals(another.getEnd());
		else
			return this.unit == another.unit && this.value == another.value && this.includeCurrent == another.includeCurrent;
	}

	/**
	 * Hashes only the unit code, value and includeCurrent; every absolute range yields
	 * "-1,-1,false", so all absolute ranges share one hash and only equals tells them apart.
	 */
	@Override
	public int hashCode() {
		// 绝对时间段没有时间单位
		return String.format("%d,%d,%b", unit == null ? -1 : unit.getCode(), value, includeCurrent).hashCode();
	}
	
	@Override
	public String toString() {
		if (this.getGranularity() == TimeGranularity.SNAPSHOT)
			return String.format("%s粒度", this.getGranularity().getName());
		else if (this.isAbsolute()) {
			return String.format("%s~%s %s粒度", DateUtil.format(start), DateUtil.format(end), this.getGranularity());
		} else {
			// 最近 is used when the current unit is included, 前 otherwise, matching getStartValue
			// and getEndValue.
			if (isIncludeCurrent())
				return String.format("最近%d%s %s粒度", value, unit.getName(), this.getGranularity());
			else
				return String.format("前%d%s %s粒度", value, unit.getName(), this.getGranularity());
		}
	}

	/**
	 * Prints an absolute sample range and the bounds each predefined constant computes from the
	 * current clock.
	 */
	public static void main(String[] args) {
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
