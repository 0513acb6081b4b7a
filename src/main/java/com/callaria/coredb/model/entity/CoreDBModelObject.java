/*
 * Bundles a snapshot of the model: the model version plus root templates, reference types,
 * business code types, state indicator types, performance indicator type groups and performance
 * indicator types. fromDB fills it by reading each part from its own service or facade.
 * getEmptyModelObject builds a version V0.0.0 object whose lists are all empty. The setters keep
 * the given lists by reference.
 */
package com.callaria.coredb.model.entity;

import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.internal.BizCodeMgrFacade;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.impl.service.PMDBModelServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CoreDBModelObject {
	private ModelVersion version;
	private List<Template> rootTemplets;
	private List<ReferType> referTypes;
	private List<BizCodeBean> bizCodeTypes;
	private List<StateIndicatorType> stateIndicatorTypes;
	private List<PerfIndicatorTypeGroup> perfIndicatorTypeGroups;
	private List<PerfIndicatorType> perfIndicatorTypes;
	public void setVersion(ModelVersion version) {
		this.version = version;
	}
	public ModelVersion getVersion() {
		return version;
	}
	public List<Template> getRootTemplets() {
		return rootTemplets;
	}
	public void setRootTemplets(List<Template> rootTemplets) {
		this.rootTemplets = rootTemplets;
	}
	public List<ReferType> getReferTypes() {
		return referTypes;
	}
	public void setReferTypes(List<ReferType> referTypes) {
		this.referTypes = referTypes;
	}
	public List<BizCodeBean> getBizCodeTypes() {
		return bizCodeTypes;
	}
	public void setBizCodeTypes(List<BizCodeBean> bizCodeTypes) {
		this.bizCodeTypes = bizCodeTypes;
	}
	public List<StateIndicatorType> getStateIndicatorTypes() {
		return stateIndicatorTypes;
	}
	public void setStateIndicatorTypes(List<StateIndicatorType> stateIndicatorTypes) {
		this.stateIndicatorTypes = stateIndicatorTypes;
	}

	public List<PerfIndicatorTypeGroup> getPerfIndicatorTypeGroups() {
		return perfIndicatorTypeGroups;
	}
	/**
	 * Takes an array, unlike the other list setters: null becomes an empty list; otherwise
	 * Arrays.asList gives a fixed-size list backed by the array, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public void setPerfIndicatorTypeGroups(PerfIndicatorTypeGroup[] perfIndicatorTypeGroups) {
		if(perfIndicatorTypeGroups==null){
			this.perfIndicatorTypeGroups = new ArrayList<PerfIndicatorTypeGroup>(0);
		}else{
			this.perfIndicatorTypeGroups = Arrays.asList(perfIndicatorTypeGroups);
		}
	}
	public List<PerfIndicatorType> getPerfIndicatorTypes() {
		return perfIndicatorTypes;
	}
	public void setPerfIndicatorTypes(List<PerfIndicatorType> perfIndicatorTypes) {
		this.perfIndicatorTypes = perfIndicatorTypes;
	}

	/**
	 * Reads the version first, then each part in turn; there is no exception handling, so a
	 * failure in any service ends the build with that exception.
	 */
	public static CoreDBModelObject fromDB(){
		ModelVersion version=CoreDBFactory.getInstance().getModelLogic().getModelVersion();
		CoreDBModelObject obj=new CoreDBModelObject();
		obj.setVersion(version);
		Template[] roots=CMDBModelServiceImpl.getDefault().getTemplateByRoot();
		// Arrays.asList makes this a fixed-size list, unlike the LinkedList used by
		// getEmptyModelObject.
		obj.setRootTemplets(Arrays.asList(roots));
		List<ReferType> referTypes = CoreDBFactory
				.getInstance().getReferenceFacade().getReferTypes();
		obj.setReferTypes(referTypes);
		// Business code types are read only when the module cache has an entry under this key;
		// otherwise the field stays null rather than an empty list.
		if(BizCodeMgrFacade.modulesCache.get("配置项管理")!=null){
			List<BizCodeBean> bizCodeTypes=((BizCodeMgrFacade.Module)BizCodeMgrFacade.modulesCache.get("配置项管理")).getTypes();
			obj.setBizCodeTypes(bizCodeTypes);
		}
		
		List<StateIndicatorType> stateIndicatorTypes=IndictorFacade.getInstance().getAllStateIndicatorType();
		obj.setStateIndicatorTypes(stateIndicatorTypes);
		PerfIndicatorTypeGroup[] groups = PMDBModelServiceImpl
				.getDefault().getPerfIndicatorTypeGroupByQuery(QueryRequest.ALL);
		obj.setPerfIndicatorTypeGroups(groups);
		List<PerfIndicatorType> perfIndicatorTypes=IndictorFacade.getInstance().getAllPerfIndicatorType();
		obj.setPerfIndicatorTypes(perfIndicatorTypes);

		return obj;
	}
	
	/**
	 * Every list is set empty. Passing null to setPerfIndicatorTypeGroups uses that setter's null
	 * branch to produce an empty list. The version prints as "V0.0.0".
	 */
	public static CoreDBModelObject getEmptyModelObject() {
		CoreDBModelObject emptyModelObject=new CoreDBModelObject();
		emptyModelObject.setVersion(new ModelVersion(0,0,0));
		emptyModelObject.setBizCodeTypes(new LinkedList<BizCodeBean>());
		emptyModelObject.setPerfIndicatorTypeGroups(null);
		emptyModelObject.setPerfIndicatorTypes(new LinkedList<PerfIndicatorType>());
		emptyModelObject.setRootTemplets(new LinkedList<Template>());
		emptyModelObject.setStateIndicatorTypes(new LinkedList<StateIndicatorType>());
		emptyModelObject.setReferTypes(new LinkedList<ReferType>());
		return emptyModelObject;
	}	
	
	
	
}
