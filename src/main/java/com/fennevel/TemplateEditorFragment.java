/*
 * Dialog for editing a named web address that is either a plain address or a template containing
 * "<SYMBOL>" or "<SYMBOL.EXCHANGE>" tags, chosen by an Address/Template tab pair. onCreateView
 * wires the embedded browser, the address and name fields, the tabs and the buttons, and the
 * address field is the shared state that page loads, tag insertion, symbol-to-tag conversion and
 * saving all read and rewrite. save validates the fields and the tab/tag combination, then
 * finishEditing either passes the editor to a ResultCallback on the UI thread or runs the
 * subclass's doSave on a new thread. The addressTab flag is the single source for which mode is
 * active; updateTabs syncs the TabHost and the insert buttons to it.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.fennevel.custom.CustomTabWidget;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ui.browser.BrowserController;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Subclasses supply doSave, which runs on a background thread when no result callback is set, and
 * may read the fields through the protected getters.
 */
public abstract class TemplateEditorFragment extends DialogFragment implements BrowserController.PageListener {
    private TabHost tabHost;
    protected View rootView;
    private String entityName;
    private String templateModeName;
    private String plainModeName;
    /**
     * True means plain-address mode, shown as tab index 0; false means template mode, tab index 1.
     */
    private boolean addressTab = true;
    private Listener doneEditingListener;
    private boolean modified;
    private WebView browser;
    private EditText nameField;
    private EditText addressField;
    private Button exchangesButton;
    private Button insertButton;
    /**
     * Recreated empty in every onCreateView call, so selections do not survive the view being
     * rebuilt.
     */
    private HashMap replacementMap;
    private HashSet exchangeSet;
    private ResultCallback resultCallback;

    /**
     * The three labels appear only in alert titles and messages; entityName is also lowercased
     * inside some sentences.
     */
    public TemplateEditorFragment(String plainModeName, String templateModeName, String entityName) {
        super();
        setPlainModeName(plainModeName);
        setTemplateModeName(templateModeName);
        setEntityName(entityName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog's title bar so the layout fills the window.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every field is looked up here, so the other methods rely on the view having been created
        // first.
        rootView = inflater.inflate(R.layout.template_editor_browser, container, false);
        browser = (WebView) rootView.findViewById(R.id.templateEditorBrowser);

        BrowserController browserController = new BrowserController();
        browserController.setBackButton(rootView.findViewById(R.id.browserBackwardButton));
        browserController.setForwardButton(rootView.findViewById(R.id.browserForwardButton));
        // Only back, forward and the progress bar are wired; reload, menu and stop are passed
        // null.
        browserController.setReloadButton(null);
        browserController.setMenuButton((View) null);
        browserController.setStopButton(null);
        browserController.setProgressBar((ProgressBar) rootView.findViewById(R.id.loadingProgress));
        browserController.setWebView(getBrowser());
        browserController.setListener(createBrowserListener());
        browserController.configureWebView();

        addressField = (EditText) rootView.findViewById(R.id.addressField);
        addressField.setOnKeyListener(createAddressKeyListener());
        nameField = (EditText) rootView.findViewById(R.id.nameField);

        addressField.setOnFocusChangeListener(createFocusListener());
        nameField.setOnFocusChangeListener(createFocusListener());

        rootView.findViewById(R.id.cancel).setOnClickListener(createCancelClickListener());
        rootView.findViewById(R.id.save).setOnClickListener(createSaveClickListener());

        insertButton = (Button) rootView.findViewById(R.id.insertButton);
        exchangesButton = (Button) rootView.findViewById(R.id.exchangesButton);
        insertButton.setOnClickListener(createInsertClickListener());
        exchangesButton.setOnClickListener(createExchangesClickListener());

        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabHost.setup();
        // Both tabs use the same content factory; the tab choice only changes the addressTab flag
        // and which buttons show, not the content.
        tabHost.addTab(tabHost.newTabSpec("address").setIndicator(CustomTabWidget.createTabIndicatorView("Address", getActivity(), tabHost)).setContent(new TabContentFactory(getActivity())));
        tabHost.addTab(tabHost.newTabSpec("template").setIndicator(CustomTabWidget.createTabIndicatorView("Template", getActivity(), tabHost)).setContent(new TabContentFactory(getActivity())));

        tabHost.setOnTabChangedListener(createTabChangeListener());
        // Puts the TabHost and the insert buttons in line with the initial addressTab value, which
        // starts as the address tab.
        updateTabs();

        doneEditingListener = createDoneEditingListener();
        // Paired with the unsubscribe in onDestroyView, so each created view holds exactly one
        // subscription.
        EventBus.getInstance().subscribe(doneEditingListener, "DoneEditingExchanges", null);
        setExchangeSet(new HashSet(10));
        setReplacementMap(new HashMap(10));
        return rootView;
    }

    /**
     * The returned listener ignores every notification it gets.
     */
    private Listener createDoneEditingListener() {
        return new Listener() {

            @Override
            public void onEvent(Notification notification) {
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unsubscribe(doneEditingListener, "DoneEditingExchanges", null);
    }

    private BrowserController.PageListener createBrowserListener() {
        return new BrowserController.PageListener() {

            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                // Forwards to this fragment's own PageListener methods, so subclasses overriding
                // them still see every event.
                TemplateEditorFragment.this.onReceivedError2(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted2(WebView view, String url, Bitmap favicon) {
                // The vendor's own pages are not shown in the address field
                if (url.indexOf("appvendor.example") == -1) {
                    addressField.setText(url);
                }
                TemplateEditorFragment.this.onPageStarted2(view, url, favicon);
            }
        };
    }

    private View.OnKeyListener createAddressKeyListener() {
        return new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter; any other key returns false so the EditText
                // handles it normally.
                boolean retval = true;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!getAddressField().getText().toString().startsWith("http"))
                        getAddressField().setText(String.format("http://%s", getAddressField().getText()));

                    // Stops any page still loading before starting the new one.
                    getBrowser().stopLoading();
                    getBrowser().loadUrl(addressField.getText().toString());
                } else
                    retval = false;
                return retval;
            }
        };
    }

    private TabHost.OnTabChangeListener createTabChangeListener() {
        return new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Compared with the stored flag so a setCurrentTab call from updateTabs, which can
                // fire this listener again, does nothing further.
                boolean addressTab = tabHost.getCurrentTab() == 0;
                if (addressTab != isAddressTab()) {
                    setAddressTab(addressTab);
                    updateTabs();
                }
            }
        };
    }

    private View.OnFocusChangeListener createFocusListener() {
        return new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Requires the hosting activity to be a MainActivity.
                boolean tablet = ((MainActivity) AppContext.getActivity()).isTablet();
                // On tablets the focused field takes all spare width (weight 1) and the other
                // shrinks to a fixed 100dp; nothing changes on phones or when focus is lost.
                if (tablet && hasFocus) {
                    boolean focusedAddressField = (v == addressField);
                    View focusedField = focusedAddressField ? addressField : nameField;
                    View blurredField = !focusedAddressField ? addressField : nameField;
                    focusedField.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    int width = (int) DpUtil.dpToPx(100);
                    blurredField.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                }
            }
        };
    }

    private View.OnClickListener createExchangesClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands this editor's exchange set and replacement map to the selection dialog, so
                // its edits go to the objects the editor holds.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ExchangeSelectionFragment importExchangesFragment = new ExchangeSelectionFragment();
                importExchangesFragment.setExchangeSet(getExchangeSet());
                importExchangesFragment.setReplacementMap(getReplacementMap());
                importExchangesFragment.show(transaction, "templateExchanges");
            }
        };
    }

    private View.OnClickListener createInsertClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Insert Replacement Tag");
                // The item order must match the index checks in createInsertItemListener.
                CharSequence[] choices = new CharSequence[]{"<SYMBOL>", "<SYMBOL.EXCHANGE>"};
                DialogInterface.OnClickListener insertTagListener = createInsertItemListener();
                builder.setItems(choices, insertTagListener);
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
    }

    private DialogInterface.OnClickListener createInsertItemListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String chosen = null;
                if (which == 0)
                    chosen = "<SYMBOL>";
                else if (which == 1)
                    chosen = "<SYMBOL.EXCHANGE>";

                // Min and max order a selection that was made backwards, so start never exceeds
                // end.
                int cursorPosition = Math.min(addressField.getSelectionStart(), addressField.getSelectionEnd());
                int selectionEnd = Math.max(addressField.getSelectionStart(), addressField.getSelectionEnd());
                String currentAddress = addressField.getText().toString();
                // A selection or cursor replaces the selected text with the tag, e.g. "q?s=X" with
                // "X" selected becomes "q?s=<SYMBOL>"; with no cursor (-1) the tag is appended.
                if (cursorPosition > -1 && selectionEnd > -1) {
                    // A selection made backwards is ordered above, so start never exceeds end
                    // here.
                    String newAddress = currentAddress.substring(0, cursorPosition) +
                            chosen + currentAddress.substring(selectionEnd, currentAddress.length());
                    addressField.setText(newAddress);
                } else {
                    addressField.setText(currentAddress + chosen);
                }
            }
        };
    }

    private View.OnClickListener createSaveClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        };
    }

    private View.OnClickListener createCancelClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        };
    }

    protected void cancel() {
        closeFragment(this);
    }

    /**
     * A dialog fragment is dismissed; any other fragment is removed by popping its manager's back
     * stack.
     */
    protected void closeFragment(Fragment fragment) {
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        } else {
            fragment.getFragmentManager().popBackStack();
        }
    }

    public void save() {
        // Both fields are trimmed first, so whitespace-only input counts as empty in the checks
        // below.
        getAddressField().setText(org.apache.commons.lang3.StringUtils.trim(getAddressField().getText().toString()));
        getNameField().setText(org.apache.commons.lang3.StringUtils.trim(getNameField().getText().toString()));

        // Checks run in a fixed order and stop at the first failure: address, name, then the
        // mode/tag checks, each failure showing an alert and saving nothing.
        if (getAddressField().getText().length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(String.format("%s Address Missing", getEntityName()))
                    .setPositiveButton("OK", null)
                    .setMessage(String.format("Please choose %s address before saving.",
                            org.apache.commons.lang3.StringUtils.lowerCase(getEntityName()))).create().show();
        } else if (getNameField().getText().length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(String.format("%s Name Missing", getEntityName()))
                    .setPositiveButton("OK", null)
                    .setMessage(String.format("Please enter a %s name before saving.", org.apache.commons.lang3.StringUtils.lowerCase(getEntityName()))).create().show();
        } else {
            // Same scheme rule as on Enter in the address field.
            if (!getAddressField().getText().toString().startsWith("http"))
                getAddressField().setText(String.format("http://%s", getAddressField().getText()));

            // Plain mode must not contain tags, and template mode must contain at least one.
            if (isAddressTab() && hasTemplateTags()) {
                new AlertDialog.Builder(getActivity()).setTitle("Oops...").setPositiveButton("OK", null)
                        .setMessage(String.format(
                                "You are editing a \"%s\" but the address contains symbol template tags. \n\nPlease switch to \"%s\" or remove the tags to continue.",
                                getPlainModeName(), getTemplateModeName())).create().show();
            } else if (!isAddressTab() && !hasTemplateTags()) {
                String message = String.format("You are editing \"%s\" but the address does not contain any template tags. \n\nPlease use the \"Insert\" button to add symbol replacement tags or switch to \"%s\" if you want to add a single %s.",
                        getTemplateModeName(), getPlainModeName(), getEntityName());
                new AlertDialog.Builder(getActivity())
                        .setTitle("Oops...")
                        .setPositiveButton("OK", null)
                        .setMessage(message).create().show();
            } else if (isAddressTab() && hasSymbolInAddress()) {
                DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes only converts and switches to template mode; nothing is saved until
                        // the user saves again.
                        convertToTemplate();
                    }
                };

                DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishEditing();
                    }
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle(String.format("Create a %s Template?", getEntityName()))
                        .setPositiveButton("Yes", onYes)
                        .setNegativeButton("No", onNo)
                        .setMessage(String.format("The %s you have selected may also work as a template." +
                                        "\n\nDo you want to automatically convert it to a template?\n\n" +
                                        "This action will replace occurances of the symbol with the appropriate template tag.",
                                getEntityName())).create().show();
            } else {
                finishEditing();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The symbol name is replaced first, becoming "<SYMBOL.EXCHANGE>", then the display name,
     * becoming "<SYMBOL>"; afterwards the editor is switched to template mode.
     */
    private void convertToTemplate() {
        replaceTag(getSymbolInfo().getSymbolName(), "<SYMBOL.EXCHANGE>");
        replaceTag(getSymbolInfo().getDisplayName(), "<SYMBOL>");
        setAddressTab(false);
        updateTabs();
    }

    protected abstract void doSave();

    /**
     * With a callback the editor itself is passed to accept on the UI thread; without one, doSave
     * runs on a new background thread.
     */
    public void finishEditing() {
        if (getResultCallback() != null) {
            final TemplateEditorFragment editor = this;
            AppContext.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getResultCallback().accept(editor);
                }
            });
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    doSave();
                }
            }).start();
        }
    }

    /**
     * Rewrites the address field once per whole-word match, searching again after each splice,
     * until no match is left. Example: "q?s=AAPL" with oldTag "AAPL" and newTag "<SYMBOL>" becomes
     * "q?s=<SYMBOL>".
     */
    public void replaceTag(String oldTag, String newTag) {
        int oldLength = oldTag.length();
        int index = indexOfWholeWord(oldTag);
        while (index != -1) {
            String currentText = getAddressField().getText().toString();
            String prefix = currentText.substring(0, index);
            // The suffix starts past the matched length, which is the length of oldTag.
            String suffix = currentText.substring(index + oldLength, org.apache.commons.lang3.StringUtils.length(currentText));
            getAddressField().setText(String.format("%s%s%s", prefix, newTag, suffix));
            index = indexOfWholeWord(oldTag);
        }
    }

    /**
     * True if either the symbol name or the display name occurs as a whole word in the address.
     */
    public boolean hasSymbolInAddress() {
        return indexOfWholeWord(getSymbolInfo().getSymbolName()) != -1 ||
                indexOfWholeWord(getSymbolInfo().getDisplayName()) != -1;
    }

    /**
     * The symbol comes from the hosting MainActivity's detail symbol, not from this fragment.
     */
    protected Symbol getSymbolInfo() {
        return ((MainActivity) AppContext.getActivity()).getDetailSymbol();
    }

    /**
     * Returns where word first occurs in the address with no letter or digit directly before or
     * after it, or -1. Example: address "quote/AAPL", word "aapl": the uppercase search finds 6,
     * '/' precedes it and 6+4 equals the length 10, so 6 is returned.
     */
    public int indexOfWholeWord(String word) {
        int retval = -1;
        int wordLength = word.length();
        String upperCaseAddress = getAddressField().getText().toString().toUpperCase();
        String symbolName = word.toUpperCase();
        // The first search ignores case by uppercasing both strings.
        int index = upperCaseAddress.indexOf(symbolName);
        while (index != -1) {
            // A match at position 0 ends the search with the result still -1.
            if (index == 0)
                break;
            else {
                if (Character.isLetterOrDigit(getAddressField().getText().charAt(index - 1)))
                    index = getAddressField().getText().toString().indexOf(word, index + wordLength);
                else {
                    if (index + wordLength == org.apache.commons.lang3.StringUtils.length(getAddressField().getText().toString())) {
                        retval = index;
                        break;
                    } else if (Character.isLetterOrDigit(getAddressField().getText().charAt(index + wordLength)))
                        index = getAddressField().getText().toString().indexOf(word, index + wordLength);
                    else {
                        retval = index;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Literal, case-sensitive check for either tag.
     */
    public boolean hasTemplateTags() {
        return getAddressField().getText().toString().indexOf("<SYMBOL>") != -1 ||
                getAddressField().getText().toString().indexOf("<SYMBOL.EXCHANGE>") != -1;
    }

    public void setAddressTab(boolean addressTab) {
        this.addressTab = addressTab;
    }

    private ResultCallback getResultCallback() {
        return resultCallback;
    }

    private String getTemplateModeName() {
        return templateModeName;
    }

    private String getPlainModeName() {
        return plainModeName;
    }

    protected boolean isAddressTab() {
        return addressTab;
    }

    public HashSet getExchangeSet() {
        return exchangeSet;
    }

    public void setExchangeSet(HashSet exchangeSet) {
        this.exchangeSet = exchangeSet;
    }

    public HashMap getReplacementMap() {
        return replacementMap;
    }

    public void setReplacementMap(HashMap replacementMap) {
        this.replacementMap = replacementMap;
    }

    /**
     * Selects the tab for the current mode and shows the insert and exchanges buttons only in
     * template mode.
     */
    private void updateTabs() {
        tabHost.setCurrentTab(isAddressTab() ? 0 : 1);
        if (isAddressTab())
            hideInsertButtons();
        else
            showInsertButtons();
    }

    public void hideInsertButtons() {
        insertButton.setVisibility(View.GONE);
        exchangesButton.setVisibility(View.GONE);
    }

    public void showInsertButtons() {
        insertButton.setVisibility(View.VISIBLE);
        exchangesButton.setVisibility(View.VISIBLE);
    }

    protected String getEntityName() {
        return entityName;
    }

    private void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private void setTemplateModeName(String templateModeName) {
        this.templateModeName = templateModeName;
    }

    private void setPlainModeName(String plainModeName) {
        this.plainModeName = plainModeName;
    }

    protected EditText getNameField() {
        return nameField;
    }

    protected EditText getAddressField() {
        return addressField;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public WebView getBrowser() {
        return browser;
    }

    /**
     * accept receives the TemplateEditorFragment that finished editing.
     */
    public interface ResultCallback {

        public abstract void accept(Object object);
    }
}
