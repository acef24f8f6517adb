/*
 * Lists the products of the current document, lets the user edit each row through a menu, and
 * keeps the sum, discount and total labels in step. Rows live as maps in the ProductProcessAdapter
 * built in onCreate. A tap stores the row position in mPosition and opens a menu whose choice is
 * matched by its text. Quantity changes go through CalculatorActivity and return in
 * onActivityResult. Saved price changes and deletes go straight to the adapter and refresh the
 * totals, as does an accepted calculator result. Notes and sub codes are written into the row map
 * without touching the totals.
 */
package fragments;

import adapters.ProductProcessAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import data.DataFuncs;

import fina.main.BaseActivity;
import fina.main.CalculatorActivity;
import fina.main.ProductInActivity;
import fina.main.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import utils.Utils;

public class ProductProcessFragment extends Fragment {
    /**
     * Holds the row maps; onSetSumTitle reads its mArray, so each map needs parsable price and
     * amount entries.
     */
    public ProductProcessAdapter mAdapter;
    /**
     * Position of the last tapped row, read later by the price dialog and by onActivityResult; it
     * stays -1 until a row is tapped.
     */
    private int mPosition = -1;
    private SharedPreferences sp;
    private DecimalFormat df;
    /**
     * Parses price and amount with US conventions, so a dot is the decimal separator, e.g. "2.50".
     */
    private NumberFormat nf = NumberFormat.getInstance(Locale.US);
    private static final Integer PriceRequest = 0;
    /**
     * Request code for the quantity calculator, checked in onActivityResult.
     */
    private static final Integer QuantityRequest = 1;
    /**
     * Undiscounted total from the last onSetSumTitle run; getFullSum applies the discount to it.
     */
    public double fullSum = 0;
    /**
     * Discount as a percentage; for example 10 means ten percent off.
     */
    private double mDiscount = 0;
    private TextView mTextSum;
    private TextView mTextPercentSum;
    private TextView mTextFullSum;
    private DataFuncs mDm;

    public static ProductProcessFragment newInstance() {
        return new ProductProcessFragment();
    }

    private DataFuncs getDataBase() {
        return mDm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        df = new DecimalFormat(Utils.getDecimaNumberZeros(3));
        // The formatter used for every displayed amount is the one from Utils.getNumberFormat,
        // cast to DecimalFormat and given a grouping size of 5.
        df = (DecimalFormat) Utils.getNumberFormat();
        df.setGroupingSize(5);

        // The activity must be a BaseActivity. The adapter receives the database helper and starts
        // with an empty list.
        mDm = ((BaseActivity) getActivity()).getDataBase();
        mAdapter = new ProductProcessAdapter(getActivity(), new ArrayList<HashMap<String, Object>>(),
                R.layout.list_productprocess, null, null, getDataBase());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_productprocess, container, false);

        mTextSum = (TextView) rootView.findViewById(R.id.txtSumm);
        mTextPercentSum = (TextView) rootView.findViewById(R.id.txtDiscountSumm);
        mTextFullSum = (TextView) rootView.findViewById(R.id.txtFullSumm);

        ListView lvItems = (ListView) rootView.findViewById(R.id.lvProductProcess);
        lvItems.setAdapter(mAdapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                mPosition = position;

                // Holds the row's own map, so the note and sub-code edits below write straight
                // into the adapter's data.
                final HashMap<String, Object> array_item = (HashMap<String, Object>) mAdapter.getItem(position);
                String[] list_items = getResources().getStringArray(R.array.product_process);
                sp = Utils.getSettings(getActivity());
                // When the settings_key_sub_codes preference is off, the menu array goes through
                // Utils.remove with index 3 before the menu is shown.
                if (!sp.getBoolean("settings_key_sub_codes", false)) {
                    list_items = (String[]) Utils.remove(list_items, 3);
                }
                new AlertDialog.Builder(getActivity())
                        .setItems(list_items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                // The chosen entry is identified by its text rather than its
                                // index, because the menu may be one item shorter.
                                String value = (String) ((AlertDialog) dialog)
                                        .getListView().getItemAtPosition(choice);
                                if (value.contentEquals(getResources()
                                        .getString(R.string.raodenobis_shecvla))) {

                                    // The calculator receives the current amount, the row id and
                                    // multi_rest 1. For ProductInActivity it also receives price
                                    // and quantity. Its reply is handled in onActivityResult under
                                    // QuantityRequest.
                                    Intent calculator = new Intent(getActivity(),
                                            CalculatorActivity.class);
                                    calculator.putExtra("value", array_item.get("amount")
                                            .toString());
                                    calculator.putExtra("multi_rest", 1);
                                    calculator.putExtra("row_id",
                                            Long.valueOf(array_item.get("id").toString()));
                                    if (getActivity() instanceof ProductInActivity) {
                                        calculator.putExtra("in", true);
                                        calculator.putExtra("price_value", array_item
                                                .get("price").toString());
                                        calculator.putExtra("quantity_value", array_item
                                                .get("amount").toString());
                                    }
                                    startActivityForResult(calculator, QuantityRequest);

                                } else if (value.contentEquals(getResources()
                                        .getString(R.string.cashla))) {
                                    // Deleting goes straight to the adapter, and the totals are
                                    // recomputed right away.
                                    mAdapter.onDeleteItem(position);
                                    onSetSumTitle();

                                } else if (value.contentEquals(getResources()
                                        .getString(R.string.fasis_shecvla))) {
                                    // Decimal numeric input prefilled with the row's price, with
                                    // the cursor placed at the end.
                                    final EditText _edit = new EditText(getActivity());
                                    _edit.setInputType(InputType.TYPE_CLASS_NUMBER
                                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    _edit.setText(array_item.get("price").toString());
                                    _edit.setSelection(_edit.getText().length());

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.tanxis_migheba).setView(_edit)
                                            .setPositiveButton(R.string.shenaxva,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Uses mPosition rather than the captured position
                                                            // and skips the change if no row is recorded; the
                                                            // totals are refreshed either way.
                                                            if (mPosition != -1) {
                                                                mAdapter.onChangePrice(mPosition, _edit.getText().toString());
                                                            }
                                                            onSetSumTitle();
                                                            Utils.ShowHideKeyboard(false, _edit, getActivity());
                                                        }
                                                    })
                                            .setNegativeButton(R.string.daxurva,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                            Utils.ShowHideKeyboard(false, _edit, getActivity());
                                                        }
                                                    }).create().show();

                                    Utils.ShowHideKeyboard(true, _edit, getActivity());
                                } else if (value.contentEquals(getResources()
                                        .getString(R.string.note))) {
                                    // Multi-line note editor. The row must already carry a note
                                    // entry, because its toString is called. Saving writes the
                                    // text into the row map without touching the totals.
                                    final EditText _edit = new EditText(getActivity());
                                    _edit.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                                    _edit.setText(array_item.get("note").toString());
                                    _edit.setLines(3);
                                    _edit.setTextColor(Color.BLACK);

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.parametrebi).setView(_edit)
                                            .setPositiveButton(R.string.shenaxva,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            array_item.put("note", _edit.getText()
                                                                    .toString());
                                                            Utils.ShowHideKeyboard(false, _edit, getActivity());
                                                        }
                                                    })
                                            .setNegativeButton(R.string.daxurva,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                            Utils.ShowHideKeyboard(false, _edit, getActivity());
                                                        }
                                                    }).create().show();
                                    Utils.ShowHideKeyboard(true, _edit, getActivity());
                                } else if (value.contentEquals(getResources().getString(R.string.sub_codes_use))) {

                                    // When the SubCodes table is empty, the cursor is closed and
                                    // no dialog appears.
                                    Cursor _c = mDm.getCursor("SELECT _id, name FROM SubCodes");
                                    if (_c.getCount() == 0) {
                                        _c.close();
                                        return;
                                    }

                                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    final View layout = inflater.inflate(R.layout.dialog_sub_codes, (ViewGroup) getActivity().findViewById(R.id.sub_codes_dialog), true);

                                    // Adds one label and text box per sub code. The box's tag
                                    // holds the sub code's _id, and its text comes from the row's
                                    // sub_codes map under that id or stays blank.
                                    while (_c.moveToNext()) {
                                        View row = inflater.inflate(R.layout.list_sub_codes, null);
                                        String label = _c.getString(1);
                                        TextView title = (TextView) row.findViewById(R.id.txtSubCodesLabel);
                                        title.setText(label);

                                        EditText code = (EditText) row.findViewById(R.id.txtSubCodesValue);
                                        if (array_item.get("sub_codes") != null) {
                                            HashMap<Integer, String> codes = (HashMap<Integer, String>) array_item.get("sub_codes");
                                            code.setText(codes.get(_c.getInt(0)));
                                        } else {
                                            code.setText("");
                                        }
                                        
                                        code.setTag(_c.getInt(0));

                                        ((LinearLayout) layout).addView(row);
                                    }
                                    _c.close();

                                    // Not cancelable, so only its buttons close it.
                                    new AlertDialog.Builder(getActivity()).setCancelable(false)
                                            .setTitle(R.string.sub_codes_use).setView(layout)
                                            .setPositiveButton(getResources().getString(R.string.shenaxva),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface writeDialog, int whichButton) {
                                                            // Saving builds a new map from every child row's
                                                            // text box, keyed by the tagged id, and replaces the
                                                            // row's sub_codes entry; blank boxes are kept as
                                                            // empty strings. For example, ids 3 and 7 with texts
                                                            // "A1" and "" give {3="A1", 7=""}.
                                                            HashMap<Integer, String> code_values = new HashMap<Integer, String>();
                                                            for (int i = 0; i < ((ViewGroup) layout).getChildCount(); ++i) {
                                                                View nextChild = ((ViewGroup) layout).getChildAt(i);
                                                                EditText code = (EditText) nextChild.findViewById(R.id.txtSubCodesValue);
                                                                code_values.put((Integer) code.getTag(), code.getText().toString());

                                                            }
                                                            array_item.put("sub_codes", code_values);
                                                        }

                                                    }).setNegativeButton(getResources().getString(R.string.daxurva), 
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int choice) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                    ).create().show();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        }).create().show();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are used; any other result returns before the
        // totals are refreshed.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        if (requestCode == QuantityRequest) {

            if (mPosition != -1) {
                // For ProductInActivity the new amount is read from quantity_value, and for other
                // activities from value; nothing changes if mPosition is -1.
                if (getActivity() instanceof ProductInActivity) {
                    mAdapter.onChangeAmount(mPosition, data
                            .getStringExtra("quantity_value"));
                } else {
                    mAdapter.onChangeAmount(mPosition, data.getStringExtra("value"));
                }
            }

        }
        // Totals are refreshed after any accepted result, whatever the request code.
        onSetSumTitle();
    }

    /**
     * Returns the formatted total after discount, computed from the fullSum of the last
     * onSetSumTitle call; for example, fullSum 200 with discount 15 gives 200 - 30 = 170.
     */
    public String getFullSum() {
        return df.format(fullSum - ((mDiscount / 100) * fullSum));
    }

    /**
     * Only stores the percentage; the labels reflect it after the next onSetSumTitle call.
     */
    public void setDiscount(Double discount) {
        mDiscount = discount;
    }

    /**
     * Sums price times amount over all rows and stores the result in fullSum and in the sum
     * label's text and tag. The discount and discounted-total lines are shown only for a positive
     * discount. For example, rows 2.50×4 and 1×3 give 13, and with discount 10 the discount line
     * shows 1.3 and the total 11.7. A row that fails to parse ends the loop, so the sum keeps only
     * the rows before it. With no positive discount, the discount lines are left as they were.
     */
    public void onSetSumTitle() {
        double summ = 0;
        try {
            for (HashMap<String, Object> array_item : mAdapter.mArray) {
                summ += nf.parse(array_item.get("price").toString()).doubleValue()
                        * nf.parse(array_item.get("amount").toString()).doubleValue();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        fullSum = summ;
        if (mDiscount > 0) {
            mTextPercentSum.setVisibility(View.VISIBLE);
            mTextFullSum.setVisibility(View.VISIBLE);
            double discountSumm = (summ * mDiscount) / 100;
            mTextPercentSum.setText(getResources().getString(R.string.fasdakl_dot) + df.format(discountSumm));
            mTextFullSum.setText(getResources().getString(R.string.jami_sul_dot) + getFullSum());
        }
        mTextSum.setText(getResources().getString(R.string.jami_dot) + df.format(summ));
        // The raw sum is kept as a Double tag, so other code can read it without parsing the
        // formatted text.
        mTextSum.setTag(Double.valueOf(summ));
    }
}
