/*
 * Robolectric tests of what the app does with the pictures of a finished search. Before each test,
 * searchSite writes an AppDriver.site tree into a temporary folder, launches the app and searches
 * index.html, so the gallery already holds ne, sub/ne2 and sw at positions 0, 1 and 2. The tests
 * then click buttons, menu items and the back key, and check the activities each click starts
 * through AppDriver.opened. Most checks read the static MainActivity.mGPSMain, which holds the
 * lists, folders and gallery that the search filled.
 */
package com.ixronix.gpscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The picture jobs (pick, URL, position, page, properties, save), settings, help and leaving, on
 * the pictures that a search of AppDriver.site found: ne, sub/ne2, sw.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private String index;
	/**
	 * Kept so that the leaving test can take MainActivity through pause, stop and destroy, which
	 * is when the temp folder is emptied.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void searchSite() throws Exception {
		dir = folder.getRoot();
		// With swAt 0 the padding loop in site never runs, so sw.jpg follows the links at once and
		// the page stays small.
		index = AppDriver.site(dir, 0).getPath();
		controller = AppDriver.launch();
		main = controller.get();
		AppDriver.search(main, index);
	}

	/**
	 * The position is passed both as the item position and as the row id; the view is null because
	 * the app only needs the index.
	 */
	private void pick(int position) {
		MainActivity.mGPSMain.m_Gallery.performItemClick(null, position, position);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * gps_map.html is written into the app's temp folder by the Position button; map() reads it
	 * back as UTF-8 text.
	 */
	private File mapFile() {
		return new File(MainActivity.mGPSMain.m_TempDir, "gps_map.html");
	}

	private String map() throws Exception {
		return new String(Files.readAllBytes(mapFile().toPath()), "UTF-8");
	}

	@Test
	public void pickShowsPictureAndEnablesItsButtons() {
		// The second round searches again first, which must turn Position off until a picture is
		// picked once more.
		for (int round = 0; round < 2; round++) {
			assertFalse(main.findViewById(R.id.buttonPosition).isEnabled());
			pick(2);
			BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imagePicture)).getDrawable();
			// 30 by 40 is the pixel size of the sw picture, so the image view shows the picked
			// file itself and not a gallery thumbnail.
			assertEquals(30, shown.getBitmap().getWidth());
			assertEquals(40, shown.getBitmap().getHeight());
			for (int id : new int[] { R.id.buttonPosition, R.id.buttonPage, R.id.buttonProperty }) {
				assertTrue(main.findViewById(id).isEnabled());
			}
			AppDriver.search(main, index);
		}
	}

	@Test
	public void urlAndPageOpenInWebView() {
		main.findViewById(R.id.buttonURL).performClick();
		assertEquals("file://" + index, AppDriver.loadedUrl(AppDriver.opened(main, WebViewActivity.class)));

		pick(1);
		main.findViewById(R.id.buttonPage).performClick();
		WebViewActivity page = AppDriver.opened(main, WebViewActivity.class);
		assertEquals(dir + "/sub/page2.html", page.getIntent().getStringExtra("request_title"));
		assertEquals("file://" + dir + "/sub/page2.html", AppDriver.loadedUrl(page));

		pick(2);
		main.findViewById(R.id.buttonPage).performClick();
		assertEquals("file://" + index, AppDriver.loadedUrl(AppDriver.opened(main, WebViewActivity.class)));
	}

	@Test
	public void positionWritesMapPage() throws Exception {
		// The sw picture gives a negative latitude and longitude, and the default zoom of 10
		// without Street View.
		pick(2);
		main.findViewById(R.id.buttonPosition).performClick();
		String map = map();
		assertTrue(map, map.contains("var lat = -33.870000;") && map.contains("var lng = -70.675000;"));
		assertTrue(map.contains("zoom: 10,") && !map.contains("StreetViewPanorama"));
		assertEquals("file://" + mapFile(), AppDriver.loadedUrl(AppDriver.opened(main, WebViewActivity.class)));

		// A directory is put where the map file goes, so writing the map fails and an error dialog
		// comes up instead of a web view.
		mapFile().delete();
		mapFile().mkdir();
		main.findViewById(R.id.buttonPosition).performClick();
		AlertDialog mapError = AppDriver.awaitDialog(null);
		assertEquals("MAP情報の作成に失敗しました。", AppDriver.message(mapError));

		// sw.jpg is replaced by a picture without GPS data, so the next click fails earlier, while
		// reading the position. The previous error dialog is passed in so that only a new one
		// counts.
		AppDriver.picture("nogps.jpg", new File(dir, "sw.jpg"));
		main.findViewById(R.id.buttonPosition).performClick();
		assertEquals("GPS情報の取得に失敗しました。", AppDriver.message(AppDriver.awaitDialog(mapError)));
	}

	@Test
	public void propertiesShowExifAndPosition() {
		pick(0);
		main.findViewById(R.id.buttonProperty).performClick();
		PropertyActivity property = AppDriver.opened(main, PropertyActivity.class);

		assertEquals(dir + "/ne.jpg", text(property, R.id.textPicture));
		assertEquals(index, text(property, R.id.textPage));
		String[] expected = { "2012:08:15 10:20:30", "Tokyo tower", "Maker1", "Model1", "Soft1", "Artist1", "(c) Owner1" };
		int[] ids = { R.id.textDateTime, R.id.textTitle, R.id.textMaker, R.id.textModel, R.id.textSoftware,
				R.id.textArtist, R.id.textCopyright };
		for (int i = 0; i < ids.length; i++) {
			// Exif text may carry NUL characters, so they are removed before the text is compared.
			assertEquals(expected[i], text(property, ids[i]).replace("\0", ""));
		}
		// 35.51 degrees becomes 35 degrees and 0.51 × 60 = 30.6 minutes, which is 30 minutes and
		// 0.6 × 60 = 36 seconds. Likewise 139.75 becomes 45 minutes and 0 seconds.
		assertEquals("北緯 35度 30分 36.000000秒\n35.510000(N)", text(property, R.id.textLatitude));
		assertEquals("東経 139度 45分 0.000000秒\n139.750000(E)", text(property, R.id.textLongitude));
		assertEquals("40m", text(property, R.id.textAltitude));
	}

	@Test
	public void saveWritesCopiesWithoutGps() throws Exception {
		main.findViewById(R.id.buttonSave).performClick();
		AlertDialog ask = AppDriver.awaitDialog(null);
		// The confirmation names the save folder under the app root. Clicking the positive button
		// starts the copy.
		assertTrue(AppDriver.message(ask).contains(MainActivity.mGPSMain.m_RootDir + "/save\n"));
		AppDriver.answer(ask, AlertDialog.BUTTON_POSITIVE);

		assertTrue(AppDriver.message(AppDriver.awaitDialog(ask)).contains("3画像保存しました。"));
		// ne2 is saved flat in save, not under sub. GetExifData returns false for each copy and
		// true for the source sw.jpg, so only the copies lose their GPS data.
		for (String name : new String[] { "ne.jpg", "ne2.jpg", "sw.jpg" }) {
			File copy = new File(MainActivity.mGPSMain.m_RootDir + "/save", name);
			assertFalse(name, MainActivity.mGPSMain.mGPSWeb.GetExifData(copy.getPath(), null));
		}
		assertTrue(MainActivity.mGPSMain.mGPSWeb.GetExifData(dir + "/sw.jpg", null));
	}

	@Test
	public void settingsAreSavedAndUsed() throws Exception {
		shadowOf(main).clickMenuItem(R.id.parameter);
		ParameterActivity parameter = AppDriver.opened(main, ParameterActivity.class);
		// Level 2 and zoom 10 are the defaults shown before anything is saved.
		assertEquals("2", text(parameter, R.id.editHierarchLevel));
		assertEquals("10", text(parameter, R.id.editMapZoom));
		((EditText) parameter.findViewById(R.id.editURL)).setText(index);
		((EditText) parameter.findViewById(R.id.editHierarchLevel)).setText("3");
		((EditText) parameter.findViewById(R.id.editMapZoom)).setText("15");
		((CheckBox) parameter.findViewById(R.id.checkStreetView)).setChecked(true);
		parameter.findViewById(R.id.buttonOK).performClick();
		assertTrue(parameter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(parameter).getResultCode());
		// The shadow does not pass the result back by itself, so main receives it here with the
		// intent that started ParameterActivity.
		shadowOf(main).receiveResult(parameter.getIntent(), Activity.RESULT_OK, null);

		pick(0);
		main.findViewById(R.id.buttonPosition).performClick();
		String map = map();
		assertTrue(map.contains("StreetViewPanorama") && map.contains("zoom: 15,"));
		WebView web = AppDriver.opened(main, WebViewActivity.class).findViewById(R.id.webview_id);
		// An alert from the map page's JavaScript with a no-op JsResult must reach the app, which
		// shows its own dialog about missing Street View data.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "", new JsResult(result -> { }));
		assertTrue(AppDriver.message(AppDriver.awaitDialog(null)).contains("ストリートビュデータがありません"));

		// Opening the settings again shows the saved URL, level and Street View choice, so OK
		// stored them.
		shadowOf(main).clickMenuItem(R.id.parameter);
		parameter = AppDriver.opened(main, ParameterActivity.class);
		assertEquals(index, text(parameter, R.id.editURL));
		assertEquals("3", text(parameter, R.id.editHierarchLevel));
		assertTrue(((CheckBox) parameter.findViewById(R.id.checkStreetView)).isChecked());
	}

	@Test
	public void settingsRejectedResetOrCancelled() throws Exception {
		shadowOf(main).clickMenuItem(R.id.parameter);
		ParameterActivity parameter = AppDriver.opened(main, ParameterActivity.class);
		EditText level = parameter.findViewById(R.id.editHierarchLevel);
		EditText zoom = parameter.findViewById(R.id.editMapZoom);
		level.setText("5");
		parameter.findViewById(R.id.buttonOK).performClick();
		AlertDialog error = AppDriver.awaitDialog(null);
		// Level 5 is outside 1 to 4. The next check shows that an empty zoom is rejected as
		// outside 1 to 20, and the activity stays open after both errors.
		assertTrue(AppDriver.message(error).startsWith("階層レベルは1～4"));
		level.setText("4");
		zoom.setText("");
		parameter.findViewById(R.id.buttonOK).performClick();
		assertTrue(AppDriver.message(AppDriver.awaitDialog(error)).startsWith("初期ズーム倍率は1～20"));
		assertFalse(parameter.isFinishing());

		parameter.findViewById(R.id.buttonReset).performClick();
		assertEquals("2", level.getText().toString());
		assertEquals("10", zoom.getText().toString());

		File settings = new File(MainActivity.mGPSMain.m_RootDir, "gpscanner.dat");
		// Cancel asks first. After yes, the activity finishes with RESULT_CANCELED and no
		// gpscanner.dat file has been written.
		parameter.findViewById(R.id.buttonCancel).performClick();
		AppDriver.answer(AppDriver.awaitDialog(null), AlertDialog.BUTTON_POSITIVE);
		assertTrue(parameter.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(parameter).getResultCode());
		assertFalse(settings.exists());

		// peekNextStartedActivity does not use up the intent, so this builds a new
		// ParameterActivity from the same settings intent.
		parameter = AppDriver.opened(main, ParameterActivity.class);
		// A back key press alone only asks. The activity finishes once the question is answered
		// with yes.
		parameter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(parameter.isFinishing());
		AppDriver.answer(AppDriver.awaitDialog(null), AlertDialog.BUTTON_POSITIVE);
		assertTrue(parameter.isFinishing());
	}

	@Test
	public void helpOpensHelpPage() {
		shadowOf(main).clickMenuItem(R.id.help);
		assertEquals("http://www.gpscanner.example/android/index.html",
				AppDriver.loadedUrl(AppDriver.opened(main, WebViewActivity.class)));
	}

	@Test
	public void backAsksThenClosingDeletesTemporaryFiles() throws Exception {
		// The server is stopped right after the search, so the later steps rely only on what the
		// search saved into the temp folder.
		HttpServer server = AppDriver.serve(dir);
		try {
			AppDriver.search(main, "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html");
		} finally {
			server.stop(0);
		}
		pick(0);
		main.findViewById(R.id.buttonPosition).performClick();
		File tmp = new File(MainActivity.mGPSMain.m_TempDir);
		// The temp folder holds four entries once the map page is written, and closing the app
		// must leave it empty.
		assertEquals(4, tmp.list().length);

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = AppDriver.awaitDialog(null);
		assertTrue(AppDriver.message(ask).contains("終了しますか"));
		assertFalse(main.isFinishing());
		AppDriver.answer(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, tmp.list().length);

		// A fresh launch that has searched nothing finishes on a back press and release, with no
		// dialog to answer.
		MainActivity empty = AppDriver.launch().get();
		empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());
	}
}
