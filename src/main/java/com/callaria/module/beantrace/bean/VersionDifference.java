package com.callaria.module.beantrace.bean;

/**
 * 两个版本的组合属性之间的差异。
 */
public class VersionDifference {
}
