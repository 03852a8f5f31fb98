/*
 * Fills the generic form fragment with a model of four on/off fields, each bound by its property
 * key to the stored app properties. Each field's current value is read through a value supplier,
 * and every change is written straight back, with no separate save step.
 */
package com.fennevel;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The symbol list's settings: a form of the user-facing switches that the app reads from the
 * stored properties, each written back when toggled.
 */
public class SettingsFragment extends DynamicForm.DynamicFormFragment {

	public SettingsFragment() {
		// The form is attached in the constructor, so every new instance, recreated ones included,
		// starts with a fresh model.
		attachForm(new DynamicForm(new SettingsModel()));
	}

	/** The form replaces the list in its pane on the back stack, so Done goes back to the list. */
	@Override
	public void dismiss() {
		getFragmentManager().popBackStack();
	}

	public static class SettingsModel implements DynamicForm.FormModel {

		@Override
		public int getMinWidth() {
			return 0;
		}

		@Override
		public List<DynamicForm.FormField> getFields() {
			List<DynamicForm.FormField> fields = new ArrayList<DynamicForm.FormField>();
			// Four switches in display order. For example, the first reads
			// showTinyIntradayChartsInSymbolCell and counts as on until the user turns it off.
			fields.add(toggle("Show Intraday Charts", "showTinyIntradayChartsInSymbolCell", true, "Symbol List"));
			fields.add(toggle("Enable Reader", "article.readerEnabledUser", true, "News"));
			fields.add(toggle("Use Reader Automatically", "PhoneWebviewer.useReaderAutomatically", true, null));
			fields.add(toggle("Open Articles in Browser", "PhoneWebviewer.openArticlesInExternalBrowser", false, null));
			return fields;
		}

		private DynamicForm.FormField toggle(String label, final String property, final boolean defaultValue, String header) {
			return new FormFieldImpl.Builder()
					.withType(DynamicForm.FormField.FieldType.bool)
					.withKey(label)
					.withHint(header)
					.withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
						@Override
						public Object supplyValue() {
							// Read each time the form asks. It returns the stored value or, if
							// none is stored, the default given here.
							return AppProperties.getBoolean(property, defaultValue);
						}
					})
					.withListener(new FormFieldImpl.FieldChangeListener() {
						@Override
						public void onChanged(Object value, DynamicForm form) {
							// The cast assumes a bool field reports a Boolean. The value is stored
							// as soon as the switch changes, before Done is pressed.
							AppProperties.setBoolean(property, (Boolean) value);
						}
					})
					.build();
		}

		@Override
		public String getTitle() {
			return "Settings";
		}

		@Override
		public String getActionTitle() {
			return "Done";
		}
	}
}
