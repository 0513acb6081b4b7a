/*
 * Helpers for walking the Templet hierarchy. getTempletParent follows parent links upward and
 * collects the chain. visitTemplate does a breadth-first walk from a start template, either up
 * through parents or down through children. It hands each template to a TemplateVisitor and clears
 * the attribute preprocessing cache before it starts.
 */
package com.callaria.coredb.logic.impl;

import com.callaria.coredb.entity.AttributePreprocessResultStore;
import com.callaria.coredb.entity.Templet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Util {
	public static boolean isEmpty(String val) {
		// A string of only whitespace, such as "  ", counts as empty, as does null.
		if (val == null || val.trim().length() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * 获得指定模型包括上级父模型在内的所有父模。其中第一个元素为自身，第二个元素为直接父模型，第三个为父模型的父模型。附此类推向上追溯，直到模型树顶部。
	 * @param template 开始获取父模型的模型。
	 * @return 模型数组
	 */
	public static Templet[] getTempletParent(Templet template) {
		List<Templet> result = new ArrayList<Templet>();

		while (template != null) {
			result.add(template);
			template = template.getParent();
		}
		// Index 0 is the argument itself and the last element is the root; a null argument gives
		// an empty array.
		return (Templet[]) result.toArray(new Templet[0]);
	}
	
	public interface TemplateVisitor{
		public void visit(Templet template);
	}
	
	/**
	 * Upward mode stops before the ancestor whose path equals dstCiPath, so that ancestor is not
	 * visited. Downward mode visits in breadth-first order: for A with children B and C, and B
	 * with child D, the order is A, B, C, D.
	 */
	public static void visitTemplate(Templet startTemplet, boolean isFindFatherTree, TemplateVisitor visitor, String dstCiPath) {
		// 清除属性预处理结果缓存
		AttributePreprocessResultStore.clear();
		
		LinkedList<Templet> tplQueue = new LinkedList<Templet>();
		tplQueue.add(startTemplet);
		Templet tpl = null;
		while (tplQueue.size() > 0) {
			tpl = (Templet) tplQueue.removeFirst();
			// The root's null parent is enqueued in upward mode and skipped here.
			if (tpl == null)
				continue;
			visitor.visit(tpl);

			if (isFindFatherTree) {
				if ((dstCiPath != null) && (tpl.getParent() != null) && (tpl.getParent().getPath().equals(dstCiPath)))
					continue;
				tplQueue.add(tpl.getParent());
			} else if (tpl.getChildren() != null) {
				tplQueue.addAll(tpl.getChildren());
			}
		}
	}
}
