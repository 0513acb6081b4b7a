/*
 * Subclass that adds no behaviour; constructing it also sets PMDBModelServiceImpl's default
 * instance.
 */
package com.callaria.pmdb.impl.service;

import com.callaria.coredb.indictor.logic.IndictorFacade;

public class PMDBModelServiceCacheImpl extends PMDBModelServiceImpl {

	public PMDBModelServiceCacheImpl(IndictorFacade indictorFacade) {
		super(indictorFacade);
	}

}
