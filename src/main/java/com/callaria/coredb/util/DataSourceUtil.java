/*
 * Opens a plain JDBC connection from the CoreDB properties file, outside any pool. The file path
 * comes from the coredb.jdbc.path system property, falling back to test/conf/jdbc.properties under
 * the working directory. Every failure is logged as a warning and yields null rather than an
 * exception.
 */
package com.callaria.coredb.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceUtil {
	private static final transient Log logger = LogFactory.getLog(DataSourceUtil.class);
	
	/**
	 * Read once when the class is initialised; later changes to the system property are not seen.
	 */
	private static String filename = System.getProperty("coredb.jdbc.path");
	/**
	 * 按CoreDB数据库配置文件获取数据库连接
	 * @return 数据库连接，失败时返回null
	 */
	public static Connection getCoredbConnection(){
		Properties prop = new Properties();
		Connection con = null;
		
		String jdbcFileName= filename;
		if(StringUtil.isNullOrBlank(filename)){
			jdbcFileName = System.getProperty("user.dir")+"/test/conf/jdbc.properties";
		}
		//把配置文件的内容读取到property里面
		try {
			prop.load(new FileInputStream(jdbcFileName));
		} catch (FileNotFoundException e1) {
			logger.warn("读取CoreDB数据库配置文件失败！文件不存在！"+filename);
			return null;
		} catch (IOException e1) {
			logger.warn("读取CoreDB数据库配置文件"+filename+"错误！");
			return null;
		}
		try {
			try {
				// Loading the driver class lets it register itself with DriverManager before the
				// connection is requested.
				Class.forName(prop.getProperty("jdbc.driverClassName"));
			} catch (ClassNotFoundException e) {
				logger.warn("获取数据库连接失败！无法初始化jdbc驱动类！");
				return null;
			}
			// An explicit jdbc.url wins; otherwise an Oracle thin URL is built, e.g. host db1,
			// port 1521 and instance ORCL give jdbc:oracle:thin:@db1:1521:ORCL, and any missing
			// part appears as "null".
			String url = prop.getProperty("jdbc.url", "jdbc:oracle:thin:@"+prop.getProperty("jdbc.database.ip")
						+":"+prop.getProperty("jdbc.database.port")
						+":"+prop.getProperty("jdbc.database.instance"));
			
			con = DriverManager.getConnection(url, prop.getProperty("jdbc.username"), prop.getProperty("jdbc.password"));
		} catch (SQLException e) {
			logger.warn("获取数据库连接失败！请确认数据库连接配置正确！"+filename);
		}
		// Null when the connection attempt threw SQLException.
		return con;
	}
	/**
	 * 关闭数据库连接。
	 * @param con
	 */
	public static void closeConnection(Connection con){
		try {
			con.close();
		} catch (SQLException e) {
			logger.warn("数据库连接关闭异常！");
		}
	}

	public static void main(String[] args) {
		Connection con = getCoredbConnection();
		System.out.println(con==null);
	}

}
