/*
 * Loads one properties file and answers lookups in which JVM system properties override the file.
 * Values have ${name} placeholders expanded. A shared instance is built lazily from the
 * coredb.system.path property or a default under user.dir. An unreadable file leaves the option
 * set empty, so typed getters fall back to their defaults.
 */
package com.callaria.coredb;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表示CoreDB的配置选项。
 */
public class CoreDBConfig {

	private static final transient Log logger = LogFactory.getLog(CoreDBConfig.class);
	private static CoreDBConfig instance;

	private Properties opts = new Properties();

	public CoreDBConfig(String filename) {
		try {
			InputStream is = new FileInputStream(new File(filename));
			opts.load(is);
			is.close();
			if (logger.isDebugEnabled())
				logger.debug(String.format("CoreDB配置文件[%s]已装载", filename));
		} catch (Exception e) {
			// Load failures are not rethrown. The instance stays usable with an empty option set.
			logger.warn(String.format("CoreDB配置文件[%s]无法装载，各配置选项将采用默认值", filename));
			if (logger.isDebugEnabled())
				logger.debug(e);
		}
	}

	/**
	 * The path is read only on the first call. Later changes to the system property do not reload
	 * the file.
	 */
	public static CoreDBConfig getInstance() {
		if (instance == null) {
			String filename = System.getProperty(CoreDB.OPT_SYSTEM_PATH, getUserDir() + "/conf/system.properties");
			instance = new CoreDBConfig(filename);
		}
		return instance;
	}

	public int getInteger(String name, int def) {
		String value = getString(name);
		if (value == null)
			return def;
		else {
			try {
				return Integer.parseInt(value);
			} catch (Exception err) {
				if (logger.isDebugEnabled())
					logger.debug(err);
				// An unparsable value such as "abc" or "" yields def.
				return def;
			}
		}
	}

	public boolean getBoolean(String name, boolean def) {
		String value = getString(name);
		if (value == null)
			return def;
		else {
			try {
				// parseBoolean never throws, and any text other than "true" in any case gives
				// false. So def applies only when the value is absent.
				return Boolean.parseBoolean(value);
			} catch (Exception err) {
				if (logger.isDebugEnabled())
					logger.debug(err);
				return def;
			}
		}
	}

	public String getString(String name) {
		String value = System.getProperty(name);
		if (value == null)
			value = opts.getProperty(name);
		if (value == null)
			return null;
		// 展开其中的${...}识别符
		while (true) {
			int pos = value.indexOf("${");
			if (pos < 0)
				break;
			int endPos = value.indexOf("}", pos);
			// A "${" with no later "}" stops expansion and leaves the rest of the value literal.
			if (endPos > pos) {
				String prop = value.substring(pos, endPos + 1);
				String propName = prop.substring(2, prop.length() - 1);
				String propValue = opts.getProperty(propName);
				if (propValue == null) {
					propValue = System.getProperty(propName);
					if (propValue == null) {
						if (propName.equalsIgnoreCase("work.dir"))
							propValue = getUserDir();
						else
							// 未知的属性，则直接填入其属性名
							propValue = propName;
					}
				}
				value = value.substring(0, pos) + propValue + value.substring(endPos + 1);
			} else
				break;
		}
		return value;
	}

	public String getString(String name, String def) {
		String value = getString(name);
		if (value == null)
			return def;
		else
			return value;
	}

	public static String getUserDir() {
		return System.getProperty("user.dir");
	}

	public static String getJreDir() {
		return System.getProperty("java.home");
	}

}
