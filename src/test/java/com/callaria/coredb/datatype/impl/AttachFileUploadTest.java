/*
 * Builds two templates that share a text key "fname" and an attachment attribute "fdoc", then
 * saves CIs through a hand-built Struts2 multipart request placed in ServletActionContext.
 * createType sets the attachment directory and context URL properties, creates both templates and
 * loads rules: CODE skips audit and history, while CODE+"D" keeps the default audit policy. The
 * tests cover an upload that replaces an earlier one, the startup conversion of old relation rows
 * into the attribute value, and a save made with no request present. Each save must install its
 * request first, and leaveRequest clears it after every test.
 */
package com.callaria.coredb.datatype.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.component.attachedfile.AttachedFileFacadeImpl;
import com.callaria.component.attachedfile.bean.AttachedFileBean;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.logic.PropertyConfig;
import com.callaria.coredb.logic.ReconstructAttachFileDatataValueStrorage;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.sql.DataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 附件上传：Web宿主把多部分请求包装为Struts2的MultiPartRequestWrapper，保存CI时附件属性的上传文件存入附件目录。
 */
public class AttachFileUploadTest {
	/**
	 * A millisecond count written in base 36; it goes into the template codes, the directory name
	 * and the multipart boundary so that repeated runs on a shared database do not collide.
	 */
	private static final String SUFFIX = Long.toString(System.currentTimeMillis(), 36);
	private static final String CODE = "FA" + SUFFIX;
	/**
	 * Shared by all tests: uploads land under dir/upload and stored attachments directly in dir,
	 * and removeFiles deletes the whole tree.
	 */
	private static File dir;
	/**
	 * Id of the fdoc attribute of CODE; it names the upload field ("__up_" + id) and serves as
	 * relateType in the relation rows of oldLinkRowsBecomeTheAttachmentValue.
	 */
	private static String docAttrId;

	@BeforeClass
	public static void createType() throws Exception {
		// Both properties are set before the context is fetched; the URL assertion in the first
		// test expects this context URL followed by "attachfiles/".
		dir = new File(FileUtils.getTempDirectory(), "attachfiles-" + SUFFIX);
		System.setProperty("coredb.attachfile.dir", dir.getPath());
		System.setProperty("coredb.context.url", "http://web.example/web/");
		ApplicationContext context = TestContext.getInstance().getContext();
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("fname", "名称", "text"));
		// The "attachFile" type id is what files() later casts to AttachFileDataType.
		attrs.add(new Attribute("fdoc", "文档", "attachFile"));
		// 第二个类型同样，但按缺省审核策略（保存后待审核）
		for (String code : new String[] { CODE, CODE + "D" }) {
			Template type = new Template();
			type.setCode(code);
			type.setName(code);
			type.setShortCode(code);
			TestContext.getInstance().getCMDBModelClient().addTemplate(type, attrs);
		}
		// Only CODE's attribute id is needed, because uploads are only sent for CODE.
		docAttrId = TestContext.getInstance().getTempletFacade().loadAttributeByCode(CODE, "fdoc").getId();
		File rules = File.createTempFile("ci-rules", ".xml");
		rules.deleteOnExit();
		// Keys on fname mean every save with the same fname finds the same CI; saveCi always sends
		// one fname, so repeated saves return one id.
		FileUtils.writeStringToFile(rules, "<rules><rule clzcode=\"" + CODE + "\"><keys attrs=\"fname\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule>"
				+ "<rule clzcode=\"" + CODE + "D\"><keys attrs=\"fname\"/></rule></rules>", "UTF-8");
		// The RuleMgr is not kept; the tests rely on the rules in this file being in force once it
		// has been constructed.
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), rules.getPath());
	}

	@After
	public void leaveRequest() {
		// Clearing the request lets aSaveOutsideAWebRequestGoesOnWithoutOne assert that none is
		// present, whatever order the tests run in.
		ServletActionContext.setRequest(null);
	}

	@AfterClass
	public static void removeFiles() {
		// deleteQuietly throws nothing if the directory is already gone.
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void uploadedFilesAreListedWithTheirUrlsAndReplacedOnesDeleted() throws Exception {
		// An empty docIds list plus one uploaded file gives a value holding exactly that file.
		String id = save("", "a.txt", "first");
		List<AttachedFileBean> files = files(id);
		assertEquals(1, files.size());
		AttachedFileBean first = files.get(0);
		assertEquals("a.txt", first.getFileName());
		// The file content is the URL: context URL + "attachfiles/" + file id + the extension of
		// the uploaded name (".txt" here), matching the file name on disk checked next.
		assertEquals("http://web.example/web/attachfiles/" + first.getId() + ".txt", first.getFileContent());
		assertEquals("first", FileUtils.readFileToString(new File(dir, first.getId() + ".txt"), "UTF-8"));

		// 页面去掉原附件并上传新文件
		assertEquals(id, save("", "b.txt", "second"));
		files = files(id);
		assertEquals(1, files.size());
		assertEquals("b.txt", files.get(0).getFileName());
		// Replacing the attachment removes both the old file on disk and its attached-file record.
		assertFalse(new File(dir, first.getId() + ".txt").exists());
		assertTrue(AttachedFileFacadeImpl.getInstance().getFiles4Web(new String[] { first.getId() }, null).isEmpty());
	}

	/**
	 * Reads the stored fdoc value back through the attribute's own data type, which turns the
	 * stored id list into file beans; the first argument is passed as null.
	 */
	private List<AttachedFileBean> files(String id) {
		Instance ci = TestContext.getInstance().getInstanceFacade().loadInstance(id);
		AttachFileDataType type = (AttachFileDataType) ci.getAttributeValue("fdoc").getAttribute().getDataType();
		return type.parseTargetValue(null, ci.getAttributeValue("fdoc").getValue());
	}

	/** 以多部分请求保存CI：字段fdoc的值为docIds，文件字段__up_<属性id> */
	private String save(String docIds, String fileName, String content) throws IOException {
		// The request must be in ServletActionContext before saveCi, because that is where the
		// save finds the upload.
		ServletActionContext.setRequest(multipart("__up_" + docAttrId, fileName, content));
		return saveCi(CODE, docIds);
	}

	/**
	 * Source system "web" and source id "doc-1" are fixed, so every call reports the same source
	 * record.
	 */
	private static String saveCi(String code, String docIds) {
		com.callaria.cmdb.api.data.Instance ci = new com.callaria.cmdb.api.data.Instance();
		ci.setTemplateCode(code);
		ci.getValues().add("fname", "文档服务器");
		ci.getValues().add("fdoc", docIds);
		return TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("web", "doc-1"), ci, null);
	}

	private static MultiPartRequestWrapper multipart(String field, String fileName, String content) throws IOException {
		// The boundary reuses SUFFIX and must match the one declared in contentType below.
		String boundary = "----form" + SUFFIX;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// One part with CRLF line endings, as multipart/form-data requires, ended by the closing
		// delimiter "--boundary--".
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		final byte[] bytes = body.toByteArray();
		final String contentType = "multipart/form-data; boundary=" + boundary;
		final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		// A proxy answers just the five calls the multipart parser is given here; every other
		// method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(AttachFileUploadTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if ("getContentType".equals(name))
							return contentType;
						// The length is the byte count of the UTF-8 body, not its character count,
						// which differ once a name holds non-ASCII text.
						if ("getContentLength".equals(name))
							return bytes.length;
						if ("getCharacterEncoding".equals(name))
							return "UTF-8";
						if ("getMethod".equals(name))
							return "POST";
						if ("getInputStream".equals(name))
							return new ServletInputStream() {
								public int read() {
									return in.read();
								}
							};
						return null;
					}
				});
		JakartaMultiPartRequest multi = new JakartaMultiPartRequest();
		// 2097152 bytes is 2 × 1024 × 1024, far above the few bytes sent.
		multi.setMaxSize("2097152");
		// Parsed uploads are written under the test directory so removeFiles deletes them as well.
		File saveDir = new File(dir, "upload");
		saveDir.mkdirs();
		return new MultiPartRequestWrapper(multi, request, saveDir.getPath());
	}

	@Test
	public void oldLinkRowsBecomeTheAttachmentValue() {
		com.callaria.cmdb.api.data.Instance ci = new com.callaria.cmdb.api.data.Instance();
		ci.setTemplateCode(CODE);
		// A different fname makes this a CI apart from the one used by the upload test.
		ci.getValues().add("fname", "旧附件");
		String id = TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("web", "old-1"), ci, null);
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) TestContext.getInstance().getContext().getBean("dataSource"));
		// Two rows in the old link table, relateId the CI and relateType the fdoc attribute id,
		// standing for files f1 and f2.
		for (String file : new String[] { "f1", "f2" })
			jdbc.update("insert into ITIL_ATTACHEDFILE_RELATION (relateId, relateType, attachfileId) values (?, ?, ?)", id, docAttrId, file);
		// 启动时的转换：附件列仍为VARCHAR2(64)的库
		new ReconstructAttachFileDatataValueStrorage().reconstruct();
		// Both the table named by getTableName and the one named by getRealTableName must hold the
		// ids joined by commas, in insert order.
		for (String table : new String[] { PropertyConfig.getTableName(CODE), PropertyConfig.getRealTableName(CODE) })
			assertEquals("f1,f2", jdbc.queryForObject("select fdoc from " + table + " where id = ?", String.class, id));
		// The conversion also deletes the relation rows it has copied.
		assertEquals(0, jdbc.queryForObject("select count(*) from ITIL_ATTACHEDFILE_RELATION where relateId = ?", Integer.class, id).intValue());
	}

	@Test
	public void aSaveOutsideAWebRequestGoesOnWithoutOne() {
		// Holds only because leaveRequest cleared any request left by an earlier test.
		assertNull(ServletActionContext.getRequest());
		// CODE+"D" has the default audit policy, so this first save leaves the CI awaiting audit.
		String id = saveCi(CODE + "D", "");
		// 再次保存即更新尚未审核的CI
		assertEquals(id, saveCi(CODE + "D", "f1,f2"));
		assertEquals("f1,f2", TestContext.getInstance().getInstanceFacade().loadRealInstance(id).getAttributeValue("fdoc").getValue());
	}
}
