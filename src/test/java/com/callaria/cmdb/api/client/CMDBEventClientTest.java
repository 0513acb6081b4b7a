/*
 * Checks that a saved CI reaches CMDBEventClient listeners as an InstanceChangedEvent, that an
 * attribute rename arrives as an AttributeChangedEvent, that a client id can be held by only one
 * running client at a time, and that CMDBDataCache drops a cached CI once its change event
 * arrives. createModel runs once before the tests: it defines a template keyed on cpu and loads
 * the matching rule file through RuleMgr. Each test starts its own client under an id made unique
 * with S. Listener threads hand events to the test thread through a blocking queue polled with a
 * ten second limit. Every client is shut down in a finally block so its id is released.
 */
package com.callaria.cmdb.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.event.AttributeChangedEvent;
import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 配置项保存后的InstanceChangedEvent经内嵌消息服务到达CMDBEventClient的监听器，并清除CMDBDataCache中的缓存项。
 */
public class CMDBEventClientTest {
	/**
	 * The current time in base 36, appended to every code and client id, so repeated runs against
	 * the same database never reuse a template code or client id from an earlier run.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String PC = "EvPc" + S;
	/**
	 * The shared data client, set in createModel; save reads it, so no test may run before
	 * createModel.
	 */
	private static CMDBDataClient data;

	@BeforeClass
	public static void createModel() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		data = TestContext.getInstance().getCMDBDataClient();
		Template pc = new Template();
		pc.setCode(PC);
		pc.setName(PC);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("cpu", "CPU", "text"));
		attrs.add(new Attribute("mem", "mem", "int"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(pc, attrs);
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// cpu is the key of PC, so two saves with the same cpu value address one CI;
		// cachedCiIsEvictedByItsInstanceChangedEvent relies on this when it saves mem 8 and then
		// mem 16 under the same id.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + PC + "\"><keys attrs=\"cpu\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>", "UTF-8");
		// The RuleMgr instance is not kept; the tests only need its constructor to read the rule
		// file written above.
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
	}

	private static String save(String cpu, int mem) {
		Instance inst = new Instance();
		inst.setTemplateCode(PC);
		inst.getValues().add("cpu", cpu);
		inst.getValues().add("mem", mem);
		// The cpu value doubles as the source id, so a repeated cpu also means a repeated source;
		// the call returns the id of the saved CI.
		return data.saveInstance(new InstanceSource("test", cpu), inst, null);
	}

	@Test
	public void savedCiReachesTheListenerAsInstanceChangedEvent() throws Exception {
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		final CMDBEventClient client = new CMDBEventClient("eventTest" + S);
		client.startup();
		// 两个监听器，各在处理事件时再注册一个监听器
		for (int i = 0; i < 2; i++) {
			// Each of the two listeners registers a further, empty listener while it handles an
			// event, so listeners are added during dispatch; the added listeners put nothing on
			// the queue.
			client.addListener(InstanceChangedEvent.class, new EventListener() {
				public void handle(Event event) {
					events.add(event);
					client.addListener(InstanceChangedEvent.class, new EventListener() {
						public void handle(Event event) {
						}
					});
				}
			});
		}
		try {
			String id = save("event" + S, 8);
			// poll returns null when nothing arrives within ten seconds, which the next assertion
			// reports instead of failing with a ClassCastException or NullPointerException.
			InstanceChangedEvent event = (InstanceChangedEvent) events.poll(10, TimeUnit.SECONDS);
			assertNotNull("10秒内未收到事件", event);
			assertEquals(id, event.getInstanceId());
			assertEquals(PC, event.getTemplateCode());
			assertEquals(ObjectChangedType.CREATED, event.getChangedType());
			// Both original listeners received the same event object, so the queue holds it twice,
			// and the second poll must return that very instance.
			assertSame(event, events.poll(10, TimeUnit.SECONDS));
		} finally {
			client.shutdown();
		}
	}

	@Test
	public void anUpdatedAttributeIsSentAsUpdated() throws Exception {
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		CMDBEventClient client = new CMDBEventClient("attrTest" + S);
		client.startup();
		client.addListener(AttributeChangedEvent.class, new EventListener() {
			public void handle(Event event) {
				events.add(event);
			}
		});
		try {
			// This is the coredb entity Attribute, not the api model Attribute imported above;
			// renaming it through the templet facade is what produces the AttributeChangedEvent.
			com.callaria.coredb.entity.Attribute cpu = TestContext.getInstance().getTempletFacade().loadAttributeByCode(PC, "cpu");
			cpu.setName("处理器");
			TestContext.getInstance().getTempletFacade().updateAttribute(cpu);
			// There is no null check here: if no event arrives in time, getAttributeId throws a
			// NullPointerException and the test fails.
			AttributeChangedEvent event = (AttributeChangedEvent) events.poll(10, TimeUnit.SECONDS);
			assertEquals(cpu.getId(), event.getAttributeId());
			assertEquals(ObjectChangedType.UPDATED, event.getChangedType());
		} finally {
			client.shutdown();
		}
	}

	@Test
	public void aClientWhoseStartupFailedCanStartLater() {
		// Both clients use the same id, so only one of them can be running at any moment.
		CMDBEventClient first = new CMDBEventClient("twice" + S), second = new CMDBEventClient("twice" + S);
		first.startup();
		try {
			// The second startup must throw EnvironmentException while the first client holds the
			// id, and the failed client must not report itself as running.
			second.startup();
			fail("the client id is in use");
		} catch (EnvironmentException e) {
			assertFalse(second.isRunning());
		} finally {
			first.shutdown();
		}
		// Once first has shut down and released the id, the same object whose startup failed can
		// start normally.
		second.startup();
		second.shutdown();
	}

	@Test
	public void cachedCiIsEvictedByItsInstanceChangedEvent() throws Exception {
		CMDBEventClient client = new CMDBEventClient("cacheTest" + S);
		// The client is never started in this test; it is handed to the cache, and both are shut
		// down in the finally block, cache first.
		CMDBDataCache cache = new CMDBDataCache((CMDBDataService) TestContext.getInstance().getContext().getBean("cmdbDataService"),
				TestContext.getInstance().getCMDBModelClient(), client);
		try {
			String id = save("cache" + S, 8);
			Instance first = cache.getInstanceById(TrunkDataRegion.INSTANCE, id);
			// The second read returns the identical object, which shows it came from the cache and
			// not from a new load.
			assertSame(first, cache.getInstanceById(TrunkDataRegion.INSTANCE, id));

			save("cache" + S, 16);
			// Eviction happens asynchronously when the event arrives, so the loop re-reads every
			// 100 ms for up to ten seconds, until the cache returns an object other than first.
			long end = System.currentTimeMillis() + 10000;
			while (cache.getInstanceById(TrunkDataRegion.INSTANCE, id) == first && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// If no eviction happened in time, the stale instance still shows mem 8 and this
			// assertion fails; String.valueOf compares the value without depending on the type
			// used to store it.
			assertEquals("16", String.valueOf(cache.getInstanceById(TrunkDataRegion.INSTANCE, id).getValues().get("mem").getValue()));
		} finally {
			cache.shutdown();
			client.shutdown();
		}
	}
}
