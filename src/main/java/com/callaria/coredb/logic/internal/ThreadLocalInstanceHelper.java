/*
 * Caches one audited and one real-time instance per thread through ThreadLocalInstance, reloading
 * through the instance facade on a miss.
 */
package com.callaria.coredb.logic.internal;

import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ThreadLocalInstance;
import com.callaria.coredb.logic.CoreDBFactory;

/**
 * 在线程本地保存最近加载的实例，同一实例重复加载时避免重复查询。
 */
public class ThreadLocalInstanceHelper {
	
	public static Instance loadInstanceInThreadLocal(String instanceId) {
		Instance instance = ThreadLocalInstance.getInstance();
		// A cache hit needs a non-null cached id equal to instanceId. Any miss reloads the
		// instance and overwrites the slot with the facade's result, so the next lookup compares
		// against that result.
		if(instance==null||instance.getId()==null||!instance.getId().equals(instanceId)){
				instance = CoreDBFactory.getInstance().getInstanceFacade()
						.loadInstance(instanceId);
				ThreadLocalInstance.setInstance(instance);
		}
		return instance;
	}

	public static Instance loadRealInstanceInThreadLocal(String instanceId) {
		Instance realInstance = ThreadLocalInstance.getRealInstance();
		if(realInstance==null||realInstance.getId()==null||!realInstance.getId().equals(instanceId)){
			realInstance = CoreDBFactory.getInstance().getInstanceFacade()
				.loadRealInstance(instanceId);
		    ThreadLocalInstance.setRealInstance(realInstance);
		}
		return realInstance;
	}
}
