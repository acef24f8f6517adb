/*
 * Loads a cursor for one fixed SQL string through the given data helper, and runs the query in
 * loadInBackground off the main thread.
 */
package data;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

public class CursorDataLoader extends CursorLoader{

	private DataFuncs db;
	private String sql;
	
	public CursorDataLoader(Context context, DataFuncs dm, String query) {
		super(context);
		this.db = dm;
		this.sql = query;
	}

	@Override
	public Cursor loadInBackground() {
		return db.getCursor(sql);
	}

}
