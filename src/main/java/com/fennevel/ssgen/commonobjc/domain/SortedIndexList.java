/*
 * Maps positions to items either directly or through a permutation built by sorting with a
 * comparator; get always reads from the current item list.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps objects either in original ordering or in some derived sorted order.
 * 
 * Keeps primary copy and index list.
 */
public class SortedIndexList<T> {

	private List<T> items;
	private ArrayList<Number> indexes;
	private ArrayList<Number> sortedOrder;

	public int size() {
		return items.size();
	}

	/**
	 * Drops the order but keeps the items, so get then follows original order.
	 */
	public void clear() {
		setSortedOrder(null);
		setIndexes(null);
	}

	public void sortBy(List<T> list, final Comparator<T> comparator) {
		setItems(list);
		if (comparator == null) {
			setSortedOrder(null);
		} else {
			// Items are paired with their original positions and the pairs sorted by item, so
			// sortedOrder holds original positions in sorted order. Example: c, a, b sorted
			// alphabetically give 1, 2, 0, and get(0) returns a. Collections.sort is stable, so
			// equal items keep their order.
			ArrayList<Object[]> orderedList = new ArrayList(list.size());
			for (int i = 0, n = list.size(); i < n; i++) {
				orderedList.add(new Object[] { new Integer(i), list.get(i) });
			}
			Collections.sort(orderedList, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] p1, Object[] p2) {
					return compareRows(p1, p2);
				}

				public int compareRows(Object r1[], Object r2[]) {
					return comparator.compare((T) r1[1], (T) r2[1]);
				}
			});
			int n = list.size();
			setSortedOrder(createIndexList(n));
			for (int i = 0; i < n; i++) {
				Number index = (Number) (orderedList.get(i))[0];
				sortedOrder.set(i, index);
			}
		}
		setIndexes(null);
	}

	public ArrayList<Number> createIndexList(int size) {
		ArrayList<Number> idx = new ArrayList<Number>(size);
		for (int i = 0; i < size; i++) {
			// Filled with nulls because ArrayList.set works only on positions the list already
			// holds.
			idx.add(null);
		}
		return idx;
	}

	public int mapIndex(int idx) {
		int newIdx = (hasSortedOrder() ? NumberUtils.toInt(sortedOrder.get(idx)) : idx);
		return newIdx;
	}

	public T get(int idx) {
		T obj = items.get(mapIndex(idx));
		return obj;
	}

	public boolean hasSortedOrder() {
		return sortedOrder != null;
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public void setIndexes(ArrayList<Number> indexes) {
		this.indexes = indexes;
	}

	public void setSortedOrder(ArrayList<Number> sortedOrder) {
		this.sortedOrder = sortedOrder;
	}

}
