package com.callaria.coredb.dao;

import com.callaria.coredb.entity.Templet;

import java.util.List;

/**
 * 模板DAO
 */
public interface TempletDao {

	void insertTemplet(Templet templet);

	void updateTemplet(Templet templet);

	/**
	 * Rewrites the paths of templets under the old parent path, limited to one templet class.
	 */
	void bathUpdateTempletPath(String oldParentPath, String newParentPath, String templetClassId);

	List<Templet> selectTemplet(Templet templet);

	List<Templet> selectChildTemplets(String id);
	/**
	 * Returns all descendants of the templet, while selectChildTemplets returns only direct
	 * children.
	 */
	List<Templet> selectAllSubTemplets(String id);

	void deleteTemplet(String id);

	Templet loadTemplet(String id);

	/**
	 * Returns the next value of the named sequence.
	 */
	int getNextSeqVal(String seqName);

	List<Templet> getRootTemplets();

}
