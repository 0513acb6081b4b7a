/*
 * Exposes a map of child model units grouped under keys.
 */
package com.callaria.coredb.model.unit;

import java.util.Map;

public interface Hierarchical {

    Map getSubUnits();

}
