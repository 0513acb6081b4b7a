/*
 * Serializable base for Render implementations that gives each instance a logger named after its
 * runtime class.
 */
package com.callaria.coredb.render;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRender implements Serializable,Render{
	protected transient Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = 1L;
}
