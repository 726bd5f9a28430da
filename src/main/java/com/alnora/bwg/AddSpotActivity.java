/*
 * Lets the user enter a title, description and type for a new spot, attach audio recordings,
 * photos and videos kept in a temp folder, and save them. On save, a worker thread copies the
 * media into a folder named by the title. It then writes an encrypted brief and an index XML into
 * a new numbered spot folder, moves the media into shared image, audio and video folders, sets the
 * spot's coordinates and rewrites the user spot file. The list of file paths is shared by the
 * adapter, the result callbacks and the save steps. The worker reports back through the
 * main-thread handler, and the bStop flag links the progress dialog, the GPS loop and the end
 * dialog.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.service.DebugService;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AddSpotActivity extends Activity {

    private static final String TAG = "AddSpotActivity";

    private boolean bDebug = true;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * RECORD_RETURN is the result code the recorder screen must return for its file to be
     * accepted.
     */
    public static final int RECORD_REQUEST = 5880;
    public static final int RECORD_RETURN = 5881;
    public static final int CAMERA_REQUEST = 5882;
    public static final int VIDEO_REQUEST = 5883;
    public static final int TEXT_REQUEST = 5884;
    public static final int TEXT_RETURN = 5885;
    /**
     * Message codes for handler, which also treats 0 as a request to redraw the media list.
     */
    public static final int SHOW_PROGRESS = 5886;
    public static final int HIDE_PROGRESS = 5887;
    public static final int SHOW_TIP = 5888;
    private Button btnRecord;
    private Button btnCamera;
    private Button btnVideo;
    private Button btnSaveGps;
    private Button btnCopyGps;

    private ListView listView;

    /**
     * The GPS sampling thread; startGPSLocation joins it, so the save worker waits until sampling
     * ends.
     */
    private Thread thread;

    private MyAdapter myAdapter;

    /**
     * One map per attached media file, each holding only the key "txt" mapped to the file's
     * absolute path. The list position is the row position used by browse and delete, and the
     * path's extension decides the row icon, the viewer opened and the folder the file is moved
     * to.
     */
    private ArrayList<HashMap<String, Object>> list;

    private MarkerManager markerManager;
    /**
     * Numbered spot folder created by saveFile; startGPSLocation and copyGPSLocation take its last
     * path segment as the spot's folder name, so it must be set before either runs.
     */
    private String mSpotSubFolder;
    /**
     * Temp path handed to the camera as its output, and the final path it is renamed to once the
     * camera returns OK; both are set anew by every camera button press.
     */
    private String strCurCameraFile;
    private String strCurCameraFileDest;

    /**
     * Filled only by setCurrentSpot; the save paths build their own SpotPlace objects.
     */
    private SpotPlace spot = new SpotPlace();
    private EditText edtTitle;
    private EditText edtDesc;
    private Spinner spinner;
    private MyOnItemSelectedListener myOnItemSelectedListener;
    private ArrayAdapter adapter;

    private ProgressDialog waitDialog = null;
    /**
     * Created in onCreate on the main thread, so worker threads use it to change the list view,
     * the dialog and toasts.
     */
    private Handler handler;
    /**
     * Set by the progress dialog's cancel button, or when no location provider is on, and polled
     * by the GPS sampling loop. When it is true the sampled spot is not saved.
     */
    private boolean bStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.add_spot);

        // Spinner dialog shown while GPS fixes are sampled; each SHOW_TIP replaces its message.
        // Its cancel button only raises bStop, and the sampling loop notices that on its next
        // pass, at most about a second later.
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(getResources().getText(R.string.txt_gps_recording));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setCancelable(true);
        waitDialog.setButton(getResources().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	            	  bStop = true;
	              }
	        });

        list = new ArrayList<HashMap<String, Object>>();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 0:
                        // Redraws the media list after an entry is added or removed.
                        myAdapter.notifyDataSetChanged();
                        break;
                    case SHOW_PROGRESS:
                        waitDialog.show();
                        break;
                    case HIDE_PROGRESS:
                        waitDialog.dismiss();
                        // When sampling finished without cancel, the confirm dialog appears and
                        // then closes the screen, unless the screen was left meanwhile. A cancelled
                        // run only shows a toast.
                        if (!bStop) {
                            if (!isFinishing()) endShow();
                        } else Toast.makeText(AddSpotActivity.this,getResources().getString(R.string.tip_cancel), Toast.LENGTH_SHORT).show();
                        break;

                    case SHOW_TIP:
                        // obj carries the progress text built by the sampling thread, such as "3 /
                        // 10" followed by name, lon and lat lines.
                        String strTxt = (String)msg.obj;
                        waitDialog.setMessage(strTxt);
                        break;
                    default:
                        break;
                }
            }
        };

        initView();

        // Clears the temp folder each time the screen is created, so the media list, which starts
        // empty, never points at files from an earlier visit.
        try {
            FileUtil.delAllFile(DefinitionAdv.SUMMERPALACE_TEMP_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the form fields, the type spinner, the three capture buttons, the two save buttons and
     * the media list. The spinner position plus one later becomes the spot's type, so the order of
     * the add_spot_type array matters.
     */
    private void initView() {
        edtTitle = (EditText) findViewById(R.id.ev_tile);
        edtDesc = (EditText) findViewById(R.id.ev_desc);

        spinner = (Spinner) findViewById(R.id.spinner);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.add_spot_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        myOnItemSelectedListener = new MyOnItemSelectedListener();
        spinner.setOnItemSelectedListener(myOnItemSelectedListener);


        btnRecord = (Button) findViewById(R.id.btn_record);
        btnCamera = (Button) findViewById(R.id.btn_camera);
        btnVideo = (Button) findViewById(R.id.btn_video);

        btnRecord.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Intent localIntent = new Intent(AddSpotActivity.this, RecordActPage.class);
                startActivityForResult(localIntent, RECORD_REQUEST);
            }
        });
        btnCamera.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // A random number from 0 to 999999 gives a name such as B123456.jpg in the temp
                // folder. The camera writes to that name plus .tmp, and onActivityResult renames
                // it to the .jpg name only after a RESULT_OK return.
                int iRan = (int) (Math.random() * 1000000);
                strCurCameraFileDest = DefinitionAdv.SUMMERPALACE_TEMP_PATH + "B" + iRan + ".jpg";
                strCurCameraFile = strCurCameraFileDest + ".tmp";
                File file = new File(strCurCameraFile);
                // The temp folder is created if absent so the camera has somewhere to write the
                // picture.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                Uri outUri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        });
        btnVideo.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // No output location is given, so the video is stored where the camera app
                // chooses, and onActivityResult finds its path through the returned content URI.
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                startActivityForResult(intent, VIDEO_REQUEST);
            }
        });
        btnSaveGps = (Button) findViewById(R.id.btn_save_gps);
        btnSaveGps.setTextSize(DefinitionAdv.iFontSmallButton);
        btnSaveGps.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // An empty title stops the save with a notice; an empty description is filled with
                // the title, so the brief file always has text.
                if (edtTitle.getText().toString().length() > 0) {
                    if (edtDesc.getText().toString().length() <= 0)
                        edtDesc.setText(edtTitle.getText());
                } else {
                    (new AlertDialog.Builder(
                            AddSpotActivity.this)).setTitle(getResources().getString(R.string.txt_dialog_title)).setMessage(
                            getResources().getString(R.string.tip_nullFields)).setIcon(R.drawable.icon_tiny).setPositiveButton(getResources().getString(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();

                    return;
                }

                // The title is compared with every marker's place name, ignoring case; for example
                // "Lake" matches an existing "lake". A match clears the title and shows a notice
                // instead of saving.
                boolean bRepeated = false;
                for (int i = 0; i < MarkerManager.markers.size(); i++) {
                    MarkerManager.Marker marker = MarkerManager.markers.get(i);
                    if (marker.place.getName().equalsIgnoreCase(edtTitle.getText().toString())) {
                        bRepeated = true;
                        break;
                    }
                }

                if (bRepeated) {
                    edtTitle.setText("");
                    (new AlertDialog.Builder(
                            AddSpotActivity.this)).setTitle(getResources().getString(R.string.txt_dialog_title)).setMessage(
                            getResources().getString(R.string.tip_repeated_fields)).setIcon(R.drawable.icon_tiny).setPositiveButton(getResources().getString(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtTitle.setFocusable(true);
                                }
                            }).show();

                } else {
                    // Runs on a worker thread because saveFile may block in startGPSLocation for
                    // the whole sampling run. saveRawFile must come first: saveIndexXML inside
                    // saveFile moves the media out of the temp folder, and saveMediaFile copies
                    // from those temp paths. HIDE_PROGRESS is sent last, so the end dialog appears
                    // only after the spot is stored.
                    new Thread(new Runnable() {
                        public void run() {
                            saveRawFile();
                            saveFile(true);
                            handler.sendEmptyMessage(HIDE_PROGRESS);
                        }
                    }).start();
                }


            }
        });

        btnCopyGps = (Button) findViewById(R.id.btn_save_copy);
        btnCopyGps.setTextSize(DefinitionAdv.iFontSmallButton);
        // Same checks as the GPS save, but saveFile(false) places the spot at the average of the
        // existing markers instead of sampling GPS, so no progress dialog is shown first.
        btnCopyGps.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                if (edtTitle.getText().toString().length() > 0) {
                    if (edtDesc.getText().toString().length() <= 0)
                        edtDesc.setText(edtTitle.getText());
                } else {
                    (new AlertDialog.Builder(
                            AddSpotActivity.this)).setTitle(getResources().getString(R.string.txt_dialog_title)).setMessage(
                            getResources().getString(R.string.tip_nullFields)).setIcon(R.drawable.icon_tiny).setPositiveButton(getResources().getString(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                    return;
                }

                boolean bRepeated = false;
                for (int i = 0; i < MarkerManager.markers.size(); i++) {
                    MarkerManager.Marker marker = MarkerManager.markers.get(i);
                    if (marker.place.getName().equalsIgnoreCase(edtTitle.getText().toString())) {
                        bRepeated = true;
                        break;
                    }
                }

                if (bRepeated) {
                    edtTitle.setText("");
                    (new AlertDialog.Builder(
                            AddSpotActivity.this)).setTitle(getResources().getString(R.string.txt_dialog_title)).setMessage(
                            getResources().getString(R.string.tip_repeated_fields)).setIcon(R.drawable.icon_tiny).setPositiveButton(getResources().getString(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtTitle.setFocusable(true);
                                }
                            }).show();
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            saveRawFile();
                            saveFile(false);
                            handler.sendEmptyMessage(HIDE_PROGRESS);
                        }
                    }).start();
                }
            }
        });

        listView = (ListView) findViewById(R.id.list);
        myAdapter = new MyAdapter(this);
        listView.setAdapter(myAdapter);
        // A tap opens the entry and a long press asks to delete it; each row's own buttons call
        // the same two methods.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				browserFile(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteFile(position);
                return true;
            }
        });
    }

    /**
     * Sets the list's height to the sum of every row's measured height plus one divider between
     * each pair of rows. For example, three 60 px rows with a 2 px divider give 60*3 + 2*2 = 184
     * px. Each row is built fresh through getView and measured unconstrained with measure(0, 0).
     */
    public void setListViewHeightBasedOnChildren(ListView listview) {
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listview);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight + (listview.getDividerHeight() * (listAdapter.getCount() - 1));
        listview.setLayoutParams(params);
    }

    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch adds one path to list and then posts message 0 to redraw; a path is added
        // only if its file exists once the child screen returns.
        switch (requestCode) {
            case RECORD_REQUEST:
                if (RECORD_RETURN == resultCode) {
                    // The recorder screen reports its output path in the extra "rec_file".
                    String strRecfile = data.getStringExtra("rec_file");
                    Log.i(TAG, "recfile=" + strRecfile);
                    File fRec = new File(strRecfile);
                    if(fRec.exists()) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("txt", strRecfile);
                        list.add(map);

                        handler.sendEmptyMessage(0);
                    }
                }
                break;
            case CAMERA_REQUEST:
                Log.i(TAG, "camera return: file=null1");
                if (RESULT_OK == resultCode) {
                    Log.i(TAG, "camera return: file=null2");
                    try {
                        if (strCurCameraFile == null) {
                            Log.i(TAG, "camera return: file=null");
                            break;
                        }
                        Log.i(TAG, "camera reutn: file=" + strCurCameraFile);

                        File imgFileDestTmp = new File(strCurCameraFile);
                        if (imgFileDestTmp == null) {
                            Log.i(TAG, "picture file is null");
                            break;
                        }
                        // The camera may return OK without writing the file, and then nothing is
                        // added. Otherwise the .tmp file is renamed to the .jpg name, and that
                        // name is what the list keeps.
                        if (imgFileDestTmp.exists()) {
                            File imgFileDest = new File(strCurCameraFileDest);
                            imgFileDestTmp.renameTo(imgFileDest);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("txt", strCurCameraFileDest);
                            list.add(map);

                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (resultCode == RESULT_CANCELED) {
                        Log.i(TAG, "camera result cancelled");
                        Toast.makeText(this, getResources().getString(R.string.txt_user_cancel), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case VIDEO_REQUEST:
                if (RESULT_OK == resultCode) {
                    try {
                        // The returned content URI is resolved to a file path through the DATA
                        // column of its first row.
                        Uri videoUri = data.getData();
                        Cursor cursor = getContentResolver().query(videoUri, null, null, null,
                                null);
                        if (cursor.moveToNext()) {
                            String strVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            Log.i(TAG, "src vedio=" + strVideoPath);
                            cursor.close();
                            File srcFile = new File(strVideoPath);
                            if (srcFile.exists()) {
                                // The video is moved, not copied, into the temp folder under a
                                // random B name with the .mp4 extension, so it leaves the place
                                // the camera app stored it.
                                int iRan = (int) (Math.random() * 1000000);
                                String strVideo = DefinitionAdv.SUMMERPALACE_TEMP_PATH + "B" + iRan + ".mp4";
                                File destfile = new File(strVideo);
                                if (!destfile.getParentFile().exists())
                                    destfile.getParentFile().mkdirs();
                                Log.i(TAG, "src=" + strVideoPath + ", dest=" + strVideo);
                                srcFile.renameTo(destfile);
                                Log.i(TAG, "rename");
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("txt", strVideo);
                                list.add(map);
                                Log.i(TAG, "VIDEO added");
                                handler.sendEmptyMessage(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (resultCode == RESULT_CANCELED) {
                        Log.i(TAG, "camera result cancelled");
                        Toast.makeText(this, getResources().getString(R.string.txt_user_cancel), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Shrinks a photo, rotates it by the angle from DebugService.getOrientation, writes it as a
     * JPEG to strDestFile and deletes the source.
     */
    private void convertImage(String strSrcFile, String strDestFile) {
        File imgFile = new File(strSrcFile);
        if (imgFile == null) {
            Log.i(TAG, "picture file is null");
            return;
        }
        File imgFileDest = new File(strDestFile);
        Log.i(TAG, "imgFile = " + imgFile.getAbsolutePath());
        Log.i(TAG, "imgFileDest = " + imgFileDest.getAbsolutePath());

        // The first pass reads only the size; the second decodes the pixels using the sample size
        // derived from the height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strSrcFile, options);
        options.inJustDecodeBounds = false;
        Log.i(TAG, "options.outHeigh = " + options.outHeight);
        Log.i(TAG, "options.outWidth = " + options.outWidth);

        // The height is divided by 800 and rounded down, raised to at least 1, then increased by
        // one. A 2448 px tall photo gives 3, then 4; a 600 px one gives 0, then 1, then 2. The
        // image is therefore always sampled down by at least a factor of two.
        int scale = (int) (options.outHeight / 800.0);
        if (scale <= 0) {
            scale = 1;
        }
        scale++;
        Log.i(TAG, "scale = " + scale);

        options.inSampleSize = scale;
        Bitmap bitmapOrg = BitmapFactory.decodeFile(strSrcFile, options);
        Log.i(TAG, "bitmapOrg = " + bitmapOrg.getWidth());
        Log.i(TAG, "bitmapOrg = " + bitmapOrg.getHeight());

        Matrix matrix = new Matrix();
        int iAngle = DebugService.getOrientation();
        Log.i(TAG, "iAngle = " + iAngle);
        matrix.postRotate(iAngle);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(),
                bitmapOrg.getHeight(), matrix, true);
        Log.i(TAG, "resizedBitmap = " + resizedBitmap.getWidth());
        Log.i(TAG, "resizedBitmap = " + resizedBitmap.getHeight());
        try {
            saveMyBitmap(strDestFile, resizedBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both bitmaps are recycled and the source deleted even when saving threw, because the
        // catch above only logs.
        bitmapOrg.recycle();
        resizedBitmap.recycle();
        FileUtil.delFile(strSrcFile);
    }


    /**
     * Creates the file if needed and writes the bitmap as a JPEG at quality 100, then flushes and
     * closes the stream; stream errors are logged, not thrown.
     */
    public void saveMyBitmap(String strFileDest, Bitmap bitmap) throws IOException {
        File f = new File(strFileDest);
        f.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Probes B1000, B1001 and so on under the spot root and creates the first folder that does not
     * exist. If B1000 and B1001 exist, the result is the B1002 path with a trailing slash. The
     * loop ends only on a free name.
     */
    protected String getNewValidFolder() {
        String strSpotRoot = DefinitionAdv.SUMMERPALACE_SPOT_PATH;
        String strCur = null;
        int i = 1000;
        while (true) {
            File fCurrent = new File(strSpotRoot + "B" + i + "/");
            if (!fCurrent.exists()) {
                fCurrent.mkdirs();
                strCur = strSpotRoot + "B" + i + "/";
                break;
            }
            i++;
        }
        return strCur;
    }

    /**
     * Loads the source scaled by OtherUtil.getBitmapFromLargeWidth to the given width and writes
     * it as a JPEG at quality 100, creating parent folders first. A null bitmap or any exception
     * ends the call silently, and the stream is closed in finally either way.
     */
    public static void doThumbnail(String strSrc, String strDest, int iSampleSize, int width, int height) {
        FileOutputStream fos = null;
        try {
            Bitmap bitmap = OtherUtil.getBitmapFromLargeWidth(strSrc, width);
            if (bitmap == null) return;

            File fDest = new File(strDest);
            if (!fDest.getParentFile().exists())
                fDest.getParentFile().mkdirs();

            fos = new FileOutputStream(fDest);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the spot folder and writes the description there through
     * FileHandler.saveEncryptFile, then the index XML. It then sets the position by GPS sampling
     * when bGPS is true, or from the markers' average when false. Runs on the save worker.
     */
    protected void saveFile(boolean bGPS) {
        mSpotSubFolder = getNewValidFolder();
        if (mSpotSubFolder == null) {
            Log.e(TAG, "cannot create new folder: " + mSpotSubFolder);
            return;
        } else {
            FileHandler.saveEncryptFile(mSpotSubFolder + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_FILE, edtDesc.getEditableText().
                    toString(), "UTF-8");
            saveIndexXML(mSpotSubFolder);
            if (bGPS)
                startGPSLocation();
            else
                copyGPSLocation();
        }
    }

    /**
     * Writes an unencrypted copy of the spot under the onsite path, in a folder named exactly
     * after the title: the description as the brief file plus a copy of each attached media file
     * under its own name.
     */
    protected void saveRawFile() {
        String strSpotRawFolder = DefinitionAdv.SUMMERPALACE_ONSITE_PATH + edtTitle.getEditableText().toString() +
                File.separator;
        Log.i(TAG, "item clicked!!! strSpotRawFolder = " + strSpotRawFolder);

        try {
            FileUtil.createFolders(strSpotRawFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileHandler.saveFile(strSpotRawFolder + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_FILE, edtDesc.getEditableText().
                toString(), "UTF-8");

        saveMediaFile(strSpotRawFolder);
    }

    /**
     * Copies each listed file by name into the folder; a failed copy is logged and the remaining
     * files are still copied.
     */
    private void saveMediaFile(String strSpotRawFolder) {
        for (int i = 0; i < list.size(); i++) {
            String strTxt = (String) list.get(i).get("txt");
            File fCurSrc = new File(strTxt);
            Log.v(TAG, "index = " + i + " fCurSrc.getAbsolutePath() = " + fCurSrc.getAbsolutePath());

            try {
                FileUtil.copyFile(fCurSrc.getAbsolutePath(), strSpotRawFolder + fCurSrc.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the index XML with the title and one section per media kind, and moves each matching
     * file from the temp folder into the image, audio or video folder under the spot root. The XML
     * is saved encrypted in the spot folder. Extensions are matched case-sensitively, and a file
     * with any other extension is neither moved nor listed. Lines are separated by carriage
     * returns.
     */
    private void saveIndexXML(String strSpotSubFolder) {
        StringBuilder sbText = new StringBuilder("<root>" + "\r" + "<name>" + "\r" + edtTitle.getEditableText().
                toString() + "\r" + "</name>" + "\r");
        sbText.append("<images>" + "\r");

        File fImageDir = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/");
        if (!fImageDir.exists()) {
            fImageDir.mkdirs();
        }

        // Only the first image also becomes the spot's 90 by 60 index.jpg; every image gets a
        // 150-wide thumbnail in the shared thumb folder.
        boolean bIndexdone = false;
        for (int i = 0; i < list.size(); i++) {
            String strTxt = (String) list.get(i).get("txt");
            if (strTxt.endsWith(".jpg") || strTxt.endsWith(".jpeg")) {
                File fCurSrc = new File(strTxt);

                doThumbnail(fCurSrc.getAbsolutePath(),
                        DefinitionAdv.SUMMERPALACE_SPOT_PATH + "thumb/" + fCurSrc.getName(), 1,
                        150, 150);

                if (!bIndexdone) {
                    bIndexdone = true;
                    doThumbnail(fCurSrc.getAbsolutePath(), strSpotSubFolder + "index.jpg", 1, 90, 60);
                }

                // The thumbnails are made before this rename because afterwards the temp path no
                // longer exists.
                File fCurDest = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/" + fCurSrc.getName
                        ());
                fCurSrc.renameTo(fCurDest);
                // seq is the entry's position in the whole media list plus one, not a count per
                // kind. With a recording first and a photo second, the photo gets seq 2 and the
                // recording seq 1.
                sbText.append("<image seq=\"" + (i + 1) + "\">" + fCurDest.getName() + "</image>" + "\r");
            }
        }
        sbText.append("</images>" + "\r");

        sbText.append("<audios>" + "\r");
        File fAudioDir = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "audio/");
        if (!fAudioDir.exists()) {
            fAudioDir.mkdirs();
        }
        for (int i = 0; i < list.size(); i++) {
            String strTxt = (String) list.get(i).get("txt");
            if (strTxt.endsWith(".amr") || strTxt.endsWith(".mp3")) {
                File fCurSrc = new File(strTxt);
                File fCurDest = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "audio/" + fCurSrc.getName());
                fCurSrc.renameTo(fCurDest);
                sbText.append("<audio seq=\"" + (i + 1) + "\">" + fCurDest.getName() + "</audio>" + "\r");
            }
        }
        sbText.append("</audios>" + "\r");

        sbText.append("<videos>" + "\r");
        File fVideoDir = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "video/");
        if (!fVideoDir.exists()) {
            fVideoDir.mkdirs();
        }
        for (int i = 0; i < list.size(); i++) {
            String strTxt = (String) list.get(i).get("txt");
            if (strTxt.endsWith(".mp4") || strTxt.endsWith(".3gp")) {
                File fCurSrc = new File(strTxt);
                File fCurDest = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "video/" + fCurSrc.getName());
                fCurSrc.renameTo(fCurDest);
                sbText.append("<video seq=\"" + (i + 1) + "\">" + fCurDest.getName() + "</video>" + "\r");
            }

        }
        sbText.append("</videos>" + "\r");

        sbText.append("</root>" + "\r");
        FileHandler.saveEncryptFile(strSpotSubFolder + DefinitionAdv.SUMMERPALACE_SPOT_IMAGES_FILE, sbText.toString(), "utf-8");
    }

    /**
     * Appends a Spot element with fixed coordinates and the current title, folder name and type to
     * spot_user.xml through FileHandler.addXML. The string ends with the closing Spots tag, and
     * mSpotSubFolder must already be set.
     */
    private void test() {
        String name = edtTitle.getEditableText().toString();
        File fSubDir = new File(mSpotSubFolder);
        String foldername = fSubDir.getName();
        int type = spinner.getSelectedItemPosition() + 1;
        String strSpot = "<Spot>" + "\r"
                + "<name>" + name + "</name>" + "\r"
                + "<folder>" + foldername + "</folder>" + "\r"
                + "<longitude>" + 116.339378 + "</longitude>" + "\r"
                + "<latitude>" + 40.079970 + "</latitude>" + "\r"
                + "<radius></radius>" + "\r"
                + "<grade></grade>" + "\r"
                + "<type>" + type + "</type>" + "\r"
                + "</Spot>" + "\r</Spots>" + "\r";
        FileHandler.addXML(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml",
                strSpot, "utf-8");
    }


    /**
     * Collects ten GPS fixes about a second apart, averages them after dropping the extreme
     * values, and stores the result as a new user spot. It runs on the save worker and joins its
     * own sampling thread, so it returns only after sampling and saving are over. SHOW_PROGRESS is
     * posted before the provider check, so the dialog also opens when no provider is found.
     */
    private void startGPSLocation() {
        // Cleared at the start of each run so that a cancel from an earlier run does not stop this
        // one.
        bStop = false;
        handler.sendEmptyMessage(SHOW_PROGRESS);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        // Only providers that are currently enabled are considered, so a null result means nothing
        // suitable is on. In that case no spot is saved, and the run ends as a cancelled one.
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        final String provider = GuideMapActivity.locationManager.getBestProvider(criteria, true);
        Log.i(TAG, "provider=" + provider);

        if (provider != null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    double lon = 0;
                    double lat = 0;
                    double dLonMax = 0;
                    double dLonMin = 0;
                    double dLonSum = 0;
                    double dLatMax = 0;
                    double dLatMin = 0;
                    double dLatSum = 0;
                    int count = 0;
                    int total = 10;

                    // Asks for updates every second with no minimum distance, delivered on the
                    // main looper, so getLastKnownLocation keeps returning recent fixes while the
                    // loop polls.
                    GuideMapActivity.locationManager.requestLocationUpdates(provider, 1000, 0, GuideMapActivity.gpsLocationListener, Looper.getMainLooper());

                    // Loops until ten fixes are counted or bStop is raised. Only fixes with both
                    // coordinates above zero count; others are skipped, a null location is logged,
                    // and every pass sleeps one second.
                    while (!bStop && (count < total)) {
                        Location location = GuideMapActivity.locationManager.getLastKnownLocation(provider);

                        if (location == null) {
                            // Falls back to the location kept by AudioTourActivity when the
                            // provider has no last fix.
                            location = AudioTourActivity.currentLocation;
                        }

                        if (location != null) {
                            lon = location.getLongitude();
                            lat = location.getLatitude();
                            Log.i(TAG, "lon=" + lon + ", lat=" + lat);
                            if (lon > 0 && lat > 0) {
                                count++;
                                Log.i(TAG, "Gps get: count=" + count);

                                Message msg = new Message();
                                msg.what = SHOW_TIP;
                                String strTip = String.valueOf(count) + " / " + total + "\r\n";
                                strTip += "name=" + edtTitle.getEditableText().toString() + "\r\n";
                                strTip += "lon=" + lon + "\r\n";
                                strTip += "lat=" + lat;
                                msg.obj = strTip;
                                handler.sendMessage(msg);

                                // The first counted fix seeds the minimum and maximum, and later
                                // fixes widen them. Longitude and latitude extremes are tracked
                                // separately, so they may come from different fixes.
                                if (1 == count) {
                                    dLonMax = lon;
                                    dLonMin = lon;
                                    dLatMax = lat;
                                    dLatMin = lat;
                                } else {
                                    dLonMax = Math.max(dLonMax, lon);
                                    dLonMin = Math.min(dLonMin, lon);
                                    dLatMax = Math.max(dLatMax, lat);
                                    dLatMin = Math.min(dLatMin, lat);
                                }

                                dLonSum += lon;
                                dLatSum += lat;
                            }
                        } else {
                            Log.i(TAG, "Location=null");
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Registers the shared listener again, now with a 10 metre minimum distance,
                    // for use after sampling.
                    GuideMapActivity.locationManager.requestLocationUpdates(provider, 1000, 10, GuideMapActivity.gpsLocationListener, Looper.getMainLooper());

                    // Nothing is saved if the run was cancelled, either from the dialog or by the
                    // screen setting bStop.
                    if (!bStop) {
                        // average of the samples without the highest and the lowest one
                        dLonSum = (dLonSum - dLonMax - dLonMin) / (total - 2);
                        // With nine longitudes of 116.3 and one of 116.5, the sum 1163.2 minus
                        // 116.5 and 116.3 leaves 930.4; divided by 8 that gives 116.3, so the
                        // single outlier has no effect.
                        dLatSum = (dLatSum - dLatMax - dLatMin) / (total - 2);


                        File fSubDir = new File(mSpotSubFolder);
                        SpotPlace spot = new SpotPlace();
                        spot.setName(edtTitle.getEditableText().toString());
                        spot.setFoldername(fSubDir.getName());
                        // Spinner position 0 becomes type 1.
                        spot.setType(spinner.getSelectedItemPosition() + 1);
                        spot.setUserspot(true);
                        spot.setLon(dLonSum);
                        spot.setLat(dLatSum);


                        // A new MarkerManager adds the spot to the shared marker list at the
                        // current map zoom. Every marker flagged as a user spot is then gathered,
                        // and the whole set is written to the user spot file with the two zoom
                        // values read from the main spot file.
                        markerManager = new MarkerManager(getResources());
                        markerManager.addMarkerSpot(spot, PhysicMap.getZoomLevel(), MarkerManager.DrawMarkerOrTrack, 1);
                        ArrayList<SpotPlace> places = new ArrayList<SpotPlace>();
                        for (int i = 0; i < MarkerManager.markers.size(); i++) {
                            SpotPlace place = MarkerManager.markers.get(i).place;
                            if (place.getUserspot() == true) {
                                places.add(place);
                            }
                        }
                        if (places.size() > 0) {
                            String spotUserPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER;
                            int arr[] = FileHandler.getMarkedZoom(DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE);
                            FileHandler.SaveSpotsInfo(places, spotUserPath, arr[0], arr[1]);
                        }


                    }
                }
            }, "GPS_Loc");
            // Joining makes the save worker wait here, so its HIDE_PROGRESS message follows the
            // end of sampling.
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Without a provider no sampling runs; raising bStop makes the handler show the cancel
            // toast instead of the end dialog.
            bStop = true;
        }
    }

    /**
     * Places the new spot at the plain average of the existing markers' coordinates. For markers
     * at (40.0, 116.0) and (40.2, 116.4), the spot lands at (40.1, 116.2). With no markers both
     * values stay 0.
     */
    private void copyGPSLocation() {
        // Cleared so that HIDE_PROGRESS treats this save as finished and shows the end dialog.
        bStop = false;
        markerManager = new MarkerManager(getResources());
        double dLonSum = 0;
        double dLatSum = 0;
        // The average is taken before the new spot is added, so the new spot does not weigh on its
        // own position.
        int iTotal = markerManager.markers.size();
        MarkerManager.Marker marker;
        for (int index = 0; index < iTotal; index++) {
            marker = markerManager.markers.get(index);
            dLatSum += marker.place.getLat();
            dLonSum += marker.place.getLon();
        }
        if (iTotal > 0) {
            dLonSum /= iTotal;
            dLatSum /= iTotal;
        }

        File fSubDir = new File(mSpotSubFolder);
        SpotPlace spot = new SpotPlace();
        spot.setName(edtTitle.getEditableText().toString());
        spot.setFoldername(fSubDir.getName());
        spot.setType(spinner.getSelectedItemPosition() + 1);
        spot.setUserspot(true);
        spot.setLon(dLonSum);
        spot.setLat(dLatSum);

        // Stored and saved the same way as in the GPS path: the new marker is added, then all
        // user-spot markers are written to the user spot file.
        markerManager.addMarkerSpot(spot, PhysicMap.getZoomLevel(), MarkerManager.DrawMarkerOrTrack, 1);
        ArrayList<SpotPlace> places = new ArrayList<SpotPlace>();
        for (int i = 0; i < MarkerManager.markers.size(); i++) {
            SpotPlace place = MarkerManager.markers.get(i).place;
            if (place.getUserspot() == true) {
                places.add(place);
            }
        }

        if (places.size() > 0) {
            String spotUserPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER;
            int arr[] = FileHandler.getMarkedZoom(DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE);
            FileHandler.SaveSpotsInfo(places, spotUserPath, arr[0], arr[1]);
        }
    }

    /**
     * Fills the activity's own spot field with the folder, position and type, and marks it as a
     * user spot.
     */
    private void setCurrentSpot(String foldname, double dLat, double dLon, int type) {
        spot.setFoldername(foldname);
        spot.setLat(dLat);
        spot.setLon(dLon);
        spot.setType(type);
        spot.setUserspot(true);
    }

    /**
     * After confirmation, deletes the file from disk, removes the entry and redraws. The position
     * is captured when the dialog opens, so it refers to the row that was pressed.
     */
    private void deleteFile(final int position) {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_dialog_title))
                .setMessage(getResources().getString(R.string.del_item))
                .setIcon(R.drawable.icon_tiny)
                .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HashMap<String, Object> map = list.get(position);
                        if (map != null) {
                            String strTxt = (String) map.get("txt");
                            File fCurFile = new File(strTxt);
                            if (fCurFile.exists())
                                fCurFile.delete();
                            list.remove(position);
                            handler.sendEmptyMessage(0);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * Opens photos in AlbumViewSmart together with their sibling photos, and other files in an
     * external viewer chosen by MIME type. Any exception is logged.
     */
    private void browserFile(int position) {
        try {
            String strFile = (String) list.get(position).get("txt");
            if (strFile.toLowerCase().endsWith(".jpg") || strFile.toLowerCase().endsWith(".jpeg")) {
                Bundle bundle = new Bundle();
                ArrayList<String> curlist = new ArrayList<String>();
                int index;
                int curIndex = -1;
                boolean bFind = false;
                // Collects the .jpg entries (lower-case extension only) in list order, and
                // curIndex counts them up to and including the tapped one. For [a.jpg, b.amr,
                // c.jpg, d.jpg] with c.jpg tapped, cur_list is [a, c, d] and cur_index is 1.
                for (index = 0; index < list.size(); index++) {
                    String strTxt = (String) list.get(index).get("txt");
                    if (strTxt != null && strTxt.length() > 0 && strTxt.endsWith(".jpg")) {
                        if (!bFind) {
                            curIndex++;
                            if (strTxt.equalsIgnoreCase(strFile)) bFind = true;
                        }
                        curlist.add(strTxt);
                    }
                }
                Log.v(TAG, " curIndex = " + curIndex);
                Log.v(TAG, " curlist.size() = " + curlist.size());
                bundle.putInt("cur_index", curIndex);
                bundle.putStringArrayList("cur_list", curlist);
                bundle.putBoolean("deletable", true);
                Intent localIntent = new Intent(this, AlbumViewSmart.class);
                localIntent.putExtras(bundle);
                startActivity(localIntent);
            } else {
                File file = new File(strFile);
                if (!file.exists()) {
                    Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent localIntent = new Intent();
                // Starts the viewer in a new task with ACTION_VIEW on a file URI.
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.setAction(android.content.Intent.ACTION_VIEW);
                String strType = "";
                // Recordings get the generic type "audio", and videos get an MP4 or 3GP type. Any
                // other extension leaves the type empty, and nothing is opened.
                if (strFile.toLowerCase().endsWith(".mp3") ||
                        strFile.toLowerCase().endsWith(".amr"))
                    strType = "audio";
                else if (strFile.toLowerCase().endsWith(".mp4"))
                    strType = "video/mp4";
                else if (strFile.toLowerCase().endsWith(".3gp"))
                    strType = "video/3gp";

                if (!strType.equals("")) {
                    localIntent.setDataAndType(Uri.fromFile(file), strType);
                    startActivity(localIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}


    /**
     * Shows one confirm button, which broadcasts GuideMapActivity.UpdateScreenAction with type 3
     * so the map can refresh, and then closes this screen.
     */
    private void endShow() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.txt_dialog_title))
                .setMessage(getResources().getString(R.string.tip_adjust))
                .setIcon(R.drawable.icon_tiny)
                .setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(GuideMapActivity.UpdateScreenAction);
                        intent.putExtra("type", 3);
                        sendBroadcast(intent);
                        AddSpotActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Keeps the spinner visible and recolors the chosen item's text.
     */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            parent.setVisibility(View.VISIBLE);
            TextView tv = ((TextView) view);
            tv.setTextColor(Color.parseColor("#911212"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            parent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row's child views, cached in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        ImageView iv_ico;
        TextView tv_name;
        Button btn_browser;
        Button btn_del;
    }

    /**
     * Feeds the media list to the ListView. The count is 0 when list is null, and each item's id
     * is its position.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;

        public MyAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null instead of throwing.
            return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view to reuse; the holder
            // travels with the view through setTag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.add_spot_item, null);
                holder.iv_ico = (ImageView) convertView.findViewById(R.id.iv_ico);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_txt);
                holder.btn_browser = (Button) convertView.findViewById(R.id.btn_browser);
                holder.btn_browser.setTextSize(DefinitionAdv.iFontSmallButton);
                holder.btn_del = (Button) convertView.findViewById(R.id.btn_delete);
                holder.btn_del.setTextSize(DefinitionAdv.iFontSmallButton);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {

                HashMap<String, Object> map = list.get(position);
                if (map != null) {
                    String strfile = (String) map.get("txt");
                    // Only the part after the last slash is shown, for example B123456.jpg. The
                    // icon is chosen by a case-sensitive extension match, and an unmatched
                    // extension leaves the row's background as it was.
                    holder.tv_name.setText(strfile.substring(strfile.lastIndexOf('/') + 1));
                    if (strfile.endsWith(".jpg") || strfile.endsWith(".jpeg"))
                        holder.iv_ico.setBackgroundResource(R.drawable.icon_photo);
                    else if (strfile.endsWith(".mp4") || strfile.endsWith(".3gp"))
                        holder.iv_ico.setBackgroundResource(R.drawable.icon_video);
                    else if (strfile.endsWith(".amr") || strfile.endsWith(".mp3"))
                        holder.iv_ico.setBackgroundResource(R.drawable.icon_audio);

                }
                // The listeners are set again on every call because a recycled row may now stand
                // for a different position.
                holder.btn_browser.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        browserFile(position);
                    }
                });
                holder.btn_del.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        deleteFile(position);
                    }
                });

            } catch (Exception e) {

            }

            // Any exception while filling the row is swallowed, and the row is returned as it
            // stands.
            return convertView;
        }
    }
}
