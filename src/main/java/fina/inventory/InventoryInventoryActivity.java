/*
 * Shows a fixed menu of four inventory actions as a list. Tapping an entry opens the matching
 * activity, chosen purely by the row's position.
 */
package fina.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fina.main.BaseActivity;
import fina.main.R;

public class InventoryInventoryActivity extends BaseActivity {

    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_inventory);
        setTitle(R.string.inventaris_axcera);

        lv=(ListView)findViewById(R.id.lvMaragiInventories);

        // The order here must match the case numbers in the click switch below. Reordering these
        // strings without changing the cases would open the wrong screen.
        String[] lv_items ={
                getResources().getString(R.string.minichebuli_inventarebi),
                getResources().getString(R.string.gadacemuli_inventarebi),
                getResources().getString(R.string.axcerili_inventarebi),
                getResources().getString(R.string.inventaris_informacia)
        } ;

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,lv_items);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent=null;
                // Positions 0 to 3 map one-to-one onto the four list entries. Any other position
                // leaves intent null.
                switch (position){
                    case 0:{intent = new Intent(getApplicationContext(), SetInventoriesActivity.class);break;}
                    case 1:{intent = new Intent(getApplicationContext(), TransferInventoriesActivity.class);break;}
                    case 2:{intent = new Intent(getApplicationContext(), InvInventoriesActivity.class);break;}
                    case 3:{intent = new Intent(getApplicationContext(), InventoryInfoActivity.class);break;}
                }

                // The null check means an unmatched position simply does nothing.
                if(intent!=null)startActivity(intent);
            }
        });
    }

}
