/*
 * Keeps per-table Kettle ktr transformation files in step with table columns by editing their XML
 * with dom4j. One shared instance loads a template ktr at construction. Each public edit resolves
 * <repository>/<TABLE>.ktr, loads it through loadDom, changes the dom and writes it back with
 * saveXMLFile. When the file is missing or can't be parsed, loadDom uses a clone of the template,
 * so the first save creates the table's file. Column edits touch two places: the fields of the
 * first two steps (aggregation, then storage) and the text of the second sql element.
 */
package com.callaria.coredb.indictor.merge;

import com.callaria.coredb.indictor.dao.ibatis.PerfTableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 操作ktr文件的核心类 负责解析ktr.xml文件 并对dom文件对应新增、删除、改变节点和文本
 *
 */
public class KtrManageFactory {
    private final static transient Log logger = LogFactory.getLog(KtrManageFactory.class);
    //模板dom文档
    private Document document;
    //ktr模板文件存放路径
    private final String TEMPLATE = MergeConfigLoader.getInstance().getPDITemplatePath() + File.separator + "RES_PERF_GROUPCODE_HOURMERGE.ktr";
    //dom管理工具类实例
    private static KtrManageFactory factory = new KtrManageFactory();

    /**
     * 私有构造函数，确保单例
     */
    private KtrManageFactory() {
        // A template that fails to load is only logged at debug level and leaves document null;
        // loadDom then throws for any table that has no readable ktr file of its own.
        try {
            // 初始化模板dom文档
            this.document = this.loadDom(TEMPLATE);
        } catch (Throwable e) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(e);
            }
        }
    }

    /**
     * 外部获取dom文件解析工厂实例
     *
     * @return
     */
    public static KtrManageFactory getFactory() {
        return factory;
    }

    /**
     * 添加，修改节点元素，新增列时需要向ktr文件添加后缀为max，min,sum,cnt的元素
     * 分为累加数据和存储数据两部分代码
     *
     * @param columns
     * @param tableName
     */
    public void addColumns(String[] columns, String tableName) {
        // The file name is the upper-cased table name, while the info/name text below keeps the
        // case passed in.
        String destFile = MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator
                + tableName.toUpperCase() + ".ktr";
        // 加载对应的dom
        Document doc = this.loadDom(destFile);
        if (doc == null) {
            return;
        }

        // 配置ktr名称
        Node nameNode = doc.selectSingleNode("/transformation/info/name");
        // The transformation name is set to the table name, so a ktr created from the template
        // gets this table's name.
        if (nameNode != null) {
            nameNode.setText(tableName);
        }

        // 注意每次编辑完文档都需要把文档重新写入文件
        for (String columnName : columns) {
            // 添加时首先判断是否已经存在此名称的字段
            List<Node> nodes = doc
                    .selectNodes("/transformation/step/fields/field[aggregate='" + columnName + "MAX" + "']");
            // 不存在才可以添加
            if (nodes == null || nodes.isEmpty()) {
                // Each column is added at most once: the check above looks for an aggregate text
                // equal to the literal columnName + "MAX". When that is absent, this index gives
                // the first fields element (aggregation step) and the second (storage step).
                List<Element> list = doc.selectNodes("/transformation/step/fields");
                // Fewer than two fields elements skips the field edits, but the SQL edit below
                // still runs.
                if (list != null && !list.isEmpty() && list.size() > 1) {
                    // 累加数据节点
                    Element ele = list.get(0);
                    // 增加元素
                    bulidFirstFields(ele, columnName, "MAX", tableName);
                    bulidFirstFields(ele, columnName, "MIN", tableName);
                    bulidFirstFields(ele, columnName, "SUM", tableName);
                    bulidFirstFields(ele, columnName, "CNT", tableName);
                    // 存储数据节点
                    Element ele1 = list.get(1);
                    // 增加元素
                    bulidLastFields(ele1, columnName, "MAX");
                    bulidLastFields(ele1, columnName, "MIN");
                    bulidLastFields(ele1, columnName, "SUM");
                    bulidLastFields(ele1, columnName, "CNT");
                    // Tables named RES_P_D_* get a fifth RCT field in both steps, on top of MAX,
                    // MIN, SUM and CNT.
                    if (tableName.startsWith("RES_P_D_")) {
                        bulidFirstFields(ele, columnName, "RCT", tableName);
                        bulidLastFields(ele1, columnName, "RCT");
                    }
                }
                //在sql中添加字段
                List<Element> sqls = doc.selectNodes("/transformation/step/sql");
                // Only the second sql element is edited, and only when at least two exist.
                if (sqls != null && !sqls.isEmpty() && sqls.size() > 1) {
                    // 取得第二条sql元素
                    String sql = sqls.get(1).getText();
                    // The SQL must contain FROM in upper case; otherwise indexOf returns -1 and
                    // substring throws StringIndexOutOfBoundsException.
                    int index = sql.indexOf("FROM");
                    StringBuffer tempColumns = new StringBuffer();
                    // RES_P_D_* tables select the four converted MAX/MIN/SUM/CNT names; other
                    // tables select the bare column name.
                    if (tableName.startsWith("RES_P_D_")) {
                        tempColumns.append(PerfTableUtil.convertColumnName(columnName, "MAX")).append(",")
                                .append(PerfTableUtil.convertColumnName(columnName, "MIN")).append(",")
                                .append(PerfTableUtil.convertColumnName(columnName, "SUM")).append(",")
                                .append(PerfTableUtil.convertColumnName(columnName, "CNT"));
                    } else {
                        tempColumns.append(columnName);
                    }
                    // Example for another table and column B: "SELECT A FROM T" has FROM at index
                    // 9, so the text becomes "SELECT A ,B FROM T".
                    sqls.get(1).setText(
                            sql.substring(0, index) + "," + tempColumns.toString() + " " + sql.substring(index));
                }
            }
        }
        // The file is written once, after every column has been processed.
        this.saveXMLFile(doc, destFile);
    }

    /**
     * 根据字段名删除元素即节点下所有子元素（包含空值）
     *
     * @param columnName
     * @param tableName
     */
    public void dropColumns(String columnName, String tableName) {
        String destFile = MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator
                + tableName.toUpperCase() + ".ktr";
        // 加载对应的dom
        Document doc = this.loadDom(destFile);
        if (doc == null) {
            return;
        }
        // Each suffixed name is removed from both steps: aggregate matches in the first and
        // column_name matches in the second.
        this.removeFields(doc, columnName + "MAX");
        this.removeFields(doc, columnName + "MIN");
        this.removeFields(doc, columnName + "SUM");
        this.removeFields(doc, columnName + "CNT");
        // The RCT field exists only for RES_P_D_* tables, matching what addColumns added.
        if (tableName.startsWith("RES_P_D_")) {
            this.removeFields(doc, columnName + "RCT");
        }
        List<Element> sqls = doc.selectNodes("/transformation/step/sql");
        if (sqls != null && !sqls.isEmpty() && sqls.size() > 1) {
            // 取得第二条sql元素
            String sql = sqls.get(1).getText();
            // The removed text is rebuilt just as addColumns built it, so it matches what was
            // inserted.
            StringBuffer columns = new StringBuffer();
            if (tableName.startsWith("RES_P_D_")) {
                columns.append(PerfTableUtil.convertColumnName(columnName, "MAX")).append(",")
                        .append(PerfTableUtil.convertColumnName(columnName, "MIN")).append(",")
                        .append(PerfTableUtil.convertColumnName(columnName, "SUM")).append(",")
                        .append(PerfTableUtil.convertColumnName(columnName, "CNT"));
            } else {
                columns.append(columnName);
            }
            // replaceAll turns ",<columns> " into one space, so "SELECT A ,B FROM T" becomes
            // "SELECT A  FROM T" with a double space. The pattern is a regular expression, so
            // names with regex characters match differently.
            sql = sql.replaceAll("," + columns.append(" ").toString(), " ");
            sqls.get(1).setText(sql);
        }
        this.saveXMLFile(doc, destFile);
    }

    /**
     * 删除ktr文件
     *
     * @param tableName
     */
    public void deleteKrtFile(String tableName) {
        // The table name is used as given, without upper-casing, so the caller must pass the case
        // the file has on disk.
        String destFile = MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator + tableName + ".ktr";
        File existFile = new File(destFile);
        if (existFile.exists()) {
            existFile.delete();
        }
    }

    /**
     * 编辑累计表dom元素对象
     *
     * @param fileds
     * @param columnName
     * @param suffix
     * @param tableName
     */
    private void bulidFirstFields(Element fileds, String columnName, String suffix, String tableName) {
        // Appends one aggregation field. aggregate is the converted output name. For tables
        // outside RES_P_D_*, subject is the raw column and type is the suffix.
        Element filed = fileds.addElement("field");
        String aggregate = PerfTableUtil.convertColumnName(columnName, suffix);
        String subject = columnName;
        String type = suffix;
        filed.addElement("aggregate").setText(aggregate);
        // For RES_P_D_* tables the subject is already an aggregated column. RCT becomes a SUM over
        // the converted CNT column, and every other suffix aggregates its own converted name.
        if (tableName.startsWith("RES_P_D_")) {
            if ("RCT".equals(suffix)) {
                subject = PerfTableUtil.convertColumnName(columnName, "CNT");
                type = "SUM";
            } else {
                subject = aggregate;
            }
        }
        // CNT always maps to COUNT_ALL. For RES_P_D_* tables this gives COUNT_ALL over the
        // converted CNT name.
        if ("CNT".equals(suffix)) {
            type = "COUNT_ALL";
        }
        filed.addElement("subject").setText(subject);
        filed.addElement("type").setText(type);
        // valuefield is added as an empty element.
        filed.addElement("valuefield");
    }

    /**
     * 编辑空值表dom元素对象
     *
     * @param fileds
     * @param columnName
     * @param suffix
     */
    private void bulidLastFields(Element fileds, String columnName, String suffix) {
        // In the storage step, the table column and the stream field use the same converted name.
        Element filed = fileds.addElement("field");
        String column = PerfTableUtil.convertColumnName(columnName, suffix);
        filed.addElement("column_name").setText(column);
        filed.addElement("stream_name").setText(column);
    }

    /**
     * 根据字段名删除元素即节点下所有子元素（包含空值）
     *
     * @param doc
     * @param column
     */
    private void removeFields(Document doc, String column) {
        // The match is exact and case-sensitive on the stored aggregate text. No match removes
        // nothing and raises no error.
        List<Node> nodes = doc.selectNodes("/transformation/step/fields/field[aggregate='" + column + "']");
        if (nodes != null && !nodes.isEmpty()) {
            // 找到删除
            for (Node node : nodes) {
                if (node != null && node.getParent() != null) {
                    node.getParent().remove(node);
                }
            }
        }
        // A second query is needed because storage-step fields carry column_name instead of
        // aggregate.
        List<Node> columnNodes = doc.selectNodes("/transformation/step/fields/field[column_name='" + column + "']");
        if (columnNodes != null && !columnNodes.isEmpty()) {
            // 找到删除
            for (Node node : columnNodes) {
                if (node != null && node.getParent() != null) {
                    node.getParent().remove(node);
                }
            }
        }
    }

    /**
     * 保存dom操作的结果即保存至指定的ktr文件中
     *
     * @param document
     * @param filePath
     */
    private void saveXMLFile(Document document, String filePath) {
        try {
            // Output is pretty-printed, so re-saved files are reformatted. Write failures are only
            // logged, and callers cannot see them.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("utf-8");
            // The writer encodes the bytes with the utf-8 charset declared in the header.
            XMLWriter writer = new XMLWriter(new FileOutputStream(new File(filePath)), format);
            writer.write(document);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            this.logger.warn("保存编辑完dom文件出错");
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(e);
            }
        }
    }

    /**
     * 工具方法，加载ktr文档为dom对象，如果不能加载则加加载模板的dom文档。
     *
     * @param destFile
     * @return
     */
    private Document loadDom(String destFile) {
        // Never returns null. It returns the parsed file, or a template clone when the file is
        // absent or unreadable, or it throws RuntimeException when there is no template.
        File existFile = new File(destFile);
        Document doc = null;
        // 本地文件不存在则使用模板dom
        // 模板dom也不存在则抛出异常
        if (existFile.exists()) {
            try {
                SAXReader reader = new SAXReader();
                // 不解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                doc = reader.read(new FileInputStream(destFile));
            } catch (Exception e) {
                this.logger.warn("读取dom文件" + destFile + "出错");
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(e);
                }
            }
            if (doc != null) {
                return doc;
            }
        }
        // When a file exists but fails to parse, this fallback means the next save overwrites it
        // with template content.
        if (this.document != null) {
            doc = (Document) this.document.clone();
            return doc;
        }
        // 抛出异常
        throw new RuntimeException("请确认在对应的目录下是否存在文件:" + destFile);
    }

    /**
     * 修改指标组名时，对应的转换ktr也需要修改 换表名时 换列名时
     *
     * @param oldTableName
     * @param newTableName
     */
    public void changeIndictorGroupCodeToKtr(String oldTableName, String newTableName) {
        // Only the info/name text changes; the file keeps its old name.
        String destFile = MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator
                + oldTableName.toUpperCase() + ".ktr";

        // 加载对应的dom
        Document doc = this.loadDom(destFile);
        if (doc == null) {
            return;
        }

        // 配置ktr名称
        Node nameNode = doc.selectSingleNode("/transformation/info/name");
        if (nameNode != null) {
            nameNode.setText(newTableName);
        }

        // The result is saved under the old file name. To end with both a new file name and a new
        // internal name, call this before renameKtrFile.
        this.saveXMLFile(doc, destFile);
    }

    /**
     * 更换表名时，对应的转换ktr也需要修改名字 即ktr文件名字也要同时修改
     *
     * @param oldTableName
     * @param newTableName
     */
    public void renameKtrFile(String oldTableName, String newTableName) {
        // Both paths are upper-cased, like addColumns and dropColumns. The file contents are not
        // touched.
        String fileName = MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator
                + oldTableName.toUpperCase() + ".ktr";
        String newFileName = MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator
                + newTableName.toUpperCase() + ".ktr";
        File file = new File(fileName);
        file.renameTo(new File(newFileName));
    }

    /**
     * 重命名列名时，要重命名ktr中对应的字段属性名
     *
     * @param tableName
     * @param oldColumnName
     * @param newColumnName
     */
    public void renameColumnName(String tableName, String oldColumnName, String newColumnName) {
        // A rename is a drop followed by an add, so the new fields go to the end of each step and
        // the new SQL column goes just before FROM.
        this.dropColumns(oldColumnName, tableName);
        this.addColumns(new String[]{newColumnName}, tableName);
    }

    public static void main(String[] args) {
        // aaaaa does not start with RES_P_D_, so this adds only MAX/MIN/SUM/CNT fields and puts
        // the bare name testb into the SQL.
        KtrManageFactory.getFactory().addColumns(new String[] {"testb"}, "aaaaa");
    }
}
