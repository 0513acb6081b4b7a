/*
 * Declares insert, delete, update and query for ProcCIRelate links; insertRelate returns a
 * ProcCIRelate and deleteRelate returns a boolean.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.ProcCIRelate;

import java.util.List;

public interface ProcCIRelateDao {

	public ProcCIRelate insertRelate(ProcCIRelate relate);

	public boolean deleteRelate(ProcCIRelate relate);

	public void updateRelate(ProcCIRelate relate);

	public List<ProcCIRelate> queryRelate(ProcCIRelate relate);
	
}
