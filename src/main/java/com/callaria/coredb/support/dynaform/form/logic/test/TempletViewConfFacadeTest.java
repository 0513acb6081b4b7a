/*
 * Exercises TempletViewConfFacade against one fixed templet view configuration id, taking both
 * facades from the shared TestContext singleton. Most methods pair a change with its reverse (add
 * then delete, set then restore, delete then re-insert) so the stored configuration ends roughly
 * as it began; the load methods only assert a non-null result.
 */
package com.callaria.coredb.support.dynaform.form.logic.test;

import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.support.dynaform.form.logic.TempletViewConfFacade;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

import org.springframework.util.Assert;

public class TempletViewConfFacadeTest extends TestCase {
	private TempletViewConfFacade templetViewConfFacade = TestContext.getInstance().getTempletViewConfFacade();

	private TempletFacade templetFacade = TestContext.getInstance().getTempletFacade();
	
	/**
	 * The record is deleted and re-inserted from the object loaded at the start, so it ends with
	 * edit form "ccc" and without the two later updateEditForm values.
	 */
	public void TempletViewConfTest(){
		final TempletViewConf conf = templetViewConfFacade
				.loadTempletViewConf("81ff1f76-4586-480b-b287-ffc199c70492");
		conf.setEditForm("ccc");
		this.templetViewConfFacade.updateTempletViewConf(conf);
		
		this.templetViewConfFacade.updateEditForm("81ff1f76-4586-480b-b287-ffc199c70492", "ddd");
		this.templetViewConfFacade.updateEditForm("81ff1f76-4586-480b-b287-ffc199c70492", "view view");
		
		templetViewConfFacade.deleteTempletViewConf("81ff1f76-4586-480b-b287-ffc199c70492");
		templetViewConfFacade.insertTempletViewConf(conf);
	}

	/**
	 * The original query attribute is kept so the second update writes it back after the temporary
	 * value.
	 */
	public void updateExcludeForm() {
		TempletViewConf conf = this.templetViewConfFacade
				.loadTempletViewConf("81ff1f76-4586-480b-b287-ffc199c70492");
		String queryAttr = conf.getQueryAttr();
		conf.setQueryAttr("queryAttr");
		this.templetViewConfFacade.updateExcludeForm(conf);
		
		conf.setQueryAttr(queryAttr);
		this.templetViewConfFacade.updateExcludeForm(conf);
	}
	
	public void loadEditForm(){
		TempletViewConf conf = this.templetViewConfFacade
			.loadEditForm("81ff1f76-4586-480b-b287-ffc199c70492");
		// Spring's Assert.notNull throws IllegalArgumentException on null, which fails the test.
		Assert.notNull(conf);
	}

	public void loadViewForm(){
		TempletViewConf conf = this.templetViewConfFacade
			.loadViewForm("81ff1f76-4586-480b-b287-ffc199c70492");
		Assert.notNull(conf);
	}
	
	public void loadExcludeForm(){
		TempletViewConf conf = this.templetViewConfFacade
			.loadExcludeForm("81ff1f76-4586-480b-b287-ffc199c70492");
		Assert.notNull(conf);
	}
	
	public void isResListAttr(){
		// The returned flag is not checked; only a thrown exception fails here.
		this.templetViewConfFacade.isResListAttr("81ff1f76-4586-480b-b287-ffc199c70492", "IPAddr");
	}
	
	public void addResListAttr(){
		this.templetViewConfFacade.addResListAttr("81ff1f76-4586-480b-b287-ffc199c70492", "IPAddr");
		// Deleting right after adding leaves the attribute list as it was, provided IPAddr was not
		// listed before.
		this.templetViewConfFacade.delResListAttr("81ff1f76-4586-480b-b287-ffc199c70492", "IPAddr");
	}

	public void deepSearchForm(){
		// Loads by templet code rather than id, so a templet coded Router must exist.
		Templet templet = this.templetFacade.loadTempletByCode("Router");
		this.templetViewConfFacade.deepSearchForm(templet, true);
	}
	
	public void addQueryCondition(){
		this.templetViewConfFacade.addQueryCondition("81ff1f76-4586-480b-b287-ffc199c70492", "slotNum");
		this.templetViewConfFacade.delQueryCondition("81ff1f76-4586-480b-b287-ffc199c70492", "slotNum");
	}
	
	public void isQueryCondition(){
		this.templetViewConfFacade.isQueryCondition("81ff1f76-4586-480b-b287-ffc199c70492", "slotNum");
	}
}
