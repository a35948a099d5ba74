/*
 * Drives the scanning app's main screen: it finds JPEG images that carry GPS data, shows them, and
 * launches the other screens. A search starts on the UI thread and runs on a worker thread that
 * calls GPSWeb to walk HTML links or read one JPEG. The worker fills the shared picture, page and
 * thumbnail lists and then posts to a Handler, which builds the thumbnail gallery on the UI
 * thread. Selecting a thumbnail through UpdatePicture sets m_PictureIndex, which the map, page and
 * property views then read. Settings are kept in one file as a fixed byte block followed by the
 * start URL.
 */
package com.ixronix.gpscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主処理制御クラス
 */
public class GPSMain {
    private static final String MAP_TITLE         = "Google Map[";
    private static final String HELP_TITLE        = "GPScanner操作ドキュメント";
    private static final String HELP_URL          = "http://www.gpscanner.example/android/index.html";
    /**
     * Target thumbnail box in pixels; AddThumbnail uses it to choose the decode sample size.
     */
    private static final int THUMBNAIL_W          = 80;
    private static final int THUMBNAIL_H          = 80;
    private static final String DEF_INIT_URL      = "http://www.gpscanner.example/sample/";
    private static final int DEF_HIERARCH_LEVEL   = 2;
    private static final boolean DEF_HIERARCH_CHECK = true;
    private static final boolean DEF_SUB_URL      = false;
    private static final boolean DEF_HTML_LINK    = false;
    private static final boolean DEF_IGNORE_ERROR = false;
    private static final boolean DEF_SEMICOLON    = false;
    private static final int DEF_MAP_ZOOM         = 10;
    private static final boolean DEF_STREET_VIEW  = false;
    
    /**
     * Subfolder of m_RootDir where SavePicture writes copies with the GPS data removed.
     */
    protected static final String SAVE_FOLDER     = "/save";
    private static final String GPSCANNER_FOLDER  = "/gpscanner";
    private static final String TEMP_FOLDER       = "/tmp";
    private static final String INI_FILENAME      = "gpscanner.dat";
    private static final String TEMP_MAP_FILE     = "gps_map.html";
    /**
     * Intent extra keys read by the launched WebViewActivity for its title and the page to load.
     */
    public static final String EXTRA_REQUEST_TITLE = "request_title";
    public static final String EXTRA_REQUEST_URL = "request_url";

    /**
     * The order matches the seven-slot exif_data array in SetProperty, so slot i of the EXIF
     * result is shown in the view with id exif_text_id[i].
     */
    private static final int[] exif_text_id       = { R.id.textDateTime, R.id.textTitle, R.id.textMaker, R.id.textModel,
                                    R.id.textSoftware, R.id.textArtist, R.id.textCopyright };
    
    /**
     * Byte offsets of each setting within the PARAMETER_SIZE block that starts the settings file;
     * slots 9 to 15 are read and written but not used here.
     */
    protected static final int PARAM_COUNT           = 0;
    protected static final int PARAM_HIERARCH_CHECK  = 1;
    protected static final int PARAM_HIERARCH_LEVEL  = 2;
    protected static final int PARAM_HTML_LINK       = 3;
    protected static final int PARAM_SUB_URL         = 4;
    protected static final int PARAM_IGNORE_ERROR    = 5;
    protected static final int PARAM_SEMICOLON       = 6;
    protected static final int PARAM_MAP_ZOOM        = 7;
    protected static final int PARAM_STREET_VIEW     = 8;
    protected static final int PARAMETER_SIZE        = 16;
    
    // リクエストコード
    protected static final int REQUEST_URL_VIEW      = 1;
    protected static final int REQUEST_MAP_VIEW      = 2;
    protected static final int REQUEST_PAGE_VIEW     = 3;
    protected static final int REQUEST_PROPERTY      = 4;
    protected static final int REQUEST_PARAMETER     = 5;
    protected static final int REQUEST_HELP_INFO     = 6;
    
    /**
     * Owning activity; the constructor casts the passed Context, so it must be a MainActivity.
     */
    protected MainActivity mParent;
    protected Gallery m_Gallery;
    protected GPSWeb mGPSWeb;
    
    protected ProgressDialog m_Progress = null;
    /**
     * These Handlers are created in DoFindPicture with no looper argument, so they bind to the
     * calling (UI) thread and messages sent from the search thread run there.
     */
    protected Handler mStatusMessage = null;
    protected Handler mDialogWait = null;
    private Handler mDoneMessage = null;
    /**
     * Search start URL, copied from the edit box before the worker thread starts so that thread
     * does not read the view's text.
     */
    private String target_url;

    protected TextView m_StatusText;
    protected String m_CurrentPage;
    protected String m_ErrorMessage;
    protected boolean m_DoFind;
    protected int m_ErrorWait;
    
    /**
     * Index of the selected picture in m_PictureList, or -1 when nothing is selected.
     */
    protected int m_PictureIndex;
    protected int m_ListSize;
    
    protected ImageView m_ImageView;
    /**
     * Parallel lists: for picture i, m_PictureList holds its path or URL, m_PageIndex holds the
     * index of its page in m_PageList, and m_Thumbnails holds its thumbnail bitmap.
     */
    protected List<String> m_PictureList;
    protected List<String> m_PageList;
    protected List<String> m_CheckedList;
    protected List<Integer> m_PageIndex;
    protected List<Bitmap> m_Thumbnails;

    protected String m_RootDir;
    protected String m_TempDir;
    
    protected boolean m_CheckHtmlLink;
    protected boolean m_IgnoreLinkError;
    protected boolean m_CheckSemicolon;
    protected boolean m_CheckSubURL;
    protected int m_HierarchLevel;
    
    protected int m_MapZoomRatio;
    protected boolean m_MapStreetView;

    /**
     * Request code of the activity most recently launched for a result.
     */
    protected int m_RequestActivity;
    
    /**
     * コンストラクタ
     * @param parent	親アクティビティ
     */
    protected GPSMain(Context parent) {
        // m_RootDir must be set before LoadParameters runs, because GetParameters reads the
        // settings file from that folder; the views are looked up first because the later steps
        // use them.
        mParent = (MainActivity)parent;
        mGPSWeb = new GPSWeb(this);
        m_PictureList = new ArrayList<String>();
        m_PageList = new ArrayList<String>();
        m_CheckedList = new ArrayList<String>();
        m_PageIndex = new ArrayList<Integer>();
        m_Thumbnails = new ArrayList<Bitmap>();
        m_ImageView = (ImageView)mParent.findViewById(R.id.imagePicture);
        m_StatusText = (TextView)mParent.findViewById(R.id.textStatus);

        CreateGallery();
        // Both folders are created up front so later writes of settings, temp pictures and the map
        // page have somewhere to go.
        m_RootDir = Environment.getExternalStorageDirectory().getPath() + GPSCANNER_FOLDER;
        File root = new File(m_RootDir);
        if(!root.exists())
            root.mkdirs();
        m_TempDir = m_RootDir + TEMP_FOLDER;
        File temp = new File(m_TempDir);
        if(!temp.exists())
            temp.mkdirs();
        
        LoadParameters(true);

        // No picture is selected yet, so the buttons that need a selection stay in their current
        // state until UpdatePicture is first called.
        m_PictureIndex = -1;
    }
     
    /**
     * メイン解放処理
     */
    protected void ReleaseMain() {
        // Deletes each downloaded temp picture and the generated map page.
        ReleasePictureList();
        File temp_map = new File(m_TempDir + "/" + TEMP_MAP_FILE);
        temp_map.delete();
    }

    /**
     * パラメータの取得処理
     */
    protected void LoadParameters(boolean set_url) {
        // Fills the byte block and start URL from the settings file, or from the defaults when
        // reading fails, then copies them into the UI and fields; set_url false leaves the URL box
        // unchanged. Flags count as true only when their byte is exactly 1.
        byte[] params = new byte[PARAMETER_SIZE];
        String init_url = GetParameters(params, false);
        if(set_url)
            ((EditText)mParent.findViewById(R.id.editURL)).setText(init_url);
        ((CheckBox)mParent.findViewById(R.id.checkHierarch)).setChecked((params[PARAM_HIERARCH_CHECK] == 1));
        // Level and zoom are single signed bytes, so they can only hold values from -128 to 127.
        m_HierarchLevel = params[PARAM_HIERARCH_LEVEL];
        m_CheckHtmlLink = (params[PARAM_HTML_LINK] == 1);
        m_CheckSubURL = (params[PARAM_SUB_URL] == 1);
        m_IgnoreLinkError = (params[PARAM_IGNORE_ERROR] == 1);
        m_CheckSemicolon = (params[PARAM_SEMICOLON] == 1);
        m_MapZoomRatio = params[PARAM_MAP_ZOOM];
        m_MapStreetView = (params[PARAM_STREET_VIEW] == 1);
    }
    
    /**
     * ギャラリーの作成
     */
    protected void CreateGallery() {
        m_Gallery = (Gallery)mParent.findViewById(R.id.galleryThum);
        m_Gallery.setSpacing(16);
        m_Gallery.setOnItemClickListener(mParent);
    }
    
    /**
     * URL画面に移動
     */
    protected void ViewURL() {
        EditText edittext = (EditText)mParent.findViewById(R.id.editURL);
        String target_url = GetURLText(edittext);
        Intent serverIntent = new Intent(mParent, WebViewActivity.class);
        serverIntent.putExtra(EXTRA_REQUEST_TITLE, target_url);
        if(!mGPSWeb.CheckURL(target_url))
            target_url = "file://" + target_url;
        serverIntent.putExtra(EXTRA_REQUEST_URL, target_url);
        m_RequestActivity = REQUEST_URL_VIEW;
        mParent.startActivityForResult(serverIntent, REQUEST_URL_VIEW);
    }
    
    /**
     * 位置表示画面に移動
     */
    protected void ViewPosition() {
        // Needs a selected picture, because m_PictureList.get(-1) throws. For a remote picture,
        // the local temp copy at the same index is read.
        String src_path = m_PictureList.get(m_PictureIndex);
        if(mGPSWeb.CheckURL(src_path))
            src_path = mGPSWeb.GetTempPicturePath(m_PictureIndex);
        if(mGPSWeb.GetExifData(src_path, null)) {
            String map_path = m_TempDir + "/" + TEMP_MAP_FILE;
            // Converts degrees, minutes and seconds to decimal degrees, for example 35, 41, 22.2
            // gives 35 + 0.68333 + 0.00617 = 35.6895; southern latitudes and western longitudes
            // are negated.
            double latitude = mGPSWeb.mGPSExif.gps_latitude[0] + mGPSWeb.mGPSExif.gps_latitude[1] / 60.0 + mGPSWeb.mGPSExif.gps_latitude[2] / 3600.0;
            if(mGPSWeb.mGPSExif.gps_latitude_ref == 'S')
                latitude *= -1.0;
            double longitude = mGPSWeb.mGPSExif.gps_longitude[0] + mGPSWeb.mGPSExif.gps_longitude[1] / 60.0 + mGPSWeb.mGPSExif.gps_longitude[2] / 3600.0;
            if(mGPSWeb.mGPSExif.gps_longitude_ref == 'W')
                longitude *= -1.0;
            // The map page is written to a fixed temp file, so each call overwrites the previous
            // map, and the saved zoom and street-view settings are passed along.
            if(mGPSWeb.CreateMapHtml(map_path, latitude, longitude, m_MapZoomRatio, m_MapStreetView)) {
                Intent serverIntent = new Intent(mParent, WebViewActivity.class);
                serverIntent.putExtra(EXTRA_REQUEST_TITLE, MAP_TITLE + m_PictureList.get(m_PictureIndex) + "]");
                serverIntent.putExtra(EXTRA_REQUEST_URL, "file://" + map_path);
                m_RequestActivity = REQUEST_MAP_VIEW;
                mParent.startActivityForResult(serverIntent, REQUEST_MAP_VIEW);
            }
            else {
                MainActivity.mDialog.show(mParent, 0, "MAP情報の作成に失敗しました。");
            }
        }
        else {
            MainActivity.mDialog.show(mParent, 0, "GPS情報の取得に失敗しました。");
        }
    }

    /**
     * 元ページ表示画面に移動
     */
    protected void ViewPage() {
        String target_url = m_PageList.get(m_PageIndex.get(m_PictureIndex));
        Intent serverIntent = new Intent(mParent, WebViewActivity.class);
        serverIntent.putExtra(EXTRA_REQUEST_TITLE, target_url);
        if(!mGPSWeb.CheckURL(target_url))
            target_url = "file://" + target_url;
        serverIntent.putExtra(EXTRA_REQUEST_URL, target_url);
        m_RequestActivity = REQUEST_PAGE_VIEW;
        mParent.startActivityForResult(serverIntent, REQUEST_PAGE_VIEW);
    }

    /**
     * プロパティ画面の表示
     */
    protected void ViewProperty() {
        Intent serverIntent = new Intent(mParent, PropertyActivity.class);
        m_RequestActivity = REQUEST_PROPERTY;
        mParent.startActivityForResult(serverIntent, REQUEST_PROPERTY);
    }
    
    /**
     * ヘルプ情報の表示
     */
    protected void ViewHelp() {
        Intent serverIntent = new Intent(mParent, WebViewActivity.class);
        serverIntent.putExtra(EXTRA_REQUEST_TITLE, HELP_TITLE);
        serverIntent.putExtra(EXTRA_REQUEST_URL, HELP_URL);
        m_RequestActivity = REQUEST_HELP_INFO;
        mParent.startActivityForResult(serverIntent, REQUEST_HELP_INFO);
    }

    /**
     * パラメータ設定
     */
    protected void DefineParameter() {
        Intent serverIntent = new Intent(mParent, ParameterActivity.class);
        m_RequestActivity = REQUEST_PARAMETER;
        mParent.startActivityForResult(serverIntent, REQUEST_PARAMETER);
    }
    
    /**
     * プロパティ設定処理
     */
    protected void SetProperty(PropertyActivity activity) {
        // Seven empty strings, one per exif_text_id entry; GetExifData fills them, and any slot it
        // leaves empty shows as blank text.
        String[] exif_data = { "", "", "", "", "", "", "" };
        String target_path = m_PictureList.get(m_PictureIndex);
        TextView textview = (TextView)activity.findViewById(R.id.textPicture);
        textview.setText(target_path);
        textview = (TextView)activity.findViewById(R.id.textPage);
        textview.setText(m_PageList.get(m_PageIndex.get(m_PictureIndex)));
        
        // The picture and page views show the original path or URL, but EXIF is read from the
        // local temp copy when the picture is remote.
        if(mGPSWeb.CheckURL(target_path))
            target_path = mGPSWeb.GetTempPicturePath(m_PictureIndex);
        boolean gps_exist = mGPSWeb.GetExifData(target_path, exif_data);

        for(int i = 0; i < exif_text_id.length; ++i) {
            textview = (TextView)activity.findViewById(exif_text_id[i]);
            textview.setText(exif_data[i]);
        }
        
        if(gps_exist) {
            // Example: latitude 35, 41, 22.2 with ref N gives the text 北緯 35度 41分 22.200000秒
            // followed by 35.689500(N) on a second line; degrees and minutes are truncated to int.
            String text = String.format("%s緯 %d度 %d分 %f秒",
                                        (mGPSWeb.mGPSExif.gps_latitude_ref == 'S') ? "南" : "北",
                                        (int)mGPSWeb.mGPSExif.gps_latitude[0], (int)mGPSWeb.mGPSExif.gps_latitude[1], mGPSWeb.mGPSExif.gps_latitude[2]);
            double pos = mGPSWeb.mGPSExif.gps_latitude[0] + mGPSWeb.mGPSExif.gps_latitude[1] / 60.0 + mGPSWeb.mGPSExif.gps_latitude[2] / 3600.0;
            text += "\n" + String.format("%f(%c)", pos, mGPSWeb.mGPSExif.gps_latitude_ref);
            textview = (TextView)activity.findViewById(R.id.textLatitude);
            textview.setText(text);
                                        
            text =  String.format("%s経 %d度 %d分 %f秒",
                                  (mGPSWeb.mGPSExif.gps_longitude_ref == 'W') ? "西" : "東",
                                  (int)mGPSWeb.mGPSExif.gps_longitude[0], (int)mGPSWeb.mGPSExif.gps_longitude[1], mGPSWeb.mGPSExif.gps_longitude[2]);
            pos = mGPSWeb.mGPSExif.gps_longitude[0] + mGPSWeb.mGPSExif.gps_longitude[1] / 60.0 + mGPSWeb.mGPSExif.gps_longitude[2] / 3600.0;
            text += "\n" + String.format("%f(%c)", pos, mGPSWeb.mGPSExif.gps_longitude_ref);
            textview = (TextView)activity.findViewById(R.id.textLongitude);
            textview.setText(text);

            // Altitude is truncated to whole metres, so 12.9 shows as 12m.
            text = String.format("%dm", (int)mGPSWeb.mGPSExif.gps_altitude);
            textview = (TextView)activity.findViewById(R.id.textAltitude);
            textview.setText(text);
        }
    }
    
    /**
     * GPS情報を削除した画像の保存
     */
    protected void SavePicture() {
        // status_count is the position in m_PictureList, which GetTempPicturePath needs to find a
        // remote picture's temp copy; picture_count counts only those that RemoveGPSData reports
        // as saved.
        int status_count = 0;
        int picture_count = 0;
        String save_path = m_RootDir + SAVE_FOLDER;
        File save_dir = new File(save_path);
        if(!save_dir.exists())
            save_dir.mkdirs();
        for(String src_path : m_PictureList) {
            String dest_path = save_path + "/";
            int p = src_path.lastIndexOf('/');
            if(p != -1) {
                dest_path += src_path.substring(p + 1);
            }
            else {
                p = src_path.lastIndexOf('\\');
                if(p != -1)
                    dest_path += src_path.substring(p + 1);
                else
                    dest_path += src_path;
            }
            String temp_path;
            if(mGPSWeb.CheckURL(src_path))
                temp_path = mGPSWeb.GetTempPicturePath(status_count);
            else
                temp_path = src_path;
            if(mGPSWeb.RemoveGPSData(temp_path, dest_path))
                picture_count++;
            status_count++;
        }
        MainActivity.mDialog.show(mParent, 0, "GPS情報を削除したJPEGファイルを\n" + save_path + "\nフォルダーに" + String.valueOf(picture_count) + "画像保存しました。");
    }
    
    /**
     * GPS情報を含む画像の検索
     */
    protected void DoFindPicture() {
        // Runs on the UI thread: it clears old results, disables the selection buttons, shows a
        // progress dialog, creates the three Handlers and then starts the worker thread. The
        // Handlers must exist before the thread starts so the thread can post to them.
        mParent.hideKeyboard();
        
        m_ErrorMessage = null;
        final EditText editText = (EditText)mParent.findViewById(R.id.editURL);
        target_url = GetURLText(editText);
        ReleasePictureList();
        UpdateButtonStatus(false);
        m_PictureIndex = -1;
        m_DoFind = true;
        m_Progress = new ProgressDialog(mParent, R.style.transparent);
        m_Progress.setTitle("GPS画像検索中");
        m_Progress.setMessage("しばらくお待ちください.");
        m_Progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_Progress.show();
        mDoneMessage = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // Runs on the UI thread after the worker finishes; the adapter reads the lists and
                // thumbnails that the worker filled. The save button is enabled only when at least
                // one picture was found.
                m_Gallery.setAdapter(new GalleryImageAdapter());
                String message = "";
                if(m_PictureList.size() > 0) {
                    message = "GPSデータが登録されているJPEGファイルが" + String.valueOf(m_PictureList.size()) + "画像検出されました。";
                    mParent.findViewById(R.id.buttonSave).setEnabled(true);
                }
                else {
                    // With no pictures found, a recorded error message takes precedence over the
                    // plain "not found" text.
                    if(m_ErrorMessage != null) {
                        message = "検索エラー:" + m_ErrorMessage + "\n";
                    }
                    else {
                        message += "GPSデータが登録されているJPEGファイルは見つかりませんでした。";
                    }
                }
                MainActivity.mDialog.show(mParent, 0, message);
            }
        };
        
        mStatusMessage = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                m_StatusText.setText(m_CurrentPage);
            }
        };
        
        mDialogWait = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // Shows the stop-search confirmation (dialog type 1) only while a search is
                // active, and adds the current page and the error text when they are present.
                if(m_DoFind) {
                    String message = "";
                    if((m_CurrentPage != null) && (!m_CurrentPage.isEmpty())) {
                        message = m_CurrentPage + "\nの処理中にエラーが起こりました。\n";
                        if((m_ErrorMessage != null) && (!m_ErrorMessage.isEmpty())) {
                            message += m_ErrorMessage + "\n";
                        }
                    }
                    message += "処理を中断しますか？";
                    if(m_PictureList.size() > 0)
                        message += "\nこれまでの検索結果は参照する事ができます。";
                    MainActivity.mDialog.show(mParent, 1, message);
                }
            }
        };
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A URL with no dot, or whose extension is neither .jpg nor .jpeg (checked
                // case-insensitively), is treated as an HTML page; otherwise it is analysed as a
                // single JPEG.
                int p = target_url.lastIndexOf('.');
                if((p == -1) || (!target_url.substring(p).equalsIgnoreCase(".jpg")) && (!target_url.substring(p).equalsIgnoreCase(".jpeg"))) {
                    int[] search_count = new int[2];
                    // CountHtml fills search_count with two totals; a result of 0 or less skips
                    // the analysis, which then ends with no pictures.
                    int link_count = mGPSWeb.CountHtml(target_url, search_count);
                    if(link_count > 0) {
                        int total_link = 0;
                        int hierarch = 0;
                        if(((CheckBox)mParent.findViewById(R.id.checkHierarch)).isChecked()) {
                            hierarch = m_HierarchLevel;
                        }
                        // When the hierarchy box is checked and the level is above 0, the progress
                        // maximum is search_count[1] + 1; otherwise it is search_count[0]. For
                        // example, an unchecked box sets the maximum to search_count[0].
                        if(hierarch > 0)
                            total_link = search_count[1] + 1;
                        else
                            total_link = search_count[0];
                        m_Progress.setMax(total_link);
                        mGPSWeb.AnalizeHtml(target_url, hierarch, 1, total_link);
                    }
                    m_DoFind = false; // 中断確認ダイアログの表示を止める
                }
                else {
                    mGPSWeb.AnalizeJpeg(target_url);
                }
                // The dialog is dismissed before the done message is sent, so the result dialog is
                // not shown under the progress bar.
                if(m_Progress != null)
                    m_Progress.dismiss();
                mDoneMessage.sendMessage(new Message());
            }
        }).start();
    }

    /**
     * 画像からサムネイルを作成してリストに登録
     */
    protected void AddThumbnail(String filePath) {
        // The first decode only reads the image size; the sample size is the larger of the two
        // rounded-up ratios to 80. For example, 640x480 gives max(8, 6) = 8 and 650x480 gives
        // max(9, 6) = 9, though the decoder may round this down to a power of two.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int w, h;
        w = width / THUMBNAIL_W;
        if((width % THUMBNAIL_W) > 0) w++;
        h = height / THUMBNAIL_H;
        if((height % THUMBNAIL_H) > 0) h++;
        options.inSampleSize = Math.max(w, h);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // A null result from a failed decode is also added, which keeps the thumbnails aligned
        // with m_PictureList by index.
        m_Thumbnails.add(bitmap);
    }
    
    /**
     * 画像リストの解放
     */
    protected void ReleasePictureList() {
        // Temp files are deleted by index before the lists are cleared, because their count comes
        // from m_PictureList.size().
        for(int i = 0; i < m_PictureList.size(); ++i) {
        	String temp_path = mGPSWeb.GetTempPicturePath(i);
        	File temp_file = new File(temp_path);
        	temp_file.delete();
        }
        m_Thumbnails.clear();
        m_PictureList.clear();
        m_PageList.clear();
        m_CheckedList.clear();
        m_PageIndex.clear();
    }

    /**
     * 画像の表示・更新処理
     */
    protected void UpdatePicture(int index) {
        // The first selection after a search enables the map, page and property buttons, which
        // DoFindPicture disabled.
        if(m_PictureIndex == -1) {
            UpdateButtonStatus(true);
        }
        m_PictureIndex = index;
        String filePath = m_PictureList.get(m_PictureIndex);
        if(mGPSWeb.CheckURL(filePath))
            filePath = mGPSWeb.GetTempPicturePath(m_PictureIndex);
        // The full image is decoded at full size; if decoding fails, the previous image stays on
        // screen.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if(bitmap != null)
            m_ImageView.setImageBitmap(bitmap);
    }

    /**
     * URLテキストの取得
     */
    protected String GetURLText(EditText edittext) {
        String url = edittext.getText().toString();
        int p = url.indexOf(' ');
        while(p != -1) {
            url = url.replaceAll(" ", "");
            p = url.indexOf(' ');
        }
        return url;
    }

    /**
     * ボタンの状態更新
     */
    protected void UpdateButtonStatus(boolean enable) {
        // These three buttons all need a selected picture, because each of their actions reads
        // m_PictureIndex.
        mParent.findViewById(R.id.buttonPosition).setEnabled(enable);
        mParent.findViewById(R.id.buttonPage).setEnabled(enable);
        mParent.findViewById(R.id.buttonProperty).setEnabled(enable);
    }

    /**
     * パラメータの取得
     */
    protected String GetParameters(byte[] params, boolean use_default) {
        String init_url;
        try
        {
            // File layout: the first PARAMETER_SIZE bytes are the settings block, and every
            // remaining byte is the start URL, decoded with the platform default charset.
            FileInputStream fis = new FileInputStream(new File(use_default ? "dummy" : (m_RootDir + "/" + INI_FILENAME)));
            fis.read(params);
            int length = fis.available();
            byte[] temp = new byte[length];
            fis.read(temp);
            init_url = new String(temp);
            fis.close();
        }
        catch(IOException e)
        {
            // Any IOException, including a missing file, replaces the URL and every used slot with
            // the defaults. Slot PARAM_SUB_URL is not set here, so it keeps the value already in
            // params.
            init_url = DEF_INIT_URL;
            params[PARAM_COUNT] = 0;
            params[PARAM_HIERARCH_CHECK] = (byte)(DEF_HIERARCH_CHECK ? 1 : 0);
            params[PARAM_HIERARCH_LEVEL] = DEF_HIERARCH_LEVEL;
            params[PARAM_HTML_LINK] = (byte)(DEF_HTML_LINK ? 1 : 0);
            params[PARAM_IGNORE_ERROR] = (byte)(DEF_IGNORE_ERROR ? 1 : 0);
            params[PARAM_SEMICOLON] = (byte)(DEF_SEMICOLON ? 1 : 0);
            params[PARAM_MAP_ZOOM] = DEF_MAP_ZOOM;
            params[PARAM_STREET_VIEW] = (byte)(DEF_STREET_VIEW ? 1 : 0);
        }
        return init_url;
    }

    /**
     * パラメータの保存
     */
    protected boolean SetParameters(byte[] params, String init_url) {
        boolean ret = false;
        try
        {
            // Writes the format that GetParameters reads: the byte block first, then the URL bytes
            // with no separator or length field. The file is closed even when a write fails.
            FileOutputStream fos = new FileOutputStream(new File(m_RootDir + "/" + INI_FILENAME));
            try
            {
                fos.write(params);
                fos.write(init_url.getBytes());
            }
            finally
            {
                fos.close();
            }
            // ret becomes true only if opening, both writes and closing all succeed; any
            // IOException leaves it false.
            ret = true;
        }
        catch(IOException e)
        {
        }
        return ret;
    }

    /**
     * ギャラリーアダプタークラス
     */
    protected class GalleryImageAdapter extends BaseAdapter {
        /**
         * One gallery item per found picture; each item's id and object are just its position.
         */
        @Override
        public int getCount() {
            return m_PictureList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageview;
            // A new ImageView is given the thumbnail at that position; a recycled view is returned
            // as it is.
            if(convertView == null) {
                imageview = new ImageView(mParent);
                imageview.setImageBitmap(m_Thumbnails.get(position));
            }
            else {
                imageview = (ImageView)convertView;
            }
            return imageview;
        }
    }
}
