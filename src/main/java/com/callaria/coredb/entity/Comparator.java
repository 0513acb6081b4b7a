/*
 * Loads comparator definitions once, when the class initializes, from the classpath file
 * bizComparator.xml into a static map keyed by id. Each definition holds one SQL template per
 * database type. compare4SQL chooses the template for a dbType, substitutes the column and quoted
 * values, and returns a condition fragment. BETWEEN is split into lower and upper halves, while
 * other comparators expand "+"-separated values into an OR group.
 */
package com.callaria.coredb.entity;

import com.callaria.common.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 业务比较符定义类
 * 负责比较符id、描述信息的构造、转换
 */
public class Comparator {

    public static final String COMPARATOR_BETWEEN = "BETWEEN";

    /**
     * 多值（OR条件）的分割字符串
     */
    public static final String VALUE_SPLIT_STR = "+";

    /**
     * Filled only by init; getComparator returns null for an unknown id.
     */
    private static Map<String, Comparator> map;

    private static final transient Log logger = LogFactory.getLog(Comparator.class);

    static {
        // A loading failure is logged and swallowed, so the class still loads, with the map empty
        // or partly filled.
        try {
            init();
        } catch (Exception e) {
            logger.fatal("", e);
        }
    }

    private static void init() throws Exception {
        map = new HashMap<String, Comparator>();
        String configFile = "bizComparator.xml";
        Document doc =
                new SAXReader().read(
                        Comparator.class.getResource("/" + configFile));
        Element root = doc.getRootElement();
        if (root == null) throw new RuntimeException("比较符配置有错，请检查：" + configFile);
        List<Element> elements = root.elements();

        for (Element element : elements) {
            String comparatorId = element.attributeValue("id");
            Comparator bizComparator = new Comparator();
            bizComparator.setId(comparatorId);
            bizComparator.setName(element.attributeValue("name"));

            Map<String, String> sqlMap = new HashMap<String, String>();
            // Each definition needs an sql child element; the tag names of its children become the
            // db type keys and their trimmed text the templates.
            Element sqlElement = element.element("sql");
            //数据库类型
            List<Element> dbTypeEles = sqlElement.elements();
            for (Element dbTypeEle : dbTypeEles) {
                String dbType = dbTypeEle.getName();
                String sql = dbTypeEle.getTextTrim();
                sqlMap.put(dbType, sql);
            }
            bizComparator.setSqlMap(sqlMap);
            // A repeated id replaces the earlier definition.
            map.put(comparatorId, bizComparator);
        }
    }

    public static Comparator getComparator(String cmptId) {
        return map.get(cmptId);
    }

    /**
     * 获取数据类型支持的比较符列表[暂时返回为空]
     * @param dataTypeId
     * @return
     */
    public static List<Comparator> getDataTypeSupportComparators(String dataTypeId) {
        return null;
    }

    /**
     * 根据dbType获取sql定义，并替换掉占位符，返回比较sql语句
     */
    public String compare4SQL(String dbType, SearchConditionItem condItem) {
        StringBuffer result = new StringBuffer();
        // A dbType with no template yields null, and the replace call below then throws
        // NullPointerException.
        String sql = sqlMap.get(dbType);
        // A qualified field such as "attr.name" becomes "name"; only the text after the first dot
        // is kept, and a field ending in a dot is left whole.
        String field = condItem.getField();
        //去掉attr前缀
        if(field.indexOf(".")>-1 && !field.endsWith("."))
            field = field.substring(field.indexOf(".")+1);
        sql = sql.replace("$col$", field);
        String value = (String) condItem.getValue();
        if (this.id.equals(COMPARATOR_BETWEEN)) {
            // A result of 0 or less means the template has no lowercase "and" past its start, so
            // it cannot be split into two bounds.
            if (sqlMap.get(dbType).indexOf("and") <= 0) {
                logger.error("比较符BETWEEN定义错误！");
                return "";
            }
            // For "$col$ >= $value$ and $col$ <= $value_end$", column x, value 1 and end 5, this
            // gives "x >= '1' and x <= '5'". If either bound is empty, only the other half is
            // emitted.
            String[] sqls = sqlMap.get(dbType).split("and");
            if (StringUtils.isNotEmpty(value))
                result.append(sqls[0].replace("$col$", field).replace("$value$", surroundWithSingleQuote(value)));
            String value_end = (String) condItem.getValue_End();
            if (StringUtils.isNotEmpty(value_end)) {
                if (result.length() > 0) result.append("and");
                result.append(sqls[1].replace("$col$", field).replace("$value_end$", surroundWithSingleQuote(value_end)));
            }
        } else {
            if (StringUtils.isNotEmpty(value)) {
                // Uses > 0, so a value that begins with "+" is not split.
                if (value.indexOf(VALUE_SPLIT_STR) > 0) {//OR 条件
                    result.append("(");
                    String[] values = TextUtil.split(value, VALUE_SPLIT_STR);
                    for (String tempValue : values)
                        result.append(sql.replace("$value$", surroundWithSingleQuote(tempValue))).append(" or ");
                    // Removes the trailing " or ". For example, "a+b" on "$col$ = $value$" gives
                    // "(x = 'a' or x = 'b' )".
                    if (result.toString().trim().endsWith("or"))
                        result = result.delete(result.lastIndexOf("or"), result.length());
                    result.append(")");
                } else result.append(sql.replace("$value$", surroundWithSingleQuote(value)));
            }
        }
        // Empty when every value is empty.
        return result.toString();
    }

    private String surroundWithSingleQuote(String str) {
        // Doubles embedded quotes, so O'Brien becomes 'O''Brien'.
        return "'" + str.replace("'", "''") + "'";
    }

    /**
     * 判断实际值是否与逻辑值相匹配，暂未实现，始终返回false
     *
     * @param actionValue 实际值
     * @param condItem    搜索条件
     * @return
     */
    public boolean compare4Java(Object actionValue, SearchConditionItem condItem) {

        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected Map<String, String> getSqlMap() {
        return sqlMap;
    }

    protected void setSqlMap(Map<String, String> sqlMap) {
        this.sqlMap = sqlMap;
    }

    private String id;

    private String name;

    /**
     * Maps a db type tag to a template using the $col$, $value$ and $value_end$ placeholders.
     */
    private Map<String, String> sqlMap;

}
