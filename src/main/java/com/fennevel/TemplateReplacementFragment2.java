/*
 * Dialog that edits a caller-supplied list of NameValue template replacements. The list view shows
 * one row per replacement plus a final add row; tapping the add row opens a
 * TemplateReplacementFragment form, whose Accepted event carries that form back so its tag and
 * value fields become a new entry. Tapping any other row toggles it in selectedPositions, which
 * drives row highlighting and the Delete button. Done closes the dialog and posts Changed with
 * this fragment as both sender and data, while Cancel only closes it. Additions and deletions act
 * on the list passed to setReplacements itself, so they remain after either button.
 */
package com.fennevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.NameValue;
import com.fennevel.ui.ListViewHelper;
import com.fennevel.ui.fragments.FragmentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class TemplateReplacementFragment2 extends android.support.v4.app.DialogFragment {
    /**
     * Raw type; getReplacements hands it out as ArrayList<NameValue>, and getView casts each
     * element to NameValue, so every element must be one.
     */
    private ArrayList replacements;
    private Button deleteButton;
    private boolean changed;
    private Listener acceptListener;
    private BaseAdapter adapter;
    /**
     * Holds list indexes rather than items, so it is cleared whenever rows are removed and the
     * indexes would shift.
     */
    private HashSet<Integer> selectedPositions = new HashSet<Integer>();

    public void setReplacements(ArrayList replacements) {
        this.replacements = replacements;
    }

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.template_replacement_list, container, false);

        Button cancel = (Button) rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(createDoneListener(false));

        Button done = (Button) rootView.findViewById(R.id.done);
        done.setOnClickListener(createDoneListener(true));

        ListView lv = (ListView) rootView.findViewById(R.id.replacementsList);
        lv.setAdapter(createAdapter());
        lv.setOnItemClickListener(createItemClickListener());

        deleteButton = (Button) rootView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(createDeleteListener());

        // Subscribed each time the view is built and unsubscribed in onDestroyView, so each built
        // view holds exactly one subscription.
        acceptListener = createAcceptListener();
        EventBus.getInstance().subscribe(acceptListener, "Accepted", null);
        return rootView;
    }

    private View.OnClickListener createDeleteListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        };
    }

    /**
     * done is true for the Done button and false for Cancel; changed is overwritten with it, so
     * Cancel replaces a true set earlier by the accept listener.
     */
    private View.OnClickListener createDoneListener(final boolean done) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.closeFragment(TemplateReplacementFragment2.this);
                if (done) {
                    EventBus.getInstance().post("Changed", TemplateReplacementFragment2.this, TemplateReplacementFragment2.this);
                }
                changed = done;
            }
        };
    }

    /**
     * Example: the selection {3, 1} sorts to [1, 3]; index 3 is removed first and then 1, whereas
     * removing 1 first would shift the old item 3 down to index 2.
     */
    protected void deleteSelected() {
        ArrayList<Integer> order = new ArrayList<Integer>(selectedPositions);
        Collections.sort(order);
        // Remove from the highest index down so the remaining indexes stay valid
        for (int i = order.size() - 1; i > -1; i--) {
            Integer integer = order.get(i);
            // intValue selects List.remove(int index); passing the Integer itself would call
            // remove(Object) and look for an equal element instead.
            replacements.remove(integer.intValue());
        }
        selectedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    private Listener createAcceptListener() {
        return new Listener() {
            @Override
            public void onEvent(Notification notification) {
                // The data must be the form fragment that posted Accepted; a null value is
                // ignored, and an empty tag field adds nothing.
                TemplateReplacementFragment fragment = (TemplateReplacementFragment) notification.getData();
                if (fragment != null && org.apache.commons.lang3.StringUtils.length(fragment.getTemplateTagField().getText().toString()) > 0) {
                    NameValue nv = new NameValue();
                    nv.setName(fragment.getTemplateTagField().getText().toString());
                    nv.setValue(fragment.getReplacementValueField().getText().toString());
                    getReplacements().add(nv);
                    adapter.notifyDataSetChanged();
                    setChanged(true);
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unsubscribe(acceptListener, "Accepted", null);
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row index equal to the list size is the extra add row counted by getCount.
                if (i == replacements.size()) {
                    // append
                    TemplateReplacementFragment fragment = new TemplateReplacementFragment();
                    fragment.show(getFragmentManager().beginTransaction(), "templateReplacementForm");
                } else {
                    if (selectedPositions.contains(i)) {
                        // i is autoboxed, so this calls Set.remove(Object) and drops that index.
                        selectedPositions.remove(i);
                    } else {
                        selectedPositions.add(i);
                    }
                    updateDeleteButton();
                }
            }
        };
    }

    /**
     * notifyDataSetChanged makes getView redraw the highlights for the new selection.
     */
    protected void updateDeleteButton() {
        deleteButton.setEnabled(!selectedPositions.isEmpty());
        adapter.notifyDataSetChanged();
    }

    private ListAdapter createAdapter() {
        adapter = new BaseAdapter() {
            // A single SheetPosition reused by every getView call to carry the current index.
            SheetPosition position = new SheetPosition(0, 0);

            @Override
            public int getCount() {
                // One more than the list for the trailing add row: with three replacements, rows 0
                // to 2 are entries and row 3 is Add.
                return getReplacements().size() + 1;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                position.setIndex(i);

                if (position.getIndex() == getReplacements().size()) {
                    IconTextHolder holder = ListViewHelper.createItemView(view, viewGroup, android.R.layout.simple_list_item_1, "ADD_BUTTON");

                    holder.textView.setText(" Add Template Replacement");
                    // The drawable is only loaded when the holder has no icon yet, so a holder
                    // that already carries one is left as it is.
                    if (holder.icon == null) {
                        holder.icon = holder.textView.getContext().getResources().getDrawable(R.drawable.ic_action_plus);
                        holder.applyIconToText();
                    }

                    return holder.rowView;
                } else {
                    IconTextHolder holder = ListViewHelper.createItemViewWithSubtitle(view, viewGroup,
                            android.R.layout.simple_list_item_2, "REPLACEMENT");
                    NameValue nv = getReplacements().get(position.getIndex());
                    holder.textView.setText(nv.getName());
                    holder.secondaryTextView.setText(nv.getValue());

                    // Highlighting reads the same index set that decides which rows Delete
                    // removes.
                    ListViewHelper.setHighlighted(holder.rowView, selectedPositions.contains(i));

                    return holder.rowView;
                }
            }
        };
        return adapter;
    }

    public ArrayList<NameValue> getReplacements() {
        return replacements;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
