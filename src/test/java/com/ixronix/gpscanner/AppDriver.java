package com.ixronix.gpscanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as a user does: starts it from the launcher entry, clicks and answers dialogs.
 */
final class AppDriver {

	private AppDriver() {
	}

	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher entry", intent);
		try {
			Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return (ActivityController<MainActivity>) Robolectric.buildActivity(main, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until an alert dialog other than the one given is showing. */
	static AlertDialog awaitDialog(AlertDialog previous) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != previous && dialog.isShowing()) {
				return dialog;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("no dialog came up");
		return null;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Clicks a dialog button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) and lets it act. */
	static void answer(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
