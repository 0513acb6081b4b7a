/*
 * Subclass of PerfIndictor that adds nothing beyond its serialization version id.
 */
package com.callaria.coredb.indictor.entity.impl;

import com.callaria.coredb.indictor.entity.PerfIndictor;

public class PerfIndictorExt extends PerfIndictor {

	private static final long serialVersionUID = 1L;
	
}
