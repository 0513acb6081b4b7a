/*
 * Adds nested model units to the attribute-level XML mapping. Sub-units live in an
 * insertion-ordered map keyed by model unit class name, and each value is either one unit or a
 * list of units. toXml writes attributes first, then turns each entry into a child element,
 * wrapping lists in a plural element. fromXml reverses this, creating children through
 * ModelUnitFactory one level deeper. Subclasses fill the map from their backing object in
 * setSubModelUnits, which runs each time that object is set.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.model.ModelMapping;
import com.callaria.coredb.model.ModelMappingRegistry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 层级化模型单元的缺省实现类。<br>
 * 实现了层级化模型单元的基本功能，并简化了子类的开发代码量。
 * 
 */
public abstract class AbstractHierarchicalModelUnit extends AbstractModelUnit implements Hierarchical {
  private static final transient Log logger = LogFactory.getLog(AbstractHierarchicalModelUnit.class);

  /**
   * Values are either a ModelUnit or a List of ModelUnit of one type; keys are model unit class
   * names.
   */
  private Map subUnits;

  public AbstractHierarchicalModelUnit() {
  }
  
  public AbstractHierarchicalModelUnit(Object coredbObject) {
    super(coredbObject);
  }

  /**
   * The map is created lazily because setSubModelUnits runs from the superclass constructor,
   * before this class's field initializers. A field initializer here would replace the map after
   * subclasses had already filled it.
   */
  public Map getSubUnits() {
    if (subUnits == null)
      subUnits = new LinkedHashMap();
    return subUnits;
  }

  @Override
  public void fromXml(Element ele) {
    super.fromXml(ele);
    // Elements without children skip child parsing entirely, leaving the map as it was.
    List<Element> subElements = ele.elements();
    if (subElements != null && subElements.size() > 0)
      resolveSubElements(ele);
  }

  @Override
  public void toXml(Element ele) {
    super.toXml(ele);
    Map subUnits = getSubUnits();
    if (subUnits != null && subUnits.size() > 0)
      addSubElements(ele, subUnits);
  }

  /**
   * 把节点添加到子元素中。<br>具体是将子模型单元作为子元素添加到XML配置节点中去。
   * 
   * @param ele <br>待添加的XML配置节点。
   * @param subUnits <br>要添加的子模型单元集。
   */
  @SuppressWarnings("unchecked")
  protected void addSubElements(Element ele, Map subUnits) {
    for (Iterator iter = subUnits.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      Object value = entry.getValue();
      // Map values that are neither a ModelUnit nor a List are skipped.
      if (value instanceof ModelUnit) {
        // A single unit becomes one child element, named by the registry mapping for the unit's
        // runtime class.
        String subEleName = ModelMappingRegistry.getElementNameByModelUnitClassName(value.getClass().getName());
        Element subEle = ele.addElement(subEleName);
        ((ModelUnit) value).toXml(subEle);
      } else if (value instanceof List) {
        List<ModelUnit> subList = (List<ModelUnit>) value;
        if (subList.size() > 0) {
          // The first item's class names the whole list, and an empty list writes nothing. For
          // example, a list of units mapped to SubTemplet is written as SubTemplets containing one
          // SubTemplet element per unit.
          Class<? extends ModelUnit> clz = subList.get(0).getClass();
          String singularEleName = ModelMappingRegistry.getElementNameByModelUnitClassName(clz.getName());
          String subEleName = getPluralName(singularEleName);
          Element subEle = ele.addElement(subEleName);
          for (ModelUnit modelUnit : subList) {
            Element subElement = subEle.addElement(singularEleName);
            modelUnit.toXml(subElement);
          }
        }
      }
    }
  }

  /**
   * 解析子XML节点。<br>
   * 将父XML节点中的子XML节点解析成相应的模型单元实例，并将其作为子实例保存。
   * 
   * @param ele <br>待解析的父XML节点。
   */
  @SuppressWarnings("unchecked")
  protected void resolveSubElements(Element ele) {
    List<Element> subElements = ele.elements();
    for (Element subElement : subElements) {
      String elementName = subElement.getName();
      if (logger.isDebugEnabled())
        logger.debug(String.format("开始解析子元素[%s]", elementName));
      // The plural test runs first, so an element named like any mapping's name plus "s" is always
      // read as a list.
      if (isPluralName(elementName)) // 这时的elementName为复数形式，即SubTemplets
      {
        elementName = getSingularName(elementName); // SubTemplets会转化为SubTemplet
        String typeName = ModelMappingRegistry.getModelUnitClassNameByElementName(elementName);
        List<ModelUnit> subUnits = new LinkedList<ModelUnit>();
        // The list goes into the map before it is filled and replaces any earlier entry under the
        // same type name.
        getSubUnits().put(typeName, subUnits);
        List<Element> subEles = subElement.elements();
        ModelUnit subUnit = null;
        for (Element subEle : subEles) {
          try {
            // A child that cannot be instantiated is skipped with a warning, so the list can end
            // up shorter than the XML.
            subUnit = ModelUnitFactory.getInstance().createInstance(typeName, getLevel() + 1);
          } catch (Exception ex) {
            logger.warn(String.format("无法创建实例[%s]。错误：%s", typeName, ex));
            logger.debug("堆栈：", ex);
            continue;
          }
          subUnit.fromXml(subEle);
          subUnits.add(subUnit);
        }
      } else {
        String typeName = ModelMappingRegistry.getModelUnitClassNameByElementName(elementName);
        // Single elements with no mapped type are ignored rather than treated as errors.
        if (typeName == null) {
          if (logger.isDebugEnabled())
            logger.debug(String.format("XML节点[%s]没有配置映射类型，忽略此节点", elementName));
          continue;
        }
        ModelUnit subUnit = null;
        try {
          // A creation failure here is logged only at debug level before the element is skipped.
          subUnit = ModelUnitFactory.getInstance().createInstance(typeName, getLevel() + 1);
        } catch (Exception ex) {
          if (logger.isDebugEnabled())
            logger.debug("解析配置库模型时，发现了不可解析的节点！将忽略该节点！", ex);
          continue;
        }
        subUnit.fromXml(subElement);
        // If the same single element appears twice, the later unit overwrites the earlier one in
        // the map.
        getSubUnits().put(typeName, subUnit);
      }
    }
  }

  /**
   * Each time a backing object is set, the subclass adds children derived from it. This also
   * happens inside the superclass constructors.
   */
  protected void setCoredbObject(Object coredbObject) {
    super.setCoredbObject(coredbObject);
    setSubModelUnits();
  }

  /**
   * 完成对子节点的设置。
   */
  protected abstract void setSubModelUnits();

  /**
   * 判断指定的名字是否为复数类型。
   * 
   * @param eleName
   *          <br>待判断的名字。
   * @return 如果为复数类型，则true；否则false。
   */
  protected static boolean isPluralName(String eleName) {
    // The name is compared against every registered element name with "s" appended; with a
    // SubTemplet mapping, "SubTemplets" matches.
    List<ModelMapping> mappings = ModelMappingRegistry.getMappings();
    for (ModelMapping mapping : mappings) {
      if (getPluralName(mapping.getElementName()).equals(eleName))
        return true;
    }
    return false;
  }

  /**
   * 把一个名字转成复数形式。<br>
   * 目前只考虑加“s”的情况。
   * 
   * @param eleName
   */
  protected static String getPluralName(String eleName) {
    // The suffix is only ever appended: SubTemplet becomes SubTemplets.
    final String PLURAL_POSTFIX = "s";
    return eleName + PLURAL_POSTFIX;
  }

  /**
   * 把一个名字转成单数形式。<br>
   * 单复数的判断目前只考虑加“s”的情况。如果是多个模型单元，缺省节点应该加上“s”进行区分。
   * 
   * @param eleName
   */
  protected static String getSingularName(String eleName) {
    // Callers pass only names accepted by isPluralName, which end in "s", so removing the last
    // character removes that suffix.
    return eleName.substring(0, eleName.length() - 1);
  }

}
