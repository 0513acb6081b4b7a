package com.callaria.cmdb.impl.logic;

import com.callaria.cmdb.api.error.ImpactCircuitException;

import java.util.LinkedList;

/**
 * 影响树。记录影响计算时从根配置项出发经过的路径，用于发现影响环路。
 */
public class ImpactTree {
	private Node root;

	public ImpactTree(String rootId) {
		this.root = new Node(rootId, null);
	}

	public Node getRoot() {
		return root;
	}

	/**
	 * One step of an impact path; each node knows only its parent, so a node stands for the whole
	 * path from the root to itself.
	 */
	public static class Node {
		private String id;
		private Node parent;

		private Node(String id, Node parent) {
			this.id = id;
			this.parent = parent;
		}

		public String getId() {
			return id;
		}

		/**
		 * 在当前路径后添加下级配置项
		 * 
		 * @param childId
		 *            下级配置项Id
		 * @return 下级节点
		 * @throws ImpactCircuitException
		 *             childId已在从根到当前节点的路径上时
		 */
		public Node add(String childId) {
			// Only ancestors are checked, so the same id on two separate branches is allowed,
			// while a repeat on one path is a loop.
			for (Node node = this; node != null; node = node.parent) {
				if (node.id.equals(childId)) {
					// The path runs from the root to this node and back to childId, e.g.
					// a -> b -> a.
					LinkedList<String> path = new LinkedList<String>();
					// Adding a below a -> b -> c gives the path [a, b, c, a].
					path.add(childId);
					for (Node n = this; n != null; n = n.parent)
						path.addFirst(n.id);
					throw new ImpactCircuitException(path.toArray(new String[0]));
				}
			}
			return new Node(childId, this);
		}
	}
}
