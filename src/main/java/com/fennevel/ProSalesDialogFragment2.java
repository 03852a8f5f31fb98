package com.fennevel;

/**
 * The pro sales dialog under the name ProUpgradeManager shows it by.
 */
public class ProSalesDialogFragment2 extends ProSalesDialogFragment {
}
