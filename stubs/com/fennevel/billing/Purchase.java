// Stand-in for the in-app billing helper's purchase record (not served here): the product (SKU) bought.
// The billing stand-in makes none by itself; only a test's own call to BillingHelper.setTestPurchase does.
package com.fennevel.billing;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
