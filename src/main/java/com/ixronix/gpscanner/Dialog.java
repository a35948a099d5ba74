/*
 * Builds and shows an alert titled with the app name, with buttons chosen by a numeric type code.
 * Type 0 is a plain OK, types 1 and 2 are yes/no prompts that set flags on MainActivity.mGPSMain,
 * types 3 and 4 are yes/no prompts that finish the calling activity on yes, and type 5 is
 * OK/Cancel, where OK calls SavePicture. Its listeners reach static state on MainActivity, so show
 * relies on MainActivity.onCreate having set mGPSMain.
 */
package com.ixronix.gpscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog {

	/**
	 * Both are overwritten on every show call and read only when a type 3 or 4 yes button is
	 * clicked, so they hold the context and type of the latest show.
	 */
	private Context		mParent;
	private int			mType;
	
	protected Dialog(Context parent ) {
		

	}

	/**
	 * For type 3, parentContext must be a ParameterActivity, and for type 4 a MainActivity;
	 * otherwise the cast in the yes handler throws ClassCastException.
	 */
	protected void show(Context parentContext, int type, String message ) {

		mParent = parentContext;
		mType = type;
		
		// アラートダイアログの準備
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder ( parentContext) ;

		// アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle ( R.string.text_app_name);

		alertDialogBuilder.setMessage ( message );

		if( type == 0 ) {
			
			// アラートダイアログのOKボタンを追加します
			alertDialogBuilder.setPositiveButton( "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//処理なし
							} } );

		} else if( type == 1 ) {
			
			// アラートダイアログのOKボタンを追加します
			alertDialogBuilder.setPositiveButton( "はい",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// m_ErrorWait records the answer: 1 for yes, and 2 for no in the
							// handler below.
							MainActivity.mGPSMain.m_ErrorWait = 1;
							} } );

			// アラートダイアログの否定ボタンを追加します
			alertDialogBuilder.setNegativeButton( "いいえ",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.mGPSMain.m_ErrorWait = 2;
				            // The progress dialog is shown again only if it is hidden, so a
				            // visible one is not shown twice.
				            if( !MainActivity.mGPSMain.m_Progress.isShowing() ){
				            	MainActivity.mGPSMain.m_Progress.show();
				            }
						} } );

		} else if( type == 2) {
			
			// アラートダイアログのOKボタンを追加します
			alertDialogBuilder.setPositiveButton( "はい",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.mGPSMain.m_DoFind = false;
							} } );

			// アラートダイアログの否定ボタンを追加します
			alertDialogBuilder.setNegativeButton( "いいえ",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//処理なし
							} } );

		} else if( type == 3 || type == 4 ) {
			
			// アラートダイアログのOKボタンを追加します
			alertDialogBuilder.setPositiveButton( "はい",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							if( mType == 3 ) {
								
								ParameterActivity parameterActivity = (ParameterActivity)mParent;
								
								parameterActivity.finish();
							
							} else if( mType == 4 ) {
								
								MainActivity mainActivity = (MainActivity)mParent;
								
								mainActivity.finish();
							}
							} } );

			// アラートダイアログの否定ボタンを追加します
			alertDialogBuilder.setNegativeButton( "いいえ",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//処理なし
							} } );

		} else if( type == 5 ) {
			
			// アラートダイアログのOKボタンを追加します
			alertDialogBuilder.setPositiveButton( "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.mGPSMain.SavePicture();
							} } );

			// アラートダイアログのCancelボタンを追加します
			alertDialogBuilder.setNegativeButton( "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//処理なし
							} } );
			
		}
		
		// アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
	
		return;
	}



}
