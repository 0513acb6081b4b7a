/*
 * Creates and fills the "real" copies of the configuration tables, using Oracle data-dictionary
 * views. initialize first runs initDynaRealTable. For each templet code other than "object", that
 * step creates res_real_<code> as a copy of res_inst_<code>, rows included, when the pool user has
 * no such table. impRealData then runs impRealObject, impRealRecored and impRealRefer in that
 * order on one non-autocommit connection, and commits once at the end. Each step inserts only
 * source rows whose id, or sourceid||targetid pair, is not yet in the target, so a rerun adds only
 * new rows.
 */
package com.callaria.coredb.logic;

import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.util.SpringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

public class RealModelInitialization {
	private static final transient Log logger = LogFactory.getLog(RealModelInitialization.class);
	private TempletFacade getTempletFacade() {
		return CoreDBFactory.getInstance().getTempletFacade();
	}
	
	private InstanceFacade getInstanceFacade() {
		return CoreDBFactory.getInstance().getInstanceFacade();
	}
	
	private InstanceDao getInstanceDao(){
		return (InstanceDao)SpringUtils.getApplicationContext().getBean("instanceDao");
	}
	
	/**
	 * Order matters: impRealRecored only picks classes whose RES_REAL_ table already exists in
	 * user_tables, so the tables must be created first.
	 */
	public void initialize() {
		logger.info("实时配置库模型初始化。");
		
		//初始化动态实时配置库模型表
		initDynaRealTable();
		//迁移配置项数据到实时表
		impRealData();
		
		logger.info("实时配置库模型初始化完成。");
	}	
	
	private void initDynaRealTable() {
		List<Templet> templets = this.getTempletFacade().selectTemplet(null);
		Connection con = null;
		Statement st = null;
		String userName = "";
		try{
			// The Spring proxy is unwrapped so the connection comes from the underlying
			// BasicDataSource, and its user name serves as the owner filter in the dictionary
			// queries.
			TransactionAwareDataSourceProxy dataSourceProxy = (TransactionAwareDataSourceProxy)SpringUtils.getApplicationContext().getBean("dataSource");
			BasicDataSource bs = (BasicDataSource)dataSourceProxy.getTargetDataSource();
			userName = bs.getUsername();
			con = DataSourceUtils.doGetConnection(bs);
			con.setAutoCommit(false);
			st = con.createStatement();
		}catch(Exception e){
			logger.error("获取数据库连接连接失败，无法检查实时表（res_object)是否存在！");
			return ;
		}
		
		
		for(Templet templet : templets){
			//排除一些系统表
			String code = templet.getCode();
			// Codes that are null, empty or "object" in any case are skipped; object rows are
			// copied separately by impRealObject.
			if(code==null || code.length()==0 || code.equalsIgnoreCase("object")) continue;
			
			//实时表不存在时，按实例表带数据建表
			String judgeExitsRealSql = String.format("select count(*) from all_tab_columns a where  a.table_name ='%s' and owner='%s'","RES_REAL_"+code.toUpperCase(),userName.toUpperCase());
			String createWithDataSql = String.format("create table %s as (select * from %s )","res_real_"+code,"res_inst_"+code);
			try{
				ResultSet rs = st.executeQuery(judgeExitsRealSql);
				// count(*) always yields exactly one row, so next() is not checked.
				rs.next();
				int tableColumnCount = rs.getInt(1);
				if(tableColumnCount==0){
					st.execute(createWithDataSql);
					logger.info(String.format("初始化实时配置项类型%1s成功", templet.getCode(),"res_real_"+code));
				}
			}catch(Exception e){
				logger.warn(String.format("初始化实时配置项类型%1s失败", templet.getCode(),"res_real_"+code));
				if(logger.isDebugEnabled()){
					logger.debug(e);
				}
			}
			
		}
		
		try{
			if(st!=null) st.close();
			if(con!=null) con.close();
		} catch (SQLException e) {
			logger.warn("数据库连接关闭失败！");
		}
	}
	
	/**
	 * All three copy steps share one transaction: any exception they throw rolls back every insert
	 * made so far.
	 */
	private void impRealData(){
		logger.info("将配置项迁移到实时表中......");
		Connection conn = null;
		try {
			TransactionAwareDataSourceProxy dataSourceProxy = (TransactionAwareDataSourceProxy)SpringUtils.getApplicationContext().getBean("dataSource");
			BasicDataSource bs = (BasicDataSource)dataSourceProxy.getTargetDataSource();
			String userName = bs.getUsername();
			
			conn = DataSourceUtils.doGetConnection(bs);
			conn.setAutoCommit(false); //声明事务
			this.impRealObject(conn);
			this.impRealRecored(conn,userName);
			this.impRealRefer(conn);
			
			conn.commit(); // 提交
		} catch (Exception e) {
			logger.error("移植失败！",e);
			if(conn!=null){
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.warn(e1);
				}
			}
			return;
		} finally{
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e2) {
					logger.warn(e2);
				}
			}
		}
		logger.info("移植完毕！");
	}
	

	/**
	 * The column lists are built in parallel, except that change_status is filled with the literal
	 * 'apply' rather than copied. With object attributes name and ip, it inserts
	 * (id,...,id_int,name,ip) from select
	 * id,class_id,update_time,'apply',identifier,id_int,name,ip.
	 */
	private void impRealObject(Connection conn)throws Exception{
		logger.info("移植配置项总表数据到实时配置项总表......");
		Statement stmt = conn.createStatement();
		PreparedStatement ps = conn.prepareStatement("select code from res_attribute where class_id=?");
		ResultSet rs = null;
		// The arrays are typed Object[] so that ArrayUtils.add accepts them. add returns a new
		// array, hence the reassignment in the loop.
		Object[] cols = new String[]{"id","class_id","update_time","change_status","identifier","id_int"};
		Object[] realCols = new String[]{"id","class_id","update_time","'apply'","identifier","id_int"};

		try{
			ps.setString(1, "object");
			rs = ps.executeQuery();
			while(rs.next()){
				String code = rs.getString(1);
				cols = ArrayUtils.add(cols, code);
				realCols = ArrayUtils.add(realCols, code);
			}
			//插入未存在的记录到实时表
			stmt.execute(
					new StringBuilder("insert into res_object_real (").append(StringUtils.join(cols,",")).append(") ")
					.append("(select ").append(StringUtils.join(realCols,",")).append(" from res_object a where a.id not in (select id from res_object_real))").toString()
					);
		}finally{
			if(rs != null)
				rs.close();
			ps.close();
			stmt.close();
		}
		
		logger.info("移植配置项总表数据到实时配置项总表完毕。");
	}
	private void impRealRecored(Connection conn,String userName)throws Exception{
		logger.info("移植配置项子表数据到实时配置项子表......");
		Statement stmt = conn.createStatement();
		// The query takes only classes whose RES_REAL_ table exists in the current user's schema.
		ResultSet rs = stmt.executeQuery("select class.code from res_class class where 'RES_REAL_'||UPPER(class.code) in(select table_name from user_tables where table_name like'RES_REAL_%')");
		ResultSet columns = null;
		ResultSet realColumns = null;
		
		// Separate statements are needed because executing a Statement closes its open ResultSet.
		// stmt1 keeps the column list open while stmt3 looks up the real table's length and stmt2
		// runs the insert.
		Statement stmt1 = conn.createStatement();
		Statement stmt3 = conn.createStatement();
		Statement stmt2 = conn.createStatement();
		StringBuffer errorMessageBuffer = new StringBuffer();
		
		try{
			while(rs.next()){
				String code = rs.getString(1);
				if("Object".equals(code)) continue;
				logger.info(new StringBuilder("移植").append(code).append("表到实时表......").toString());
				columns = stmt1.executeQuery(
						String.format(
							"select col1.COLUMN_NAME,col1.DATA_TYPE,col1.DATA_LENGTH from all_tab_columns col1 where col1.TABLE_NAME='%s' and col1.owner='%s'","RES_INST_"+code.toUpperCase(),userName.toUpperCase()));
				StringBuffer sb = new StringBuffer();
				StringBuffer values = new StringBuffer();
				
				while(columns.next()){
					String nextColumn = columns.getString(1);
					String dataType = columns.getString(2);
					Long dataLength = columns.getLong(3);

					// Reads the same column's length in the real table for comparison with the
					// instance table.
					realColumns = stmt3.executeQuery(
							String.format("select col1.DATA_LENGTH from all_tab_columns col1 where col1.TABLE_NAME='%s' and col1.COLUMN_NAME='%s' and col1.owner='%s'","RES_REAL_"+code.toUpperCase(),nextColumn,userName.toUpperCase()));
					realColumns.next();
					long realDataLength = realColumns.getLong(1);

					if(nextColumn==null || nextColumn.length()==0 || nextColumn.equals("")) continue;
					sb.append(nextColumn);
					sb.append(",");
					//实时表字段较短时截取字符串
					if(dataLength>realDataLength && ("varchar2".equalsIgnoreCase(dataType)||"varchar".equalsIgnoreCase(dataType))){
						values.append("substr(");
						values.append(nextColumn);
						values.append(",1,");
						values.append(realDataLength);
						values.append(")");
					}else{
						values.append(nextColumn);
					}
					values.append(",");
				}
				
				// A table with no columns is skipped; otherwise the trailing commas are cut off
				// both lists.
				if(sb.length()==0) continue;
				String s = sb.substring(0, sb.lastIndexOf(","));
				String insertValue = values.substring(0, values.lastIndexOf(","));
				String sql = null;
				// Only instance rows whose id is missing from the real table are inserted.
				try{
					sql = String.format(new StringBuilder("insert into %s(").append(s).append(") (select ").append(insertValue).append(" from %s where id not in(select id from %s))").toString(), 
						"res_real_"+code, "res_inst_"+code, "res_real_"+code);
					stmt2.execute(sql);
				}catch(Exception e){
					errorMessageBuffer.append(sql);
					errorMessageBuffer.append("\n");
				}
			}
		}finally{
			stmt1.close();
			rs.close();
			if(columns !=null){
				columns.close();
			}
			if(realColumns!=null){
				realColumns.close();
			}

			stmt2.close();
			stmt.close();
			stmt3.close();

		}
		
		// Failed statements are reported together after all classes are processed.
		if(errorMessageBuffer.length()>0){
			logger.warn(new StringBuilder("执行以下sql时出现异常：").append(errorMessageBuffer.toString()).toString());
		}else{
			logger.info("移植配置项子表数据到实时配置项子表完毕。");
		}
	}
	
	/**
	 * Copies every column of res_reference, treating a row as present when its sourceid||targetid
	 * concatenation already appears in the target.
	 */
	private void impRealRefer(Connection conn)throws Exception{
		logger.info("移植引用表数据到实时引用表......");
		Statement stmt = conn.createStatement();
		try{
			stmt.execute("insert into res_reference_real_to_audited (select a.* from res_reference a where a.sourceid||a.targetid "+
					" not in (select b.sourceid||b.targetid from res_reference_real_to_audited b ))");
		}finally{
			stmt.close();
		}
		
		logger.info("移植引用表数据到实时引用表完毕。");
	}
}
