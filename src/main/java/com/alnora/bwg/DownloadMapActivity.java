/*
 * Downloads the map zip and unpacks it into the map directory. DownloadTask starts a
 * MultiDownloadNew thread, plus a polling thread that posts the percentage each second to
 * handlerDown, which starts UnPackZipTask at 100. The unzip progress and the closing 100 go to
 * handlerRes, which releases the MapLayer singleton and closes the screen. bDownload, shared by
 * the UI thread and the polling thread, gates both the polling loop and handlerDown. Unlike the
 * pack screen, it writes no marker file and opens no other screen, and the checkbox only toggles
 * its warning text.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.download.MultiDownloadNew;
import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.ZipUtil_data_custom;

import java.text.MessageFormat;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class DownloadMapActivity extends Activity {
	private final long SPLASH_LENGTH = 500;
	private static final String TAG = "downloadMapActivity";
	/**
	 * Used by the polling thread to read the progress pattern string.
	 */
	private Context context;

	private String mStrPath = "";
	private String mStrPathTmp = "";
	private TextView tv_download_title = null;
	private TextView tv_download_message = null;
	private TextView tv_download_desc = null;
	private TextView tv_menu_warning = null;
	private ProgressBar pbar_download = null;
	private Button btn_download = null;
	private Button btn_back = null;
	private CheckBox ckb_download = null;
	/**
	 * Holds the MultiDownloadNew threads; stopAllThreads casts every entry to that type, so
	 * nothing else may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList();
	/**
	 * Shared by the UI thread and the polling thread; true from the start of a download until
	 * handlerDown sees 100 or the screen is left.
	 */
	private Boolean bDownload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_offline);

		context = this;
		tv_download_title = (TextView) findViewById(R.id.txt_download_title);
		tv_download_message = (TextView) findViewById(R.id.txt_download_message);
		tv_download_desc = (TextView) findViewById(R.id.txt_download_desc);
		tv_menu_warning = (TextView) findViewById(R.id.txt_menu_warning);
		pbar_download = (ProgressBar) findViewById(R.id.pbar_download);
		btn_download = (Button) findViewById(R.id.btn_download);
		btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the label reads the download text, a click starts the download; otherwise
				// it closes the screen, which stops the download.
				if (btn_download.getText().equals(
						getResources().getString(R.string.txt_btn_download))) {
					pbar_download.setVisibility(View.VISIBLE);
					tv_download_desc.setVisibility(View.VISIBLE);

					// No file is deleted here, so a maps zip already in the temp directory is
					// unpacked without downloading it again.
					String strOut = DefinitionAdv.SUMMERPALACE_TEMP_PATH
							+ DefinitionAdv.MAPS_ZIP_NAME;
					String strURL = DefinitionAdv.BASE_URL
							+ DefinitionAdv.SUMMERPALACE_MAP_NAME
							+ DefinitionAdv.MAPS_ZIP_NAME;
					String strTemp = DefinitionAdv.SUMMERPALACE_TEMP_PATH;
					startDownload(strURL, strOut, strTemp);
				} else {
					// finish leads to onDestroy, which stops the download threads.
					DownloadMapActivity.this.finish();
				}
			}
		});

		btn_back = (Button) findViewById(R.id.btn_cancel);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadMapActivity.this.finish();
			}
		});

		ckb_download = (CheckBox) findViewById(R.id.ckb_download);
		ckb_download
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox shows or hides the warning only; nothing else here reads
						// it.
						if (ckb_download.isChecked())
							tv_menu_warning.setVisibility(View.VISIBLE);
						else
							tv_menu_warning.setVisibility(View.INVISIBLE);
					}
				});

		String strText = getResources().getString(
				R.string.txt_download_title);
		tv_download_title.setText(strText);
		strText = getResources().getString(
				R.string.txt_download_message);
		tv_download_message.setText(strText);
		strText = getResources().getString(
				R.string.txt_download_desc);
		tv_download_desc.setText(strText);
		strText = getResources().getString(
				R.string.txt_mainpage_option);
		tv_menu_warning.setText(strText);
		strText = getResources().getString(
				R.string.txt_btn_download);
		// The click handler compares the label with this string, so the label decides whether a
		// click starts a download.
		btn_download.setText(strText);
		strText = getResources().getString(R.string.txt_btn_return);
		btn_back.setText(strText);
		strText = getResources().getString(R.string.txt_chb_desc);
		ckb_download.setText(strText);

		// Built on the UI thread with no Looper given, so handleMessage runs there and may update
		// views even though messages come from background threads.
		handlerDown = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "msg......" + msg);
				String strText = "";
				// msg.what is a percentage and 100 ends the download. Clearing bDownload stops the
				// progress thread, whose last report still arrives after it; reports once the
				// download has ended or was cancelled are dropped.
				if (!bDownload)
					return;
				// Example: a report of 57 shows the cancel label and sets the bar to 57; a report
				// of 100 restores the download label and starts unpacking.
				if (msg.what == 100) {
					bDownload = false;
					strText = getResources().getString(
							R.string.txt_btn_download);
					startUnPack();
				} else
					strText = getResources().getString(
							R.string.txt_btn_cancel);

				btn_download.setText(strText);
				pbar_download.setProgress(msg.what);
				tv_download_desc.setText((String) msg.obj);
			}
		};

		handlerRes = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "msg......" + msg);
				String strText = "";
				// The screen closes at 100, which UnPackZipTask sends once unzipping ends. The map
				// index is then read anew on next use.
				if (msg.what == 100) {
					MapLayer.releaseSingleton();
					DownloadMapActivity.this.finish();
				} else
					strText = getResources().getString(
							R.string.txt_btn_cancel);

				// While unpacking, progress reports set the cancel label, so a click on the
				// download button then closes the screen.
				btn_download.setText(strText);
				pbar_download.setProgress(msg.what);
				tv_download_desc.setText((String) msg.obj);
			}
		};
	}

	private void startDownload(String strWeb, String strDest, String strTemp) {
		Log.v(TAG, "strWeb = " + strWeb);
		Log.v(TAG, "strDest = " + strDest);
		Log.v(TAG, "strTemp = " + strTemp);
		// A zip already at strDest is unpacked at once, with no download.
		if (FileUtil.fileExist(strDest)) {
			startUnPack();
		} else {
			DownloadTask task = new DownloadTask();
			Object[] arrObjects = new Object[] { strWeb, strDest, strTemp };
			// DownloadTask reads the array back in this order: web address, destination, temp
			// directory.
			task.execute(arrObjects);
		}
	}

	private void startUnPack() {
		String strSrcFile = DefinitionAdv.SUMMERPALACE_TEMP_PATH
				+ DefinitionAdv.MAPS_ZIP_NAME;
		UnPackZipTask task = new UnPackZipTask();
		// The order must match UnPackZipTask: map directory, zip path, directory filter.
		Object[] arrObjects = new Object[] {
				DefinitionAdv.SUMMERPALACE_MAP_PATH, strSrcFile, "yyymap" };
		task.execute(arrObjects);
	}

	class UnPackZipTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] arrParams) {
			// Runs on AsyncTask's worker thread, so the unzip does not block the UI.
			String saveFilepath = (String) arrParams[0];
			String zipFilepath = (String) arrParams[1];
			String dirFilter = (String) arrParams[2];
			try {
				ZipUtil_data_custom.unZipFile(saveFilepath, zipFilepath,
						dirFilter, handlerRes, getResources().getString(
								R.string.UNPACK_MESSAGE_PATTERN));
			} catch (Exception e) {
				// A failed unzip is only printed; the closing 100 below is still sent, so the
				// screen closes either way.
				e.printStackTrace();
			}

			Message msgMessage = new Message();
			msgMessage.what = 100;
			handlerRes.sendMessage(msgMessage);
			return true;
		}

	}

	class DownloadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String strWeb = (String) arrParams[0];
			String strDest = (String) arrParams[1];
			String strTemp = (String) arrParams[2];

			// doInBackground starts the threads and returns at once; the transfer runs in this
			// thread.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					DefinitionAdv.DOWNLOAD_THREAD_COUNTS, strWeb, strDest,
					strTemp);
			// Registered so stopAllThreads can stop it when the screen is left.
			mThreadsList.add(multiDownload);
			multiDownload.start();

			// Set before the polling thread starts, so its loop condition holds on the first
			// check.
			bDownload = true;
			// Reports download progress once a second until the handler sees 100%
			Thread updateThread = new Thread() {

				@Override
				public void run() {
					while (bDownload) {
						try {
							// Sleeping first means the first report comes one second after the
							// start.
							Thread.sleep(1000);
							Message msgMessage = new Message();
							msgMessage.what = multiDownload.getPercntInt();
							// The percentage and the formatted total size fill arguments 0 and 1
							// of the pattern.
							String strMsg = MessageFormat.format(
									context.getString(R.string.DOWNLOAD_MESSAGE_PATTERN),
									multiDownload.getPercntInt(),
									OtherUtil.FormatFileSize(multiDownload
											.getFileTotalSize()));
							msgMessage.obj = strMsg;
							handlerDown.sendMessage(msgMessage);
						} catch (InterruptedException e) {
							// An interrupt is only printed and the loop goes on, so only bDownload
							// ends it.
							e.printStackTrace();
						}
					}

				}
			};
			updateThread.start();
			return true;
		}

	}

	@Override
	protected void onDestroy() {
		// Leaving the screen, by either button or back, stops the download and its progress
		// reports.
		stopAllThreads();
		bDownload = false;
		super.onDestroy();
	}

	public void stopAllThreads() {
		// Only live threads get stopRun, and clearing the list makes a repeat call do nothing.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if ((curThread != null) && (curThread.isAlive())) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	/**
	 * Set in onCreate, before any click can start the background threads that post to them.
	 */
	Handler handlerDown;
	Handler handlerRes;
}
