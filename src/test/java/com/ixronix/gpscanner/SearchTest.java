/*
 * Robolectric tests of the search. Each test writes pages and pictures into a temporary folder,
 * serves them over HTTP where a URL is needed, launches the app and runs AppDriver.search. It then
 * checks the result dialog and the lists that the search leaves in MainActivity.mGPSMain.
 */
package com.ixronix.gpscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Gallery;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Searching a page and its links, one JPEG, and interrupting a search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void localPageAndItsLinksGivePictures() throws Exception {
		File dir = folder.getRoot();
		// 9500 puts sw's src= past 8 KB, so the page buffer is refilled more than once before that
		// tag is reached.
		String index = AppDriver.site(dir, 9500).getPath();
		MainActivity main = AppDriver.launch().get();

		AlertDialog result = AppDriver.search(main, index);

		// plain.jpg has no GPS data and is left out. page2 is linked twice but is listed once in
		// m_PageList.
		assertTrue(AppDriver.message(result), AppDriver.message(result).contains("3画像検出されました"));
		assertEquals(Arrays.asList(dir + "/ne.jpg", dir + "/sub/ne2.jpg", dir + "/sw.jpg"),
				MainActivity.mGPSMain.m_PictureList);
		assertEquals(Arrays.asList(index, dir + "/sub/page2.html"), MainActivity.mGPSMain.m_PageList);
		assertEquals(3, ((Gallery) main.findViewById(R.id.galleryThum)).getAdapter().getCount());
		assertTrue(main.findViewById(R.id.buttonSave).isEnabled());
		// Save needs only a finished search, while Position stays off until a picture is picked.
		assertFalse(main.findViewById(R.id.buttonPosition).isEnabled());

		((CheckBox) main.findViewById(R.id.checkHierarch)).setChecked(false);
		File near = new File(dir, "near");
		// With the hierarchy off, links are not followed, so ne2 is missing. 4084 puts sw's src=
		// where the buffer is first refilled, and it must still be found.
		AppDriver.search(main, AppDriver.site(near, 4084).getPath());
		assertEquals(Arrays.asList(near + "/ne.jpg", near + "/sw.jpg"), MainActivity.mGPSMain.m_PictureList);
	}

	@Test
	public void httpPageDownloadsPicturesToTmp() throws Exception {
		File dir = folder.getRoot();
		AppDriver.site(dir, 0);
		HttpServer server = AppDriver.serve(dir);
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			MainActivity main = AppDriver.launch().get();

			AppDriver.search(main, root + "/index.html");

			assertEquals(Arrays.asList(root + "/ne.jpg", root + "/sub/ne2.jpg", root + "/sw.jpg"),
					MainActivity.mGPSMain.m_PictureList);
			File tmp = new File(MainActivity.mGPSMain.m_TempDir);
			assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "sw.jpg").toPath()),
					Files.readAllBytes(new File(tmp, "GPS_TEMP_0003.jpg").toPath())));
			assertTrue(new File(tmp, "GPS_TEMP_0001.jpg").isFile());

			AppDriver.write(new File(dir, "sub/root.html"), "<img src=\"/sw.jpg\">");
			// "/sw.jpg" on a page under sub/ resolves against the server root, not against sub/.
			AppDriver.search(main, root + "/sub/root.html");
			assertEquals(Arrays.asList(root + "/sw.jpg"), MainActivity.mGPSMain.m_PictureList);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void oneJpegIsExaminedOnItsOwn() throws Exception {
		// An upper-case .JPG extension is still taken as a single picture and searched on its own.
		File jpeg = AppDriver.picture("gps_sw.jpg", folder.newFile("photo.JPG"));
		File plain = AppDriver.picture("nogps.jpg", folder.newFile("plain.jpeg"));
		MainActivity main = AppDriver.launch().get();

		assertTrue(AppDriver.message(AppDriver.search(main, jpeg.getPath())).contains("1画像検出されました"));
		assertEquals(Arrays.asList(jpeg.getPath()), MainActivity.mGPSMain.m_PictureList);

		assertTrue(AppDriver.message(AppDriver.search(main, plain.getPath())).contains("見つかりませんでした"));
		// An empty URL gives a search error, and that search leaves the picture list empty.
		assertTrue(AppDriver.message(AppDriver.search(main, "")).startsWith("検索エラー:"));
		assertTrue(MainActivity.mGPSMain.m_PictureList.isEmpty());
	}

	@Test
	public void brokenLinkAsksWhetherToStop() throws Exception {
		File dir = folder.getRoot();
		AppDriver.picture("gps_ne.jpg", new File(dir, "ne.jpg"));
		String page = AppDriver.write(new File(dir, "index.html"),
				"<a href=\"missing.html\">x</a><img src=\"ne.jpg\">").getPath();
		MainActivity main = AppDriver.launch().get();

		AlertDialog ask = AppDriver.search(main, page);
		// missing.html cannot be read, so the search stops and asks whether to give up.
		assertTrue(AppDriver.message(ask), AppDriver.message(ask).contains("処理を中断しますか"));
		// Answering no lets the search go on to ne.jpg. Answering yes, below, ends it before any
		// picture is counted.
		AppDriver.answer(ask, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppDriver.message(AppDriver.awaitDialog(ask)).contains("1画像検出されました"));

		ask = AppDriver.search(main, page);
		AppDriver.answer(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.message(AppDriver.awaitDialog(ask)).contains("見つかりませんでした"));
	}

	@Test
	public void linkSettingsLimitWhatIsFollowed() throws Exception {
		File root = folder.getRoot();
		for (String name : new String[] { "out/o", "site/p", "site/in" }) {
			AppDriver.picture("gps_ne.jpg", new File(root, name + ".jpg"));
		}
		AppDriver.write(new File(root, "out/o.html"), "<img src=\"o.jpg\">");
		AppDriver.write(new File(root, "site/p.php"), "<img src=\"" + root + "/site/p.jpg\">");
		AppDriver.write(new File(root, "site/in a++.html"), "<img src=\"in.jpg\">");
		String url = AppDriver.write(new File(root, "site/index.html"), "<a href=\"missing.html\">x</a>"
				+ "<a href=\"../out/o.html\">x</a><a href=\"p.php\">x</a><a href=\"x;in%20a%2B%2B.html\">x</a>").getPath();
		MainActivity main = AppDriver.launch().get();
		// hierarchy on, level 2, HTML links only, sub-URL only, ignore link errors, semicolon link, zoom 10
		MainActivity.mGPSMain.SetParameters(new byte[] { 0, 1, 2, 1, 1, 1, 1, 10, 0, 0, 0, 0, 0, 0, 0, 0 }, url);
		// LoadParameters(false) applies the bytes just stored by SetParameters to this search.
		MainActivity.mGPSMain.LoadParameters(false);

		assertTrue(AppDriver.message(AppDriver.search(main, url)).contains("1画像検出されました"));
		assertEquals(Arrays.asList(root + "/site/in.jpg"), MainActivity.mGPSMain.m_PictureList);
	}
}
