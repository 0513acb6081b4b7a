/*
 * Defines what each model unit offers: XML reading and writing, comparison, upgrade checks, its
 * data object and tree position.
 */
package com.callaria.coredb.model.unit;

import org.dom4j.Element;

public interface ModelUnit extends com.callaria.coredb.model.util.Comparable {

    /*属性对比*/
    boolean attributeEquals(ModelUnit other);

    void fromXml(Element ele);

    void toXml(Element ele);

    boolean supportUpgradeTo(ModelUnit tgt);

    Object getCoredbObject();

    /*创建优先级*/
    int getCreatePriority();

    /*层次*/
    int getLevel();


}
