/*
 * Lists every exchange from the registry's groups. A tap toggles the exchange in the shared
 * exchange set, and a long press opens a replacement editor for it. Both setters must be called
 * before the view is created, since rows and clicks read the set and map directly. Edited
 * replacements come back through the event bus: the Changed listener, subscribed while the view
 * exists, stores the editor's list under the exchange last opened. Keys may be stored as listed or
 * in upper case; lookups try both, and removals clear both.
 */
package com.fennevel;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.domain.NameValue;
import com.fennevel.ssgen.commonobjc.domain.ExchangeRegistry;
import com.fennevel.ssgen.commonobjc.domain.SymbolInfo;
import com.fennevel.ssgen.commonobjc.domain.SymbolList;
import com.fennevel.ui.ListViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Dialog that picks the exchanges a template is active on (none picked means all exchanges) and
 * edits each exchange's tag replacements. The exchanges are the registry's, keyed by the ticker
 * suffix that a symbol's exchange code holds. The exchange set and replacement map belong to the
 * template editor and are edited in place; Done posts "DoneEditingExchanges".
 */
public class ExchangeSelectionFragment extends DialogFragment {
    /**
     * Owned by the caller and changed in place. It may hold a code either as listed or in upper
     * case.
     */
    private HashSet exchangeSet;
    /**
     * Raw map from exchange code to a List of NameValue. The cast in replacementsFor assumes that
     * value type.
     */
    private HashMap replacementMap;
    /**
     * Flattened from all registry groups in group order. List view positions index straight into
     * it.
     */
    private ArrayList<SymbolInfo> exchanges = new ArrayList<SymbolInfo>();
    private BaseAdapter adapter;
    /**
     * The exchange whose replacement editor is open, or null. It tells the Changed listener which
     * key to update, and it is cleared once that update is stored.
     */
    private String editedExchange;
    private Listener changedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.exchange_selection, container, false);
        loadExchanges();

        ListView lv = (ListView) rootView.findViewById(R.id.exchangesList);
        lv.setAdapter(createAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleExchange(exchanges.get(position).getSymbol());
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editReplacements(exchanges.get(position).getSymbol());
                return true;
            }
        });

        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Posts the same set object the caller gave, now holding the toggles.
                EventBus.getInstance().post("DoneEditingExchanges", ExchangeSelectionFragment.this, exchangeSet);
            }
        });

        changedListener = new Listener() {
            @Override
            public void onEvent(Notification notification) {
                // Any Changed event carrying a replacement editor is taken as the result of the
                // open edit. With no edit open, it is ignored.
                if (editedExchange != null && notification.getData() instanceof TemplateReplacementFragment2) {
                    List<NameValue> replacements = ((TemplateReplacementFragment2) notification.getData()).getReplacements();
                    // The upper-case key is dropped first, so only the listed spelling remains.
                    // For example, editing ab with an entry under AB ends with the list under ab,
                    // or with neither key if the list was emptied.
                    replacementMap.remove(editedExchange.toUpperCase());
                    if (replacements.isEmpty()) {
                        replacementMap.remove(editedExchange);
                    } else {
                        // Stores a copy, so later changes to the editor's list don't reach the
                        // map.
                        replacementMap.put(editedExchange, new ArrayList<NameValue>(replacements));
                    }
                    editedExchange = null;
                    adapter.notifyDataSetChanged();
                }
            }
        };
        EventBus.getInstance().subscribe(changedListener, "Changed", null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribed together with the view, so a destroyed dialog ignores later Changed events.
        EventBus.getInstance().unsubscribe(changedListener, "Changed", null);
    }

    private void loadExchanges() {
        exchanges = new ArrayList<SymbolInfo>();
        for (SymbolList group : ExchangeRegistry.getInstance().getExchangeGroups()) {
            exchanges.addAll(group.getSymbols());
        }
    }

    private boolean isActive(String code) {
        // A code counts as active if it is stored either as listed or in upper case.
        return exchangeSet.contains(code) || exchangeSet.contains(code.toUpperCase());
    }

    protected void toggleExchange(String code) {
        if (isActive(code)) {
            // Both spellings are removed, so a code stored in upper case really turns off. Adding
            // uses the listed spelling only.
            exchangeSet.remove(code);
            exchangeSet.remove(code.toUpperCase());
        } else {
            exchangeSet.add(code);
        }
        adapter.notifyDataSetChanged();
    }

    private List<NameValue> replacementsFor(String code) {
        // The template reads the upper-case key first, as here.
        Object list = replacementMap.get(code.toUpperCase());
        if (list == null) {
            list = replacementMap.get(code);
        }
        // A code missing under both keys gives an empty list, so its row shows 0 replacements and
        // the editor opens empty.
        return list == null ? Collections.<NameValue>emptyList() : (List<NameValue>) list;
    }

    /**
     * Opens the replacement list on a copy, so Cancel there leaves the map as it was.
     */
    protected void editReplacements(String code) {
        editedExchange = code;
        TemplateReplacementFragment2 fragment = new TemplateReplacementFragment2();
        fragment.setReplacements(new ArrayList<NameValue>(replacementsFor(code)));
        fragment.show(getFragmentManager().beginTransaction(), "templateReplacements");
    }

    private BaseAdapter createAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return exchanges.size();
            }

            @Override
            public Object getItem(int i) {
                return exchanges.get(i).getSymbol();
            }

            @Override
            public long getItemId(int i) {
                // Ids are positions, which match the rows because the list is loaded once per
                // view.
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row may come in, so the texts and the highlight are set again for
                // every position.
                IconTextHolder holder = ListViewHelper.createItemViewWithSubtitle(view, viewGroup,
                        android.R.layout.simple_list_item_2, "EXCHANGE");
                String code = exchanges.get(i).getSymbol();
                holder.textView.setText(exchanges.get(i).getName());
                // For example, an active exchange with two stored replacements reads: Active, 2
                // replacements (hold to edit).
                holder.secondaryTextView.setText(String.format("%s, %d replacements (hold to edit)",
                        isActive(code) ? "Active" : "Not active", replacementsFor(code).size()));
                ListViewHelper.setHighlighted(holder.rowView, isActive(code));
                return holder.rowView;
            }
        };
        return adapter;
    }

    public void setExchangeSet(HashSet exchangeSet) {
        this.exchangeSet = exchangeSet;
    }

    public void setReplacementMap(HashMap replacementMap) {
        this.replacementMap = replacementMap;
    }
}
