/*
 * Shows four order settings (pay type, pay date, discount, price type) as labels whose tags hold
 * the raw values, and lets the user edit them together in one dialog opened by tapping the
 * fragment's root view. onShowDialog fills that dialog from the labels' tags. Nested number
 * dialogs from onAlertDialog change only the dialog's own pay-date and discount rows. The labels
 * and their tags are rewritten only when the outer dialog's save button is pressed. The labels are
 * public so other code can preset or read their tags, and those tags must be set before the first
 * tap, because the dialog calls toString on them.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import data.DataFuncs;

import fina.main.BaseActivity;
import fina.main.R;

import java.util.HashMap;

import utils.Utils;

public class OutUtilsFragment extends Fragment {
    /**
     * Database helper taken from the hosting BaseActivity in onCreate; used here only to list
     * price types.
     */
    private DataFuncs mDm;
    /**
     * Request codes passed to onAlertDialog to choose which dialog row the entered number updates.
     */
    private static final Integer PayDateRequest = 0;
    private static final Integer DiscountRequest = 1;
    /**
     * Label tags carry the committed values. mTextDiscount and mTextPayDate hold the number as
     * text, and mTextPayType holds the spinner position. mTextPriceType holds the selected
     * price-type id under key R.id.first and the one before it under R.id.second.
     */
    public TextView mTextDiscount;
    public TextView mTextPayDate;
    public TextView mTextPayType;
    public TextView mTextPriceType;
    /**
     * Rows inside the current edit dialog; they are reassigned each time onShowDialog inflates a
     * new dialog, and their tags hold the pending values until save.
     */
    private TextView payDateModal;
    private TextView discountModal;

    public static OutUtilsFragment newInstance() {
        return new OutUtilsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a BaseActivity, otherwise this cast throws.
        mDm = ((BaseActivity) getActivity()).getDataBase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_oututils, container, false);

        mTextDiscount = (TextView) rootView.findViewById(R.id.txtDiscountText);
        mTextPayDate = (TextView) rootView.findViewById(R.id.txtPayDateText);
        mTextPayType = (TextView) rootView.findViewById(R.id.txtPayTypeText);
        mTextPriceType = (TextView) rootView.findViewById(R.id.txtPriceTypeText);

        // Tapping anywhere on the root view opens the edit dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onShowDialog();
            }
        });

        return rootView;
    }

    private void onShowDialog() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.dialog_oututils, null);
        final Spinner spinnerPayTypes = (Spinner) inflatedView.findViewById(R.id.spinnerPayTypes);
        LinearLayout blockPayDate = (LinearLayout) inflatedView.findViewById(R.id.blockPayDate);
        payDateModal = (TextView) inflatedView.findViewById(R.id.txt_PayDate);

        //init priceTypes
        final Spinner spinnerPriceTypes = (Spinner) inflatedView.findViewById(R.id.spinnerPriceTypes);

        discountModal = (TextView) inflatedView.findViewById(R.id.txt_DiscountModal);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.paytypes));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPayTypes.setAdapter(adapter);
        // The pay-type tag is parsed as an integer position, so it must hold a whole number inside
        // the paytypes array; for example "1" selects the second entry.
        spinnerPayTypes.setSelection(Integer.valueOf(mTextPayType.getTag().toString()));

        // Any selection, including the one the spinner reports after it is first laid out,
        // rebuilds the pay-date row from the committed mTextPayDate tag. A pay date entered in the
        // nested dialog before the pay type is changed is therefore replaced.
        spinnerPayTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                payDateModal.setText(getActivity().getResources()
                        .getString(R.string.gadaxdis_tarigi) + "  " + mTextPayDate.getTag().toString() + " "
                        + getActivity().getResources()
                        .getString(R.string.dge));
                payDateModal.setTag(mTextPayDate.getTag().toString());

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Price types come from the database as maps, and the spinner shows each map's name entry.
        SimpleAdapter adapterPriceTypes = new SimpleAdapter(getActivity(), mDm.getPriceTypes(),
                android.R.layout.simple_spinner_item, new String[]{"name"},
                new int[]{android.R.id.text1});
        adapterPriceTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPriceTypes.setAdapter(adapterPriceTypes);
        // Selecting by id is skipped when there are no price types; otherwise the R.id.first tag
        // must hold an integer id, which Utils turns into an adapter position.
        if (spinnerPriceTypes.getCount() != 0) {
            spinnerPriceTypes.setSelection(Utils.getSimpleAdapterPositionById(adapterPriceTypes,
                    Integer.valueOf(mTextPriceType.getTag(R.id.first).toString())));
        }

        // The discount row shows the committed percentage, e.g. tag "5" gives the fasdakleba
        // string, two spaces and "5 %", while the row's tag keeps the bare number for the nested
        // dialog.
        discountModal.setText(getActivity().getResources()
                .getString(R.string.fasdakleba) + "  " + mTextDiscount.getTag().toString() + " %");
        discountModal.setTag(mTextDiscount.getTag().toString());

        new AlertDialog.Builder(getActivity()).setView(inflatedView)
                .setPositiveButton(R.string.shenaxva, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ArrayAdapter uses the position as the item id, so the pay-type tag
                        // becomes the selected position as a Long, which onShowDialog parses back
                        // the next time it opens.
                        mTextPayType.setTag(spinnerPayTypes.getSelectedItemId());
                        mTextPayType.setText(spinnerPayTypes.getSelectedItem().toString());
                        mTextPayDate.setTag(payDateModal.getTag());
                        // The labels take the dialog rows' text from index 15 onward for the pay
                        // date and from index 12 onward for the discount, while their tags take
                        // the bare values.
                        mTextPayDate.setText(payDateModal.getText().toString().substring(15));
                        mTextDiscount.setTag(discountModal.getTag());
                        mTextDiscount.setText(discountModal.getText().toString().substring(12));
                        //price types
                        mTextPriceType.setTag(R.id.second, mTextPriceType.getTag(R.id.first));
                        mTextPriceType.setTag(R.id.first,
                                ((HashMap<String, Object>) spinnerPriceTypes.getSelectedItem()).get("id"));
                        mTextPriceType.setText((CharSequence) ((HashMap<String, Object>) spinnerPriceTypes.getSelectedItem()).get("name"));

                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();

        // These listeners are attached after show(), which works because the dialog holds these
        // same view objects. Each listener passes its row's pending tag, so the nested dialog
        // opens with the current value.
        blockPayDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onAlertDialog(PayDateRequest, payDateModal.getTag().toString());
            }
        });

        inflatedView.findViewById(R.id.blockDiscount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onAlertDialog(DiscountRequest, discountModal.getTag().toString());
            }
        });
    }

    /**
     * Opens a numeric text box prefilled with val. On save, type picks which dialog row, discount
     * or pay date, gets the typed text as its tag and inside its display text. This changes only
     * the edit dialog, not the fragment's labels, and an empty entry is stored as an empty string.
     */
    private void onAlertDialog(final int type, String val) {
        final EditText _edit = new EditText(getActivity());
        _edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        _edit.setText(val);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tanxis_migheba)
                .setView(_edit)
                .setPositiveButton(R.string.shenaxva, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (type == DiscountRequest) {
                            discountModal.setTag(_edit.getText().toString());
                            discountModal.setText(getResources().getString(R.string.fasdakleba)
                                    + "  " + _edit.getText().toString() + " %");
                        }
                        if (type == PayDateRequest) {
                            payDateModal.setTag(_edit.getText().toString());
                            payDateModal.setText(getResources().getString(R.string.gadaxdis_tarigi)
                                    + "  " + _edit.getText().toString() + " "
                                    + getResources().getString(R.string.dge));
                        }
                        Utils.ShowHideKeyboard(false, _edit, getActivity());
                    }
                })
                .setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.ShowHideKeyboard(false, _edit, getActivity());
                        dialog.dismiss();
                    }
                }).create().show();

        // The keyboard is requested after show so it appears for the new text box; both buttons
        // hide it again.
        Utils.ShowHideKeyboard(true, _edit, getActivity());
    }
}
