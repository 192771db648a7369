/*
 * Decides whether two lists of call-tree nodes repeat one loop body even when some calls appear on
 * only one side, and builds the merged representative list for them. The lists are aligned by each
 * node's call count: where counts differ, a run of consecutive nodes on the smaller side is grown
 * until its sum meets the other. Matching calls are checked with the comparator and then through
 * their children, down to depth levels. checkCallTree, checkCallTree2 and checkInclude give a
 * verdict per position: 1 means the first list holds extra calls, 2 means the second does. Along
 * the way checkInclude logs each one-sided call in branchList. checkLoop clears branchList, runs
 * the check and, when makeRepresent is set, rebuilds the representative list through
 * remakeIncludes, remakeIncludeList and remakeIncludeNode.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class MethodMissingLoopRule extends LoopFoldRule {
	/**
	 * Number of child-call levels that checkInclude and remakeIncludeNode examine; zero makes
	 * checkInclude accept any children with verdict 0 and makes remakeIncludeNode do nothing.
	 */
	private int depth;
	/**
	 * Alternating entries: a CallNode found on only one side, then its side tag one or two.
	 * checkInclude fills it during a check and checkLoop reads it; it is cleared only at the start
	 * of checkLoop.
	 */
	List<Object> branchList = new ArrayList<Object>();
	/**
	 * Side tags stored after each node in branchList and in include lists; readers compare them
	 * with intValue.
	 */
	private static final Integer one = new Integer(1);
	private static final Integer two = new Integer(2);
	public MethodMissingLoopRule(int depth) {
		super(new SameMethodNodeComparator(1));
		this.depth = depth;
	}
	public LoopNode makeNewLoop(CallTree tree) {
		return new MethodMissingLoopNode(tree);
	}
	/**
	 * Returns true and rewrites representList in place when compareList matches it, and returns
	 * false with representList untouched otherwise. Example: each list holds one call to m;
	 * representList's m calls a and b, while compareList's m calls only a. The verdict is 1, and b
	 * goes into branchList tagged one.
	 */
	public boolean checkLoop(List<Node> representList, List<Node> compareList) {
		branchList.clear();
		List<Object> include = checkCallTree(representList, compareList);
		if (include != null) {
			if (makeRepresent) {
				// Flags every one-sided call as a branch before remakeIncludes runs; the second
				// next skips the side tag.
				ListIterator<Object> it = branchList.listIterator();
				while (it.hasNext()) {
					try {
						CallNode call = (CallNode) it.next();
						it.next();
						call.setBranch(true);
					} catch (Exception e) {
					}
				}
				// The new list is copied into representList rather than replacing it, so callers
				// that hold that list object see the result.
				List<Node> newRepresentList = remakeIncludes(representList,
						compareList, include);
				representList.clear();
				representList.addAll(newRepresentList);
				// After the rebuild, the flag is cleared again on calls tagged two, which came
				// from compareList; calls from representList keep it.
				it = branchList.listIterator();
				while (it.hasNext()) {
					CallNode call = (CallNode)it.next();
					Integer side = (Integer)it.next();
					if (side.intValue() == 2) {
						call.setBranch(false);
					}
				}
				return true;
			} else {
				// Without makeRepresent nothing is merged: the representative list becomes the
				// nodes recorded in the include list, which for each position is the side that had
				// the extra calls.
				List<Node> newRepresentList = new LinkedList<Node>();
				ListIterator<Object> it = include.listIterator();
				while (it.hasNext()) {
					Node node = (Node)it.next();
					it.next();
					newRepresentList.add(node);
				}
				representList.clear();
				representList.addAll(newRepresentList);
				return true;
			}
		}
		else {
			return false;
		}
	}
	/**
	 * Returns null on a mismatch; otherwise returns a new list of firstList's nodes, cloned when
	 * makeRepresent is set. compareList only takes part in the check. A node that cannot be cloned
	 * is left out after a message to standard error.
	 */
	public List<Node> makeRepresentList(List<Node> firstList, List<Node> compareList) {
		List<Object> include = checkCallTree(firstList, compareList);
		if (include != null) {
			List<Node> representList = new LinkedList<Node>();
			ListIterator<Node> it = firstList.listIterator();
			if (makeRepresent) {
				while (it.hasNext()) {
					Node node = it.next();
					try {
						Node copy = (Node)node.clone();
						representList.add(copy);
					} catch (CloneNotSupportedException e) {
						System.err.println("can not clone");
					}
				}
				return representList;
			} else {
				while (it.hasNext()) {
					Node node = it.next();
					representList.add(node);
				}
				return representList;
			}
		} else {
			return null;
		}
	}
	/**
	 * Returns alternating entries of node and side tag, or null as soon as any position fails or
	 * nodes are left over. Each position keeps the node from the side with extra calls, and the
	 * first side on a tie (verdict 0).
	 */
	private List<Object> checkCallTree(List<Node> representList, List<Node> compareList) {
		List<Object> result = new ArrayList<Object>();
		int callNodeNum1, callNodeNum2;
		NodeTreeComparator comp = getComparator();
		ListIterator<Node> it1 = representList.listIterator();
		ListIterator<Node> it2 = compareList.listIterator();
		while (it1.hasNext() && it2.hasNext()) {
			Node node1 = it1.next();
			Node node2 = it2.next();
			// Call counts decide the alignment: equal counts compare node with node, otherwise a
			// run on the smaller side is grown to match.
			callNodeNum1 = node1.getCallNodeNum();
			callNodeNum2 = node2.getCallNodeNum();
			if (callNodeNum1 == callNodeNum2) {
				if (node1 instanceof CallNode && node2 instanceof CallNode) {
					if (comp.compareNode((CallNode) node1, (CallNode) node2) != 0) {
						return null;
					}
					int include = checkInclude((CallNode) node1, (CallNode) node2, depth);
					if (include == -1) {
						return null;
					} else if (include == 0 || include == 1) {
						result.add(node1);
						result.add(one);
					} else if (include == 2) {
						result.add(node2);
						result.add(two);
					}
				} else if (node2 instanceof CallNode) {
					// Only node2 is a call, so it is wrapped as a one-element view of compareList
					// and compared against node1's children.
					int index = it2.nextIndex();
					List<Node> subList = compareList.subList(index - 1, index);
					int include = checkCallTree2(node1.getChildren(), subList);
					if (include == -1) {
						return null;
					}
					else if (include == 0 || include == 1) {
						result.add(node1);
						result.add(one);
					}
					else if (include == 2) {
						result.add(node2);
						result.add(two);
					}
				} else if (node1 instanceof CallNode) {
					int index = it1.nextIndex();
					List<Node> subList = representList.subList(index - 1, index);
					int include = checkCallTree2(subList, node2.getChildren());
					if (include == -1) {
						return null;
					}
					else if (include == 0 || include == 1) {
						result.add(node1);
						result.add(one);
					}
					else if (include == 2) {
						result.add(node2);
						result.add(two);
					}
				} else {
					// Neither node is a call, so their children lists are compared.
					int include = checkCallTree2(node1.getChildren(), node2.getChildren());
					if (include == -1) {
						return null;
					} else if (include == 0 || include == 1) {
						result.add(node1);
						result.add(one);
					} else if (include == 2) {
						result.add(node2);
						result.add(two);
					}
				}
			} else if (callNodeNum1 > callNodeNum2) {
				// Grows a run over compareList from node2 until its counts sum to at least
				// callNodeNum1. Example: callNodeNum1 is 3 and the counts are 1 then 2, so a run
				// of two sums to 3 and is accepted; counts of 2 then 2 overshoot to 4 and the
				// lists are rejected.
				int length2 = 1;
				int start2 = it2.nextIndex() -1;
				while (it2.hasNext() && callNodeNum1 > callNodeNum2) {
					node2 = it2.next();
					callNodeNum2 = callNodeNum2 + node2.getCallNodeNum();	
					length2++;
				}
				List<Node> subList = compareList.subList(start2, start2 + length2);
				if (callNodeNum1 == callNodeNum2) {
					int include = checkCallTree2(node1.getChildren(), subList);
					if (include == -1) {
						return null;
					}
					else if (include == 0 || include == 1) {
						result.add(node1);
						result.add(one);
					}
					else if (include == 2) {
						// Verdict 2 keeps the whole run with one tag per node; remakeIncludes
						// depends on that count when it skips entries.
						Iterator<Node> it_n2 = subList.iterator();
						while (it_n2.hasNext()) {
							result.add(it_n2.next());
							result.add(two);
						}
					}
				}
				else {
					return null;
				}
			} else {//else callNode1 < callNode2
				// Mirror case: a run over representList grows until it reaches callNodeNum2, and
				// verdict 1 keeps every node of the run.
				int length1 = 1;
				int start1 = it1.nextIndex() -1;
				while (it1.hasNext() && callNodeNum1 < callNodeNum2) {
					node1 = it1.next();
					callNodeNum1 = callNodeNum1 + node1.getCallNodeNum();	
					length1++;
				}
				List<Node> subList = representList.subList(start1, start1 + length1);
				if (callNodeNum1 == callNodeNum2) {
					int include = checkCallTree2(subList, node2.getChildren());
					if (include == -1) {
						return null;
					}
					else if (include == 0 || include == 1) {
						Iterator<Node> it_n1 = subList.iterator();
						while (it_n1.hasNext()) {
							result.add(it_n1.next());
							result.add(one);
						}
					}
					else if (include == 2) {
						result.add(node2);
						result.add(two);
					}
				} else {
					return null;
				}
			}
		}
		// Nodes left on either side have no counterpart, so the match fails.
		if (it1.hasNext() || it2.hasNext()) {
			return null;
		} else {
			return result;
		}
	}
	/**
	 * Uses the same alignment as checkCallTree but folds all positions into one verdict: 0 equal,
	 * 1 the first side has extra calls, 2 the second does, -1 mismatch. The first non-zero verdict
	 * sticks, and later positions may return only 0 or that same value. Example: positions giving
	 * 0, 1, 0 yield 1, while 1 then 2 yields -1.
	 */
	private int checkCallTree2(List<Node> representList, List<Node> compareList) {
		int result = 0;
		int callNodeNum1, callNodeNum2;
		NodeTreeComparator comp = getComparator();
		ListIterator<Node> it1 = representList.listIterator();
		ListIterator<Node> it2 = compareList.listIterator();
		while (it1.hasNext() && it2.hasNext()) {
			Node node1 = it1.next();
			Node node2 = it2.next();
			callNodeNum1 = node1.getCallNodeNum();
			callNodeNum2 = node2.getCallNodeNum();
			if (callNodeNum1 == callNodeNum2) {
				if (node1 instanceof CallNode && node2 instanceof CallNode) {
					if (comp.compareNode((CallNode) node1, (CallNode) node2) != 0) {
						return -1;
					}
					int include = checkInclude((CallNode) node1, (CallNode) node2, depth);
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
							} else if (include == result) {
							} else {
								return -1;
							}
						}
					}
				} else if (node2 instanceof CallNode) {
					// Only node2 is a call, so it is compared as a one-element view against
					// node1's children, as in checkCallTree.
					int index = it2.nextIndex();
					List<Node> subList = compareList.subList(index - 1, index);
					int include = checkCallTree2(node1.getChildren(), subList);
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
							} else if (include == result) {
							} else {
								return -1;
							}
						}
					}
				} else if (node1 instanceof CallNode) {
					int index = it1.nextIndex();
					List<Node> subList = representList.subList(index - 1, index);
					int include = checkCallTree2(subList, node2.getChildren());
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
							} else if (include == result) {
							} else {
								return -1;
							}
						}
					}
				} else {
					int include = checkCallTree2(node1.getChildren(), node2.getChildren());
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
							} else if (include == result) {
							} else {
								return -1;
							}
						}
					}
				}
			} else if (callNodeNum1 > callNodeNum2) {
				// Grows the run as in checkCallTree; a run whose sum overshoots rejects the lists.
				int length2 = 1;
				int start2 = it2.nextIndex() - 1;
				while (it2.hasNext() && callNodeNum1 > callNodeNum2) {
					node2 = it2.next();
					callNodeNum2 = callNodeNum2 + node2.getCallNodeNum();
					length2++;
				}
				List<Node> subList = compareList.subList(start2,
						start2 + length2);
				if (callNodeNum1 == callNodeNum2) {
					int include = checkCallTree2(node1.getChildren(), subList);
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
							} else if (include == result) {
							} else {
								return -1;
							}
						}
					}
				} else {
					return -1;
				}
			} else {// else callNode1 < callNode2
				int length1 = 1;
				int start1 = it1.nextIndex() - 1;
				while (it1.hasNext() && callNodeNum1 < callNodeNum2) {
					node1 = it1.next();
					callNodeNum1 = callNodeNum1 + node1.getCallNodeNum();
					length1++;
				}
				List<Node> subList = representList.subList(start1,
						start1 + length1);
				if (callNodeNum1 == callNodeNum2) {
					int include = checkCallTree2(subList, node2.getChildren());
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
							} else if (include == result) {
							} else {
								return -1;
							}
						}
					}
				} else {
					return -1;
				}
			}
		}
		// Trailing unmatched nodes in the first list count as extra calls there, allowed only if
		// no earlier position favoured the second list; the same holds the other way round.
		if (it1.hasNext()) {
			if (result == 0 || result == 1) {
				result = 1;
			} else {
				return -1;
			}
		} else if (it2.hasNext()) {
			if (result == 0 || result == 2) {
				result = 2;
			} else {
				return -1;
			}
		}
		return result;
	}
	/**
	 * Compares the children of two calls the comparator already matched, returning 0, 1, 2 or -1
	 * as checkCallTree2 does. The side with more child calls in total may hold extra calls: its
	 * unmatched calls are logged in branchList and skipped. Any mismatch on the other side, or any
	 * mismatch when the totals are equal, fails. Matched child calls recurse with one less depth.
	 */
	private int checkInclude(CallNode parent1, CallNode parent2, int depth) {
		if (depth == 0) {
			return 0;
		}
		ListIterator<Node> it1 = parent1.getChildren().listIterator();
		ListIterator<Node> it2 = parent2.getChildren().listIterator();
		int result = 0;
		int callNodeNum1 = 0;
		int callNodeNum2 = 0;
		int callIndex1, callIndex2;
		Node node1 = null;
		Node node2 = null;
		NodeTreeComparator comp = getComparator();
		// This first pass only totals the child calls on each side to set the starting verdict;
		// the second pass below walks them.
		while (it1.hasNext()) {
			Node node = it1.next();
			callNodeNum1 += node.getCallNodeNum();
		}
		while (it2.hasNext()) {
			Node node = it2.next();
			callNodeNum2 += node.getCallNodeNum();
		}
		if (callNodeNum1 == callNodeNum2) {
			result = 0;
		} else if (callNodeNum1 > callNodeNum2) {
			result = 1;
		} else {// else callNodeNum1 < callNodeNum2
			result = 2;
		}
		// Walks each side as a flat stream of calls. callIndex counts the calls already used from
		// the current child node, whose getCallNode yields them one by one, and the next child is
		// fetched only when the current one is used up.
		it1 = parent1.getChildren().listIterator();
		it2 = parent2.getChildren().listIterator();
		callIndex1 = 0;
		callIndex2 = 0;
		callNodeNum1 = 0;
		callNodeNum2 = 0;
		while ((it1.hasNext() || callIndex1 < callNodeNum1)
				&& (it2.hasNext() || callIndex2 < callNodeNum2)) {
			if (callIndex1 == callNodeNum1) {
				node1 = it1.next();
				callNodeNum1 = node1.getCallNodeNum();
				callIndex1 = 0;
			}//end if
			if (callIndex2 == callNodeNum2) {
				node2 = it2.next();
				callNodeNum2 = node2.getCallNodeNum();
				callIndex2 = 0;
			}//end if
			// Example: the first side has child calls a, b, c and the second has a, c, so the
			// totals are 3 and 2 and the verdict is 1. With the children of a and c matching, a
			// matches a, then b differs from c and is logged with tag one and skipped, then c
			// matches c, and 1 is returned.
			while (callIndex1 < callNodeNum1 && callIndex2 < callNodeNum2) {
				CallNode call1 = node1.getCallNode(callIndex1);
				CallNode call2 = node2.getCallNode(callIndex2);
				int compare = comp.compareNode(call1, call2);
				if (compare == 0) {
					int include = checkInclude(call1, call2, depth - 1);
					if (include == -1) {
						return -1;
					} else {
						if (result == 0) {
							result = include;
						} else {
							if (include == 0) {
								
							} else {
								if (result == include) {
									
								} else {
									return -1;
								}
							}
						}
					}
					callIndex1++;
					callIndex2++;
				} else {
					// A mismatch is tolerated only on the side with more calls, and that side
					// advances alone.
					if (result == 0) {
						return -1;
					} else if (result == 1) {
						branchList.add(call1);
						branchList.add(one);
						callIndex1++;
					} else {//else result == 2
						branchList.add(call2);
						branchList.add(two);
						callIndex2++;
					}
				}
			}
		}//end while
		// Once one side is used up, calls remaining on the other side are logged as extras if the
		// verdict allows that side, and its tag is returned; otherwise the result is -1.
		if (!it1.hasNext() && callIndex1 >= callNodeNum1) {
			if (!it2.hasNext() && callIndex2 >= callNodeNum2) {
				return result;
			}
			else {
				if (result == 0 || result == 2) {
					while (it2.hasNext() || callIndex2 < callNodeNum2) {
						if (callIndex2 == callNodeNum2) {
							node2 = it2.next();
							callNodeNum2 = node2.getCallNodeNum();
							callIndex2 = 0;
						}
						while (callIndex2 < callNodeNum2) {
							branchList.add(node2.getCallNode(callIndex2));
							branchList.add(two);
							callIndex2++;
						}
					}
					return 2;
				} else {
					return -1;
				}
			}
		} else {
			if (result == 0 || result == 1) {
				while (it1.hasNext() || callIndex1 < callNodeNum1) {
					if (callIndex1 == callNodeNum1) {
						node1 = it1.next();
						callNodeNum1 = node1.getCallNodeNum();
						callIndex1 = 0;
					}
					while (callIndex1 < callNodeNum1) {
						branchList.add(node1.getCallNode(callIndex1));
						branchList.add(one);
						callIndex1++;
					}
				}
				return 1;
			} else {
				return -1;
			}
		}
	}
	/**
	 * Expects the include list that checkCallTree built for these same two lists, and walks all
	 * three lists in step, reading two include entries per position. For verdict 1,
	 * representList's nodes are kept and the matching compareList nodes are passed in as the
	 * included side. For verdict 2, compareList's nodes are cloned first and representList's nodes
	 * are passed in as the included side of the clones.
	 */
	private List<Node> remakeIncludes(List<Node> representList, List<Node> compareList, List<Object> includeList) {
		List<Node> result = new LinkedList<Node>();
		ListIterator<Node> it1 = representList.listIterator();
		ListIterator<Node> it2 = compareList.listIterator();
		ListIterator<Object> it3 = includeList.listIterator();
		while (it1.hasNext() && it2.hasNext()) {
			Node node1 = it1.next();
			Node node2 = it2.next();
			it3.next();
			// checkCallTree stores verdict 0 as one, so every position takes one of the two
			// branches below.
			int include = ((Integer) it3.next()).intValue();
			int callNodeNum1 = node1.getCallNodeNum();
			int callNodeNum2 = node2.getCallNodeNum();
			if (include == 1) {
				if (callNodeNum1 == callNodeNum2) {
					if (node1 instanceof CallNode && node2 instanceof CallNode) {
						remakeIncludeNode(node1, node2, depth, getComparator());
					} else if (node1 instanceof CallNode ) {
						int start1 = it1.nextIndex() - 1;
						remakeIncludeList(representList.subList(start1, start1 + 1), node2.getChildren());
					} else if (node2 instanceof CallNode) {
						int start2 = it2.nextIndex() - 1;
						remakeIncludeList(node1.getChildren(), compareList.subList(start2, start2 + 1));
					} else {
						remakeIncludeList(node1.getChildren(), node2.getChildren());
					}
					// The pair itself goes to RemakeRule.remake after its children are handled,
					// with the kept node first.
					RemakeRule.remake(node1, node2);
					result.add(node1);
				} else if (callNodeNum1 > callNodeNum2) {
					int length2 = 1;
					int start2 = it2.nextIndex() - 1;
					while (it2.hasNext() && callNodeNum1 > callNodeNum2) {
						node2 = it2.next();
						callNodeNum2 = callNodeNum2 + node2.getCallNodeNum();	
						length2++;
					}
					List<Node> subList = compareList.subList(start2, start2 + length2);
					remakeIncludeList(node1.getChildren(), subList);
					result.add(node1);
				} else {//else callNodeNum1 < callNodeNum2
					int length1 = 1;
					int start1 = it1.nextIndex() - 1;
					//included list must be checked
					while (it1.hasNext() && callNodeNum1 < callNodeNum2) {
						node1 = it1.next();
						callNodeNum1 = callNodeNum1 + node1.getCallNodeNum();	
						length1++;
						// Each extra node drawn into the run had its own include entry from
						// checkCallTree, so its tag pair is skipped here to keep it3 aligned.
						it3.next();//skip one
						it3.next();//skip two
					}
					// A sum mismatch here only prints a warning; the run is used as gathered.
					if (callNodeNum1 != callNodeNum2) {
						System.err.println("caoution2!");
					}
					List<Node> subList = representList.subList(start1, start1 + length1);
					remakeIncludeList(subList, node2.getChildren());
					result.addAll(subList);
				}
			} else if (include == 2) {
				if (callNodeNum1 == callNodeNum2) {
					try {
						// The kept node is a clone of node2; if cloning fails, the original node2
						// is used.
						node2 = (Node) node2.clone();
					} catch (CloneNotSupportedException e) {
					}
					if (node1 instanceof CallNode && node2 instanceof CallNode) {
						remakeIncludeNode(node2, node1, depth, getComparator());
					} else if (node1 instanceof CallNode ) {
						int start1 = it1.nextIndex() - 1;
						remakeIncludeList(node2.getChildren(), representList.subList(start1, start1 + 1));
					} else if (node2 instanceof CallNode) {
						// node2 may now be a clone rather than an element of compareList, so it is
						// wrapped in a new list instead of a subList view.
						List<Node> subList = new LinkedList<Node>();
						subList.add(node2);
						remakeIncludeList(subList, node1.getChildren());
					} else {
						remakeIncludeList(node2.getChildren(), node1.getChildren());
					}
					RemakeRule.remake(node2, node1);
					result.add(node2);
				} else if (callNodeNum1 > callNodeNum2) {
					int length2 = 1;
					int start2 = it2.nextIndex() - 1;
					while (it2.hasNext() && callNodeNum1 > callNodeNum2) {
						node2 = it2.next();
						callNodeNum2 = callNodeNum2 + node2.getCallNodeNum();	
						//checked list must be skipped
						it3.next();//skip one
						it3.next();//skip two
						length2++;
					}
					if (callNodeNum1 != callNodeNum2) {
						System.out.println("caoution3!");
					}
					// The merge writes into clones, as above, not into compareList's nodes.
					List<Node> subList = new LinkedList<Node>();
					for (Node node : compareList.subList(start2, start2 + length2)) {
						try {
							subList.add((Node) node.clone());
						} catch (CloneNotSupportedException e) {
							subList.add(node);
						}
					}
					remakeIncludeList(subList, node1.getChildren());
					result.addAll(subList);
				} else {//else callNodeNum1 < callNodeNum2
					// Verdict 2 with a run over representList: one clone of node2 becomes the kept
					// node, with the run as its included side. No include entries are skipped,
					// because checkCallTree recorded a single entry for this case.
					int length1 = 1;
					int start1 = it1.nextIndex() - 1;
					while (it1.hasNext() && callNodeNum1 < callNodeNum2) {
						node1 = it1.next();
						callNodeNum1 = callNodeNum1 + node1.getCallNodeNum();	
						length1++;
					}
					List<Node> subList = representList.subList(start1, start1 + length1);
					try {
						node2 = (Node)node2.clone();
					} catch (CloneNotSupportedException e) {
					}
					if (callNodeNum1 != callNodeNum2) {
						System.out.println("caoution4!");
					}
					remakeIncludeList(node2.getChildren(), subList);
					result.add(node2);
				}
			}
		}//end while
		return result;
	}
	/**
	 * Pairs the two lists with the same count-based alignment and passes each aligned pair down,
	 * always with the first list as the including side. It checks no verdicts, returns nothing and
	 * ignores nodes left over on either side.
	 */
	private void remakeIncludeList(List<Node> includeList, List<Node> includedList) {
		ListIterator<Node> it1 = includeList.listIterator();
		ListIterator<Node> it2 = includedList.listIterator();
		while (it1.hasNext() && it2.hasNext()) {
			Node node1 = it1.next();
			Node node2 = it2.next();
			int callNodeNum1 = node1.getCallNodeNum();
			int callNodeNum2 = node2.getCallNodeNum();
			if (callNodeNum1 == callNodeNum2) {
				if (node1 instanceof CallNode && node2 instanceof CallNode) {
					remakeIncludeNode(node1, node2, depth, getComparator());
				} else if (node1 instanceof CallNode ) {
					int start1 = it1.nextIndex() - 1;
					remakeIncludeList(includeList.subList(start1, start1 + 1), node2.getChildren());
				} else if (node2 instanceof CallNode) {
					int start2 = it2.nextIndex() - 1;
					remakeIncludeList(node1.getChildren(), includedList.subList(start2, start2 + 1));
				} else {
					remakeIncludeList(node1.getChildren(), node2.getChildren());
				}
				// As in remakeIncludes, each equal-count pair goes to RemakeRule.remake after its
				// children are handled.
				RemakeRule.remake(node1, node2);
			} else if (callNodeNum1 > callNodeNum2) {
				int length2 = 1;
				int start2 = it2.nextIndex() - 1;
				while (it2.hasNext() && callNodeNum1 > callNodeNum2) {
					node2 = it2.next();
					callNodeNum2 = callNodeNum2 + node2.getCallNodeNum();	
					length2++;
				}
				List<Node> subList = includedList.subList(start2, start2 + length2);
				remakeIncludeList(node1.getChildren(), subList);
			} else {//else callNodeNum1 < callNodeNum2
				// Mirrors the run above, grown over includeList; the sum may end above
				// callNodeNum2 without any check.
				int length1 = 1;
				int start1 = it1.nextIndex() - 1;
				while (it1.hasNext() && callNodeNum2 > callNodeNum1) {
					try {
						node1 = it1.next();
						callNodeNum1 = callNodeNum1 + node1.getCallNodeNum();
					} catch (Exception e) {}	
					length1++;
				}
				List<Node> subList = includeList.subList(start1, start1 + length1);
				remakeIncludeList(subList, node2.getChildren());
			}
		}//end while
	}
	/**
	 * Walks both nodes' iterators together, down to depth call levels. When both current nodes are
	 * calls, the including side advances past calls the comparator does not match, and a matched
	 * pair recurses with one less depth. Loop nodes recurse without using up depth. Every visited
	 * pair is then passed to RemakeRule.remake, including a pair left unmatched because the
	 * including side ran out.
	 */
	protected static void remakeIncludeNode(Node includeNode, Node includedNode, int depth, NodeTreeComparator comp) {
		if (depth == 0) {
			return;
		}
		CallTreeIterator it1 = includeNode.nodeIterator();
		CallTreeIterator it2 = includedNode.nodeIterator();
		while (it1.hasNext() && it2.hasNext()) {
			Node node1 = it1.next();
			Node node2 = it2.next();
			if (node1 instanceof CallNode && node2 instanceof CallNode) {
				while (comp.compareNode(node1, node2) != 0 && it1.hasNext()) {
					node1 = it1.next();
				}
				if (comp.compareNode(node1, node2) == 0) {
					remakeIncludeNode(node1, node2, depth - 1, comp);
				}
			} else if (node1 instanceof LoopNode && node2 instanceof LoopNode) {
				remakeIncludeNode(node1, node2, depth, comp);
			}
			RemakeRule.remake(node1, node2);
		}
	}
}
