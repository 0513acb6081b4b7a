/*
 * Exposes indicator types, type groups, template bindings and stored indicator values through one
 * entry point, handing each call to one of four DAOs injected through setters. The first instance
 * constructed becomes a process-wide singleton reached through getInstance, and the DAO setters
 * must run before any delegating method is used. Saving a performance group first resolves the
 * CMDB instance and its resource object id, then writes under a shared lock, silently drops one
 * kind of SQL failure, and publishes a change event. Saving a state indicator publishes or
 * collects an event only when the stored value actually changed.
 */
package com.callaria.coredb.indictor.logic;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.coredb.indictor.dao.ResClassIndictorDao;
import com.callaria.coredb.indictor.dao.ResIndictorDao;
import com.callaria.coredb.indictor.dao.ResIndictorGroupDao;
import com.callaria.coredb.indictor.dao.ResIndictorTypeDao;
import com.callaria.coredb.indictor.entity.SaveStateResult;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.event.PerfChangedEvent;
import com.callaria.pmdb.api.event.StateChangedEvent;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;
import com.callaria.pmdb.impl.entity.PerfIndicatorExt;
import com.callaria.pmdb.impl.entity.PerfIndicatorGroupExt;
import com.callaria.pmdb.impl.entity.PerfIndicatorTypeGroupExt;
import com.callaria.pmdb.impl.entity.StateIndicatorExt;
import com.callaria.pmdb.impl.entity.StateIndicatorHistoryExt;
import com.callaria.pmdb.impl.logic.EventPublisher;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 性能指标和状态指标服务接口
 * 
 */
public class IndictorFacade {
	private static final transient Log logger = LogFactory.getLog(IndictorFacade.class);
	/**
	 * Only the first constructor call sets this, so later instances, even ones with their own
	 * DAOs, are never returned by getInstance.
	 */
	static IndictorFacade instance;
	   
	/**
	 * A string literal is interned, so any code that synchronizes on the literal "perf" shares
	 * this monitor with savePerfIndicatorGroup.
	 */
	private static String perflock = "perf";
	
	public IndictorFacade() {
		if (instance == null) 
			instance = this;
	}
	
	/**
	 * Throws until at least one IndictorFacade has been constructed, so callers such as
	 * IndictorGroupInitialization depend on that ordering.
	 */
	public static IndictorFacade getInstance() {
		if (instance == null) 
			throw new EnvironmentException("IndicatorFacade必须进行初始化");
		return instance;
	}
	
	/**
	 * All four DAOs start null; calling a delegating method before its setter has run ends in a
	 * NullPointerException.
	 */
	private ResIndictorTypeDao resIndictorTypeDao = null;
	private ResIndictorGroupDao resIndictorGroupDao = null;
	private ResClassIndictorDao resClassIndictorDao = null;
	private ResIndictorDao resIndictorDao = null;
	
	/**
	 * @param resIndictorDao the resIndictorDao to set
	 */
	public void setResIndictorDao(ResIndictorDao resIndictorDao) {
		this.resIndictorDao = resIndictorDao;
	}

	/**
	 * @param resClassIndictorDao the resClassIndictorDao to set
	 */
	public void setResClassIndictorDao(ResClassIndictorDao resClassIndictorDao) {
		this.resClassIndictorDao = resClassIndictorDao;
	}

	/**
	 * @param resIndictorGroupDao the resIndictorGroupDao to set
	 */
	public void setResIndictorGroupDao(ResIndictorGroupDao resIndictorGroupDao) {
		this.resIndictorGroupDao = resIndictorGroupDao;
	}
	

	/**
	 * @param resIndictorTypeDao the resIndictorTypeDao to set
	 */
	public void setResIndictorTypeDao(ResIndictorTypeDao resIndictorTypeDao) {
		this.resIndictorTypeDao = resIndictorTypeDao;
	}

	public PerfIndicatorTypeGroup getPerfIndicatorTypeGroup( String groupId ) {
		return resIndictorGroupDao.selectPerfIndicatorTypeGroup( groupId ); 
	}
	
	public StateIndicatorType getStateIndicatorType( int typeId ) {
		return resIndictorTypeDao.selectStateIndicatorType( typeId );
	}
	
	/**
	 * Always returns true; a DAO failure reaches the caller as an exception rather than as false,
	 * and the same holds for the other boolean-returning delegates.
	 */
	public boolean removeStateIndicatorTypeFromTemplet( String templetId, int typeId ) {
		resClassIndictorDao.deleteStateIndicatorGroupFromTemplet( templetId, typeId );
		return true;
	}
	
	public boolean removePerfIndicatorTypeGroupFromTemplet( String templetId, String groupId ) {
		resClassIndictorDao.deletePerfIndicatorGroupFromTemplet( templetId, groupId );
		return true;
	}
	
	public void addStateIndicatorTypeToTemplet( String templetId, int typeId ) {
		resClassIndictorDao.insertStateIndicatorGroupToTemplet(templetId, typeId );
	}
	
	public void addPerfIndicatorTypeGroupToTemplet( String templetId, String groupId ) {
		resClassIndictorDao.insertPerfIndicatorGroupToTemplet(templetId, groupId );
	}
	
	public boolean removePerfIndicatorTypeFromGroup( String groupId, int typeId ) {
		resIndictorGroupDao.deletePerfIndicatorTypeFromGroup( groupId, typeId );
		return true;
	}
	public boolean removePerfIndicatorTypeFromGroup( String groupId, List<Integer> typeIds ) {
		resIndictorGroupDao.deletePerfIndicatorTypeFromGroup(groupId, typeIds );
		return true;
	}
	
	/**
	 * Returns the same object that was passed in, not a copy read back from storage.
	 */
	public StateIndicatorType addStateIndicatorType( StateIndicatorType type ) {
		resIndictorTypeDao.insertStateIndicatorType( type );
		return type;
	}
	
	public boolean updateStateIndicatorType( StateIndicatorType type ) {
		resIndictorTypeDao.updateStateIndicatorType( type );
		return true;
	}
	
	public boolean deleteStateIndicatorType( int typeId ) {
		resIndictorTypeDao.deleteIndicatorType( typeId );
		return true;
	}
	
	public PerfIndicatorType addPerfIndicatorType( PerfIndicatorType type ) {
		resIndictorTypeDao.insertPerfIndicatorType( type );
		return type;
	}
	
	public boolean updatePerfIndicatorType( PerfIndicatorType type ) {
		// The stored type is read before the update so that its old code can be compared; reading
		// it afterwards would always match and no column would ever be renamed. Example: code
		// "cpu" changed to "cpu_usage" calls renameColumn with the old and new types.
		PerfIndicatorType oldPerfIndicatorType = getPerfIndicatorType(type.getId());
		resIndictorTypeDao.updatePerfIndicatorType( type );
		if (!oldPerfIndicatorType.getCode().equals(type.getCode())) {
			resIndictorGroupDao.renameColumn(null, oldPerfIndicatorType, type);
		}
		return true;
	}
	
	public boolean deletePerfIndicatorType( int typeId ) {
		resIndictorTypeDao.deleteIndicatorType( typeId );
		return true;
	}
	
	public void addPerfIndicatorTypeGroup( PerfIndicatorTypeGroup indicatorGroup ) {
		resIndictorGroupDao.insertPerfIndicatorTypeGroup( indicatorGroup );
	}
	
	public boolean updatePerfIndicatorTypeGroup( PerfIndicatorTypeGroup perfIndicatorTypeGroup ) {
		// As with types, the old group is fetched before updating so a changed code leads
		// renameTable to receive both the old and the new group.
		PerfIndicatorTypeGroup oldGroup = getPerfIndicatorTypeGroup(perfIndicatorTypeGroup.getId());
		resIndictorGroupDao.updatePerfIndicatorTypeGroup( perfIndicatorTypeGroup );
		if (!oldGroup.getCode().equals(perfIndicatorTypeGroup.getCode())) {
			resIndictorGroupDao.renameTable(null, oldGroup, perfIndicatorTypeGroup);
		}
		return true;
	}
	
	public boolean deletePerfIndicatorTypeGroup( String groupId ) {
		resIndictorGroupDao.deletePerfIndicatorTypeGroup( groupId );
		return true;
	}
	
	/**
	 * Always returns null; the result carries no information.
	 */
	public Object addPerfIndicatorTypeToGroup( String groupId, int typeId ) {
		resIndictorGroupDao.insertPerfIndicatorTypeToGroup( groupId, typeId );
		return null;
	}
	
	public Object addPerfIndicatorTypeToGroup( String groupId, List<Integer> typeIds ) {
		resIndictorGroupDao.insertPerfIndicatorTypeToGroup( groupId, typeIds );
		return null;
	}
	
	public PerfIndicatorType getPerfIndicatorType( int typeId ) {
		return resIndictorTypeDao.selectPerfIndicatorType( typeId ); 
	}
	
	
	public StateIndicatorType[] getTempletStateIndicatorType( String templetId ) {
		return resClassIndictorDao.selectTempletStateIndicatorType( templetId );
	}
	
	public PerfIndicatorTypeGroup[] getTempletPerfIndicatorTypeGroup( String templetId ) {
		return resClassIndictorDao.selectTempletPerfIndicatorTypeGroup( templetId );
	}
	
	public PerfIndicatorType[] getPerfIndicatorTypeGroupDetail( String groupId ) {
		return resIndictorGroupDao.selectPerfIndicatorTypes( groupId );
	}
	
	/**
	 * 在此类中前端和后端性能指标的都为key value的形式，故在此类中PerfIndicatorGroup.id 可以为null，但必须instanceId groupCode不为null
	 */
	public void savePerfIndicatorGroup( PerfIndicatorGroup group, PerfIndicatorTypeGroup typeGroup, PerfIndicatorType[] typeGroupDetail ) {
		// The instance is looked up first because its template code goes into the change event
		// published at the end.
		CMDBDataClient client = CMDBDataClient.getDefault();
		Instance inst = client.checkInstanceById(GlobalDataRegion.INSTANCE, group.getInstanceId());
		// A result of -1 means no resource object for this instance: the method returns without
		// saving and without publishing any event.
		int resObjId = resIndictorDao.getResObjectId(group.getInstanceId());
		if (resObjId == -1)
			return;
		
		PerfIndicatorGroupExt extGroup = new PerfIndicatorGroupExt(resObjId, group);
		try {
			// Serializes every performance group write in the process on the shared perflock
			// monitor.
			synchronized(perflock) { 
				resIndictorDao.savePerfIndicatorGroup(extGroup, typeGroup, typeGroupDetail);
			}
		} catch(Exception err) {
			// Only an exception wrapping an SQLException whose message contains "UK_RES_P_" is
			// swallowed with a debug log; no cause, a non-SQL cause, or any other SQL message is
			// rethrown as EnvironmentException.
			if (err.getCause() == null) {
				throw new EnvironmentException("性能指标保存失败，将放弃此指标保存：" + err.getMessage(), err);
			}
			if (!(err.getCause() instanceof SQLException)) {
				throw new EnvironmentException("性能指标保存失败，将放弃此指标保存：" + err.getMessage(), err);
			}
			SQLException sqlErr = (SQLException) err.getCause();
			// 唯一约束冲突表示相同时间点的指标已保存过，仅记录调试日志
			if (!sqlErr.getMessage().contains("UK_RES_P_")) 
				throw new EnvironmentException("性能指标保存失败，将放弃此指标保存：" + err.getMessage(), err);
			if (logger.isDebugEnabled()) 
				logger.debug(String.format("性能指标保存失败，将放弃此指标保存：此CI[%s]已经保存过相同时间点[%s]的性能指标[%s]", group.getInstanceId(), group.getSampleTime(), group.getGroupCode()), err.getCause());
		}
		// The event is also sent after a swallowed constraint failure, as long as the group holds
		// at least one entry; an empty group publishes nothing.
		if (group.size() > 0)
			EventPublisher.getDefault().sendEvent( new PerfChangedEvent( ObjectChangedType.UPDATED, group.getSampleTime(), inst.getTemplateCode(), group.getGroupCode(), group.getInstanceId()));
	}
	
	/**
	 * The type code is resolved to a stored type first; an unknown code throws
	 * ObjectNotFoundException before anything is written.
	 */
	public boolean saveStateIndicator(StateIndicator indictor, List<StateChangedEvent> events) {
		CMDBDataClient client = CMDBDataClient.getDefault();
		Instance inst = client.checkInstanceById(GlobalDataRegion.INSTANCE, indictor.getInstanceId());
		StateIndicatorType type = getStateIndicatorTypeByCode(indictor.getTypeCode());
		if (type == null)
			throw ObjectNotFoundException.createIndicatorNotFound(indictor.getTypeCode());
		StateIndicatorExt extIndicator = new StateIndicatorExt(type.getId(), inst.getIdInt(), indictor);
		SaveStateResult result = resIndictorDao.saveInstanceStateIndicator(extIndicator);
		// Only a changed value yields an event, carrying both the previous value from the DAO
		// result and the new value.
		if (result.isChanged()) {
			StateChangedEvent event = new StateChangedEvent( ObjectChangedType.UPDATED, indictor.getSampleTime(), inst.getTemplateCode(), indictor.getTypeCode(), indictor.getInstanceId(), result.getOldValue(), indictor.getValue());
			// With a null list the event is sent at once; otherwise it is appended so the caller
			// can send a batch later.
			if (events == null) {
				EventPublisher.getDefault().sendEvent(event);
			} else {
				events.add(event);
			}
		}
				
		// Returns whether the stored value changed, matching whether an event was produced.
		return result.isChanged();
	}
	
	public  StateIndicatorHistoryExt[] getInstanceStateIndicator(String instanceId, int indictorTypeId, TimeRange time) {
		return resIndictorDao.getInstanceStateIndicator(instanceId, indictorTypeId, time);
	}
	
	/**
	 * 获取性能指标key value的形式
	 */
	public PerfIndicatorExt[] getInstancePerfIndicator(String instanceId, String groupId, int indictorTypeId, TimeRange time) {
		return resIndictorDao.getInstancePerfIndicator(instanceId, groupId, indictorTypeId, time);
	}
	
	public PerfIndicatorGroup[] getInstancePerfIndicatorGroup(String instanceId,
			PerfIndicatorTypeGroup typeGroup, PerfIndicatorType[] typeGroupDetail,
			TimeRange time
			) {
		return resIndictorDao.getInstancePerfIndicatorGroup(instanceId, typeGroup, typeGroupDetail, time);
	}
	
	public PerfIndicatorTypeGroup getPerfIndicatorTypeGroupByCode(
			String groupCode) {
		return resIndictorGroupDao.selectPerfIndicatorTypeGroupByCode(groupCode); 
	}
	
	public StateIndicatorType getStateIndicatorTypeByCode( String typeCode) {
		return resIndictorTypeDao.selectStateIndicatorTypeByCode(typeCode); 
	}
	
	public PerfIndicatorType getPerfIndicatorTypeByCode(
			String typeCode) {
		return resIndictorTypeDao.selectPerfIndicatorTypeByCode(typeCode); 
	}
	
	public List<PerfIndicatorTypeGroupExt> getAllPerfIndicatorTypeGroup() {
		return resIndictorGroupDao.selectAllPerfIndicatorTypeGroup(); 
	}

	public StateIndicatorTypeDictItem[] getStateIndicatorTypeDict( int typeId ) {
		return resIndictorTypeDao.getIndicatorDictByType(typeId);
	}
	
	public void insertStateIndicatorTypeDict(StateIndicatorTypeDictItem stateDictEntry) {
		resIndictorTypeDao.insertIndicatorDict(stateDictEntry);
	}
	
	public void updateStateIndicatorTypeDict(StateIndicatorTypeDictItem stateDictEntry) {
		resIndictorTypeDao.updateIndicatorDict(stateDictEntry);
	}

	public void deleteStateIndicatorTypeDict(StateIndicatorTypeDictItem stateDictEntry) {
		resIndictorTypeDao.deleteIndicatorDict(stateDictEntry);
	}
	
	public List<StateIndicatorType> getAllStateIndicatorType() {
		return resIndictorTypeDao.selectAllStateIndicatorType(); 
	}
	
	public List<PerfIndicatorType> getAllPerfIndicatorType() {
		return resIndictorTypeDao.selectAllPerfIndicatorType(); 
	}
	
	/**
	 * The condition and order strings are passed to the DAO unchanged.
	 */
	public PerfIndicatorTypeGroup[] getPerfIndicatorTypeGroup( String condition, String orderBy) {
		return resIndictorGroupDao.selectPerfIndicatorTypeGroup( condition, orderBy );
	}
	
	public StateIndicatorType[] getStateIndicatorType( String condition, String orderBy) {
		return resIndictorTypeDao.selectStateIndicatorType( condition, orderBy );
	}
	
	public PerfIndicatorType[] getPerfIndicatorType( String condition, String orderBy) {
		return resIndictorTypeDao.selectPerfIndicatorType( condition, orderBy );
	}
}
