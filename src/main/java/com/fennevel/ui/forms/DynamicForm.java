/*
 * Renders a FormModel as dialog content: each field becomes an optional header plus a checkbox, a
 * typed text box, or a button that opens a nested form. Edits flow back through
 * FormField.onValueChanged, from checkboxes on every toggle and from text boxes on focus loss. A
 * dismissed dialog may never deliver that focus loss, so createView registers a finalizer with the
 * host's dismiss and cancel registries that fires it for the focused box. Nested forms run in
 * their own DynamicFormFragment, and closing one rebuilds this form's fields so changed values
 * show.
 */
package com.fennevel.ui.forms;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennevel.R;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ui.forms.DynamicForm.FormField.FieldType;
import com.fennevel.ui.fragments.FragmentHelper;

import java.util.ArrayList;
import java.util.List;

public class DynamicForm implements FormViewProvider {

	private Fragment hostFragment;
	private FormModel model;
	private View rootView;
	private LinearLayout contentLayout;
	private ScrollView scrollView;
	private Button actionButton;
	/**
	 * The focused text box's listener and view, set on focus gain and cleared on loss; the
	 * finalizer uses them to commit an edit still in progress.
	 */
	protected View.OnFocusChangeListener focusListener;
	protected View focusedView;
	
	/**
	 * getType picks the widget, getHint becomes a header above it, getKey the visible label or
	 * checkbox text, and getLabel the text-box hint.
	 */
	public static interface FormField {
		public static enum FieldType {
			bool, integer, unsigned, decimal, unsignedDecimal, text,form
		}
		public FieldType getType();
		public String getLabel();
		public String getKey();
		public String getHint();
		public void onValueChanged(Object value,DynamicForm form);
		public Object getValue();
	}

	/**
	 * Supplies the title, the fields in display order, the nested-button title, and a minimum
	 * width that is applied only when positive, converted through DpUtil.dpToPx.
	 */
	public static interface FormModel {

		public int getMinWidth();

		public List<FormField> getFields();

		public String getTitle();

		public String getActionTitle();
		
	}

	public DynamicForm(FormModel model) {
		this.model = model;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, final Fragment host,DismissCallbackRegistry dismissCallbacks,CancelCallbackRegistry cancelCallbacks) {
		// Whichever of dismiss or cancel comes first fires the focused box's focus loss; that call
		// clears focusListener, so any later run does nothing.
		Runnable view_finalizer = new Runnable() {
			@Override
			public void run() {
				if (DynamicForm.this.focusListener != null)
					DynamicForm.this.focusListener.onFocusChange(focusedView, false);
			}
		};
		dismissCallbacks.addDismissCallback(view_finalizer);
		cancelCallbacks.addCancelCallback(view_finalizer);
		// Kept for createActionButton, which opens nested forms through this fragment's manager.
		this.hostFragment = host;
		rootView = inflater.inflate(R.layout.dynamic_form,
				container, false);

		int min_width = model.getMinWidth();
		if (min_width > 0)
			rootView.setMinimumWidth((int) DpUtil
					.dpToPx(min_width));

		TextView title = (TextView) rootView
				.findViewById(R.id.dynamicFormTitle);
		title.setText(model.getTitle());
		View formRoot = rootView.findViewById(R.id.dynamicFormRoot);
		this.scrollView = (ScrollView) rootView.findViewById(R.id.dynamicFormScrollview);
		title = (TextView) rootView.findViewById(R.id.dynamicFormTitle);
		actionButton = (Button) rootView.findViewById(R.id.dynamicFormButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form's own button only closes the host through FragmentHelper; values were
				// already handed to the fields as they changed.
				FragmentHelper.closeFragment(host);
			}
		});


		contentLayout = (LinearLayout) rootView.findViewById(R.id.dynamicFormContent);
		// createView must run before refresh or populateFields, because it sets contentLayout.
		populateFields(inflater);
		return rootView;
	}

	public void refresh(LayoutInflater inflater) {
		// Rebuilds every field view from the model, so each value is read again through getValue.
		contentLayout.removeAllViews();
		populateFields(inflater);
	}

	public void populateFields(LayoutInflater inflater) {
		for (FormField field : model.getFields()) {
			addField(field, inflater, contentLayout);
		}
	}

	private void addField(final FormField field, final LayoutInflater inflater,
			LinearLayout layout) {
		FieldType anyFieldType = field.getType();
		String groupHeader = field.getHint();
		// A hint adds a header for any type; a field whose type matches no branch below adds
		// nothing besides that header.
		if (groupHeader != null) {
			View headerView = createHeader(inflater, groupHeader);
			layout.addView(headerView);
		}
		if (anyFieldType == FieldType.bool) {
			View checkboxView = createCheckBox(field, inflater);
			layout.addView(checkboxView);
		} else if (anyFieldType == FieldType.decimal
				|| anyFieldType == FieldType.unsigned
				|| anyFieldType == FieldType.integer
				|| anyFieldType == FieldType.unsignedDecimal
				|| anyFieldType == FieldType.text) {
			createTextField(field, inflater, layout);
		} else if (anyFieldType == FieldType.form) {
			View actionView = createActionButton(field, inflater);
			layout.addView(actionView);
		}
	}
	
	
	public View createActionButton(final FormField field, final LayoutInflater inflater) {
		// Inflating with a null parent drops the layout root's layout attributes; the caller adds
		// the returned view.
		View view = inflater.inflate(R.layout.form_button, null);
		Button actionButton = (Button) view.findViewById(R.id.form_actionButton);
		// The field's value must be a FormModel, which drives the nested form.
		final FormModel actionModel = (FormModel) field.getValue();
		String fieldTitle = actionModel.getActionTitle();
		// The title falls back from the model's action title to the field key, then to the model
		// title; with a null action title and key "Axes", the button reads "Axes".
		if (fieldTitle == null) 
			fieldTitle = field.getKey();
		
		actionButton.setText(fieldTitle != null ? fieldTitle : actionModel.getTitle());
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = DynamicForm.this.hostFragment.getFragmentManager().beginTransaction();
				// A new form and fragment are made on each click, so the nested form reads the
				// model's current values.
				DynamicForm form = new DynamicForm(actionModel);
				DynamicFormFragment fragment = new DynamicFormFragment();
				fragment.attachForm(form);
				// When the nested dialog closes, this form rebuilds its fields to show values the
				// nested form changed.
				fragment.setDismissAction(new Runnable() {
					@Override
					public void run() {
						refresh(inflater);
					}
				});
				fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				fragment.show(fragmentTransaction, "chartSettings");
			}
		});
		return view;
	}

	public void createTextField(final FormField field,
			LayoutInflater inflater, LinearLayout layout) {
		View view;
		view = inflater.inflate(R.layout.form_textfield, null);
		TextView fieldLable = (TextView) view.findViewById(R.id.form_textFieldLabel);
		if (field.getKey() != null) {
			fieldLable.setText(field.getKey());
		}
		final EditText textField = (EditText) view.findViewById(R.id.form_textFieldValue);
		if (field.getLabel() != null) {
			textField.setHint(field.getLabel());
		}
		FieldType type = field.getType();
		// decimal allows a sign and a decimal point, integer a sign only, unsigned digits only,
		// and unsignedDecimal a point only.
		if (type == FieldType.decimal) {
			textField.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else if (type == FieldType.unsigned) {
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (type == FieldType.integer) {
			textField.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if (type == FieldType.unsignedDecimal) {
			textField.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else if (type == FieldType.text) {
			textField.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		layout.addView(view);
		Object value = field.getValue();
		// A non-null value is shown through toString, so a Double 2.5 appears as "2.5".
		if (value != null)
			textField.setText(value.toString());
		textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// On focus gain this listener records itself and the view so the finalizer can
					// replay the focus loss.
					focusListener = this;
					focusedView = v;
				} else {
					// Passes the EditText's live Editable rather than a String, so receivers get a
					// CharSequence.
					field.onValueChanged(textField.getText(),DynamicForm.this);
					focusListener = null;
					focusedView = null;
				}
			}
		});
	}

	public View createCheckBox(final FormField field,
			LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.form_checkbox, null);
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.form_checkBox);
		Object value = field.getValue();
		// A non-null value must be a Boolean; it is set before the listener is attached, so
		// loading it reports no change.
		if (value != null)
			checkbox.setChecked((Boolean) value);
		checkbox.setText(field.getKey());
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				field.onValueChanged(isChecked,DynamicForm.this);
			}
		});	
		return view;
	}
	
	
	public View createHeader(LayoutInflater inflater, String groupHeader) {
		View headerView;
		headerView = inflater.inflate(R.layout.form_header, null);
		TextView headerLabel = (TextView)  headerView.findViewById(R.id.form_groupHeaderLabel);
		// Upper-cased with the default locale.
		headerLabel.setText(groupHeader.toUpperCase());
		return headerView;
	}


	/**
	 * Hosts a DynamicForm as a dialog and can rebuild it after the fragment is restored from saved
	 * state.
	 */
	public static class DynamicFormFragment extends FormFragment {
		
		private DynamicForm form;
		
		Runnable dismissAction  = null;

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Runs after super.onDismiss, whose dismiss callbacks commit a focused text box first,
			// so a parent's refresh sees that value.
			if (dismissAction != null)
				dismissAction.run();
		}

		public void attachForm(DynamicForm form) {
			this.form = form;
			this.setProvider(form);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			// Only when restored with no attached form: the model class named in saved state is
			// created with its public no-argument constructor. Field values and the dismiss action
			// are not restored.
			if (savedInstanceState != null && savedInstanceState.containsKey("formClass") && this.form == null) {
				try {
					FormModel model = (FormModel) Class.forName(savedInstanceState.getString("formClass")).newInstance();
					this.attachForm(new DynamicForm(model));
				} catch (Exception e) {
					// Any failure falls back to an empty placeholder form with a minimum width of
					// 100 that asks for a reload.
					e.printStackTrace();
					FormModel genericModel = new FormModel() {
						
						@Override
						public String getTitle() {
							return "Form Requires Reload";
						}
						
						@Override
						public List<FormField> getFields() {
							return new ArrayList<FormField>();
						}
						
						@Override
						public String getActionTitle() {
							return "Form Requires Reload";
						}

						@Override
						public int getMinWidth() {
							return 100;
						}
					};
					this.attachForm(new DynamicForm(genericModel));
				}
			} 
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		public void setDismissAction(Runnable dismissAction) {
			this.dismissAction = dismissAction;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			if (form != null) {
				// Only the model's class name is saved, so restoring depends on that class being
				// instantiable by name.
				outState.putString("formClass", this.form.model.getClass().getCanonicalName());
			}
		}
	}


}
