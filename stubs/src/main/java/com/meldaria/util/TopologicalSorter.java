/*
 * Stand-in for the host's topological sorter: orders the nodes of a directed graph so that every
 * node comes before the nodes its edges point to. When the graph has a cycle, the sort stops and
 * getDetectedCycleSource() gives the edge that closed the cycle (null when there was none).
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TopologicalSorter {

	public static class Node {
		public final String name;
		public final List<Edge> edges = new ArrayList<Edge>();

		public Node(String name) {
			this.name = name;
		}

		public Node addEdge(Node to) {
			edges.add(new Edge(this, to));
			return this;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class Edge {
		public final Node from;
		public final Node to;

		public Edge(Node from, Node to) {
			this.from = from;
			this.to = to;
		}
	}

	private Edge detectedCycleSource;

	/** The nodes in topological order, or null when a cycle was found. */
	public List<Node> doTopologicalSort(Collection<Node> nodes) {
		detectedCycleSource = null;
		LinkedList<Node> sorted = new LinkedList<Node>();
		Set<Node> done = new HashSet<Node>();
		Set<Node> path = new HashSet<Node>();
		for (Node node : nodes) {
			if (!visit(node, done, path, sorted)) {
				return null;
			}
		}
		return sorted;
	}

	private boolean visit(Node node, Set<Node> done, Set<Node> path, LinkedList<Node> sorted) {
		if (done.contains(node)) {
			return true;
		}
		path.add(node);
		for (Edge edge : node.edges) {
			if (path.contains(edge.to)) {
				detectedCycleSource = edge;
				return false;
			}
			if (!visit(edge.to, done, path, sorted)) {
				return false;
			}
		}
		path.remove(node);
		done.add(node);
		sorted.addFirst(node);
		return true;
	}

	public Edge getDetectedCycleSource() {
		return detectedCycleSource;
	}
}
