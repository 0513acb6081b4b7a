/*
 * Wraps a template view configuration as a leaf model unit whose create tasks sort with priority
 * 9, after templates at 8.
 */
package com.callaria.coredb.model.unit;

import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;

public class TempletViewConfModel extends AbstractModelUnit implements ModelUnit {

  public TempletViewConfModel() {
  }

  public TempletViewConfModel(TempletViewConf templetViewConf) {
    super(templetViewConf);
  }

  public int getCreatePriority() {
    return 9;
  }

}
