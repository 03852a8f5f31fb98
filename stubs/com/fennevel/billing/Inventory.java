// Stand-in for the in-app billing helper's inventory (not served here): the purchases the store says
// the user owns.
package com.fennevel.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory(Purchase... owned) {
		for (Purchase p : owned) {
			if (p != null) {
				purchases.put(p.getSku(), p);
			}
		}
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
