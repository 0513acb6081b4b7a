/*
 * Declares an annotation, kept at runtime, that holds a single int priority value.
 */
package com.callaria.coredb.model.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 修改方法执行的优先级
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutePrior {
   public int value();
}
