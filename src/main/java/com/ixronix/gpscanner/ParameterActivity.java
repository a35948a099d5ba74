/*
 * Edits the scanner settings held by the shared MainActivity.mGPSMain object. On create, the form
 * is filled from GetParameters, and the reset button refills it with defaults. OK reads every
 * field into a byte array indexed by the GPSMain.PARAM_ constants and checks the two numeric
 * fields. Only when both pass does it hand the array and URL to SetParameters and finish with
 * RESULT_OK. Cancel and the Back key both raise the same confirmation dialog instead of leaving
 * directly.
 */
package com.ixronix.gpscanner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ParameterActivity extends Activity {
	/**
	 * Shared by the cancel button and the Back key handler, so both routes show the same
	 * confirmation text.
	 */
	private static final String CONFIRM_CANCEL = "今回の変更が全てキャンセルされます。終了しますか?";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // RESULT_CANCELED is the default outcome; only a fully validated OK replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_parameter);
        
        Button buttonOK = (Button)findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(
        	new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// A fresh array is built on each click. Any slot not set below stays 0, and a
        			// validation failure returns before anything is stored.
        			byte[] params = new byte[GPSMain.PARAMETER_SIZE];
        			String init_url;
        			
        			// 初期URLを取得
        			init_url = MainActivity.mGPSMain.GetURLText((EditText)findViewById(R.id.editURL));
        			// 画像の階層検索指定を取得
        			params[GPSMain.PARAM_HIERARCH_CHECK] = (byte)(((CheckBox)findViewById(R.id.checkHierarch)).isChecked() ? 1 : 0);
        			// 階層レベルを取得
        			params[GPSMain.PARAM_HIERARCH_LEVEL] = GetEditValue(R.id.editHierarchLevel,1,4);
        			// GetEditValue returns 0 for any invalid entry, for example "5" or "x" for the
        			// level. The dialog is shown, focus moves to the field and nothing is saved,
        			// so the user can correct it and press OK again.
        			if(params[GPSMain.PARAM_HIERARCH_LEVEL] == 0) {
        				MainActivity.mDialog.show(v.getContext(),0,"階層レベルは1～4の範囲で指定してください。");
        				((EditText)findViewById(R.id.editHierarchLevel)).requestFocus();
        			} else {
        				// HTMLおよびSubURLの取得対象指定を取得
	        			params[GPSMain.PARAM_HTML_LINK] = (byte)(((CheckBox)findViewById(R.id.checkHTML)).isChecked() ? 1 : 0);
	        			params[GPSMain.PARAM_SUB_URL] = (byte)(((CheckBox)findViewById(R.id.checkSubURL)).isChecked() ? 1 : 0);
	        			// エラー中断抑止指定を取得
	        			params[GPSMain.PARAM_IGNORE_ERROR] = (byte)(((CheckBox)findViewById(R.id.checkIgnoreError)).isChecked() ? 1 : 0);
	        			// セミコロン区切り画像表示を取得
	        			params[GPSMain.PARAM_SEMICOLON] = (byte)(((CheckBox)findViewById(R.id.checkSemiCoron)).isChecked() ? 1 : 0);
	        			// 初期ズーム値を取得
	        			params[GPSMain.PARAM_MAP_ZOOM] = GetEditValue(R.id.editMapZoom,1,20);
	        			// The same 0 sentinel is used for zoom, checked only after the level has
	        			// passed; both "0" and "21" land here.
	        			if(params[GPSMain.PARAM_MAP_ZOOM] == 0) {
	        				MainActivity.mDialog.show(v.getContext(),0,"初期ズーム倍率は1～20の範囲で指定してください。");
	        				((EditText)findViewById(R.id.editMapZoom)).requestFocus();
	        			} else {
		        			// ストリートビュー指定を取得
		        			params[GPSMain.PARAM_STREET_VIEW] = (byte)(((CheckBox)findViewById(R.id.checkStreetView)).isChecked() ? 1 : 0);
		        			// 取得値を保存
		        			MainActivity.mGPSMain.SetParameters(params,init_url);
		        			// リターンコードを設定
		        			setResult(RESULT_OK);
        					finish();
	        			}
        			}
        		}
        	}
        );
        
        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(
        	new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// Shows dialog mode 3 with the confirmation text; this handler itself neither
        			// sets a result nor finishes the activity.
        			MainActivity.mDialog.show(v.getContext(),3,CONFIRM_CANCEL);
        		}
        	}
        );
        
        Button buttonReset = (Button)findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(
        	new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// Passing true asks GetParameters for default values. The fields are
        			// overwritten, but nothing is stored until OK is pressed.
        			SetParameters(true);
        		}
        	}
        );
        // Passing false loads the currently held values into the form on first display.
        SetParameters(false);
    }
    
    // 戻るキーをフックして、不正な戻り値での終了をブロックする
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
    
    	// Only the key-down of Back is intercepted. It returns true without calling super, so the
    	// event is consumed here and the cancel button's confirmation appears. All other keys, and
    	// every non-down event, go to the normal dispatch.
    	if(event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch(event.getKeyCode()) {
    		case KeyEvent.KEYCODE_BACK:
    			MainActivity.mDialog.show(this,3,CONFIRM_CANCEL);
    			break;
    		default:
    			result = super.dispatchKeyEvent(event);
    			break;
    		}
    	} else
    		result = super.dispatchKeyEvent(event);
    	return result;
    }

    // ソフトキーボードを消去
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = (EditText)findViewById(R.id.editURL);
        
        imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    // ダイアログパラメータを設定
    private void SetParameters(boolean deflt) {
    	// GetParameters fills this array and returns the URL text; deflt selects default values or
    	// current ones. Each box below is checked only when its byte is exactly 1, and the numeric
    	// slots are shown as decimal text.
    	byte[] params = new byte[GPSMain.PARAMETER_SIZE];
    	
    	// 初期URLを設定
    	((EditText)findViewById(R.id.editURL)).setText(MainActivity.mGPSMain.GetParameters(params,deflt));
    	// 画像の階層検索指定を設定
    	((CheckBox)findViewById(R.id.checkHierarch)).setChecked(params[GPSMain.PARAM_HIERARCH_CHECK] == 1);
    	// 階層レベルを設定
    	((EditText)findViewById(R.id.editHierarchLevel)).setText(String.valueOf(params[GPSMain.PARAM_HIERARCH_LEVEL]));
    	// HTMLおよびSubURLの取得対象指定を設定
    	((CheckBox)findViewById(R.id.checkHTML)).setChecked(params[GPSMain.PARAM_HTML_LINK] == 1); 
    	((CheckBox)findViewById(R.id.checkSubURL)).setChecked(params[GPSMain.PARAM_SUB_URL] == 1);
    	// エラー中断抑止指定を設定
    	((CheckBox)findViewById(R.id.checkIgnoreError)).setChecked(params[GPSMain.PARAM_IGNORE_ERROR] == 1);
    	// セミコロン区切り画像表示を設定
    	((CheckBox)findViewById(R.id.checkSemiCoron)).setChecked(params[GPSMain.PARAM_SEMICOLON] == 1);
    	// 初期ズーム値を設定
    	((EditText)findViewById(R.id.editMapZoom)).setText(String.valueOf(params[GPSMain.PARAM_MAP_ZOOM]));
    	// ストリートビュー指定を設定
    	((CheckBox)findViewById(R.id.checkStreetView)).setChecked(params[GPSMain.PARAM_STREET_VIEW] == 1);
    }
    
    // 入力値を取得し、範囲外または不正な場合は0を返す
    private byte GetEditValue(int id,int min,int max) {
    	// Starting at 0 means a parse failure, such as empty or non-numeric text, falls through to
    	// the range check and yields 0.
    	int val = 0;
    
    	try {
    		val = Integer.parseInt(((EditText)findViewById(id)).getText().toString());
    	} catch(Exception e) {}
    	// Both callers pass a min of at least 1, so 0 never stands for a valid value. With min 1
    	// and max 20, "12" returns 12 while "25" returns 0. The byte cast keeps the value because
    	// max stays within byte range.
    	return (val < min || val > max ) ? 0 : (byte)val;
    }
}
