package com.ixronix.gpscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

	/**
	 * Writes a site into dir: index.html shows gps_ne.jpg as ne.jpg, nogps.jpg as plain.jpg, links
	 * twice to sub/page2.html (gps_ne.jpg as sub/ne2.jpg), then shows gps_sw.jpg as sw.jpg, its src= at
	 * byte swAt when that is past the rest, with an attribute '=' every 16 bytes before it (4084
	 * falls where the 4 KB page buffer is first refilled; past 8 KB it is refilled twice or more).
	 * Found in order: ne, ne2, sw.
	 */
	static File site(File dir, int swAt) throws IOException {
		picture("gps_ne.jpg", new File(dir, "ne.jpg"));
		picture("gps_sw.jpg", new File(dir, "sw.jpg"));
		picture("nogps.jpg", new File(dir, "plain.jpg"));
		picture("gps_ne.jpg", new File(dir, "sub/ne2.jpg"));
		write(new File(dir, "sub/page2.html"), "<html><body><img src=\"ne2.jpg\"></body></html>");
		StringBuilder html = new StringBuilder("<html><body><img src=\"ne.jpg\"><img src='plain.jpg'>\n"
				+ "<a href=\"sub/page2.html\">next</a><a href='sub/page2.html'>again</a>\n");
		while (html.length() < swAt - "<img src".length()) {
			html.append(html.length() % 64 == 0 ? '\n' : html.length() % 16 == 0 ? '=' : ' ');
		}
		return write(new File(dir, "index.html"), html + "<img src=\"sw.jpg\"></body></html>");
	}

	/** Serves the files under dir on 127.0.0.1 at an ephemeral port; 404 for what is missing. */
	static HttpServer serve(File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static File picture(String resource, File dest) throws IOException {
		dest.getParentFile().mkdirs();
		try (InputStream in = AppDriver.class.getResourceAsStream("/" + resource)) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return dest;
	}

	static File write(File dest, String text) throws IOException {
		dest.getParentFile().mkdirs();
		Files.write(dest.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return dest;
	}

	/** Types url into editURL, clicks Start and returns the dialog that the search brings up. */
	static AlertDialog search(MainActivity main, String url) {
		((EditText) main.findViewById(R.id.editURL)).setText(url);
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.buttonStart).performClick();
		return awaitDialog(before);
	}

	/** Builds the activity that "from" started last, which must be of the given type. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String loadedUrl(WebViewActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webview_id)).getLastLoadedUrl();
	}

	/** Idles the main looper until an alert dialog other than the one given is showing. */
	static AlertDialog awaitDialog(AlertDialog previous) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != previous && dialog.isShowing()
					&& !(dialog instanceof ProgressDialog)) {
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
