/*
 * Runs timing and smoke checks against the template cache facade, which it obtains from the
 * CoreDBCacheMgr singleton. The static block touches TestContext when the class loads, before any
 * test method runs. suite() builds the suite from an explicit list of method names. None of the
 * methods assert anything, so a test fails only if a call throws.
 */
package com.callaria.coredb.cache.test;

import com.callaria.coredb.cache.logic.TempletCacheFacade;
import com.callaria.coredb.cache.manager.CoreDBCacheMgr;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.test.TestContext;

import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * TempletCacheFacade测试用例
 */
public class TempletCacheFacadeTest extends TestCase{
	static{
		// Runs once when the class loads, before suite() creates any test instance or any method
		// reaches getTempletCacheFacade.
		TestContext.getInstance();
	}
	private TempletCacheFacade getTempletCacheFacade(){
		return CoreDBCacheMgr.getInstance().getTempletCacheFacade();
	}
	
	public static Test suite(){
		TestSuite suite = new TestSuite();
		// Each entry must match a public no-argument method name exactly, since TestCase runs the
		// method named by setName; these names do not start with "test", so JUnit 3's automatic
		// discovery would skip them.
		String[] names = {"getTempletByCodeTest", "getTempletByIdTest", "getTempletByPathTest",
				"getTempeltChildrenTest", "getRootTempletsTest", "getTempleChildrenAsHierarchyTest",
				"getAllChildrenTest", "getParentTempletTest"};
		for( String name : names ){
			TempletCacheFacadeTest t = new TempletCacheFacadeTest();
			t.setName(name);
			suite.addTest(t);
		}
		return suite;
	}
	
	//测试：根据模板编码获取模板
	public void getTempletByCodeTest(){
		System.out.println("begin..");
		long t1 = System.currentTimeMillis();
		// The printed figure is total milliseconds divided by count using integer division, so
		// 1000 calls taking 850 ms print 0; only average costs of at least 1 ms per call show up.
		int count = 1000;
		for( int i=0;i<count;i++){
			getTempletCacheFacade().getTempletByCode("Router");
		}
		long t2 = System.currentTimeMillis();
		System.out.println((t2-t1)/count);
	}
	
	//测试：根据模板ID获取模板
	public void getTempletByIdTest(){
		long t1 = System.currentTimeMillis();
		int count = 1000;
		for( int i=0;i<count;i++){
			getTempletCacheFacade().getTempletById("81ff1f76-4586-480b-b287-ffc199c70492");
		}
		long t2 = System.currentTimeMillis();
		System.out.println((t2-t1)/count);
	}
	
	//测试：根据模板路径获取模板
	public void getTempletByPathTest(){
		long t1 = System.currentTimeMillis();
		int count = 10000;
		for( int i=0;i<count;i++){
			getTempletCacheFacade().getTempletByPath("BaseDevice/NetDev/Router");
		}
		long t2 = System.currentTimeMillis();
		System.out.println((t2-t1)/count);
	}
	
	//测试：获取指定模板的子模板
	public void getTempeltChildrenTest(){
		Templet t = new Templet();
		// Covers edge inputs in turn: null, a templet with no code set, then real codes; the same
		// instance is reused by changing its code.
		getTempletCacheFacade().getChildren(null);
		getTempletCacheFacade().getChildren(t);		
		t.setCode("BaseDevice");
		getTempletCacheFacade().getChildren(t);		
		t.setCode("Object");
		getTempletCacheFacade().getChildren(t);
	}
	
	//测试：获取所有顶级模板
	public void getRootTempletsTest(){
		getTempletCacheFacade().getRootTemplets();
	}
	
	//测试：获取指定模板的子模板层次结构
	public void getTempleChildrenAsHierarchyTest(){
		Templet t = new Templet();		
		getTempletCacheFacade().getChildrenAsHierarchy(null);
		getTempletCacheFacade().getChildrenAsHierarchy(t);		
		t.setCode("BaseDevice");
		getTempletCacheFacade().getChildrenAsHierarchy(t);
	}
		
	//测试：获取指定模板下所有子模板
	public void getAllChildrenTest(){
		Templet t = new Templet();
		t.setCode("BaseDevice");
		List<Templet> list1 =  getTempletCacheFacade().getAllChildren(t);
		// list1 was already requested with code BaseDevice, so the loop prints that result; the
		// new code applies only to the later call.
		t.setCode("Object");
		for( Templet ty : list1 ){
			// String.valueOf turns a null name into "null", because passing null straight to the
			// StringBuilder constructor would throw.
			System.out.println(new StringBuilder(String.valueOf(ty.getName())).append(" ").append(ty.getPath()).toString());
		}
		getTempletCacheFacade().getAllChildren(t);
		// A null templet is passed last, after the normal cases have already run.
		getTempletCacheFacade().getAllChildren(null);
	}
	
	//测试：获取指定模板的父模板
	public void getParentTempletTest(){
		Templet t = new Templet();		
		getTempletCacheFacade().getParentTemplet(t);		
		t.setCode("Object");
		getTempletCacheFacade().getParentTemplet(t);		
		t.setCode("BaseDevice");
		getTempletCacheFacade().getParentTemplet(t);		
		t.setCode("Router");
		getTempletCacheFacade().getParentTemplet(t);
	}
}
