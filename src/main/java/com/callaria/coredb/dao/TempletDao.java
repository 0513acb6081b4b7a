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
	 * Rewrites the old templet code to the new one in the paths of templets under the start path.
	 */
	void bathUpdateTempletPath(String startPath, String oldTempletCode, String newTempletCode);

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
	 * Returns the next value of the templet's sequence.
	 */
	int getNextSeqVal(String templetId);

	List<Templet> getRootTemplets();

}
