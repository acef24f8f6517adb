/*
 * Shows the product lines being processed, each row with name, amount, price, store and a line
 * total, and lets callers edit that list in place. mArray is the same list given to the base
 * adapter, so each edit method changes it and then calls notifyDataSetChanged to redraw. Values
 * are stored as strings, and the total is worked out again from price and amount each time a row
 * is bound. Price refresh reads new values through the data helper.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import data.DataFuncs;

import fina.main.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import utils.Utils;

public class ProductProcessAdapter extends SimpleAdapter{
	
	private Context mContext;
	public ArrayList<HashMap<String, Object>> mArray;
	private DecimalFormat df;
	private DataFuncs mDm;
	/**
	 * Uses the US locale, so stored price and amount strings must use a dot as the decimal
	 * separator.
	 */
	private NumberFormat nf = NumberFormat.getInstance(Locale.US);
	
	public ProductProcessAdapter(Context context,ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to,final DataFuncs dm){
		super(context, data, resource, from, to);
		this.mContext = context;
		this.mArray = data;
		mDm = dm;
		df = (DecimalFormat) Utils.getNumberFormat();
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.list_productprocess, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.prod_proc_list_txtName);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.prod_proc_list_txtAmount);
            holder.txtPrice = (TextView) convertView.findViewById(R.id.prod_proc_list_txtPrice);
            holder.txtSum = (TextView) convertView.findViewById(R.id.prod_proc_list_txtSum);
            holder.txtStore = (TextView) convertView.findViewById(R.id.prod_proc_list_txtStore);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> item = mArray.get(position);
        holder.txtName.setText(item.get("name").toString());
        holder.txtPrice.setText(item.get("price").toString());
        holder.txtStore.setText(item.get("store_name").toString());
        
        // The line total is price times amount: price "2.5" and amount "4" give 10.0, shown
        // through the format from Utils. If either string fails to parse, the row shows a total of
        // zero.
        double sum = 0;
		try {
			sum = nf.parse(item.get("price").toString()).doubleValue() * 
			nf.parse(item.get("amount").toString()).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.txtSum.setText(df.format(sum));
        holder.txtAmount.setText(item.get("amount").toString());
        return convertView;
    }
	
	public void onAddProduct(HashMap<String, Object> product){
		// A row counts as the same product when both store_id and id match. Its amount is then
		// replaced by the new one, not added to, so this method never adds a second row for the
		// same product and store.
		boolean exists = false;
		for(HashMap<String, Object> hMap: mArray){
			if(hMap.get("store_id").toString().contentEquals(product.get("store_id").toString()) &&
					hMap.get("id").toString().contentEquals(product.get("id").toString())){
				exists = true;
				hMap.put("amount", product.get("amount"));
				break;
			}
		}
		if(!exists)mArray.add(product);
		notifyDataSetChanged();
	}
	
	/**
	 * position must be an index inside the list, or remove throws.
	 */
	public void onDeleteItem(int position){
		mArray.remove(position);
		notifyDataSetChanged();
	}
	
	public void onChangeAmount(int position, String amount){
		mArray.get(position).put("amount", amount);
		notifyDataSetChanged();
	}
	
	public void onChangePrice(int position, String price){
		mArray.get(position).put("price", price);
		notifyDataSetChanged();
	}
	
	public void onChangePrices(String priceId){
		for(HashMap<String, Object> hMap: mArray){
			String query = "select manual_val from productprices where product_id=? and price_id=?";
			String[] params = new String[]{hMap.get("id").toString(), priceId};
			// Each row gets manual_val for its product under the chosen price id. The double from
			// getDoubleValue is stored as text, so 12.0 becomes "12.0", which the US parser in
			// getView reads back.
			hMap.put("price", String.valueOf(mDm.getDoubleValue(query, params)));
		}
		notifyDataSetChanged();
	}
	
    
	static class ViewHolder {
		private TextView txtName;
		private TextView txtAmount;
		private TextView txtStore;
		private TextView txtPrice;
		private TextView txtSum;
	}
	
}
