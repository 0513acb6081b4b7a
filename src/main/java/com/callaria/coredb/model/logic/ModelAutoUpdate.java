/*
 * Scans the configured model directory for cmdb_*.xml files at startup. It hands the file with the
 * highest version that ModelLogic accepts over the stored version to ModelLogic.upgrade.
 * initialize gates this on the coredb.model.autoUpdate setting and absorbs any failure.
 * setModelLogic must be called before either entry point runs.
 */
package com.callaria.coredb.model.logic;

import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.model.entity.ModelVersion;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配置库模型自动升级
 * 
 */
public class ModelAutoUpdate {
	private ModelLogic modelLogic;
	private final static transient Log logger = LogFactory.getLog(ModelAutoUpdate.class);

	public void setModelLogic(ModelLogic modelLogic) {
		this.modelLogic = modelLogic;
	}

	public void checkAndUpgrade() {
		// 检测是否有需要升级的配置库模型文件
		if (logger.isDebugEnabled())
			logger.debug("配置库模型自动升级程序开始检测是否有需要更新的高版本配置库模型文件。");
		// A freshly created directory has no files, so the else branch below only logs and nothing
		// is upgraded.
		File dir = ensureDir();
		// Only cmdb_*.xml files are considered, with the lowercase prefix that
		// getModelVersionFromFileName requires.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.startsWith(ModelLogic.FILENAME_PREFIX) && name.endsWith(".xml"))
					return true;
				return false;
			}
		});
		File bestVersionFile = getBestVersionFile(files);
		if (bestVersionFile != null) {
			if (logger.isDebugEnabled())
				logger.debug(String.format("在配置库模型存放目录%s下发现更高版本的配置库模型文件:%s", dir.getAbsoluteFile(), bestVersionFile.getAbsolutePath()));
			if (logger.isDebugEnabled())
				logger.debug("开始执行自动升级任务：");
			modelLogic.upgrade(bestVersionFile);
			if (logger.isDebugEnabled())
				logger.debug("配置库模型自动升级完成！");
		} else {
			if (logger.isDebugEnabled())
				logger.debug(String.format("未在%s目录下发现可升级的配置库模型文件。", dir.getAbsolutePath()));
		}
	}
		
	protected void initialize() {
		try {
			// The setting defaults to true, so auto-upgrade runs unless it is set to false.
			if(!CoreDBConfig.getInstance().getBoolean("coredb.model.autoUpdate", true))
				return;
			checkAndUpgrade();
		} catch (Exception e) {
			logger.warn(String.format("配置库模型自动升级失败。错误：%s", e));
			logger.debug("堆栈：", e);
		}
	}

	/**
	 * Each accepted file becomes the new baseline, so a later file must beat the best one found so
	 * far. For example, with stored 7.1.0 and files 7.0.0, 7.2.0 and 7.1.5: 7.0.0 is rejected,
	 * 7.2.0 is taken, and 7.1.5 is rejected against 7.2.0. Returns null when no file qualifies.
	 */
	private File getBestVersionFile(File[] files) {
		ModelVersion oriVersion = modelLogic.getModelVersion();
		File bestVersionFile = null;
		for (File f : files) {
			// Names reaching here passed the prefix and .xml filter, so this never returns null
			// and never reaches markError, which needs an upgrade info on the thread.
			ModelVersion inputVersion = modelLogic.getModelVersionFromFileName(f.getName());
			if("V0.0.0".equals(inputVersion.getVersionNum()))
				continue;
			boolean supported = ModelLogic.isSupportUpgrade(inputVersion, oriVersion);
			if (supported) {
				oriVersion = inputVersion;
				bestVersionFile = f;
			}
		}
		return bestVersionFile;
	}

	private File ensureDir() {
		File dir = new File(CoreDBConfig.getInstance().getString("coredb.model.dir"));
		if (!dir.exists()) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("配置库模型文件存放目录%s不存在", dir.getAbsolutePath()));
				logger.info("创建配置库模型文件存放目录" + dir.getAbsolutePath());
			}
			dir.mkdir();
		}
		return dir;
	}
}
