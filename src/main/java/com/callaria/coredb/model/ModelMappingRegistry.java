/*
 * Looks up ModelMapping entries by model unit class name, CoreDB object class name or element
 * name, over one list held in static fields. Constructing an instance replaces that list and marks
 * the registry ready. Each static lookup first calls checkInitialize, so a lookup before any
 * construction throws EnvironmentException. Each lookup scans the list in order, returns the field
 * of the first matching entry, and returns null when none match.
 */
package com.callaria.coredb.model;

import com.callaria.cmdb.api.error.EnvironmentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ModelMappingRegistry {
	private static boolean isInitialized;
	private static List<ModelMapping> mappings=new ArrayList<ModelMapping>();
	/**
	 * Writes the shared static fields, so each new instance replaces the mappings seen by every
	 * caller.
	 */
	public ModelMappingRegistry(List<ModelMapping> mappings){
		ModelMappingRegistry.mappings=mappings;
		isInitialized=true;
	}

	/**
	 * The argument is the receiver of equals, so a null name throws NullPointerException instead
	 * of returning null; the other lookups behave the same way.
	 */
	public static String getCoredbObjectClassNameByModelUnitClassName(String modelUnitClassName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(modelUnitClassName.equals(mapping.getModelUnitClassName())){
				return mapping.getCoredbObjectClassName();
			}
		}
		return null;
	}
	
	public static String getModelUnitUpgradeHandlerClassNameByModelUnitClassName(String modelUnitClassName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(modelUnitClassName.equals(mapping.getModelUnitClassName())){
				return mapping.getModelUnitUpgradeHandlerClassName();
			}
		}
		return null;
	}
	
	public static String getModelUnitClassNameByCoredbObjectClassName(String coredbObjectClassName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(coredbObjectClassName.equals(mapping.getCoredbObjectClassName())){
				return mapping.getModelUnitClassName();
			}
		}
		return null;
	}
	
	public static String getModelUnitClassNameByElementName(String elementName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(elementName.equals(mapping.getElementName())){
				return mapping.getModelUnitClassName();
			}
		}
		return null;
	}
	
	
	public static String getElementNameByModelUnitClassName(String typeName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(typeName.equals(mapping.getModelUnitClassName())){
				return mapping.getElementName();
			}
		}
		return null;
	}
	
	public static Map<String,String> getAttrMappingByModelUnitClassName(String modelUnitClassName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(modelUnitClassName.equals(mapping.getModelUnitClassName())){
				return mapping.getAttrMapping();
			}
		}
		return null;
	}

	public static KeyAttrs getKeyAttrsByModelUnitClassName(String modelUnitClassName){
		checkInitialize();
		for(ModelMapping mapping:mappings){
			if(modelUnitClassName.equals(mapping.getModelUnitClassName())){
				return mapping.getKeyAttrs();
			}
		}
		return null;
	}
	
	/**
	 * Returns a read-only view of the current list, so callers cannot add or remove entries
	 * through it.
	 */
	public static List<ModelMapping> getMappings(){
		checkInitialize();
		return Collections.unmodifiableList(mappings);
	}
	
	private static void checkInitialize(){
		if(!isInitialized){
			throw new EnvironmentException("请先实例化对象。");
		}
	}
	
}
