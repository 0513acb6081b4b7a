/*
 * Declares storage for InstanceSource records, with hasObjSourceTbl reporting whether their table
 * is present. deleteObjectSource and countObjectSource return an int, and select and count take
 * the same search object.
 */
package com.callaria.coredb.dao;

import com.callaria.cmdb.api.data.InstanceSource;

import java.util.List;

public interface InstanceSourceDao {

	public boolean hasObjSourceTbl();

	public void insertObjectSource(InstanceSource instanceSource);

	public int deleteObjectSource(InstanceSource instanceSource);

	public List<InstanceSource> selectObjectSource(InstanceSource instanceSourceForSearch);

	public int countObjectSource(InstanceSource instanceSourceForSearch);

	public void updateTime(InstanceSource instanceSource);

}
