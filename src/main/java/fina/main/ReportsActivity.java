/*
 * Lists the available report titles and opens the activity whose title matches the tapped entry.
 * The list holds one entry, the rest-by-stores title.
 */
package fina.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fina.reports.RestByStoresActivity;

import java.util.ArrayList;

public class ReportsActivity extends BaseActivity{
	
	private ListView mListView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);
		
		mListView=(ListView)findViewById(R.id.lv_reports);
		
	    ArrayList<String> reports_list = new ArrayList<String>();
	    reports_list.add(getResources().getString(R.string.title_activity_rest_by_stores));
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,reports_list);
	    
	    mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(onlistItemClick);
	}
	
	/**
	* Обработчик нажатия на элемент списка отчётов
	*/
	AdapterView.OnItemClickListener onlistItemClick=new AdapterView.OnItemClickListener() {
	  public void onItemClick(AdapterView<?> parent,
	     View view, int position, long id) {
	     // The choice is made by comparing the displayed text, so the entry added to the list and
	     // this comparison must use the same string resource.
	     String selectedFromList =(mListView.getItemAtPosition(position).toString());
	    Intent show=new Intent();
	     if (selectedFromList.contentEquals(getResources().getString(R.string.title_activity_rest_by_stores)))
	     show=new Intent(ReportsActivity.this, RestByStoresActivity.class);
	     startActivity(show);
	  }
	};

}
