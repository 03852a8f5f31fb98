/*
 * Runs a symbol lookup screen where every edit of the text field starts a SymbolLookup search, and
 * the listener copies the matches into a shared list that the adapter shows. Submitting, by the GO
 * button or the editor action, trims and uppercases the text, rejects blanks and interior spaces,
 * and adds the last selected exchange's prefix or suffix before calling lookupSymbol. Symbols
 * already in SymbolRepository are shown at once. Unknown ones are checked on a worker thread, then
 * added, or the user is asked before adding. displaySymbol records the selection and swaps the
 * master container to SymbolDetailsFragment, but only while the created flag shows that state has
 * not been saved.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevel.custom.CustomButton;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Capabilities;
import com.fennevel.ssgen.cell.QuoteCellView;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.ExchangeRegistry;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolInfo;
import com.fennevel.ssgen.commonobjc.domain.SymbolLookup;
import com.fennevel.ssgen.commonobjc.domain.SymbolLookupListener;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.domain.quote.SymbolQuoteLoader;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;
import com.fennevel.util.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds its search results, the pending unvalidated symbol and an optional target watch list as
 * fields that the listeners and the worker-thread validation share.
 */
public class SymbolLookupFragment extends android.support.v4.app.Fragment {

    private EditText symbolField;
    private SymbolLookup symbolSearcher;
    /**
     * Backs the adapter directly and is refilled in place by the lookup listener, so the adapter
     * never needs a new list reference.
     */
    private ArrayList<Symbol> results = new ArrayList<Symbol>();
    private BaseAdapter resultAdapter;
    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * Set from outside through setWatchList; while null, saveSymbol only adds to the repository
     * and touches no group.
     */
    private SymbolGroup watchList;
    /**
     * Carries a symbol that failed validation from the worker thread to the Yes button of the
     * confirmation dialog.
     */
    private Symbol pendingSymbol;
    /**
     * True only between onSaveInstanceState and the next onCreateView or onResume; while true,
     * displaySymbol skips its fragment transaction.
     */
    private boolean created;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Cleared because a new view means any earlier saved state no longer blocks navigation.
        created = false;
        rootView = inflater.inflate(R.layout.symbol_lookup,container, false);
        this.symbolField = (EditText) rootView.findViewById(R.id.symbolLookupField);
        // Focus is requested only on Honeycomb and later.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            symbolField.requestFocus();
        symbolField.addTextChangedListener(createTextWatcher());
        symbolField.setOnEditorActionListener(createEditorActionListener());
        // Registers action id 66 under the GO label; the editor action listener checks for the
        // same id.
        symbolField.setImeActionLabel("GO", 66);

        ListView resultsList = (ListView) rootView.findViewById(R.id.symbolLookupSymbols);
        resultsList.setOnItemClickListener(createItemClickListener());

        // The adapter reads the results field rather than a copy, so the listener's in-place
        // updates show after notifyDataSetChanged.
        this.resultAdapter = createResultsAdapter();
        resultsList.setAdapter(resultAdapter);

        // A new searcher is made on each view creation, and its listener writes into this
        // fragment's results.
        symbolSearcher = new SymbolLookup();
        symbolSearcher.setListener(createSymbolLookupListener());

        Button cancelButton = (Button) rootView.findViewById(R.id.symbolLookupCancel);
        cancelButton.setOnClickListener(createCancelListener());

        Button goButton = (Button) rootView.findViewById(R.id.symbolLookupGo);
        goButton.setOnClickListener(createGoListener());

        Button selectExchangeButton = (Button) rootView.findViewById(R.id.symbolLookupExchangeSelectorButton);
        selectExchangeButton.setOnClickListener(createExchangeButtonListener());

        Analytics.setScreenName("Symbol Lookup");
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        created =true;
    }

    private TextView.OnEditorActionListener createEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The GO action submits, as does IME_NULL together with a key-down, so the key-up of
                // the same Enter press does not submit twice. The event is consumed in every case.
                if (actionId == 66 || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitSearch();
                }
                return true;
            }
        };
    }

    private View.OnClickListener createExchangeButtonListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Opens MasterListFragment in the master container on the back stack, so Back
                // returns here; commitAllowingStateLoss lets the commit run even after state is
                // saved.
                MasterListFragment shutter = new MasterListFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.mainMasterFragment, shutter);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        };
    }

    private View.OnClickListener createGoListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                submitSearch();
            }
        };
    }

    private View.OnClickListener createCancelListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel pops this screen off the back stack and then hides the keyboard.
                getFragmentManager().popBackStack();
                hideKeyboard();
            }
        };
    }

    private SymbolLookupListener createSymbolLookupListener() {
        return new SymbolLookupListener() {
            // Clearing before adding makes the list mirror only the latest results; an empty
            // result list empties the view.
            public void onResults(ArrayList<Symbol> _results) {
                results.clear();
                results.addAll(_results);
                resultAdapter.notifyDataSetChanged();

            }
        };
    }

    private BaseAdapter createResultsAdapter() {
        return new BaseAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as QuoteCellView; only new cells get simple-info mode
                // set, because recycled ones already have it.
                QuoteCellView v = (QuoteCellView) convertView;
                if(v==null) {
                    v = new QuoteCellView(getActivity());
                    v.setShowSimpleInfo(true);
                }

                Symbol sym = results.get(position);

                // A null entry binds nothing, so a recycled cell keeps whatever it last showed.
                if(sym!=null) {
                    v.bindSecurity(sym, null);
                }
                return v;
            }

            public long getItemId(int position) {
                return position;
            }

            public Object getItem(int position) {
                return results.get(position);
            }

            public int getCount() {
                return results.size();
            }
        };
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Symbol symbol = results.get(position);
                // A tapped result is looked up by its name as is, skipping the trimming, checks
                // and exchange formatting in submitSymbol.
                lookupSymbol(symbol.getSymbolName());
            }
        };
    }

    private TextWatcher createTextWatcher() {
        final TextWatcher watcher = new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            public void afterTextChanged(Editable editable) {
                // Each change sends the whole current text to the searcher, including an empty
                // string after the field is cleared.
                symbolSearcher.search(editable.toString());
            }
        };
        return watcher;
    }

    private void submitSymbol() {
        // Trims first, then uppercases, so " abc " becomes "ABC".
        String symbolText = org.apache.commons.lang3.StringUtils.trim(getSymbolField().getText().toString()).toUpperCase();

        // Because trimming came first, only interior spaces fail here: "AB C" is rejected, " ABC "
        // is not.
        if (symbolText.indexOf(" ")!=-1) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Invalid Symbol");
            alertDialog.setMessage("Symbols cannot contain spaces");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
            });
            alertDialog.show();
        } else if (org.apache.commons.lang3.StringUtils.isBlank(symbolText)) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Missin Symbol");
            alertDialog.setMessage("No symbol was specified");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
            });
            alertDialog.show();
        } else {
            // With an index exchange "ABC" becomes "^ABC"; with an exchange whose symbol is "x" it
            // becomes "ABC.X"; with no exchange, or an empty exchange symbol, it stays "ABC".
            SymbolInfo selectedExchange = ExchangeRegistry.getInstance().loadLastSelectedExchange();
            // Index symbols take a caret prefix; other exchanges append their suffix.
            if (selectedExchange != null && selectedExchange.isIndex()) {
                symbolText = String.format("^%s", symbolText);
            } else if (selectedExchange != null && selectedExchange.getSymbol().length()!=0) {
                symbolText = String.format("%s.%s",symbolText,selectedExchange.getSymbol().toUpperCase());
            }
            lookupSymbol(symbolText);
        }
    }

    /**
     * Known symbols are shown from the repository's own instance. Unknown ones are validated on a
     * new thread so the UI thread stays free, and an analytics failure is caught so it cannot stop
     * the lookup.
     */
    public void lookupSymbol(String symbolName) {
        final Symbol symbol = new Symbol();
        symbol.setTicker(symbolName.toUpperCase());

        if (!SymbolRepository.getInstance().containsSymbol(symbol)) {
            Thread t1 = new Thread(new Runnable() {
                public void run() {
                    validateAndAddSymbol(symbol);
                }
            });
            t1.start();
            try {
                Analytics.trackEventWithLabel("Symbol Lookup","Add Symbol", symbol.getSymbolName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            displaySymbol(SymbolRepository.getInstance().getSymbolByName(symbol.getSymbolName()));
        }
    }

    public void displaySymbol(Symbol symbol) {
        SymbolGroup selectedWatchList = null;

        getMainActivity().setDetailSymbol(symbol);

        // A symbol in no group is added to the default group and saved, and the selected group
        // stays null. Otherwise the first group containing it becomes the selection.
        if (!SymbolGroupManager.getInstance().containsSymbolName(symbol.getSymbolName())) {
            SymbolGroupManager.getInstance().getDefaultGroup().addHolding(symbol);
            SymbolGroupManager.getInstance().getDefaultGroup().save();
        } else {
            List<SymbolGroup> watchList = SymbolGroupManager.getInstance().getGroupsContaining(symbol);
            if (watchList.size()>0)
                selectedWatchList = watchList.get(0);
        }

        getMainActivity().setDetailSymbolGroup(selectedWatchList);
        SymbolSelection.getInstance().setSelection(symbol,selectedWatchList);

        // Spot quotes update the selection but do not open the details screen.
        if (symbol.isSpotQuote()) {
            Capabilities c = Capabilities.getInstance();
            if (c.isSupported()) {
            }
        } else {
            try {
                if (!isDetached() && !isRemoving()) {
                    // The transaction runs only while the fragment is attached and not being
                    // removed, its activity is alive, and no state has been saved since the view
                    // was made.
                    if (getActivity()!=null && !getActivity().isFinishing() && !created) {
                        getMainActivity().getDetailController().clearSeries();
                        // The transaction is begun before the back stack is popped, then
                        // committed; the open transition and the null back stack name match the
                        // exchange selector.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        getFragmentManager().popBackStack();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.replace(R.id.mainMasterFragment, new SymbolDetailsFragment());
                        ft.addToBackStack(null);
                        ft.commit();
                        hideKeyboard();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the activity tracked by AppContext rather than getActivity, cast to MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) AppContext.getCurrentActivity();
    }

    /**
     * Runs on the worker thread started by lookupSymbol, and all UI work is posted to the UI
     * thread. After quotes load for this single symbol, an empty name adds nothing, a symbol
     * without data goes to the confirmation dialog, and any other symbol is added.
     */
    public void validateAndAddSymbol(final Symbol symbol) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = ProgressDialog.show(getActivity(), "", "Validating Symbol...", true);
                }
            });
            boolean validated  = true;
            SymbolQuoteLoader.loadQuotes(Arrays.asList(new Symbol[]{symbol}),QuoteFilter.REJECT_ALL,true);

            if (symbol.getSymbolName().length()==0) {
                validated  = false;
            } else if (!symbol.hasData()) {
                // Stored before the dialog is posted so the Yes listener can find it later.
                setPendingSymbol(symbol);
                AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DialogInterface.OnClickListener addSymbolAction = createAddSymbolClickListener();
                        DialogInterface.OnClickListener cancelAddSymbolAction = createCancelClickListener();

                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle("Add Invalid Symbol");
                        alertDialog.setMessage("The selected symbol doesn't appear to exist on the selected exchange. Prices & News may not be available for this symbol.\n\n Do you want to add the symbol anyways?");
                        alertDialog.setButton("Yes", addSymbolAction);
                        // No only cancels the dialog, leaving pendingSymbol set until the next
                        // validation or Yes replaces or clears it.
                        alertDialog.setButton2("No", cancelAddSymbolAction);
                        alertDialog.show();
                    }
                });
                validated = false;

            }

            if (validated) {
                AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        addSymbol(symbol);
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed; the finally block still dismisses the progress
            // dialog.
            Log.e("StdLog", String.format("Exception validating validateAndAddSymbol"), e);
        } finally {
            AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
               public void run() {
                   // Dismissal is skipped if the activity is finishing or the dialog was never
                   // created.
                   if (!AppContext.getCurrentActivity().isFinishing() && progressDialog != null) {
                       progressDialog.dismiss();
                   }
               }
            });
        }
    }

    private DialogInterface.OnClickListener createCancelClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
    }

    private DialogInterface.OnClickListener createAddSymbolClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A confirmed symbol is saved and shown without the template feeds that addSymbol
                // attaches, and the pending reference is then cleared.
                Symbol symbol = getPendingSymbol();
                saveSymbol(symbol);
                displaySymbol(symbol);
                setPendingSymbol(null);
            }
        };
    }

    public void addSymbol(Symbol symbol) {
        // Template feeds for the symbol are copied into a new list; a null from the template
        // leaves the symbol with an empty list.
        ArrayList<Feed> quotes = new ArrayList<Feed>(10);
        List<Feed> feeds = FeedTemplate.getFeedsFor(symbol);
        if (feeds!=null) {
            quotes.addAll(feeds);
        }
        symbol.setQuotes(quotes);

        saveSymbol(symbol);
        displaySymbol(symbol);

    }

    public void saveSymbol(Symbol symbol) {
        // The symbol goes to the front of the repository, and if a watch list is set, also to
        // index 0 of that group, which is saved before listeners are notified.
        SymbolRepository.getInstance().addSymbolFirst(symbol);
        if (watchList!=null) {
            watchList.insertSymbolAt(symbol,0);
            watchList.save();
            SymbolGroupManager.getInstance().notifyGroupsChanged();
        }
    }

    private void setPendingSymbol(Symbol symbol) {
        pendingSymbol = symbol;
    }

    public Symbol getPendingSymbol() {
        return pendingSymbol;
    }

    public EditText getSymbolField() {
        return symbolField;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset here as well, so navigation works again after the fragment returns from a state
        // save.
        created = false;
        // Refreshed on each resume so an exchange picked in the selector shows on return.
        updateExchangeButton();

        // Show the keyboard after a short delay, once the view has settled.
        Runnable initialize = new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) AppContext.getCurrentActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(symbolField, InputMethodManager.SHOW_FORCED);
                    }
                });
            }
        };

        // After 600 ms the keyboard is forced open for the field, with the call posted back to the
        // UI thread.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(initialize, 600, TimeUnit.MILLISECONDS);
    }

    private void updateExchangeButton() {
        SymbolInfo info = ExchangeRegistry.getInstance().loadLastSelectedExchange();
        CustomButton button = (CustomButton) rootView.findViewById(R.id.symbolLookupExchangeSelectorButton);

        if (info==null) {
            button.setText("Select Exchange");
            button.setButtonIcon(null);
        } else {
            // The leading space separates the name from the button icon.
            button.setText(String.format(" %s",info.getName()));
            button.setButtonIcon(info.getIcon());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void hideKeyboard() {
        // Hides the soft keyboard using the symbol field's window token.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(symbolField.getWindowToken(), 0);
    }

    private void submitSearch() {
        // The keyboard is hidden whether the submission looked up a symbol or showed an error
        // dialog.
        submitSymbol();
        hideKeyboard();
    }

    public void setWatchList(SymbolGroup group) {
        // The group set here receives saved symbols at index 0.
        watchList = group;
    }
}
