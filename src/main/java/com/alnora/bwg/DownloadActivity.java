/*
 * Offers the offline audio-tour pack. A click downloads a zip in a background thread and unpacks
 * it, then the screen closes and opens AudioTourActivity unless the caller says it is already
 * running. onCreate checks the map directories and hides the download controls when every zoom
 * level exists. DownloadTask starts a MultiDownloadNew thread, plus a thread that polls its
 * percentage each second and posts it to handlerDown; at 100, handlerDown starts UnPackZipTask,
 * whose unzip progress and closing 100 go to handlerRes. The bDownload flag, shared by the UI
 * thread and the polling thread, gates both the polling loop and handlerDown. Leaving by either
 * button records the checkbox choice as a marker file.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class DownloadActivity extends Activity {
	private final long SPLASH_LENGTH = 500;
	private static final String TAG = "downloadActivity";
	/**
	 * Set to this in onCreate; the polling thread uses it to read the progress pattern string.
	 */
	private Context context;
	/**
	 * True when at least one zoom directory is missing; onlineYes writes it and onCreate uses the
	 * result to decide whether downloading is offered.
	 */
	private boolean bOnline = false;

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
	 * Holds the MultiDownloadNew threads started by DownloadTask; stopAllThreads casts every entry
	 * to MultiDownloadNew, so nothing else may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList();
	/**
	 * Written by the UI thread and by DownloadTask's background thread; true from the start of a
	 * download until handlerDown sees 100 or the user cancels or leaves.
	 */
	private Boolean bDownload = false;
	private String strAudioTourStarted = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_offline);

		bOnline = onlineYes();
		context = this;

		Bundle bundle = this.getIntent().getExtras();
		// "Y" marks that AudioTourActivity is already running, so leaving does not start it again
		// and the checkbox is hidden; the value must not be null, since equals is called on it.
		strAudioTourStarted = bundle.getString("AudioTourStarted");
		// Chooses between the map message and the general message below; a missing extra counts as
		// false.
		Boolean bMap = bundle.getBoolean("bMAP", false);

		tv_download_title = (TextView) findViewById(R.id.txt_download_title);
		tv_download_message = (TextView) findViewById(R.id.txt_download_message);
		tv_download_desc = (TextView) findViewById(R.id.txt_download_desc);
		tv_menu_warning = (TextView) findViewById(R.id.txt_menu_warning);
		pbar_download = (ProgressBar) findViewById(R.id.pbar_download);
		btn_download = (Button) findViewById(R.id.btn_download);
		btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is the state. While it reads the download text, a click starts a
				// download; otherwise the click stops the download, records the checkbox choice
				// and leaves.
				if (btn_download.getText().equals(
						getResources().getString(R.string.txt_btn_download))) {
					pbar_download.setVisibility(View.VISIBLE);
					tv_download_desc.setVisibility(View.VISIBLE);

					String strOut = DefinitionAdv.SUMMERPALACE_TEMP_PATH
							+ DefinitionAdv.DOWNLOAD_PACK;
					String strURL = DefinitionAdv.BASE_URL
							+ DefinitionAdv.SUMMERPALACE_NAME
							+ DefinitionAdv.DOWNLOAD_PACK;
					String strTemp = DefinitionAdv.SUMMERPALACE_TEMP_PATH;
					// Any earlier pack is removed first, so the exists check in startDownload does
					// not skip the download and unpack a leftover file.
					FileUtil.delFile(strOut);
					startDownload(strURL, strOut, strTemp);
				} else {
					stopAllThreads();
					bDownload = false;
					setOfflineMarker(ckb_download.isChecked());
					if (!strAudioTourStarted.equals("Y")) {
						Intent intent = new Intent(DownloadActivity.this,
								AudioTourActivity.class);
						startActivity(intent);
					}
					DownloadActivity.this.finish();
				}
			}
		});

		btn_back = (Button) findViewById(R.id.btn_cancel);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOfflineMarker(ckb_download.isChecked());
				if (!strAudioTourStarted.equals("Y")) {
					Intent intent = new Intent(DownloadActivity.this,
							AudioTourActivity.class);
					startActivity(intent);
				}
				DownloadActivity.this.finish();
				Log.v(TAG, "");
			}
		});

		ckb_download = (CheckBox) findViewById(R.id.ckb_download);
		ckb_download
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The warning only reflects the choice; it takes effect when the screen is
						// left, through setOfflineMarker.
						if (ckb_download.isChecked())
							tv_menu_warning.setVisibility(View.VISIBLE);
						else
							tv_menu_warning.setVisibility(View.INVISIBLE);
					}
				});

		String strText = getResources().getString(
				R.string.txt_download_title);
		tv_download_title.setText(strText);

		Log.v(TAG, "bMap = " + bMap);

		if (bMap) {
			strText = getResources().getString(
					R.string.txt_download_messagemap);
		} else {
			strText = getResources()
					.getString(R.string.txt_download_message);
		}
		
		tv_download_message.setText(strText);
		
		strText = getResources().getString(
				R.string.txt_download_desc);
		tv_download_desc.setText(strText);
		strText = getResources().getString(
				R.string.txt_mainpage_option);
		tv_menu_warning.setText(strText);
		strText = getResources().getString(
				R.string.txt_btn_download);
		// The download button's click handler compares its label with this same string, so setting
		// it here is what makes the first click start a download.
		btn_download.setText(strText);
		strText = getResources().getString(R.string.txt_btn_return);
		btn_back.setText(strText);
		strText = getResources().getString(R.string.txt_chb_desc);
		ckb_download.setText(strText);

		if (strAudioTourStarted.toUpperCase().equals("Y"))
			ckb_download.setVisibility(View.INVISIBLE);

		// All map layers are present: nothing left to download
		if (!bOnline) {
			String strTextTemp = getResources().getString(
					R.string.txt_download_is_done);
			tv_download_message.setText(strTextTemp);
			tv_download_desc.setVisibility(View.GONE);
			pbar_download.setVisibility(View.GONE);
			btn_download.setVisibility(View.GONE);
			ckb_download.setVisibility(View.GONE);
		}

		// A Handler built with no Looper binds to the thread running onCreate, so handleMessage
		// runs on the UI thread and may update views even though the messages come from background
		// threads.
		handlerDown = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "msg......" + msg);
				String strText = "";
				// msg.what is a percentage and 100 ends the download; the label then goes back to the
				// download text. Clearing bDownload stops the progress thread, whose last report
				// still arrives after it; reports once the download has ended or was cancelled are
				// dropped.
				if (!bDownload)
					return;
				// Example: a report of 42 sets the label to the cancel text and the bar to 42; a
				// report of 100 restores the download label and starts unpacking.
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
				// handlerRes is passed to unZipFile and also gets the closing 100 from
				// UnPackZipTask. At 100 the map index is read anew on next use, AudioTourActivity
				// is opened unless it is already running, and the screen closes.
				if (msg.what == 100) {
					MapLayer.releaseSingleton();
					if (!strAudioTourStarted.equals("Y")) {
						Intent intent = new Intent(DownloadActivity.this,
								AudioTourActivity.class);
						startActivity(intent);
					}
					DownloadActivity.this.finish();
				} else
					strText = getResources().getString(
							R.string.txt_btn_cancel);

				// During unpacking the label holds the cancel text, so a click on the download
				// button takes its cancel branch and leaves the screen.
				btn_download.setText(strText);
				pbar_download.setProgress(msg.what);
				tv_download_desc.setText((String) msg.obj);
			}
		};
	}

	// Sets bOnline when any zoom level's map directory is missing
	private boolean onlineYes() {
		MapLayer.getSingleton();
		// The range MIN_ZOOM..MAX_ZOOM is inclusive and the loop stops at the first missing
		// directory; if all exist, bOnline keeps its false value.
		for (int index = MapLayer.MIN_ZOOM; index <= MapLayer.MAX_ZOOM; index++) {
			if (!checkMapExisted(index)) {
				bOnline = true;
				break;
			}
		}

		return bOnline;
	}

	protected boolean checkMapExisted(int layer) {
		// For zoom 15 this checks SUMMERPALACE_MAP_PATH + "15/"; File.exists also counts a plain
		// file of that name.
		File file = new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + layer + "/");
		return file.exists();
	}

	// Creates or removes the offline-installation marker file
	private void setOfflineMarker(Boolean bChecked) {
		// A failure to create the marker is only printed, so leaving the screen or finishing the
		// unpack goes ahead regardless.
		if (bChecked)
			try {
				FileUtil.createFile(DefinitionAdv.INSTALLED_FILE_OFFLINE,
						"installation done");
			} catch (Exception e) {
				e.printStackTrace();
			}
		else
			FileUtil.delFile(DefinitionAdv.INSTALLED_FILE_OFFLINE);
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
		UnPackZipTask task = new UnPackZipTask();
		// The order must match UnPackZipTask: target directory, zip path, directory filter.
		Object[] arrObjects = new Object[] {
				DefinitionAdv.AUDIOTOUR_PATH,
				DefinitionAdv.SUMMERPALACE_TEMP_PATH
						+ DefinitionAdv.DOWNLOAD_PACK, "yyyxxx" };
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
				// Reached only when unZipFile returns without throwing, so a failed unzip leaves
				// the marker as it was.
				setOfflineMarker(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sent whether or not unzipping failed, so handlerRes closes the screen after every
			// unpack attempt.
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

			// doInBackground only starts threads and returns at once; the transfer itself runs in
			// this MultiDownloadNew thread.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					DefinitionAdv.DOWNLOAD_THREAD_COUNTS, strWeb, strDest,
					strTemp);
			// Registered so stopAllThreads can stop it on cancel or destroy.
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
		// Only threads still alive get stopRun, and the list is then cleared, so the second call
		// made by onDestroy after a cancel finds nothing.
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
	 * Assigned in onCreate and read by the background threads; a download can start only from a
	 * click, after both exist.
	 */
	Handler handlerDown;
	Handler handlerRes;
}
