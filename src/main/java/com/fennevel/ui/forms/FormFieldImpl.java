/*
 * A settable FormField with a builder. getValue returns a stored value or else asks a supplier.
 * onValueChanged either forwards to a listener or stores the value, so a listener takes over
 * keeping the value.
 */
package com.fennevel.ui.forms;

public class FormFieldImpl implements DynamicForm.FormField {
	
	private FieldType type;
	private String label;
	private String key;
	private String hint;
	private Object value;

	private FieldValueSupplier valueSupplier;
	
	private FieldChangeListener listener;
	
	public static class Builder {
		
		/**
		 * The builder fills one instance; build returns that same instance on every call, and
		 * later with-calls keep changing it.
		 */
		private FormFieldImpl formField = new FormFieldImpl();
		
		public Builder withKey(String key) {
			formField.setKey(key);
			return this;
		}
		
		public Builder withLabel(String label) {
			formField.setLabel(label);
			return this;
		}
		
		public Builder withHint(String hint) {
			formField.setHint(hint);
			return this;
		}
		
		public Builder withType(FieldType type) {
			formField.setType(type);
			return this;
		}
		
		public Builder withValueSupplier(FieldValueSupplier valueSupplier) {
			formField.setValueSupplier(valueSupplier);
			return this;
		}
		
		public Builder withListener(FieldChangeListener listener) {
			formField.setListener(listener);
			return this;
		}
		
		public Builder withValue(Object value) {
			formField.setValue(value);
			return this;
		}
		
		public FormFieldImpl build() {
			return formField;
		}
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public void setListener(FieldChangeListener listener) {
		this.listener = listener;
	}

	public void setValueSupplier(
			FieldValueSupplier valueSupplier) {
		this.valueSupplier = valueSupplier;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	@Override
	public FieldType getType() {
		return type;
	}
	
	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getHint() {
		return hint;
	}
	
	@Override
	public Object getValue() {
		// A stored value wins; a field without one needs a supplier, which is asked on every call.
		if (value != null)
			return value;
		else
			return valueSupplier.supplyValue();
	}

	public static interface FieldValueSupplier {
		Object supplyValue();
	}

	public static interface FieldChangeListener {
		void onChanged(Object value,DynamicForm form);
	}

	@Override
	public void onValueChanged(Object value, DynamicForm form) {
		// With a listener the value is not stored, so getValue keeps returning the old value or
		// the supplier's result. Without one, the new value overrides the supplier from then on.
		if (listener != null) {
			listener.onChanged(value,form);
		} else {
			this.value = value;
		}
	}

	
}
