package com.callaria.coredb.model.upgrade;

/**
 * 计量单位。同一族的单位（如时间：毫秒、秒、分、时、天）共用一个数组，按从小到大排列，
 * radix为本单位与前一个（更小）单位的进制，族中第一个单位的radix为1。
 */
public class Unit {
	private static final Unit[] ALL_TIME = new Unit[5];
	/**
	 * Declared before the static block, so the millisecond takes slot 0; static initializers run
	 * in source order.
	 */
	public static final Unit ms = new Unit(ALL_TIME, 1, "ms", "毫秒");
	static {
		new Unit(ALL_TIME, 1000, "s", "秒");
		new Unit(ALL_TIME, 60, "m", "分");
		new Unit(ALL_TIME, 60, "h", "时");
		new Unit(ALL_TIME, 24, "d", "天");
	}

	public static final Unit[] ALL_bps = new Unit[5];
	public static final Unit bps = new Unit_bps(ALL_bps, 1, "bps");
	static {
		new Unit_bps(ALL_bps, 1000, "Kbps");
		new Unit_bps(ALL_bps, 1000, "Mbps");
		new Unit_bps(ALL_bps, 1000, "Gbps");
		new Unit_bps(ALL_bps, 1000, "Tbps");
	}

	public static final Unit[] ALL_B_s = new Unit[5];
	public static final Unit B_s = new Unit_B_s(ALL_B_s, 1, "B/s");
	static {
		new Unit_B_s(ALL_B_s, 1024, "KB/s");
		new Unit_B_s(ALL_B_s, 1024, "MB/s");
		new Unit_B_s(ALL_B_s, 1024, "GB/s");
		new Unit_B_s(ALL_B_s, 1024, "TB/s");
	}

	private Unit[] all;
	private int index;
	private long radix;
	private String code;
	private String name;

	/**
	 * The unit puts itself into the first free slot of its family array, so units must be
	 * created from the smallest to the largest.
	 */
	public Unit(Unit[] all, long radix, String code, String name) {
		// Takes the first null slot, so a family array is filled in creation order from index 0.
		int i = 0;
		while (i < all.length && all[i] != null)
			i++;
		if (i >= all.length)
			throw new IllegalStateException(String.format("单位[%s]所属的单位族已满", code));
		if (radix <= 0)
			throw new IllegalArgumentException(String.format("单位[%s]的进制[%d]必须大于0", code, radix));
		all[i] = this;
		this.all = all;
		this.index = i;
		this.radix = radix;
		this.code = code;
		this.name = name == null ? code : name;
	}

	public Unit(Unit[] all, long radix, String code) {
		this(all, radix, code, code);
	}

	public Unit[] getAll() {
		return all;
	}

	/**
	 * How many of the family's first unit make one of this unit, e.g. 60000 for a minute.
	 */
	private double base() {
		// The first unit's radix is skipped, so a family always has base 1 at index 0; an hour
		// gives 1000 * 60 * 60 = 3600000.
		double result = 1;
		for (int i = 1; i <= index; i++)
			result *= all[i].radix;
		return result;
	}

	/**
	 * 将本单位的值转换为目标单位的值
	 * 
	 * @param to
	 *            目标单位，须与本单位同族
	 * @param value
	 *            本单位的值
	 * @return 目标单位的值，例如 Unit.s.to(Unit.ms, 1.5) 为 1500
	 */
	public double to(Unit to, double value) {
		if (to.all != all)
			throw new IllegalArgumentException(String.format("单位[%s]无法转换为单位[%s]", code, to.code));
		// Example: a minute converted to seconds is 1 * 60000 / 1000 = 60.
		return value * base() / to.base();
	}

	/**
	 * 以最合适的单位格式化显示值：不足下一级单位时原样显示，如“500ms”；
	 * 不足第三级单位时保留一位小数，如“1.5s”；更大时逐级显示，如“1h2m3s”。
	 */
	public String formatPrefer(long value) {
		if (value < 0)
			return "-" + formatPrefer(-value);
		// The largest unit of the family that the value reaches at least once.
		int top = index;
		// A value below 1 of the next unit keeps top at this unit; the loop stops at the family's
		// last unit.
		while (top + 1 < all.length && to(all[top + 1], value) >= 1)
			top++;
		if (top == index)
			return value + code;
		// Example: 1500 ms reaches seconds but not minutes, giving "1.5s".
		if (top == index + 1)
			return String.format("%.1f%s", to(all[top], value), all[top].code);
		StringBuilder sb = new StringBuilder();
		long rest = value;
		// Whole amounts from the top unit down to the unit just above this one; zero parts are
		// left out and the remainder below that unit is dropped.
		for (int i = top; i > index; i--) {
			// Rounded because base() is a double; for hours over milliseconds this gives 3600000.
			long unitValue = (long) Math.round(all[i].base() / base());
			// Example: 3723000 ms yields 1h, then 2m, then 3s; the remaining milliseconds are not
			// shown.
			long amount = rest / unitValue;
			rest = rest % unitValue;
			if (amount > 0)
				sb.append(amount).append(all[i].code);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
