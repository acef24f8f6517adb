package fina.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import data.DataFuncs;
import data.DataHelper;

/**
 * Base of the app's screens: it opens the local base once per screen, hands it out through
 * getDataBase() and closes it when the screen is destroyed. Screens below the start show the up
 * button and handle android.R.id.home themselves.
 */
public class BaseActivity extends AppCompatActivity {
	private DataHelper mHelper;
	private DataFuncs mDataFuncs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
	}

	public DataFuncs getDataBase() {
		if (mDataFuncs == null) {
			mHelper = new DataHelper(this);
			mHelper.CreateDatabase();
			mDataFuncs = new DataFuncs(mHelper.m_DataBase);
		}
		return mDataFuncs;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.close();
	}
}
