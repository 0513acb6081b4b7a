/*
 * Copies database connection settings from a JDBC properties file into an XML connection config
 * and writes the file back. The single instance is built when the class loads. Its constructor
 * parses the XML, with external entities and external DTD loading turned off, and then reads the
 * properties, so initial() only edits nodes and saves. A missing XML file makes the constructor
 * throw, which fails class initialization. A parse, properties or save failure is only logged.
 */
package com.callaria.coredb.indictor.merge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ETLConfInitializer {
  private static final transient Log logger = LogFactory
      .getLog(ETLConfInitializer.class);
  /**
   * Resolved once per instance from the merge template directory, e.g. a template path of /opt/pdi
   * gives /opt/pdi/config.xml.
   */
  private final String CONFXML = new StringBuilder().append(
      MergeConfigLoader.getInstance().getPDITemplatePath()).append(
      File.separator).append("config.xml").toString();
  /**
   * The coredb.jdbc.path system property wins; without it the path is
   * <user.dir>/conf/jdbc.properties.
   */
  private final String JDBCFILE = System.getProperty("coredb.jdbc.path",
      new StringBuilder().append(System.getProperty("user.dir")).append(
          "/conf/jdbc.properties").toString());
  private Document document;
  private Properties opts = new Properties();
  /**
   * Created during class initialization; instance field initializers run before the constructor
   * body, so CONFXML and JDBCFILE are already set when it uses them.
   */
  private static ETLConfInitializer factory = new ETLConfInitializer();

  private ETLConfInitializer() {
    loadDom(CONFXML);
    loadDBConfig(JDBCFILE);
  }

  public static ETLConfInitializer getFactory() {
    return factory;
  }

  public void initial() {
    // Document stays null when parsing failed, and then the file is left untouched.
    if (document == null)
      return;
    Node server = document
        .selectSingleNode("/connecttions/connection/server");
    // Each of the five nodes is overwritten only when both the node and its property exist;
    // otherwise the file's value is kept.
    if (server != null && this.opts.getProperty("jdbc.database.ip") != null)
      server.setText(this.opts.getProperty("jdbc.database.ip"));

    Node databases = document
        .selectSingleNode("/connecttions/connection/database");
    if (databases != null
        && this.opts.getProperty("jdbc.database.instance") != null)
      databases.setText(this.opts.getProperty("jdbc.database.instance"));

    Node port = document.selectSingleNode("/connecttions/connection/port");
    if (port != null && this.opts.getProperty("jdbc.database.port") != null)
      port.setText(this.opts.getProperty("jdbc.database.port"));

    Node username = document
        .selectSingleNode("/connecttions/connection/username");
    if (username != null && this.opts.getProperty("jdbc.username") != null)
      username.setText(this.opts.getProperty("jdbc.username"));

    Node password = document
        .selectSingleNode("/connecttions/connection/password");
    if (password != null && this.opts.getProperty("jdbc.password") != null)
      password.setText(this.opts.getProperty("jdbc.password"));
    // Rewrites the file even when no node changed, pretty-printed as utf-8.
    saveXMLFile(document, this.CONFXML);
  }

  private void loadDom(String destFile) {
    File existFile = new File(destFile);
    if (existFile.exists()) {
      try {
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        FileInputStream is = new FileInputStream(destFile);
        this.document = reader.read(is);
      } catch (Exception e) {
        logger.warn("读取dom文件出错");
        if (logger.isDebugEnabled())
          logger.debug(e);
      }
      // Returns after a read failure too, leaving document null.
      return;
    }
    throw new RuntimeException(new StringBuilder().append("请确认在对应的目录下是否存在文件:")
        .append(destFile).toString());
  }

  /**
   * On failure opts stays empty, so initial() changes no node.
   */
  private void loadDBConfig(String filename) {
    try {
      InputStream is = new FileInputStream(new File(filename));
      this.opts.load(is);
      is.close();
      if (logger.isDebugEnabled())
        logger.debug(String.format("jdbc配置文件[%s]已装载", new Object[] { filename }));
    } catch (Exception e) {
      logger.warn(String.format("jdbc配置文件[%s]无法装载，各配置选项将采用默认值",
          new Object[] { filename }));
      if (logger.isDebugEnabled())
        logger.debug(e);
    }
  }

  private void saveXMLFile(Document document, String filePath) {
    try {
      OutputFormat format = OutputFormat.createPrettyPrint();
      format.setEncoding("utf-8");
      XMLWriter writer = new XMLWriter(
          new FileOutputStream(new File(filePath)), format);
      writer.write(document);
      writer.close();
    } catch (Exception e) {
      logger.warn("保存编辑完dom文件出错");
      if (logger.isDebugEnabled())
        logger.debug(e);
    }
  }
}
