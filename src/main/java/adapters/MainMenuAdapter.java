/*
 * Binds a list of menu entries to rows that each show one image and one text label, reusing row
 * views through a holder kept in each view's tag. Each entry map holds resource ids rather than
 * finished values, so the adapter looks up the title string itself.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fina.main.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuAdapter extends SimpleAdapter{

	private Context context;
	private ArrayList<HashMap<String, Object>> array;
	private int mLayout;
	
	public MainMenuAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.array = data;
		this.mLayout = resource;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder spares the two child lookups on every scroll: it is built once when a row is
		// inflated and read back from the tag when a row is reused.
		ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(mLayout, null);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView.findViewById(R.id.img_main_ist);
            holder.txtView = (TextView) convertView.findViewById(R.id.txt_main_list);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        
        HashMap<String, Object> item = array.get(position);
        // Both "image" and "title" must map to Integer resource ids; any other type fails the
        // cast.
        holder.imgView.setImageResource((Integer)item.get("image"));
        holder.txtView.setText(context.getResources().getString((Integer)item.get("title")));
		
        return convertView;
    }
	
	static class ViewHolder {
        protected ImageView imgView;
        protected TextView txtView;
    }
}
