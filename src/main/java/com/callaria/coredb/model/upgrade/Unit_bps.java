/*
 * Bit-per-second unit that can also convert into byte-per-second units.
 */
package com.callaria.coredb.model.upgrade;

class Unit_bps extends Unit {

	public Unit_bps(Unit[] all, long radix, String code, String name) {
		super(all, radix, code, name);
	}

	public Unit_bps(Unit[] all, long radix, String code) {
		super(all, radix, code);
	}

	public double to(Unit to, double value) {
		// 实现比特/秒 到 字节/秒的转换
		if (to.getAll() == Unit.ALL_B_s) {
			// Normalizes the value to bps first, divides by 8 to get B_s, then lets B_s convert
			// onward: 16 bps becomes 2 B_s.
			return Unit.B_s.to(to, to(Unit.bps, value) / 8);
		}
		return super.to(to, value);
	}
	
}
