/*
 * Dialog fragment that shows how much of a given sum is still owed: it starts with the whole sum
 * outstanding and treats the sum as fully paid once the check image is tapped. The sum travels in
 * the arguments bundle under "summ", so instances must come from newInstance.
 */
package fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fina.main.R;

public class PayFragment extends DialogFragment {
    private TextView txtPayBalanceTitle;
    private TextView txtPayBalanceValue;
    private ImageView imgPayBalanceCheck;
    /**
     * Total to pay, read from the arguments in onCreate.
     */
    private double mSumm;

    public static PayFragment newInstance(double summ) {
        PayFragment f = new PayFragment();
        Bundle args = new Bundle();
        args.putDouble("summ", summ);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSumm = getArguments().getDouble("summ");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay, container, false);

        txtPayBalanceTitle = (TextView) rootView.findViewById(R.id.txtPayBalanceTitle);
        txtPayBalanceValue = (TextView) rootView.findViewById(R.id.txtPayBalanceValue);
        imgPayBalanceCheck = (ImageView) rootView.findViewById(R.id.imgPayBalanceCheck);
        imgPayBalanceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paying the whole sum drives the balance to zero and switches the view to the
                // blue state.
                onGenerateBalanceTitle(mSumm);
            }
        });
        // Starts with nothing paid, so the full sum shows as owed.
        onGenerateBalanceTitle(0);

        return rootView;
    }

    /**
     * Shows mSumm minus paid. A positive remainder is red with the gadasaxdelia_dot title and a
     * visible check image; zero or less is blue with the xurda_dot title and a hidden check. For
     * example, with mSumm 25.5, paid 0 shows "25.5" in red and paid 25.5 shows "0.0" in blue.
     */
    private void onGenerateBalanceTitle(double paid) {
        txtPayBalanceValue.setText(String.valueOf(mSumm - paid));
        if (mSumm - paid > 0) {
            txtPayBalanceTitle.setText(this.getResources().getString(R.string.gadasaxdelia_dot));
            txtPayBalanceTitle.setTextColor(getResources().getColor(R.color.red));
            txtPayBalanceValue.setTextColor(getResources().getColor(R.color.red));
            imgPayBalanceCheck.setVisibility(View.VISIBLE);
        } else {
            txtPayBalanceTitle.setText(this.getResources().getString(R.string.xurda_dot));
            txtPayBalanceTitle.setTextColor(getResources().getColor(R.color.blue));
            txtPayBalanceValue.setTextColor(getResources().getColor(R.color.blue));
            imgPayBalanceCheck.setVisibility(View.INVISIBLE);
        }
    }
}
