/*
 * Scans a web page or local HTML file for JPEG references and keeps those whose EXIF data carries
 * GPS fields, following href links recursively up to a chosen depth. Results go into lists held by
 * GPSMain: m_PageList, m_CheckedList, m_PictureList and m_PageIndex. Each kept picture is also
 * passed to AddThumbnail. AnalizeHtml reads m_RootURLDir, which only CountHtml sets, so CountHtml
 * has to run on the start URL first. Remote images are saved to numbered temp files by
 * GetPictureFile, and only when GPSExif reports enough GPS fields; local files are checked in
 * place. Other helpers read EXIF text, write a copy of a picture after get_gps_data has processed
 * it, and build an HTML map page from a tagged template.
 */
package com.ixronix.gpscanner;

import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class GPSWeb
{
	//--------------------------------------------------------------------------
	private static final int BUFFER_SIZE = 0x1000;
	/**
	 * When an '=' is found past BUFFER_SIZE - MAX_URL_SIZE (4096 - 1024 = 3072), the scanners
	 * refill the buffer. This keeps roughly 1024 bytes of the attribute value in one contiguous
	 * run.
	 */
	private static final int MAX_URL_SIZE = 0x400;
	/**
	 * A picture counts as geotagged only when check_gps_data returns at least this value.
	 * GetPictureFile treats -1 as "need more bytes".
	 */
	private static final int GPS_MINIMUM_COUNT = 6;
	/**
	 * Prefix for downloaded pictures. For example, index 0 becomes GPS_TEMP_0001.jpg in m_TempDir.
	 */
	private static final String  TEMP_FILE_NAME = "GPS_TEMP_";
	/**
	 * Each line starts with a selector digit and a colon, which CreateMapHtml strips. Lines marked
	 * 0 are always written, 1 only for the plain map, and 2 only for street view. With 1, the
	 * road-map lines run directly inside the load listener, which the 1 line closes. With 2, a
	 * panorama opens first and processSVData falls back to the road map; the button calls it with
	 * -1 to switch without the alert.
	 */
	private static final String  map_template[] = {
		"0:<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">",
		"0:<html>",
		"0:<head>",
		"0:<title>Google Map[<GPS_FILENAME>]</title>",
		"0:<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />",
		"0:<script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=false\"></script>",
		"0:<script type=\"text/javascript\">",
		"0:var lat = <GPS_LATITUDE>;",
		"0:var lng = <GPS_LONGITUDE>;",
		"0:var latlng = new google.maps.LatLng(lat, lng);",
		"0:google.maps.event.addDomListener(window, 'load', function()",
		"0:{",
		"2: var sv = new google.maps.StreetViewService();",
		"2: sv.getPanoramaByLocation(latlng, 50, processSVData);",
		"2: var panoramaOptions = {position:latlng, pov:{heading: 180.0, pitch:0, zoom:0}};",
		"2: var mapObj = new google.maps.StreetViewPanorama(document.getElementById('gmap'), panoramaOptions);",
		"2: var marker = new google.maps.Marker({position: latlng, map: mapObj});",
		"2: });",
		"2: function processSVData(data, status) {",
		"2: if (status != google.maps.StreetViewStatus.OK) {",
		"2:  document.getElementById('button').style.visibility='hidden';",
		"2:  if (status != -1)",
		"2:   alert(\"画像のGPSデータ位置に対するストリートビュデータがありません。\\nマップ表示に切り替えます。\")",
		"0:  var mapOptions = {zoom: <GPS_ZOOMRATIO>, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP, scaleControl: true};",
		"0:  var mapObj = new google.maps.Map(document.getElementById('gmap'), mapOptions);",
		"0:  var marker = new google.maps.Marker({position: latlng, map: mapObj});",
		"2: }",
		"2:}",
		"1:});",
		"0:</script>",
		"0:</head>",
		"0:<body>",
		"2: <div id=\"button\"><input type=\"button\" value=\"マップ表示\" onclick=\"processSVData(null, -1);\"/><br /></div>",
		"0: <div id=\"gmap\" style=\"width: 100%; height: 100%;\"></div>",
		"0:</body>",
		"0:</html>\t",
	};
	//--------------------------------------------------------------------------
	private GPSMain  mGPSMain;
	/**
	 * EXIF parser, created with this object as its owner.
	 */
	protected GPSExif mGPSExif;
	/**
	 * Directory prefix of the start URL without its trailing separator, or "" when links are not
	 * limited to sub-URLs. Only CountHtml sets it.
	 */
	private String   m_RootURLDir;
	/**
	 * Doubled by GetPictureFile and kept between calls, so later downloads start with the grown
	 * size.
	 */
	private int      m_JpegBufferSize = BUFFER_SIZE;
	/**
	 * 4096 << 8 = 1048576 bytes, the largest header buffer GetPictureFile will grow to.
	 */
	private static final int MAX_BUFFER_SIZE = BUFFER_SIZE << 8;
	//--------------------------------------------------------------------------
	protected GPSWeb(GPSMain parent)
	{
		mGPSMain = parent;
		mGPSExif = new GPSExif(this);
	}
	//--------------------------------------------------------------------------
	protected boolean AnalizeHtml(String szHtmlUrl, int hierarch_level, int current_level, int max_count)
	{
		// Looks at every '=' in the stream and checks the attribute name before it. For charset=,
		// the value becomes the charset used for decoding. For src= ending in .jpg or .jpeg, the
		// picture is collected. For href=, the method recurses while current_level <
		// hierarch_level. It returns true when the stream ends or m_DoFind is cleared. Any
		// exception is swallowed and leaves the result false. Only the top call gets a max_count
		// above 0, so only it updates the progress bar.
		boolean rtn = false;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileInputStream fileStream = null;

		mGPSMain.m_CurrentPage = szHtmlUrl;
		// Tells the UI handler to show m_CurrentPage.
		mGPSMain.mStatusMessage.sendMessage(new Message());

		// The page is recorded before scanning, so links back to it fail the m_PageList check and
		// do not loop. Its index here is the value stored in m_PageIndex for its pictures.
		mGPSMain.m_PageList.add(szHtmlUrl);

		try
		{
			if (CheckURL(szHtmlUrl))
			{
				connection = (HttpURLConnection) (new URL(szHtmlUrl)).openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				inputStream = connection.getInputStream();
				if (inputStream == null)
				{
					return false;
				}
			}
			else
			{
				fileStream = new FileInputStream(new File(szHtmlUrl));
				if (fileStream == null) return false;
			}
			
			// ディレクトリを取得(最後の/は含まない)
			String directory_url;
			// Percent-escapes are decoded as UTF-8 until a charset= attribute is met.
			String char_set = "UTF-8";
			if (szHtmlUrl.length() >= 4
					&& szHtmlUrl.substring(szHtmlUrl.length() - 4)
							.equalsIgnoreCase(".htm")
					|| szHtmlUrl.length() >= 5
					&& szHtmlUrl.substring(szHtmlUrl.length() - 5)
							.equalsIgnoreCase(".html"))
			{
				int idx = szHtmlUrl.lastIndexOf('/');
				if (idx == -1)
				{
					idx = szHtmlUrl.lastIndexOf('\\');
				}
				if (idx != -1)
				{
					directory_url = szHtmlUrl.substring(0, idx);
				}
				else
				{
					directory_url = szHtmlUrl;
				}
			}
			else if (szHtmlUrl.charAt(szHtmlUrl.length() - 1) == '/'
					|| szHtmlUrl.charAt(szHtmlUrl.length() - 1) == '\\')
			{
				directory_url = szHtmlUrl.substring(0, szHtmlUrl.length() - 1);
			}
			else
			{
				directory_url = szHtmlUrl;
			}
			// HTMLデータ検索
			byte buf[] = new byte[BUFFER_SIZE + 10];
			// Buffer layout: data is read at offset 8. The 8 bytes before it hold look-behind
			// context, so checks like buf[pointer - 7] for "charset" stay in range. The 10 spare
			// bytes leave room for the zero terminator and look-ahead.
			int pointer;
			int readLength;
			int file_count = 0;
			// In a multi-level scan, the progress count starts at 1.
			if (hierarch_level > 0)
			{
				file_count = 1;
			}
			for (;;)
			{
				// Clearing m_DoFind, here or through InterruptMessage, ends the scan with a true
				// result.
				if (mGPSMain.m_DoFind)
				{
					if (fileStream != null)
					{
						readLength = fileStream.read(buf, 8, BUFFER_SIZE);
					}
					else
					{
						readLength = inputStream.read(buf, 8, BUFFER_SIZE);
					}
					if (readLength < 1)
					{
						rtn = true;
						break;
					}
				}
				else
				{
					rtn = true;
					break;
				}
				// The zero terminator after the data stops every inner scan that runs until a 0
				// byte.
				buf[8 + readLength] = 0;
				
				buf[0] = 0;
				// The loop test post-increments pointer, so inside the body buf[pointer] is the
				// byte after the one just tested. A 0 byte inside the page also ends this chunk.
				for (pointer = 8; (mGPSMain.m_DoFind) && (pointer < (8 + readLength)) && (buf[pointer++] != 0);)
				{
					// Once past the first 16 bytes, the front 8 bytes are no longer needed. The
					// last 8 data bytes (buf[readLength..readLength+7], since data starts at 8)
					// are copied there to give the next chunk its look-behind. buf[0] is reset to
					// 0 for each chunk and marks this copy as not yet done.
					if (buf[0] == 0 && pointer > 0x10)
					{
						System.arraycopy(buf, readLength, buf, 0, 8);
					}
					if (buf[pointer] == '=')
					{
						// 途中でメッセージが出る場合がある 
						if (!mGPSMain.m_Progress.isShowing())
						{
							// When the progress dialog is not showing, the user is asked whether
							// to stop. A true answer has already cleared m_DoFind.
							if (InterruptMessage(true))
							{
								break;
							}
						}
						// Moves everything from pointer - 8 to the end of the data to the front
						// and fills the rest from the stream, so the '=' lands at offset 8. For
						// example, with readLength 4096 and pointer 3100: size is 1012, up to 3084
						// bytes are read, and a full read gives readLength 3084 + 1004 = 4088.
						if (pointer > BUFFER_SIZE - MAX_URL_SIZE)
						{
							int size = 16 + readLength - pointer;
							System.arraycopy(buf, pointer - 8, buf, 0, size);
							if (fileStream != null)
							{
								readLength = fileStream.read(buf, size, BUFFER_SIZE - size);
							}
							else
							{
								readLength = inputStream.read(buf, size, BUFFER_SIZE - size);
							}
							readLength += size - 8;
							buf[8 + readLength] = 0;
							pointer = 8;
						}
						// OR-ing with 0x20 folds ASCII letters to lower case. The charset value is
						// read unquoted, as a run of digits, '-' and bytes from 'A' to 'z'. For
						// example, charset=utf-8 gives "utf-8".
						if ((buf[pointer - 7] | 0x20) == 'c'
								&& (buf[pointer - 6] | 0x20) == 'h'
								&& (buf[pointer - 5] | 0x20) == 'a'
								&& (buf[pointer - 4] | 0x20) == 'r'
								&& (buf[pointer - 3] | 0x20) == 's'
								&& (buf[pointer - 2] | 0x20) == 'e'
								&& (buf[pointer - 1] | 0x20) == 't')
						{
							int start_pos = ++pointer;
							while ((buf[pointer] >= '0' && buf[pointer] <= '9')
								|| (buf[pointer] >= 'A' && buf[pointer] <= 'z')
								|| (buf[pointer] == '-'))
							{
								pointer++;
							}
							char_set = new String(buf, start_pos, pointer - start_pos);
						}
						else if ((buf[pointer - 3] | 0x20) == 's'
								&& (buf[pointer - 2] | 0x20) == 'r'
								&& (buf[pointer - 1] | 0x20) == 'c'
								&& ((buf[pointer + 1] == '"') || (buf[pointer + 1] == '\'')))
						{
							// The value starts after the '=' and the quote. The scan stops at the
							// closing quote, at a 0 byte, or just after a .jpg or .jpeg extension,
							// so anything after the extension is cut. For example, "p/a.JPG?x=1"
							// gives "p/a.JPG".
							int start_pos = (pointer += 2);
							boolean extension_check = false;
							for (; buf[pointer] != 0 && (buf[pointer] != '"') && (buf[pointer] != '\''); pointer++)
							{
								if (buf[pointer] == '.'
										&& ((buf[pointer + 1] | 0x20) == 'j')
										&& ((buf[pointer + 2] | 0x20) == 'p')
										&& ((((buf[pointer + 3] | 0x20) == 'g')) || ((buf[pointer + 3] | 0x20) == 'e')
												&& ((buf[pointer + 4] | 0x20) == 'g')))
								{
									extension_check = true;
									if ((buf[pointer + 3] | 0x20) == 'e')
									{
										pointer += 5;
									}
									else
									{
										pointer += 4;
									}
									break;
								}
							}
							if (extension_check)
							{
								// Escapes are decoded with the page charset, then the path is
								// resolved against the page directory.
								String source_file = new String(buf, start_pos, pointer - start_pos);
								source_file = DecodeURL(source_file, char_set);
								source_file = CheckRelative(source_file, directory_url);
								boolean new_picture = true;
								String file_path = "";
								// m_CheckedList holds every image examined, with or without GPS,
								// so each one is checked only once per scan.
								for (String addr : mGPSMain.m_CheckedList)
								{
									if (source_file.equals(addr))
									{
										new_picture = false;
										break;
									}
								}
								if (new_picture)
								{
									mGPSMain.m_CheckedList.add(source_file);
									// A remote image is saved under the current m_PictureList
									// size, so its temp name matches the position it will take. A
									// local image is tested in place and its own path is used for
									// the thumbnail.
									if (CheckURL(source_file))
									{
										file_path = GetTempPicturePath(mGPSMain.m_PictureList
												.size());
										if (!GetPictureFile(file_path, source_file, false))
										{
											new_picture = false;
										}
									}
									else
									{
										if (!CheckGPSData(source_file, false))
										{
											new_picture = false;
										}
										else
										{
											file_path = source_file;
										}
									}
								}
								if (new_picture)
								{
									// m_PageIndex runs parallel to m_PictureList and holds the
									// m_PageList position of the page that referenced each
									// picture.
									mGPSMain.m_PictureList.add(source_file);
									mGPSMain.m_PageIndex.add(Integer.valueOf(mGPSMain.m_PageList
											.indexOf(szHtmlUrl)));
									mGPSMain.AddThumbnail(file_path);
								}
							}
							// In the top call of a single-level scan, every quoted src= advances
							// the progress, JPEG or not.
							if ((max_count > 0) && (hierarch_level == 0))
							{
								file_count++;
								mGPSMain.m_Progress.setProgress(file_count);
							}
						}
						else if (current_level < hierarch_level
								&& (((buf[pointer + 1] == '"') || (buf[pointer + 1] == '\'')))
								&& (buf[pointer - 4] | 0x20) == 'h'
								&& (buf[pointer - 3] | 0x20) == 'r'
								&& (buf[pointer - 2] | 0x20) == 'e'
								&& (buf[pointer - 1] | 0x20) == 'f')
						{
							int start_pos;
							// mailto: and javascript: links are marked with -1 and never followed.
							if ((((buf[pointer + 2] | 0x20) == 'm') && ((buf[pointer + 3] | 0x20) == 'a') && ((buf[pointer + 4] | 0x20) == 'i')
									&& ((buf[pointer + 5] | 0x20) == 'l') && ((buf[pointer + 6] | 0x20) == 't')
									&& ((buf[pointer + 7] | 0x20) == 'o') && ((buf[pointer + 8]) == ':'))
									|| ((((buf[pointer + 2] | 0x20) == 'j') && ((buf[pointer + 3] | 0x20) == 'a') && ((buf[pointer + 4] | 0x20) == 'v')
									&& ((buf[pointer + 5] | 0x20) == 'a') && ((buf[pointer + 6] | 0x20) == 's')
									&& ((buf[pointer + 7] | 0x20) == 'c') && ((buf[pointer + 8] | 0x20) == 'r')
									&& ((buf[pointer + 9] | 0x20) == 'i') && ((buf[pointer + 10] | 0x20) == 'p')
									&& ((buf[pointer + 11] | 0x20) == 't') && ((buf[pointer + 12]) == ':'))))
							{
								start_pos = -1;
							}
							else
							{
								start_pos = (pointer += 2);
								while (buf[pointer] != 0 && (buf[pointer] != '"') && (buf[pointer] != '\''))
								{
									pointer++;
								}
							}
							// When m_CheckHtmlLink is set, only links ending in .htm or .html
							// pass.
							if (start_pos != -1
									&& (!mGPSMain.m_CheckHtmlLink
											|| (buf[pointer - 4] == '.'
													&& ((buf[pointer - 3] | 0x20) == 'h')
													&& ((buf[pointer - 2] | 0x20) == 't')
													&& ((buf[pointer - 1] | 0x20) == 'm')
											|| buf[pointer - 5] == '.'
													&& ((buf[pointer - 4] | 0x20) == 'h')
													&& ((buf[pointer - 3] | 0x20) == 't')
													&& ((buf[pointer - 2] | 0x20) == 'm') && ((buf[pointer - 1] | 0x20) == 'l'))))
							{
								String source_file = new String(buf, start_pos, pointer - start_pos);
								// With m_CheckSemicolon, everything up to the first ';' is
								// dropped. For example, "x;page.html" becomes "page.html".
								if (mGPSMain.m_CheckSemicolon)
								{
									int semicolon_pos = source_file.indexOf(';');
									if (semicolon_pos != -1)
									{
										source_file = source_file.substring(semicolon_pos + 1);
									}
								}
								source_file = DecodeURL(source_file, char_set);
								source_file = CheckRelative(source_file, directory_url);
								boolean new_page = true;
								if (m_RootURLDir != ""
										&& source_file.length() > m_RootURLDir.length()
										&& !m_RootURLDir.equals(source_file.substring(
												0, m_RootURLDir.length())))
								{
									new_page = false;
								}
								else
								{
									for (String addr : mGPSMain.m_PageList)
									{
										if (source_file.equals(addr))
										{
											new_page = false;
											break;
										}
									}
								}
								if (new_page)
								{
									// The nested call passes max_count 0, so it never touches the
									// progress bar. A failed nested page prompts the user unless
									// m_IgnoreLinkError is set; a true answer from
									// InterruptMessage stops this page as well.
									if (!AnalizeHtml(source_file,
											hierarch_level,
											current_level + 1, 0)
											&& !mGPSMain.m_IgnoreLinkError)
									{
										if (InterruptMessage(false)) break;
									}
									// In the top call of a multi-level scan, progress counts
									// followed links rather than images.
									if ((max_count > 0) && (hierarch_level > 0))
									{
										file_count++;
										mGPSMain.m_Progress.setProgress(file_count);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// The connection and streams are released on every path, including early returns
				// and exceptions.
				if (connection != null)
				{
					connection.disconnect();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (fileStream != null)
				{
					fileStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return rtn;
	}
	//--------------------------------------------------------------------------
	private boolean InterruptMessage(boolean force)
	{
		// Posts to mDialogWait, then polls m_ErrorWait once a second until it becomes nonzero. The
		// calling thread sleeps meanwhile, so the answer must be set by another thread. With
		// force, m_CurrentPage and m_ErrorMessage are cleared before asking.
		boolean rtn = true;
		if (force)
		{
			mGPSMain.m_CurrentPage = null;
			mGPSMain.m_ErrorMessage = null;
		}
		mGPSMain.m_ErrorWait = 0;
		mGPSMain.mDialogWait.sendMessage(new Message());
		while (mGPSMain.m_ErrorWait == 0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		// A reply of 1 means stop: the scan flag is cleared and true is returned. Any other
		// nonzero reply lets the scan go on.
		if (mGPSMain.m_ErrorWait == 1)
		{
			mGPSMain.m_DoFind = false;
		}
		else
		{
			rtn = false;
		}
		return rtn;
	}
	//--------------------------------------------------------------------------
	protected int CountHtml(String szHtmlUrl, int[] count)
	{
		// Pre-pass over the start page that fills count[0] with JPEG references and count[1] with
		// followable links. It returns their sum, the size of the work to come. It also fixes
		// m_RootURLDir for the later scan. Unlike AnalizeHtml, data starts at offset 0 here, so
		// the look-behind checks guard against pointer being too small. Errors leave their text in
		// m_ErrorMessage and return the counts reached so far.
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileInputStream fileStream = null;

		// Both counts are reset, so a failure before scanning returns 0.
		count[0] = count[1] = 0;

		try
		{
			if (CheckURL(szHtmlUrl))
			{
				connection = (HttpURLConnection) (new URL(szHtmlUrl)).openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				inputStream = connection.getInputStream();
				if (inputStream == null)
				{
					return 0;
				}
			}
			else
			{
				fileStream = new FileInputStream(new File(szHtmlUrl));
				if (fileStream == null) return 0;
			}
			// ルートURL取得
			if (mGPSMain.m_CheckSubURL)
			{
				if (szHtmlUrl.length() >= 4
						&& szHtmlUrl.substring(szHtmlUrl.length() - 4).equalsIgnoreCase(
								".htm")
						|| szHtmlUrl.length() >= 5
						&& szHtmlUrl.substring(szHtmlUrl.length() - 5)
								.equalsIgnoreCase(".html"))
				{
					// 最後のスラッシュを含まない
					int idx = szHtmlUrl.lastIndexOf('/');
					if (idx == -1)
					{
						idx = szHtmlUrl.lastIndexOf('\\');
					}
					if (idx != -1)
					{
						m_RootURLDir = szHtmlUrl.substring(0, idx);
					}
					else
					{
						m_RootURLDir = szHtmlUrl;
					}
				}
				else if (szHtmlUrl.charAt(szHtmlUrl.length() - 1) == '/'
						|| szHtmlUrl.charAt(szHtmlUrl.length() - 1) == '\\')
				{
					m_RootURLDir = szHtmlUrl
							.substring(0, szHtmlUrl.length() - 1);
				}
				else
				{
					m_RootURLDir = szHtmlUrl;
				}
			}
			else
			{
				m_RootURLDir = "";
			}
			// HTMLデータ検索
			byte buf[] = new byte[BUFFER_SIZE + 1];
			int pointer;
			int readLength;
			while (mGPSMain.m_DoFind)
			{
				if (fileStream != null)
				{
					readLength = fileStream.read(buf, 0, BUFFER_SIZE);
				}
				else
				{
					readLength = inputStream.read(buf, 0, BUFFER_SIZE);
				}
				if (readLength < 1)
				{
					break;
				}
				pointer = 0;
				// The same post-increment as in AnalizeHtml: buf[pointer] is the byte after the
				// one tested, and a 0 byte ends the chunk.
				while (mGPSMain.m_DoFind && (pointer < readLength) && (buf[pointer++] != 0))
				{
					if (buf[pointer] == '=')
					{
						// 途中でメッセージが出る場合がある 
						if (!mGPSMain.m_Progress.isShowing())
						{
							if (InterruptMessage(true))
							{
								// A stop answer discards the counts and ends this chunk.
								count[0] = count[1] = 0;
								break;
							}
						}
						// Moves the 8 bytes before pointer and the rest of the data to the front,
						// so the '=' sits at offset 8. For example, readLength 4096 and pointer
						// 3100 keep 1004 bytes and read up to 3092 more.
						if (pointer > BUFFER_SIZE - MAX_URL_SIZE)
						{
							int size = 8 + readLength - pointer;
							System.arraycopy(buf, pointer - 8, buf, 0, size);
							if (fileStream != null)
							{
								readLength = fileStream.read(buf, size, BUFFER_SIZE - size);
							}
							else
							{
								readLength = inputStream.read(buf, size, BUFFER_SIZE - size);
							}
							readLength += size;
							buf[readLength] = 0;
							pointer = 8;
						}
						if (pointer >= 3
								&& (buf[pointer - 3] | 0x20) == 's'
								&& (buf[pointer - 2] | 0x20) == 'r'
								&& (buf[pointer - 1] | 0x20) == 'c'
								&& ((buf[pointer + 1] == '"') || (buf[pointer + 1] == '\'')))
						{
							// Every .jpg or .jpeg inside one quoted value adds to count[0], and
							// the value ends at either kind of quote.
							pointer += 2;
							for (; buf[pointer] != 0 && (buf[pointer] != '"'); pointer++)
							{
								if (buf[pointer] == '\'')
								{
									break;
								}
								else if (buf[pointer] == '.'
										&& ((buf[pointer + 1] | 0x20) == 'j')
										&& ((buf[pointer + 2] | 0x20) == 'p')
										&& (((buf[pointer + 3] | 0x20) == 'g')
										|| ((buf[pointer + 3] | 0x20) == 'e') && ((buf[pointer + 4] | 0x20) == 'g')))
								{
									count[0]++;
								}
							}
						}
						else if (pointer >= 4
								&& ((buf[pointer + 1] == '"') || (buf[pointer + 1] == '\''))
								&& (buf[pointer - 4] | 0x20) == 'h'
								&& (buf[pointer - 3] | 0x20) == 'r'
								&& (buf[pointer - 2] | 0x20) == 'e'
								&& (buf[pointer - 1] | 0x20) == 'f')
						{
							int start_pos = (pointer += 2);
							while (buf[pointer] != 0 && (buf[pointer] != '"') && (buf[pointer] != '\''))
							{
								pointer++;
							}
							if (!mGPSMain.m_CheckHtmlLink || 
									pointer >= 5 && (
									(buf[pointer - 4] == '.'
											&& ((buf[pointer - 3] | 0x20) == 'h')
											&& ((buf[pointer - 2] | 0x20) == 't') && ((buf[pointer - 1] | 0x20) == 'm')
									|| buf[pointer - 5] == '.'
											&& ((buf[pointer - 4] | 0x20) == 'h')
											&& ((buf[pointer - 3] | 0x20) == 't')
											&& ((buf[pointer - 2] | 0x20) == 'm') && ((buf[pointer - 1] | 0x20) == 'l'))))
							{
								if (m_RootURLDir != "")
								{
									String url = new String(buf, start_pos, Math.min(
											pointer - start_pos, m_RootURLDir.length()));
									if ((url.indexOf(':') == -1)
											|| m_RootURLDir.equals(url))
									{
										count[1]++;
									}
								}
								else
								{
									count[1]++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			mGPSMain.m_ErrorMessage = e.getMessage();
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (fileStream != null)
				{
					fileStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return count[0] + count[1];
	}
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	protected boolean AnalizeJpeg(String szJpegUrl)
	{
		// Adds one image URL or path directly, with errors reported through m_ErrorMessage. On
		// success, the image is entered both as a picture and as a page, with page index 0.
		boolean rtn = false;
		mGPSMain.m_CurrentPage = szJpegUrl;
		mGPSMain.mStatusMessage.sendMessage(new Message());

		try
		{
			String file_path;
			if (CheckURL(szJpegUrl))
			{
				file_path = GetTempPicturePath(mGPSMain.m_PictureList.size());
				if (!GetPictureFile(file_path, szJpegUrl, true)) return false;
			}
			else
			{
				if (!CheckGPSData(szJpegUrl, true)) return false;
				file_path = szJpegUrl;
			}
			mGPSMain.m_PictureList.add(szJpegUrl);
			mGPSMain.m_PageList.add(szJpegUrl);
			mGPSMain.m_PageIndex.add(Integer.valueOf(0));
			mGPSMain.AddThumbnail(file_path);
			rtn = true;
		}
		catch (Exception e)
		{
			mGPSMain.m_ErrorMessage = e.getMessage();
		}
		return rtn;
	}
	//--------------------------------------------------------------------------
	protected String GetTempPicturePath(int idx)
	{
		// For example, idx 4 gives m_TempDir + "/GPS_TEMP_0005.jpg".
		return mGPSMain.m_TempDir + "/" + TEMP_FILE_NAME
				+ String.format("%04d.jpg", idx + 1);
	}
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	protected String DecodeURL(String url, String code_set)
	{
		// Consecutive %XX escapes are collected into one byte array and converted in a single call
		// with code_set, so a multibyte run like %E3%81%82 is decoded together. Hex digits are
		// computed from c - '0', minus 7 for upper case, and minus 32 more for lower case. For
		// example, 'b' gives 50, then 43, then 11. An unknown charset returns url unchanged.
		int pos = url.indexOf('%');
		if (pos != -1)
		{
			String decode = url.substring(0, pos);
			byte[] bytes = new byte[256];
			int byte_count = 0;
			int start = pos;
			int idx;
			int ch;
			// idx is relative to pos, so it is added to pos to find the next escape.
			while ((idx = (url.substring(pos)).indexOf('%')) != -1)
			{
				pos += idx;
				if (start < pos)
				{
					decode += url.substring(start, pos);
				}
				ch = url.charAt(pos + 1) - '0';
				if (ch > '9' - '0')
				{
					ch -= 'A' - '0' - 10;
					if (ch > 15)
					{
						ch -= 'a' - 'A';
					}
				}
				bytes[byte_count] = (byte) (ch << 4);
				ch = url.charAt(pos + 2) - '0';
				if (ch > '9' - '0')
				{
					ch -= 'A' - '0' - 10;
					if (ch > 15)
					{
						ch -= 'a' - 'A';
					}
				}
				bytes[byte_count++] += ch;
				// The byte run ends when the next character is not '%'. The bytes are converted
				// then and the array is reused.
				if (pos + 3 >= url.length() || url.charAt(pos + 3) != '%')
				{
					try
					{
						decode += new String(bytes, 0, byte_count, code_set);
						byte_count = 0;
					}
					catch (UnsupportedEncodingException e)
					{
						return url;
					}
				}
				pos += 3;
				start = pos;

			}
			// Text after the last escape is appended unchanged.
			return decode + url.substring(start);
		}
		return url;
	}
	//--------------------------------------------------------------------------
	protected String CheckRelative(String source, String directory)
	{
		// ルートディレクトリをサーチ
		if ((source.indexOf(':') == -1)
				&& ((source.length() < 4)
						|| (directory.length() < 4)
						|| !(source.substring(0, 4)
								.equalsIgnoreCase(directory.substring(0, 4)))))
		{
			// A source containing ':' is returned as it is, as is one whose first four characters
			// match the directory's, such as two strings that both begin with "http". Any other
			// source is joined to the directory according to its first character.
			if (source.charAt(0) == '.')
			{
				// 相対パス～ディレクトレーのレベルを確定
				int idx = 0;
				int hier = 0;

				while (source.charAt(idx) == '.' || source.charAt(idx) == '/'
						|| source.charAt(idx) == '\\')
				{
					if (source.charAt(idx) == '.' && source.charAt(idx + 1) == '.'
							&& (source.charAt(idx + 2) == '/' || source.charAt(idx + 2) == '\\'))
					{
						hier++;
					}
					idx++;
				}
				String temp = directory;
				while (hier-- > 0)
				{
					int idx2 = temp.lastIndexOf('/');
					if (idx2 != -1)
					{
						temp = temp.substring(0, idx2);
					}
					else
					{
						idx2 = temp.lastIndexOf('\\');
						if (idx2 != -1)
						{
							temp = temp.substring(0, idx2);
						}
					}
				}
				return temp + source.substring(idx - 1);
			}
			else if (source.charAt(0) == '/')
			{
				// ルート相対パス～ホストのルート(ローカルはファイルシステムのルート)に連結
				int idx = directory.indexOf("://");
				idx = (idx == -1) ? 0 : directory.indexOf('/', idx + 3);
				return ((idx == -1) ? directory : directory.substring(0, idx)) + source;
			}
			else
			{
				// For example, "img/a.jpg" becomes directory + "/img/a.jpg".
				return directory + "/" + source;
			}
		}
		return source;
	}
	//--------------------------------------------------------------------------
	protected boolean GetPictureFile(String dest_path, String source_path,
			boolean check_error)
	{
		// Reads the start of the image until check_gps_data gives an answer other than -1. The
		// buffer doubles when full, from 4096 up to 1048576 bytes. Only when at least
		// GPS_MINIMUM_COUNT fields are found is the file written, first the buffered bytes and
		// then the rest of the stream. Otherwise nothing is saved and false is returned. Errors
		// are recorded only when check_error is set.
		int gps_data = 0;
		InputStream in_stream = null;
		HttpURLConnection picture_http = null;
		FileOutputStream out_stream = null;
		try
		{
			URL url = new URL(source_path);
			picture_http = (HttpURLConnection) url.openConnection();
			picture_http.setRequestMethod("GET");
			picture_http.connect();
			in_stream = picture_http.getInputStream();
			int len;
			byte[] buf = new byte[m_JpegBufferSize];
			byte[] new_buf;
			// Buffer Loop
			if ((len = in_stream.read(buf)) > 0)
			{
				int total_len = len;
				while ((gps_data = mGPSExif.check_gps_data(buf, total_len)) == -1)
				{
					if (total_len == m_JpegBufferSize)
					{
						// The loop stops once a further doubling would pass MAX_BUFFER_SIZE, and
						// the last verdict stands.
						if (m_JpegBufferSize * 2 > MAX_BUFFER_SIZE) break;
						m_JpegBufferSize *= 2;
						new_buf = new byte[m_JpegBufferSize];
						System.arraycopy(buf, 0, new_buf, 0, total_len);
						buf = new_buf;
					}
					// Fills the free tail of the buffer; the end of the stream also ends the loop.
					if ((len = in_stream.read(buf, total_len, m_JpegBufferSize - total_len)) < 1) break;
					total_len += len;
				}
				if (gps_data >= GPS_MINIMUM_COUNT)
				{
					out_stream = new FileOutputStream(dest_path);
					out_stream.write(buf, 0, total_len);
					while ((len = in_stream.read(buf)) > 0)
					{
						out_stream.write(buf, 0, len);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (check_error)
			{
				mGPSMain.m_ErrorMessage = e.getMessage();
			}
		}
		finally
		{
			try
			{
				if (picture_http != null)
				{
					picture_http.disconnect();
				}
				if (in_stream != null)
				{
					in_stream.close();
				}
				if (out_stream != null)
				{
					out_stream.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return gps_data >= GPS_MINIMUM_COUNT;
	}
	//--------------------------------------------------------------------------
	protected boolean CheckURL(String szURL)
	{
		return (szURL.length() >= 7 && szURL.substring(0, 7)
				.equalsIgnoreCase("http://"))
				|| (szURL.length() >= 8 && szURL.substring(0, 8)
						.equalsIgnoreCase("https://"));
	}
	//--------------------------------------------------------------------------
	private boolean CheckGPSData(String FileName, boolean check_error)
	{
		int gps_data = 0;
		try
		{
			// The whole file is read in one call, using a size taken from available(), and judged
			// by the same threshold as downloads.
			FileInputStream fileInputStream = new FileInputStream(FileName);
			int len = fileInputStream.available();
			byte[] readBytes = new byte[len];
			fileInputStream.read(readBytes);
			fileInputStream.close();
			gps_data = mGPSExif.check_gps_data(readBytes, len);

		}
		catch (IOException e)
		{
			if (check_error)
			{
				mGPSMain.m_ErrorMessage = e.getMessage();
			}
		}
		return gps_data >= GPS_MINIMUM_COUNT;
	}
	//--------------------------------------------------------------------------
	protected boolean GetExifData(String FileName, String[] exif_data)
	{
		boolean rtn = false;
		try
		{
			FileInputStream fileInputStream = new FileInputStream(FileName);
			int len = fileInputStream.available();
			byte[] readBytes = new byte[len];
			fileInputStream.read(readBytes);
			fileInputStream.close();
			// exif_data is filled only when the caller supplies an array. The result comes from
			// get_gps_data with false.
			if (exif_data != null)
			{
				mGPSExif.get_exif_data(readBytes, exif_data);
			}
			rtn = mGPSExif.get_gps_data(readBytes, false);
		}
		catch (IOException e)
		{
		}
		return rtn;
	}
	//--------------------------------------------------------------------------
	protected boolean RemoveGPSData(String source_path, String dest_path)
	{
		boolean rtn = true;
		try
		{
			// Read File
			FileInputStream fileInputStream = new FileInputStream(source_path);
			int len = fileInputStream.available();
			byte[] readBytes = new byte[len];
			fileInputStream.read(readBytes);
			fileInputStream.close();
			// Find GPS
			if (mGPSExif.get_gps_data(readBytes, true))
			{
				// Write File
				FileOutputStream fileoutputStream = new FileOutputStream(dest_path);
				fileoutputStream.write(readBytes);
				fileoutputStream.close();
			}
			else
			{
				rtn = false;
			}
		}
		catch (IOException e)
		{
			rtn = false;
		}
		return rtn;
	}
	//--------------------------------------------------------------------------
	protected boolean CreateMapHtml(String map_path, double latitude, double longitude, int zoom_ratio, boolean street_view)
	{
		boolean rtn = false;

		try
		{
			// Template lines marked 0 or this digit are written; '2' selects street view and '1'
			// selects the plain map.
			char map_type = (street_view)?'2':'1';
			FileOutputStream fileOutputStream = new FileOutputStream(map_path);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
			int idx;
			for (String line : map_template)
			{
				if (line.charAt(0) == '0' || line.charAt(0) == map_type)
				{
					idx = line.indexOf("<GPS_");
					if (idx != -1)
					{
						// Tag names are matched at fixed offsets after "<GPS_". Eight-letter names
						// close at idx + 13, so the text resumes at idx + 14; nine-letter names
						// resume at idx + 15. The title shows the current picture entry,
						// HTML-escaped.
						if (line.substring(idx+5, idx+13).equals("FILENAME"))
						{
							writer.append(line.substring(2, idx) + TextUtils.htmlEncode(mGPSMain.m_PictureList.get(mGPSMain.m_PictureIndex)) + line.substring(idx+14));
						}
						else if (line.substring(idx+5, idx+13).equals("LATITUDE"))
						{
							// Locale.US keeps a '.' decimal point for JavaScript. For example,
							// 35.5 is written as 35.500000.
							writer.append(line.substring(2, idx) + String.format(Locale.US, "%f", latitude) + line.substring(idx+14));
						}
						else if (line.substring(idx+5, idx+14).equals("LONGITUDE"))
						{
							writer.append(line.substring(2, idx) + String.format(Locale.US, "%f", longitude) + line.substring(idx+15));
						}
						else if (line.substring(idx+5, idx+14).equals("ZOOMRATIO"))
						{
							writer.append(line.substring(2, idx) + String.format(Locale.US, "%d", zoom_ratio) + line.substring(idx+15));
						}
						else
						{
							writer.append(line.substring(2));
						}
					}
					else
					{
						writer.append(line.substring(2));
					}
					writer.append("\r\n");
				}
			}
			writer.close();
			// PrintWriter does not throw on write errors, so the result comes from checkError
			// after close.
			rtn = !writer.checkError();
		} catch (IOException e)
		{
		}

		return rtn;
	}
	//--------------------------------------------------------------------------
}
