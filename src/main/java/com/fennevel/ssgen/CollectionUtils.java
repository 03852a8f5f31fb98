/*
 * Static helpers for collections. The mapping and filtering helpers build new ArrayLists and leave
 * the source alone, and the copy helpers return new hash containers. Most helpers treat a null
 * source as empty, and removeAll is the only one that changes its argument. A map can also be
 * built from alternating value-key arguments.
 */
package com.fennevel.ssgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CollectionUtils {

	public static interface Predicate<T> {
		public boolean test(T x);
	}
	
	public static interface Transform<F,T> {
		public T apply(F src);
	}
	
	public static <F, T> Collection<T> transform(Collection<F> col, Transform<? super F, T> func) {
		ArrayList<T> target = new ArrayList<T>();
		if (col != null) {
			for (F src: col) {
				target.add(func.apply(src));
			}
		}
		return target;
	}
	
	public static <E> Collection<E> filter(Collection<E> col, Predicate<? super E> predicate) {
		ArrayList<E> target = new ArrayList<E>();
		if (col != null) {
			for (E src : col) {
				if (predicate.test(src)) {
					target.add(src);
				}
			}
		}
		return target;
	}
	
	public static HashSet copyOf(HashSet src) {
		return src == null ? new HashSet() : new HashSet(src);
	}
	
	public static HashMap copyOf(HashMap src) {
		return src == null ? new HashMap() : new HashMap(src);
	}
	
	// pairs are given as value, key
	public static HashMap reverseMapOf(Object... items) {
		HashMap result = new HashMap();
		// Items are read in value, key pairs; an odd trailing item has no key and is dropped, so
		// (a, 1, b) yields {1=a}.
		for (int i = 0; i < items.length; i += 2) {
			if (i + 1 >= items.length)
				break;
			result.put(items[i + 1], items[i]);
		}
		return result;
	}

	public static <T> T lastOf(List<? extends T> list) {
		// On an empty list the index is -1, so get throws.
		return list.get(list.size() - 1);
	}

	public static void removeAll(List items, List toRemove) {
		if (toRemove != null) {
			for (Object o : toRemove) {
				// List.remove(Object) deletes only the first equal element for each entry of
				// toRemove.
				items.remove(o);
			}
		}
	}
	
	
}
