/*
 * Holds one shared instance of each core-database service, so callers reach them through
 * getInstance instead of passing them around. The single instance is created eagerly when the
 * class loads, and the private constructor prevents any other. Every service field starts null and
 * is filled only by its setter, so each setter must run before the matching getter is used. The
 * class does no synchronization of its own.
 */
package com.callaria.coredb.logic;

import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.model.logic.ModelLogic;
import com.callaria.coredb.support.dynaform.form.logic.TempletViewConfFacade;

/**
 * 持有核心库各业务接口实例的单例
 */
public class CoreDBFactory {
	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static CoreDBFactory instance = new CoreDBFactory();

	private InstanceFacade instanceFacade;

	private TempletFacade templetFacade;

	private InstanceStorageManager storageManager;

	private ReferenceFacade referenceFacade;

	private TempletViewConfFacade templetViewConfFacade;

	private CIGroupFacade ciGroupFacade;

	private ModelLogic modelLogic;

	private IndictorFacade indictorFacade;

	public ReferenceFacade getReferenceFacade() {
		return referenceFacade;
	}

	public void setReferenceFacade(ReferenceFacade referenceFacade) {
		this.referenceFacade = referenceFacade;
	}

	public InstanceFacade getInstanceFacade() {
		return instanceFacade;
	}

	public InstanceStorageManager getStorageManager() {
		return storageManager;
	}

	public TempletFacade getTempletFacade() {
		return templetFacade;
	}

	public void setInstanceFacade(InstanceFacade instanceFacade) {
		this.instanceFacade = instanceFacade;
	}

	public void setStorageManager(InstanceStorageManager storageManager) {
		this.storageManager = storageManager;
	}

	public void setTempletFacade(TempletFacade templetFacade) {
		this.templetFacade = templetFacade;
	}

	private CoreDBFactory() {
	}

	/**
	 * Always returns the same object; its services are whatever the setters last stored.
	 */
	public static CoreDBFactory getInstance() {
		return instance;
	}

	public TempletViewConfFacade getTempletViewConfFacade() {
		return templetViewConfFacade;
	}

	public void setTempletViewConfFacade(
			TempletViewConfFacade templetViewConfFacade) {
		this.templetViewConfFacade = templetViewConfFacade;
	}

	public CIGroupFacade getCiGroupFacade() {
		return ciGroupFacade;
	}

	public void setCiGroupFacade(CIGroupFacade ciGroupFacade) {
		this.ciGroupFacade = ciGroupFacade;
	}

	public ModelLogic getModelLogic() {
		return modelLogic;
	}

	public void setModelLogic(ModelLogic modelLogic) {
		this.modelLogic = modelLogic;
	}

	public IndictorFacade getIndictorFacade() {
		return indictorFacade;
	}

	public void setIndictorFacade(IndictorFacade indictorFacade) {
		this.indictorFacade = indictorFacade;
	}

}
