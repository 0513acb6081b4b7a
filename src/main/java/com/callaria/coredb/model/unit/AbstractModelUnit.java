/*
 * Maps a backing data object to and from a dom4j element, using the per-class attribute mappings
 * in ModelMappingRegistry. The default constructor creates the backing class registered for the
 * unit's runtime class and passes it through setCoredbObject, the hook subclasses override.
 * fromXml copies element attributes onto bean properties with BeanUtils and toXml does the
 * reverse, logging and skipping any attribute that fails. compare matches units by registered key
 * attributes, attributeEquals checks every non-key attribute, and toString prints the key values.
 */
package com.callaria.coredb.model.unit;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.CascadeDeleteType;
import com.callaria.coredb.model.KeyAttrs;
import com.callaria.coredb.model.ModelMappingRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 模型单元的缺省实现类。<br>
 * 实现了模型单元的基本功能，并简化了子类的开发代码量。
 * 
 */
public abstract class AbstractModelUnit implements ModelUnit {
  private static final transient Log logger = LogFactory.getLog(AbstractModelUnit.class);

  private Object coredbObject;

  /**
   * Depth in the unit tree; children are created with this level plus one.
   */
  private int level;

  @SuppressWarnings("unchecked")
  public AbstractModelUnit() {
    try {
      // Any failure to resolve or instantiate the registered backing class becomes an
      // EnvironmentException.
      coredbObject = getCoredbObjectClass().newInstance();
    } catch (Exception e) {
      if ( logger.isDebugEnabled())
        logger.debug(e);
      throw new EnvironmentException(String.format("初始化%s的实例失败。", getClass().getName()));
    }
    // Running the object through the setter lets subclass hooks act on the default object too; in
    // hierarchical units that builds the children.
    setCoredbObject(coredbObject);
  }

  public AbstractModelUnit(Object coredbObject) {
    setCoredbObject(coredbObject);
  }
	/**
	 * By default every target is accepted.
	 */
	public boolean supportUpgradeTo(ModelUnit tgt) {
		return true;
	} 
  public void fromXml(Element ele) {
    resolveAttr(ele);
  }

  public void toXml(Element ele) {
    addAttr(ele);
  }

  public boolean compare(com.callaria.coredb.model.util.Comparable other) {
    // A unit outside the AbstractModelUnit hierarchy never compares equal.
    if (!(other instanceof AbstractModelUnit))
      return false;
    AbstractModelUnit otherUnit = (AbstractModelUnit) other;
    //以下获取key attributes进行比较
    KeyAttrs keyAttrs = ModelMappingRegistry.getKeyAttrsByModelUnitClassName(getClass().getName());
    // With one key attribute, equality is string equality of the property values read by
    // BeanUtils, and a null value on this side never matches.
    if (keyAttrs.getKeyAttrs().length == 1) {
      String keyAttr = keyAttrs.getKeyAttrs()[0];
      Object thisId = null; // getProperty方法将int类型转成String
      Object otherId = null; // getProperty方法将int类型转成String
      try {
        thisId = BeanUtils.getProperty(coredbObject, keyAttr);
        otherId = BeanUtils.getProperty(otherUnit.getCoredbObject(), keyAttr);
      } catch (Exception e) {
        if ( logger.isDebugEnabled())
          logger.debug(e);
        throw new EnvironmentException("由于不具有关键属性，故无法通过关键属性进行比较，请覆盖此方法。");
      }
      if (thisId != null && thisId.equals(otherId)) {
        return true;
      } else {
        return false;
      }
    } else {
      // With several keys, isAndRelation decides the result. Under AND the first mismatch returns
      // false and all matching returns true; under OR the first match returns true and no match
      // returns false. For example, with keys code and name under OR and equal codes, the method
      // returns true without reading name.
      Object thisId = null;
      Object otherId = null;
      for (String keyAttr : keyAttrs.getKeyAttrs()) {
        //以下通过反射获取键值。
        try {
          thisId = BeanUtils.getProperty(coredbObject, keyAttr);
          otherId = BeanUtils.getProperty(otherUnit.getCoredbObject(), keyAttr);
        } catch (Exception e) {
          if ( logger.isDebugEnabled())
            logger.debug(e);
          throw new EnvironmentException("由于不具有关键属性，故无法通过关键属性进行比较，请覆盖此方法。");
        }
        if (thisId != null && thisId.equals(otherId)) {
          if (!keyAttrs.isAndRelation())
            return true;
        } else if (keyAttrs.isAndRelation())
          return false;
      }
    }
    return keyAttrs.isAndRelation();
  }
  
  /**
   * 比较对象里的所有属性
   */
  public boolean attributeEquals(ModelUnit other) {
    // The cast requires other to be an AbstractModelUnit.
    Object otherCoredbObject = ((AbstractModelUnit)other).getCoredbObject();

    Map<String, String> attrNameMap = getAttrNameMap();
    KeyAttrs keyAttrs = ModelMappingRegistry.getKeyAttrsByModelUnitClassName(getClass().getName());
    // The map values are bean property names, so each mapped property is checked once unless it is
    // a key.
    for (String attrname : attrNameMap.values()) {
      boolean isKeyAttr = false;
      for (String keyAttr : keyAttrs.getKeyAttrs()) {
        if (keyAttr.equals(attrname)) {
          isKeyAttr = true;
          break;
        }
      }
      
      if (isKeyAttr) // 关键字属性不需要比较
        continue;

      try {
        Object pro1 = PropertyUtils.getProperty(coredbObject, attrname);
        Object pro2 = PropertyUtils.getProperty(otherCoredbObject, attrname);
        // Null on this side is accepted against an empty string, but not the other way round. Null
        // against "" continues, while "" against null returns false because "".equals(null) is
        // false.
        if ((pro1 == null) && (pro2 == null)) {  // 两个都为空时，认为相等。
          continue;
        } else {
          // pro2可能是数据库取出来的,如果没有值是空字符串
          if ((pro1 != null) && (!pro1.equals(pro2))) // 不相等
             return false;
          else   // pro1为空时判断 pro2 
            if ((pro1 == null)&& (pro2 != null) && (!pro2.equals(""))) // 不相等
              return false;
        }
      } catch (Exception e) {
        // A property that cannot be read is skipped, so it can never make the result false.
        String reason = String.format("比较类型%s的属性%s时发生错误，忽略比较该属性。", coredbObject.getClass().getName(), attrname);
        // 如果发生异常，==》忽略此属性，继续比较后面的属性
        logger.warn(reason); // 反射异常时，需要打印日志
        if ( logger.isDebugEnabled())
          logger.debug(e);
      }
    }
    return true;
  }

  public int getLevel() {
    return level;
  }

  void setLevel(int level) {
    this.level = level;
  }

  protected void addAttr(Element ele) {
    Map<String, String> attrNameMap = getAttrNameMap();
    // Keys are XML attribute names and values are bean property names; each property is read as a
    // String by BeanUtils.
    for (Map.Entry<String, String> entry : attrNameMap.entrySet()) {
      String eleAttrName = entry.getKey();
      String attrName = entry.getValue();
      try {
        String value = BeanUtils.getProperty(coredbObject, attrName);
        ele.addAttribute(eleAttrName,value);
      } catch (Exception ex) {
        logger.warn(String.format("设置节点%s的属性%s时发生错误，忽略设置该属性。错误：%s", ele.getName(), eleAttrName, ex));
        logger.debug("堆栈：", ex);
        continue;
      }
    }
  }

  /**
   * Returns the registry's map from XML attribute name to bean property name for the concrete
   * class; resolveAttr treats a null result as empty.
   */
  private Map<String, String> getAttrNameMap() {
    String modelUnitClassName = getClass().getName();
    return ModelMappingRegistry.getAttrMappingByModelUnitClassName(modelUnitClassName);
  }

  protected void resolveAttr(Element ele) {
    Map<String, String> map = getAttrNameMap();
    if (map == null)
      map = Collections.<String, String>emptyMap();
    List<Attribute> attributes = ele.attributes();
    for (Attribute attribute : attributes) {
      String attrName = attribute.getName();
      // Attributes without a mapping are skipped; the XML name is then swapped for the matching
      // bean property name.
      if (!map.containsKey(attrName)) {
        if (logger.isDebugEnabled())
          logger.debug(String.format("节点%s的属性%s不能被解析。", ele.getName(), attrName));
        continue;
      }
      attrName = map.get(attrName); // 找出属性对应coredb对象的域
      try {
        Object value = attribute.getValue();
        // CascadeDeleteType text is turned into the enum constant before setting. An unknown name
        // throws, and the catch below skips the attribute.
        if (attrName.equalsIgnoreCase("CascadeDeleteType") == true) {
          value = CascadeDeleteType.valueOf((String)value);
        }
        BeanUtils.setProperty(coredbObject, attrName, value);
      } catch (Exception ex) {
        logger.warn(String.format("设置类型%s的属性%s时发生错误，忽略设置该属性。错误：%s", coredbObject.getClass().getName(), attrName, ex));
        logger.debug("堆栈：", ex);
        continue;
      }
    }
  }

  public Object getCoredbObject() {
    return coredbObject;
  }

  @SuppressWarnings("unchecked")
  protected void setCoredbObject(Object coredbObject) {
    this.coredbObject = coredbObject;
  }

  @SuppressWarnings("unchecked")
  protected Class getCoredbObjectClass() throws ClassNotFoundException {
    String modelUnitClassName = getClass().getName();
    // The backing class comes from the registry entry for the runtime subclass, so every concrete
    // unit needs that mapping.
    String coredbObjectClassName = ModelMappingRegistry.getCoredbObjectClassNameByModelUnitClassName(modelUnitClassName);
    return Class.forName(coredbObjectClassName);
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    //输出格式：
    //1 以关键属性-》关键属性值的顺序输出
    //2 在存在多个关键属性的情况下，考虑到属性-》属性值间的对应关系，以及多个关键属性间的可读性，优先采取前者。
    StringBuffer result = new StringBuffer();
    String modelUnitClassName = getClass().getName();
    String coredbObjectClassName = ModelMappingRegistry.getCoredbObjectClassNameByModelUnitClassName(modelUnitClassName);
    result.append(coredbObjectClassName).append(":");
    KeyAttrs keyAttrs = ModelMappingRegistry.getKeyAttrsByModelUnitClassName(modelUnitClassName);
    // Output looks like BackingClass:[key1:value1][key2:value2]. A missing key property throws
    // EnvironmentException instead of being skipped.
    for (String keyAttr : keyAttrs.getKeyAttrs()) {
      result.append("[").append(keyAttr).append(":");
      String value;
      try {
        value = BeanUtils.getProperty(coredbObject, keyAttr);
        result.append(value).append("]");
      } catch (Exception e) {
        if ( logger.isDebugEnabled())
          logger.debug(e);
        throw new EnvironmentException("由于不具有关键属性，故无法通过关键属性输出，请覆盖此方法。");
      }
    }
    return new String(result);
  }
  @SuppressWarnings("unchecked")
  public int getCreatePriority() {
  	// The default priority is the largest int; subclasses here return smaller values such as 2, 3
  	// and 10.
  	return Integer.MAX_VALUE; 
  }
}
