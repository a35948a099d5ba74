/*
 * Shows the property layout with a canceled default result, then hands this activity to
 * SetProperty on the shared MainActivity.mGPSMain object.
 */
package com.ixronix.gpscanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class PropertyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_property);
        
        MainActivity.mGPSMain.SetProperty(this);
    }
}
