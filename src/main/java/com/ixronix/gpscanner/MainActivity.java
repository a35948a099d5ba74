/*
 * Main screen. onCreate puts a new GPSMain and Dialog in static fields and wires each button to a
 * GPSMain action; the save button first asks through a type-5 dialog. The statics let Dialog's
 * listeners reach this same GPSMain, and each onCreate replaces them. Menu items, gallery clicks
 * and results from the parameter screen are forwarded to GPSMain, and onDestroy releases it.
 */
package com.ixronix.gpscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends Activity
							implements AdapterView.OnItemClickListener {

	protected static GPSMain	mGPSMain;

	protected static Dialog		mDialog;

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
	
		mGPSMain = new GPSMain( this ); 
		
		mDialog = new Dialog( this );
		
		Button start_button = (Button) findViewById(R.id.buttonStart);
		start_button.setFocusable(true);
		start_button.setOnClickListener( new View.OnClickListener() {

				public void onClick(View v) {

					mGPSMain.DoFindPicture();

				}
				});

		Button url_button = (Button) findViewById(R.id.buttonURL);
		url_button.setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {

						mGPSMain.ViewURL();

					} });

		Button pos_button = (Button) findViewById(R.id.buttonPosition);
		pos_button.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						mGPSMain.ViewPosition();

					} });

		Button page_button = (Button) findViewById(R.id.buttonPage);
		page_button.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						mGPSMain.ViewPage();

					} });

		Button view_button = (Button) findViewById(R.id.buttonProperty );
		view_button.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						mGPSMain.ViewProperty();

					} });

		Button save_button = (Button) findViewById(R.id.buttonSave );
		save_button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// The message names the target folder as m_RootDir plus GPSMain.SAVE_FOLDER;
					// saving happens only if OK is pressed.
					mDialog.show(v.getContext(),
							5,
							"GPS情報を削除した画像を保存しますか？\n"
								+ mGPSMain.m_RootDir + GPSMain.SAVE_FOLDER
								+ "\nフォルダーに保存されます。" );

			}
			});
	}

	public void onDestroy() {

		mGPSMain.ReleaseMain();

		super.onDestroy();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean rval = false;

		// Back is intercepted only while m_PictureList has entries. A type-4 confirm is shown and
		// the key is consumed, so the activity finishes only on yes; any other key event goes
		// through normal dispatch.
		if( event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mGPSMain.m_PictureList.size() > 0 ) {

			mDialog.show(
					this,
					4,
					"検出したGPS画像がありますが終了しますか?" );

			rval = true;
		}
		else {

			rval = super.dispatchKeyEvent(event);

		}
		return rval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_gpscanner, menu);

		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

        	case R.id.parameter:

        		mGPSMain.DefineParameter();

        		return true;
            
        	case R.id.help:

        		mGPSMain.ViewHelp();
        		
               	return true;
               	
            default:

                break;
        }
        return false;
    }
    
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		
		// The settings screen's RESULT_OK reloads parameters; every result still goes to super.
		if (requestCode == GPSMain.REQUEST_PARAMETER && resultCode == RESULT_OK) {

			mGPSMain.LoadParameters( false );

		}
		super.onActivityResult(
				requestCode, resultCode, data);
		
	}

	public void onItemClick( AdapterView<?> parentView, View childView,
			int position, long id)
	{
		// Clicks act only when they come from GPSMain's gallery, where position picks the picture
		// to show.
		if( parentView == mGPSMain.m_Gallery ) {

			mGPSMain.UpdatePicture( position );

		}
	}


	/**
	 * Hides the soft keyboard through the window token of the editURL field, which must exist in
	 * the current layout.
	 */
	protected void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);

		EditText editTxt = (EditText) findViewById(R.id.editURL);

		imm.hideSoftInputFromWindow(
				editTxt.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
