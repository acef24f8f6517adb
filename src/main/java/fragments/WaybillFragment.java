/*
 * Collects the fields of a waybill in a dialog and hands them to the caller as a string map.
 * newInstance stores start and end addresses as arguments, and onCreateView copies them into their
 * fields. Save copies every field into the map and dismisses the dialog, and the caller then reads
 * the map with getData. The driver button runs a background task that fetches a car list through
 * Sync and offers a picker that fills the driver and transport fields.
 */
package fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import data.DataFuncs;
import data.DataHelper;

import fina.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import models.Car;

import sync.Sync;

public class WaybillFragment extends DialogFragment {

	private Spinner spWaybillType, spTransportType, spTransportPayer;
	private EditText txtStartPlace, txtEndPlace, txtDriverCode, txtDriverName,
			txtTransportNum, txtPricep, txtTransportExpence, txtSender,
			txtReceiver, txtComment;
	private CheckBox chkResident;
	/**
	 * Stays null until Save is pressed or setData supplies a map, so getData returns null if the
	 * dialog is dismissed any other way.
	 */
	private HashMap<String, String> mData = null;

	/**
	 * Use this factory: onCreateView reads both addresses from the arguments bundle, which is null
	 * if the fragment is built another way.
	 */
	public static WaybillFragment newInstance(String startAddr, String endAddr) {
		final WaybillFragment f = new WaybillFragment();
		Bundle args = new Bundle();
		args.putString("end_address", endAddr);
		args.putString("start_address", startAddr);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_waybill, container,
				false);

		spWaybillType = (Spinner)view.findViewById(R.id.spWaybillType);
		spTransportType = (Spinner)view.findViewById(R.id.spTransportType);
		
		txtStartPlace = (EditText)view.findViewById(R.id.txtStartPlace);
		txtEndPlace = (EditText)view.findViewById(R.id.txtEndPlace);
		txtDriverCode = (EditText)view.findViewById(R.id.txtDriverCode);
		txtDriverName = (EditText)view.findViewById(R.id.txtDriverName);
		txtTransportNum = (EditText)view.findViewById(R.id.txtTransportNum);
		txtPricep = (EditText)view.findViewById(R.id.txtPricep);
		
		chkResident = (CheckBox)view.findViewById(R.id.chkResident);
		
		spTransportPayer = (Spinner)view.findViewById(R.id.spTransportPayer);
		
		txtTransportExpence = (EditText)view.findViewById(R.id.txtTransportExpence);
		txtSender = (EditText)view.findViewById(R.id.txtSender);
		txtReceiver = (EditText)view.findViewById(R.id.txtReceiver);
		txtComment = (EditText)view.findViewById(R.id.txtComment);
		
		ImageButton imgRsGetCode = (ImageButton)view.findViewById(R.id.btnDriverCode);
		imgRsGetCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnRsCodeTask task = new OnRsCodeTask();
				task.execute(txtDriverCode.getText().toString());
			}
		});
		
		Button btnSave = (Button)view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An existing map, including one given through setData, is cleared and refilled in
				// place, so any holder of that reference sees the new values.
				if(mData == null) mData = new HashMap<String, String>();
				else mData.clear();
				
				// Spinners are stored as selected positions, not labels: choosing the second entry
				// stores "1", an index into the matching string array.
				mData.put("waybill_type", String.valueOf(spWaybillType.getSelectedItemPosition()));
				mData.put("transport_type", String.valueOf(spTransportType.getSelectedItemPosition()));
				
				mData.put("start_place", txtStartPlace.getText().toString());
				mData.put("end_place", txtEndPlace.getText().toString());
				mData.put("driver_code", txtDriverCode.getText().toString());
				mData.put("driver_name", txtDriverName.getText().toString());
				mData.put("transport_num", txtTransportNum.getText().toString());
				mData.put("pricep", txtPricep.getText().toString());
				
				// The checkbox is stored as the literal text "true" or "false".
				if(chkResident.isChecked()) mData.put("is_resident", "true");
				else mData.put("is_resident", "false");
				
				mData.put("transport_payer", String.valueOf(spTransportPayer.getSelectedItemPosition()));
				mData.put("transport_expence", txtTransportExpence.getText().toString());
				mData.put("sender", txtSender.getText().toString());
				mData.put("receiver", txtReceiver.getText().toString());
				mData.put("comment", txtComment.getText().toString());
				
				// The map is complete before dismissal, so a caller reading getData after the
				// dialog closes sees every key.
				getDialog().dismiss();
			}
		});
		
		txtStartPlace.setText(getArguments().getString("start_address"));
		txtEndPlace.setText(getArguments().getString("end_address"));
		
		// One adapter variable is reused; each spinner gets its own new adapter over its own
		// string array.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.waybill_types));
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spWaybillType.setAdapter(aa);
		
		aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.transport_types));
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTransportType.setAdapter(aa);
		
		aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.transport_payers));
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTransportPayer.setAdapter(aa);
		
		return view;
	}
	
	public HashMap<String, String> getData() {
		return mData;
	}
	
	public void setData(HashMap<String, String> val) {
		this.mData = val;
	}
	
	/**
	 * Fetches the car list off the main thread and lets the user pick one to fill the driver and
	 * transport fields.
	 */
	private class OnRsCodeTask extends AsyncTask<String, Void, ArrayList<Car>> {
		
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected ArrayList<Car> doInBackground(String... params) {
			// A separate DataHelper is opened for this background call; it is not closed in this
			// task.
			DataHelper dbHelper = new DataHelper(getActivity());
			dbHelper.CreateDatabase();
			
			Sync s = new Sync(getActivity(), new DataFuncs(dbHelper.m_DataBase));
			return s.getCars();
		}
		
		@Override
		protected void onPreExecute() {			
			dialog.setMessage(getResources().getString(
					R.string.gtxovt_daelodot));
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Car> result) {
			
			dialog.dismiss();
			
			// If the fetch returns null, only the waiting dialog is dismissed and no picker
			// appears.
			if(result != null) {
				// The labels are built in the same order as result, so the index passed to the
				// picker selects the matching Car.
				ArrayList<String> list = new ArrayList<String>();
				for (Car car : result) {
					list.add(car.DriverName);
				}
				
				new AlertDialog.Builder(getActivity()).
				setTitle(R.string.satransporto_sashualebebi).
				setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing an item overwrites the driver name, driver code, transport
						// number and trailer fields at once.
						txtDriverName.setText(result.get(which).DriverName);
						txtDriverCode.setText(result.get(which).DriverNum);
						txtTransportNum.setText(result.get(which).TransportNum);
						txtPricep.setText(result.get(which).Trailer);
					}
				}).create().show();
				
			}
		}
	}

}
