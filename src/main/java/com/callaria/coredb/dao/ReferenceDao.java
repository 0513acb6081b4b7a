/*
 * Declares access to reference data, to reference types (ReferType) and to ReferenceMapping
 * records. Reference reads take a ReferenceDataValue and come in plain and real forms, the real
 * form split further into R2N and N2R variants. insertReference returns a String, and
 * deleteReference and selectReferenceById each take a String reference id.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.impl.ReferenceMapping;

import java.util.List;

/**
 * 引用数据的DAO
 * <p>
 * <p>
 * 引用数据：指表示一个实例指向另一个实例的数据，保存在引用表中。
 */
public interface ReferenceDao {

	public String insertReference(ReferenceDataValue referenceDataValue);

	/**
	 * 根据引用ID获取引用数据的详细信息
	 */
	public List<ReferenceDataValue> selectReferenceById(String referenceId);

	public List<ReferenceDataValue> selectReference(ReferenceDataValue referenceDataValue);

	public List<ReferenceDataValue> selectRealReference(ReferenceDataValue referenceDataValue);

	public List<ReferenceDataValue> selectRealReferenceOfR2N(ReferenceDataValue referenceDataValue);

	public List<ReferenceDataValue> selectRealReferenceOfN2R(ReferenceDataValue referenceDataValue);

	public void deleteReference(String referenceId);

	public void deleteReference(ReferenceDataValue referenceDataValue);

	public void deleteRealReference(ReferenceDataValue referenceDataValue);

	/**
	 * 插入一个引用类型
	 */
	public void insertReferenceType(ReferType referType);

	/**
	 * 根据指定ID删除引用类型
	 */
	public void deleteReferenceType(String id);

	public List<ReferType> selectReferenceType(ReferType referType);

	/**
	 * 更新一个引用类型
	 */
	public void updateReferType(ReferType referType);

	/**
	 * Takes the same old and new instance id pair that updateReverseRefWhenInstIdChanged takes,
	 * and returns the matching ReferenceDataValue list.
	 */
	List<ReferenceDataValue> selectBadReverseReferenceAfterTransfer(String oldInstId, String newInstId);

	List<ReferenceMapping> selectReferenceMapping(ReferenceMapping mapping);

	void deleteReferenceMapping(ReferenceMapping mapping);

	/**
	 * Rewrites reverse references that still point at the old instance id to the new one.
	 */
	void updateReverseRefWhenInstIdChanged(String oldInstId, String newInstId);

}
