/*
 * A dialog with two text fields: a template tag and the value that replaces it. The fields are
 * found once the layout is inflated, and the getters expose them to whoever handles the posted
 * event. Done sends the fragment itself through the EventBus and then closes the dialog.
 */
package com.fennevel;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennevel.ssgen.EventBus;

/**
 * Dialog that edits one template tag and the value that replaces it. Done posts "Accepted" with
 * this fragment as sender and data, so the listener reads the two fields; Cancel just closes.
 */
public class TemplateReplacementFragment extends DialogFragment {
    private EditText templateTagField;
    private EditText replacementValueField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A style of 0 keeps the default dialog theme. Only the title bar is removed.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.template_replacement_form, container, false);
        // Both fields stay null until onCreateView runs, so the getters return null before the
        // view exists.
        templateTagField = (EditText) rootView.findViewById(R.id.templateTagField);
        replacementValueField = (EditText) rootView.findViewById(R.id.replacementValueField);

        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment is both the sender and the payload, so a listener can reach the two
                // fields through the getters.
                EventBus.getInstance().post("Accepted", TemplateReplacementFragment.this, TemplateReplacementFragment.this);
                dismiss();
            }
        });
        return rootView;
    }

    public EditText getTemplateTagField() {
        return templateTagField;
    }

    public EditText getReplacementValueField() {
        return replacementValueField;
    }
}
