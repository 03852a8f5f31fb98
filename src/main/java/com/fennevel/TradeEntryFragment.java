/*
 * A form for one trade. The type spinner's rows follow TradeType's ordinal order, so a selected
 * position maps straight back to a TradeType. Save checks the required fields, builds a Trade from
 * the form and posts it on the EventBus without closing the dialog. A listener subscribed while
 * the view exists closes the dialog on "TradeAddSuccess", and it is unsubscribed when the view is
 * destroyed.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeType;

import java.util.Calendar;

/**
 * Dialog that enters one trade for a symbol and posts it as "TradeAdded"; it closes when the
 * trades page answers "TradeAddSuccess", so a trade the page refuses leaves the dialog open.
 */
public class TradeEntryFragment extends DialogFragment {
    /**
     * Set through setAccount and copied onto every trade built by save. It stays null if
     * setAccount is never called.
     */
    private Symbol symbol;
    private View rootView;
    private Spinner typeField;
    private DatePicker dateField;
    private EditText quantityField;
    private EditText priceField;
    private EditText commissionField;
    private Listener successListener;

    /**
     * Must be called before save for the trade to carry a symbol.
     */
    public void setAccount(Symbol symbol) {
        this.symbol = symbol;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.trade_entry, container, false);
        typeField = (Spinner) rootView.findViewById(R.id.tradeEntry_type);
        dateField = (DatePicker) rootView.findViewById(R.id.tradeEntry_date);
        quantityField = (EditText) rootView.findViewById(R.id.tradeEntry_quantity);
        priceField = (EditText) rootView.findViewById(R.id.tradeEntry_price);
        commissionField = (EditText) rootView.findViewById(R.id.tradeEntry_commission);

        // Each label goes in at its type's ordinal, so spinner position i is
        // TradeType.values()[i], which save relies on.
        String[] labels = new String[TradeType.values().length];
        for (TradeType type : TradeType.values()) {
            labels[type.ordinal()] = type.label();
        }
        ArrayAdapter<String> types = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_spinner_item, labels);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeField.setAdapter(types);

        ((Button) rootView.findViewById(R.id.tradeEntryCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((Button) rootView.findViewById(R.id.tradeEntrySave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // A new listener is made for each view, and it is paired with the unsubscribe in
        // onDestroyView. Without that pairing, a recreated view would add a second listener, and a
        // destroyed one would still react to the event.
        successListener = new Listener() {
            @Override
            public void onEvent(Notification notification) {
                dismiss();
            }
        };
        EventBus.getInstance().subscribe(successListener, "TradeAddSuccess", null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unsubscribe(successListener, "TradeAddSuccess", null);
        super.onDestroyView();
    }

    /**
     * Only one problem is reported per press: a missing quantity is checked before a missing
     * price. The text values are trimmed but not parsed. They go onto the Trade as entered.
     */
    public void save() {
        String quantity = quantityField.getText().toString().trim();
        String price = priceField.getText().toString().trim();
        String commission = commissionField.getText().toString().trim();

        if (quantity.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Quantity Missing")
                    .setPositiveButton("OK", null)
                    .setMessage("Please enter a quantity before saving.").create().show();
        } else if (price.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Price Missing")
                    .setPositiveButton("OK", null)
                    .setMessage("Please enter a price before saving.").create().show();
        } else {
            // The calendar starts at the current moment and has only year, month and day replaced,
            // so the time of day stays. DatePicker and Calendar both count months from 0, so they
            // need no conversion.
            Calendar date = Calendar.getInstance();
            date.set(dateField.getYear(), dateField.getMonth(), dateField.getDayOfMonth());

            Trade trade = new Trade();
            trade.setSymbol(symbol);
            // The position maps to a type only because the labels were filled by ordinal.
            trade.setType(TradeType.values()[typeField.getSelectedItemPosition()]);
            trade.setDate(date.getTime());
            trade.setQuantity(quantity);
            trade.setPrice(price);
            // No commission is entered as none.
            trade.setCommission(commission.length() == 0 ? "0" : commission);
            // The dialog stays open here and closes only when the success listener fires.
            EventBus.getInstance().post("TradeAdded", null, trade);
        }
    }
}
