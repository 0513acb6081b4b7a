/*
 * Byte-per-second unit that can also convert into bit-per-second units.
 */
package com.callaria.coredb.model.upgrade;

class Unit_B_s extends Unit {

	public Unit_B_s(Unit[] all, long radix, String code, String name) {
		super(all, radix, code, name);
	}

	public Unit_B_s(Unit[] all, long radix, String code) {
		super(all, radix, code);
	}

	public double to(Unit to, double value) {
		// 实现字节/秒 到 比特/秒的转换
		if (to.getAll() == Unit.ALL_bps) {
			// Normalizes the value to B_s first, multiplies by 8 to get bps, then lets bps convert
			// onward: 2 B_s becomes 16 bps.
			return Unit.bps.to(to, to(Unit.B_s, value) * 8);
		}
		return super.to(to, value);
	}
	
}
