/*
 * Checks that launching the app opens MainActivity with its default URL and the hierarchy box
 * checked, and that it creates its folders under external storage.
 */
package com.ixronix.gpscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: the launcher entry starts MainActivity, which makes its folders and shows the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsMainActivityWithDefaults() {
		MainActivity main = AppDriver.launch().get();

		assertEquals("http://www.gpscanner.example/sample/",
				((EditText) main.findViewById(R.id.editURL)).getText().toString());
		assertTrue(((CheckBox) main.findViewById(R.id.checkHierarch)).isChecked());
		// The gpscanner folder and its tmp subfolder must exist right after launch, before any
		// search.
		File root = new File(Environment.getExternalStorageDirectory(), "gpscanner");
		assertTrue(root.isDirectory());
		assertTrue(new File(root, "tmp").isDirectory());
	}
}
