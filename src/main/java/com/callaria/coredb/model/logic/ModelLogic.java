/*
 * Manages the configuration model's stored version and upgrades the database model to a target
 * model, taken from an XML file or from an in-memory model. upgrade raises the global upgrading
 * flag and this thread's sign, which ModelUpgradeInterceptor checks. It then puts a
 * ModelUpgradeInfo in a thread local that doUpgrade and markError fill in. The new version is
 * stored through ModelVersionDao only when doUpgrade succeeds. The static isSupportUpgrade rules
 * decide which versions are accepted, and cleanModel reuses upgrade with an empty model.
 */
package com.callaria.coredb.model.logic;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.environment.CoreDBUser;
import com.callaria.coredb.model.dao.ModelVersionDao;
import com.callaria.coredb.model.entity.CoreDBModelObject;
import com.callaria.coredb.model.entity.ModelUpgradeUtil;
import com.callaria.coredb.model.entity.ModelVersion;
import com.callaria.coredb.model.unit.CoreDBModel;
import com.callaria.coredb.model.upgrade.ModelUnitUpgrader;
import com.callaria.coredb.model.upgrade.ModelUpgradeInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * 配置库模型管理逻辑
 * 
 */
public class ModelLogic {

	public static final String FILENAME_PREFIX = "cmdb_";

	private final static transient Log logger = LogFactory.getLog(ModelLogic.class);

	private ModelVersionDao modelVersionDao;

	/**
	 * 配置库模型升级
	 * 
	 * @param modelFile
	 *            用于升级模型的模型文件
	 * @return 模型升级过程的信息
	 */
	public ModelUpgradeInfo upgrade(Object modelFile) {
		logger.info("配置库模型平滑升级中....");
		try {
			// Both flags are set before any work so other threads stay blocked for the whole run;
			// the finally block clears them even if the upgrade throws.
			ModelUpgradeUtil.setUpgrade(true);
			ModelUpgradeUtil.setCurrentThreadUpgradeSign(true);
			CoreDBUser user = CoreDBContext.getInstance().getCurrentUser();
			String userName;
			if (user != null)
				userName = user.getUserName();
			else
				userName = "未知用户";
			ModelUpgradeInfo modelUpgradeInfo = new ModelUpgradeInfo(userName, new Date());
			// 获取原始版本
			modelUpgradeInfo.setOrigVersion(getModelVersion());
			// Must come before doUpgrade, because markError and the destination-version update
			// read this thread local.
			ModelUpgradeInfo.setThreadLocalModelUpgradeInfo(modelUpgradeInfo);
			ModelVersion destVersion = doUpgrade(modelFile);
			// null means an error was already recorded through markError, so the stored version
			// stays unchanged and the info reports the failure.
			if (destVersion != null) {
				updateModelVersion(destVersion);
				modelUpgradeInfo.setDestVersion(destVersion);
			}
			modelUpgradeInfo.log(logger);
			logger.info("配置库模型平滑升级完成。");
			return modelUpgradeInfo;
		} finally {
			ModelUpgradeUtil.setUpgrade(false);
			ModelUpgradeUtil.setCurrentThreadUpgradeSign(false);
		}

	}
	
	/**
	 * 配置库模型清空，然后平滑升级
	 * 
	 * @param modelFile
	 *            用于升级模型的模型文件
	 */
	public void clearmoduleAndUpgrade(File modelFile){
		// cleanModel runs its own full upgrade to an empty model and its result is discarded; the
		// upgrading flag is off again between the two calls.
		cleanModel();
		upgrade(modelFile);
	}
	
	private ModelVersion doUpgrade(Object modelObject) {
		CoreDBModel coreDBModelFile;
		if (modelObject instanceof File) {
			File modelFile = (File) (modelObject);
			if (modelFile == null) {
				// 如果文件为空，则出错
				markError("文件不允许为空！");
				return null;
			}
			if (!modelFile.exists()) {
				// 如果文件不存在，则出错
				markError(String.format("文件%s不存在！", modelFile.getAbsolutePath()));
				return null;
			}
			String fileName = modelFile.getName();
			// Names ending in tmp skip the file-name version check and are judged only by
			// supportUpgradeTo below.
			if (fileName != null && !fileName.endsWith("tmp")) {
				ModelVersion inputVersion = getModelVersionFromFileName(fileName);
				if (inputVersion == null)
					return null;
				if (!isSupportUpgrade(inputVersion)) {
					// 如果版本过低，则返回出错
					markError("平滑升级已经放弃,目标模型版本太低或者版本不兼容！");
					return null;
				}
			}
			coreDBModelFile = coreDBModelFromFile(modelFile);
			if (coreDBModelFile == null)
				return null;
		} else
			coreDBModelFile = (CoreDBModel) modelObject;

		CoreDBModel coreDBModelDB = coreDBModelFromDB();
		// The destination version is recorded before the compatibility check, so a rejected
		// upgrade still reports what it targeted.
		ModelUpgradeInfo.getThreadLocalModelUpgradeInfo().setDestVersion(
				coreDBModelFile.getCoreDBModelObject().getVersion());
		// A second gate: the database model itself decides whether it can move to the target
		// model, beyond the file-name version.
		if (!coreDBModelDB.supportUpgradeTo(coreDBModelFile)) {
			markError("平滑升级已经放弃,目标模型版本太低或者版本不兼容！");
			return null;
		}
		// 现在开始升级操作
		// 逐级地升级model
		ModelUnitUpgrader.getInstance().upgrade(coreDBModelDB, coreDBModelFile);
		return coreDBModelFile.getCoreDBModelObject().getVersion();
	}

	/**
	 * 将数据库中的配置库模型导出为xml字符串
	 */
	public String exportCoreDBModelToXml() {
		CoreDBModel coreDBModel = new CoreDBModel(CoreDBModelObject.fromDB());
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("CoreDBModel");
		coreDBModel.toXml(root);

		doc.setXMLEncoding("UTF-8");
		StringWriter sw = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		doc.setXMLEncoding("UTF-8");

		XMLWriter xmlWriter = new XMLWriter(sw, format);
		try {
			xmlWriter.write(doc);
			xmlWriter.flush();
		} catch (IOException e) {
			logger.warn("导出模型失败！无法向流中写入xml文件！");
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw new EnvironmentException("导出配置库模型失败，无法向流中写入xml文件！");
		}
		return sw.toString();
	}

	/**
	 * Rules are applied in order. If either side is 0.0.0, the upgrade is accepted. A v1.0.0
	 * target over a V7 or V0.0.0 original is accepted. Otherwise the target must be strictly
	 * higher, comparing major, then minor, then revision. For example, 7.1.0 over 7.1.0 is
	 * rejected, 7.2.0 over 7.1.5 is accepted, and 7.0.9 over 7.1.0 is rejected.
	 */
	public static boolean isSupportUpgrade(ModelVersion inputVersion, ModelVersion oriVersion) {
		if ((inputVersion.getMajor() == 0 && inputVersion.getMinor() == 0 && inputVersion.getRevision() == 0)
				|| (oriVersion.getMajor() == 0 && oriVersion.getMinor() == 0 && oriVersion.getRevision() == 0)) {
			// 文件版本或者原始版本为0，则平滑继续
			return true;
		}

		// This exception lets the initial v1.0.0 model replace a V7 model even though its major
		// number is lower.
		if ("v1.0.0".equalsIgnoreCase(inputVersion.getVersionNum())
				&& (oriVersion.getVersionNum().toUpperCase().startsWith("V7") || "V0.0.0"
						.equalsIgnoreCase(oriVersion.getVersionNum()))) {
			// 如果文件版本是初始V1，原始版本是v7.0以上，或者V0则平滑继续
			return true;
		}

		// 依次比较主、次、修订版本号，不高于原始版本即为太低
		if (inputVersion.getMajor() < oriVersion.getMajor() || inputVersion.getMajor() == oriVersion.getMajor()
				&& (inputVersion.getMinor() < oriVersion.getMinor() || inputVersion.getMinor() == oriVersion.getMinor()
						&& inputVersion.getRevision() <= oriVersion.getRevision())) {
			// 升级版本太低，则返回出错
			return false;
		}

		return true;

	}

	/**
	 * 获取模型版本
	 */
	public ModelVersion getModelVersion() {
		ModelVersion modelVersion = modelVersionDao.getModelVersion();
		// With no stored version, the existing templates decide it; autoDetectModelVersion also
		// stores what it finds, except 0.0.0.
		if (modelVersion == null)
			// 如果为初始模型,自动检测模型版本
			return autoDetectModelVersion();
		else
			return modelVersion;
	}

	/**
	 * 判断模型版本升级是否支持，要求版本必须比当前高
	 * 
	 * @param inputVersion
	 *            输入的版本
	 * @return 升级是否支持
	 */
	public boolean isSupportUpgrade(ModelVersion inputVersion) {
		ModelVersion oriVersion = getModelVersion();

		if (oriVersion == null) {
			return true;
		}
		return isSupportUpgrade(inputVersion, oriVersion);
	}

	/**
	 * 更新模型版本
	 */
	public void updateModelVersion(ModelVersion modelVersion) {
		// The first stored version creates the record; later calls overwrite it.
		if (modelVersionDao.getModelVersion() == null)
			modelVersionDao.insertModelVersion(modelVersion);
		else
			modelVersionDao.updateModelVersion(modelVersion);
	}

	public void setModelVersionDao(ModelVersionDao modelVersionDao) {
		this.modelVersionDao = modelVersionDao;
	}

	private void markError(String message) {
		ModelUpgradeInfo.getThreadLocalModelUpgradeInfo().setError();
		ModelUpgradeInfo.getThreadLocalModelUpgradeInfo().setErrorMessage(message);
	}

	/**
	 * Maps the templates present to a version: BaseDevice with Windows gives 7.1.0, BaseDevice
	 * alone gives 7.0.0, HardWare alone gives 6.0.0, and none of them gives 0.0.0. Only the first
	 * three are stored, so an initial model is detected again on each call.
	 */
	private ModelVersion autoDetectModelVersion() {
		ModelVersion version = null;
		String BASEDEVICE_CODE = "BaseDevice";
		Template baseDevice = CMDBModelServiceImpl.getDefault().getTemplateByCode(BASEDEVICE_CODE);
		if (baseDevice != null) {
			// v7模型，判断是否含有Windows模板
			String WINDOWS_CODE = "Windows";
			Template windows = CMDBModelServiceImpl.getDefault().getTemplateByCode(WINDOWS_CODE);
			if (windows != null) {
				// 含有Windows模板，则版本为7.1
				version = versionOf071();
			} else {
				// 不含Windows模板，则版本为7.0
				version = versionOf070();
			}
		} else {
			// 判断是否在v6模型
			String HARDWARE_CODE = "HardWare";
			Template hardware = CMDBModelServiceImpl.getDefault().getTemplateByCode(HARDWARE_CODE);
			if (hardware == null) {
				// 初始模型,版本为0，则返回
				return new ModelVersion(0, 0, 0);
			}
			// v6模型，版本设计为6
			version = versionOf06();
		}
		modelVersionDao.insertModelVersion(version);
		return version;
	}

	private static ModelVersion versionOf06() {
		ModelVersion version = new ModelVersion(6, 0, 0);
		version.setDesc("也系0.6.0版本。");
		return version;
	}

	private static ModelVersion versionOf070() {
		ModelVersion version = new ModelVersion(7, 0, 0);
		version.setDesc("也系0.7.0版本。");
		return version;
	}

	private static ModelVersion versionOf071() {
		ModelVersion version = new ModelVersion(7, 1, 0);
		version.setDesc("也系0.7.1版本。");
		return version;
	}

	/**
	 * Returns null after markError when the file cannot be parsed; otherwise it builds the model
	 * from the root element.
	 */
	private CoreDBModel coreDBModelFromFile(File modelFile) {
		logger.info("加载CoreDB模型，从文件：" + modelFile);
		SAXReader saxReader = new SAXReader();
		// 禁止解析外部实体
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			if (logger.isDebugEnabled())
				logger.debug(e);
		}
		Document doc = null;
		try {
			doc = saxReader.read(modelFile);
		} catch (DocumentException e) {
			// After a parse error the error is recorded and null is returned.
			markError(String.format("文件%s格式错误！%s", modelFile.getAbsolutePath(), e.getMessage()));
			if (logger.isDebugEnabled())
				logger.debug(e);
			return null;
		}
		CoreDBModel coreDBModel = new CoreDBModel();
		coreDBModel.fromXml(doc.getRootElement());
		return coreDBModel;
	}

	private CoreDBModel coreDBModelFromDB() {
		logger.info("加载CoreDB模型，从数据库");
		CoreDBModelObject model = CoreDBModelObject.fromDB();
		return new CoreDBModel(model);
	}

	public ModelVersion getModelVersionFromFileName(String fileName) {
		// Example: cmdb_V7.2.0.xml keeps the text before the first .xml, cmdb_V7.2.0, then drops
		// the prefix to give V7.2.0. Names without .xml, names starting with it, or names lacking
		// the lowercase prefix are marked as errors and give null.
		if (fileName.indexOf(".xml") < 1 || !fileName.startsWith(FILENAME_PREFIX)) {
			markError(String.format("文件名称%s格式错误！", fileName));
			return null;
		}
		fileName = fileName.substring(0, fileName.indexOf(".xml"));
		String versionNum = fileName.substring(FILENAME_PREFIX.length());
		ModelVersion modelVersion = new ModelVersion();
		modelVersion.setVersionNum(versionNum);
		return modelVersion;
	}

	public ModelUpgradeInfo cleanModel() {
		logger.info("清空配置库模型中....");
		try {
			// The clean flag stays set for the whole upgrade to the empty model and is cleared in
			// finally, even on failure.
			ModelUpgradeUtil.setCleanModel(true);
			CoreDBModelObject emptyCoreDBModelObject = CoreDBModelObject.getEmptyModelObject();
			CoreDBModel coredbModel = new CoreDBModel(emptyCoreDBModelObject);
			// Going through upgrade applies the same locking, compatibility check and version
			// update, with the empty model's own version as the target.
			return this.upgrade(coredbModel);
		}finally{
			logger.info("配置库模型清空完成....");
			ModelUpgradeUtil.setCleanModel(false);
		}
	}
}
