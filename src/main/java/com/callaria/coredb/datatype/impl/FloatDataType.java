/*
 * Implements a floating-point data type: text is parsed to Float on save, values are compared
 * numerically, and search conditions become unquoted numeric SQL fragments. getFloatArray turns
 * every search input into a float array for getSqlQueryStr, where Float.MIN_VALUE stands for an
 * absent value.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//类型描述：浮点属性类型
public class FloatDataType extends AbstractDataType{
	private static final transient Log logger = LogFactory.getLog(FloatDataType.class);
	
	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		// Equal strings match at once. Otherwise both sides are parsed as doubles, so "1.0" and
		// "1" count as equal. Null or non-numeric input gives false.
		try{
			if(newObj.toString().equals(dbObj.toString())){
				return true;
			}else{
				if(Double.parseDouble(newObj.toString()) == Double.parseDouble(dbObj.toString())){
					return true;
				}
				return false;
			}
		}catch(Exception ex){
			return false;
		}
	}
	
	//对浮点进行解析
	@Override
	public Object saveDataValue(String attrId, Map param, Instance instance,
			Object value) {
		// Empty text is stored as null. Other text must parse as a float or a
		// NumberFormatException propagates. Non-string values pass through unchanged.
		if (value instanceof java.lang.String) {
			if (value == null || "".equals((String) value))
				return null;
			return Float.parseFloat((String) value);
		}
		return value;
	}

	@Override
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		if (value == null)
			return null;
		float[] values = getFloatArray(value);
		if(values ==null || values.length <1){
			return null;
		}
		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");
		
		float startValue =values[0];
		// Float.MIN_VALUE marks a missing end, so a single value supports only equal, greater,
		// smaller or a one-value IN.
		float endValue = Float.MIN_VALUE;
		if(values.length >1){
			endValue = values[1];
		}
		boolean hasStartValue = (Float.MIN_VALUE!=startValue);
		boolean hasEndValue =(Float.MIN_VALUE!=endValue);
		if(!hasStartValue && !hasStartValue){
			return null;
		}
		//默认按等于查询
		if(params.get("comparator") ==null){
			if(hasStartValue){
				return new StringBuilder().append("(").append(attrCode).append("=")
				.append(startValue).append(")").toString();
			}
			return null;
		}
		
		int comparator = ((Integer) params.get("comparator")).intValue();	
		/*
		 * 对于类似与比较，浮点类型应该按照大于比较
		 */
		if(SearchCondition.COMPARATOR_LIKE == comparator){
			// LIKE has no numeric meaning here and runs as greater-than, so 2.5 gives
			// "(code>2.5)".
			comparator = SearchCondition.COMPARATOR_GREATER;
		}
		if (hasStartValue
				&& (SearchCondition.COMPARATOR_EQUAL == comparator))
			return new StringBuilder().append("(").append(attrCode)
					.append("=").append(startValue).append(")").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_GREATER == comparator))
			return new StringBuilder().append("(").append(attrCode)
					.append(">").append(startValue).append(")").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_SMALLER == comparator))
			return new StringBuilder().append("(").append(attrCode)
					.append("<").append(startValue).append(")").toString();

		else if (hasStartValue
				&& hasEndValue
				&& (SearchCondition.COMPARATOR_BETWEEN == comparator))
			return new StringBuilder().append("(").append(attrCode).append(
					" between ").append(startValue).append(" and ").append(
					endValue).append(")").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_IN == comparator)) {
			if (!hasEndValue)
				return new StringBuilder().append("(").append(attrCode)
						.append("=").append(startValue).append(")")
						.toString();
			String queryStr = "";
			// Every array value enters the list in Float.toString form: [1, 2.5, 3] gives "(code
			// in (1.0,2.5,3.0))".
			for (float tempvlaue : values) {
				queryStr = new StringBuilder().append(queryStr).append(
						tempvlaue).append(",").toString();
			}
			return new StringBuilder().append("(").append(attrCode).append(
					" in (").append(
					queryStr.substring(0, queryStr.length() - 1)).append("))")
					.toString();
		}

		return null;
	}
	
	/**
	 * 将原始对象转换成float类型数组
	 */
	private float[] getFloatArray(Object srcVlaue){
		if(srcVlaue == null || "".equals(srcVlaue)){
			return null;
		}
		// Array elements that are not Integer, Float or Double stay 0. Text that fails to parse is
		// logged and gives null.
		if(srcVlaue instanceof Object[]){
			Object[] srcValues = (Object[])srcVlaue;
			float[] fvalues = new float[srcValues.length];
			for(int i =0;i < srcValues.length ;i++){
				if(srcValues[i] instanceof Integer){
					fvalues[i] =((Integer)srcValues[i]).intValue();
				}else if(srcValues[i] instanceof Float){
					fvalues[i] =((Float)srcValues[i]).floatValue();
				}else if(srcValues[i] instanceof Double){
					fvalues[i] =((Double)srcValues[i]).floatValue();
				}
			}
			return fvalues;
		}else if(srcVlaue instanceof Float){
			return new float[]{((Float)srcVlaue).floatValue()};
		}else if(srcVlaue instanceof String && !("".equals(srcVlaue.toString().trim()))){
			try{
				return new float[]{Float.parseFloat(srcVlaue.toString())};
			}catch(Exception ex){
				logger.warn("浮点数据类型接收到非法的数据值："+srcVlaue);
				if(logger.isDebugEnabled()){
					logger.warn(ex);
				}
				return null;
			}
		}else if(srcVlaue instanceof Double){
			return new float[]{((Double)srcVlaue).floatValue()};
		}else{
			logger.warn("浮点数据类型接收到非法的数据值："+srcVlaue);
			return null;
		}
	}
	 
	/**
	 * Prints 8.0, the int 8 widened to float.
	 */
	public static void main(String[] args) {
		int a = 8;
		System.out.println((float) a);
	}
}
