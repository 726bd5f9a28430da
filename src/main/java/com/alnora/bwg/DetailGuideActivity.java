/*
 * Shows one guide stored as a Word document: if the file is already on local storage, a worker
 * thread parses it, and otherwise it is downloaded first when a data connection exists. The parser
 * walks the document's character runs. It sends paragraph text and extracted picture file names as
 * messages to a UI-thread handler, which appends them to the detail TextView and scales pictures
 * to the screen width. DownloadGuideTask starts a MultiDownloadNew and a polling thread that
 * reports progress to MyHandler. On completion, NOTIFY_DATA starts the same parse. The cancel
 * button and the polling loop share the bIndownload flag, and mThreadsList holds the downloads
 * that stopAllThreads halts.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.download.MultiDownloadNew;
import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.ZipUtil_data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Picture;

public class DetailGuideActivity extends Activity {
	private static final String TAG = "DetailGuideActivity";
	private Context context;

	/**
	 * File name from the "guide_file" extra; display appends it both to the local report folder
	 * (strGuidePath) and to the remote URL.
	 */
	private String strGuideFile = "";
	private String strGuidePath = "";
	/**
	 * Set by a paragraph starting with INCLUDEPICTURE; while set, text messages are dropped until
	 * the next APPEND_IMG clears it, so text between that field and its picture is not shown.
	 */
	private boolean bSkip = false;
	/**
	 * True while DownloadGuideTask's polling loop should run; the dialog's cancel button clears
	 * it, and SHOW_DIALOG and onProgressUpdate check it.
	 */
	private boolean bIndownload = false;
	private String strURL = "";

	private TextView tvTitle, tvDetail;

	private Handler handler;
	/**
	 * Message codes sent by process from its worker thread, so every TextView change happens on
	 * the main thread.
	 */
	private final static int APPEND_TEXT = 1300;
	private final static int APPEND_IMG = 1301;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_guide);
		context = this;
		tvTitle = (TextView) findViewById(R.id.guide_title);
		tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);

		tvDetail = (TextView) findViewById(R.id.tv_details);
		tvDetail.setTextSize(DefinitionAdv.iFontText);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
 			String strGuideName = bundle.getString("guide_name");
 			strGuideFile = bundle.getString("guide_file");
 			Log.v(TAG, " strGuideFile = " + strGuideFile);
 			strGuidePath = DefinitionAdv.SUMMERPALACE_REPORT_PATH + strGuideFile;
			tvTitle.setText(strGuideName);
		}
		// Created on the UI thread in onCreate, so its messages run on the main looper; it must
		// exist before display starts any parsing thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case APPEND_TEXT:
					String text = (String) msg.obj;
					if (!bSkip) {
						Log.v(TAG, "text = " + text);
						String strTmp = text.trim();
						// Tested on trimmed, upper-cased text, so a paragraph such as "
						// includePicture x" also matches.
						if (strTmp.toUpperCase().startsWith("INCLUDEPICTURE")) {
							Log.v(TAG, "Skiped");
							bSkip = true;
							break;
						}
						// A HYPERLINK paragraph is dropped by itself without setting bSkip.
						if (strTmp.toUpperCase().startsWith("HYPERLINK")) {
							Log.v(TAG, "Skiped");
							break;
						}
						text.replaceAll("[\\r|\\n]", "");
						tvDetail.append(text);
					}
					break;
				case APPEND_IMG:
					bSkip = false;
					String filename = (String) msg.obj;
					// The ImageGetter receives this src value as source and loads the picture file
					// from that same report-folder path.
					String strImgHtml = "<img src=\"" + DefinitionAdv.SUMMERPALACE_REPORT_PATH + filename
							+ "\" height=\"500\" width=\"480\"  />";
					Spanned cs = Html.fromHtml(strImgHtml, new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							Drawable drawable = null;
							try {
								drawable = Drawable.createFromPath(source);
								Log.v(TAG, "drawable.getIntrinsicWidth() = " + drawable.getIntrinsicWidth());
								Log.v(TAG, "drawable.getIntrinsicHeight() = " + drawable.getIntrinsicHeight());
								int iWidth = 0;
								int iHeight = 0;
								// Scaling example: screen width 720 and a 400x300 image give width
								// 700 and height 720*300/400 = 540. With a zero intrinsic width,
								// the bounds stay 0x0.
								if (drawable.getIntrinsicWidth() > 0) {
									iWidth = DefinitionAdv.iScreenWidth - 20;
									iHeight = (int) ((float) DefinitionAdv.iScreenWidth * drawable.getIntrinsicHeight() / drawable
											.getIntrinsicWidth());
								}
								Log.v(TAG, "iWidth = " + iWidth);
								Log.v(TAG, "iHeight = " + iHeight);
								drawable.setBounds(0, 0, iWidth, iHeight);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return drawable;
						}

					}, null);

					Log.v(TAG, "image cs = " + cs.toString());
					tvDetail.append(cs);
					break;
				default:
					break;
				}
			}
		};

		myHandler = new MyHandler();
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int which) {
				// Clearing the flag first makes the polling loop in DownloadGuideTask stop and send -2.
				bIndownload = false;
				stopAllThreads();
			}
		});

		// Runs last in onCreate because the download and parse paths use handler, myHandler and
		// dialog, which are all set above.
		display(strGuidePath);
	}

	private void display(String docfile) {
		Log.v(TAG,"docfile = " + docfile);
		// The remote path uses YHY_REPORT while the local path uses SUMMERPALACE_REPORT_PATH; both
		// end in the same file name.
		strURL = DefinitionAdv.BASE_URL + DefinitionAdv.strRootName	+ "/" + DefinitionAdv.YHY_REPORT + strGuideFile;
		Log.v(TAG, "strURL = " + strURL);
		Log.v(TAG, "strGuidePath = " + strGuidePath);
		
		// When the file is missing and no data connection exists, only a toast is shown and the
		// detail text stays empty.
		if (!FileUtil.fileExist(docfile)) {
			
			WifiUtil wm = new WifiUtil(this);
			// No data connection
			if (!wm.dataConnect()) {
				Toast.makeText(context, R.string.data_disconnect, Toast.LENGTH_LONG).show();
			} else {
				DownloadGuideTask task = new DownloadGuideTask();
				// doInBackground reads this array by index: URL, destination file, thread count 3,
				// temp folder.
				Object[] arrObjects = new Object[] { strURL, docfile, 3,DefinitionAdv.AUDIOTOUR_PATH_TEMP };
				task.execute(arrObjects);
			}

		} else {
			// Parsing runs off the main thread; its results reach the TextView only through
			// handler messages.
			new Thread(new Runnable() {
				public void run() {
					process(strGuidePath);
				}
			}).start();
		}
	}

	private void process(String docfile) {

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(docfile));
			HWPFDocument msWord = new HWPFDocument(fis);
			msWord.getRange();
			PicturesTable picturesTable = msWord.getPicturesTable();
			int numCharacterRuns = msWord.getRange().numCharacterRuns();
			// Each run is checked twice: its paragraphs are sent as text, then any picture in it
			// is sent. Because all messages go through one handler queue, they are appended in
			// document order.
			for (int i = 0; i < numCharacterRuns; i++) {
				CharacterRun characterRun = msWord.getRange().getCharacterRun(i);
				if (characterRun.type() == 1) {
					for (int j = 0; j < characterRun.numParagraphs(); j++) {
						characterRun.getParagraph(j);
						Message msg = new Message();
						msg.what = APPEND_TEXT;
						msg.obj = characterRun.getParagraph(j).text();
						handler.sendMessage(msg);
					}
				}
				if (picturesTable.hasPicture(characterRun)) {
					Picture pic = picturesTable.extractPicture(characterRun, false);
					String filename = pic.suggestFullFileName();
					String strFilePath = DefinitionAdv.SUMMERPALACE_REPORT_PATH + filename;
					// A picture already extracted is reused, so only the first view of a guide
					// writes image files.
					if (!FileUtil.fileExist(strFilePath)) {
						OutputStream out = new FileOutputStream(new File(strFilePath));
						pic.writeImageContent(out);
						out.close();
					}
					Message msg = new Message();
					msg.what = APPEND_IMG;
					// Only the file name is sent; the handler rebuilds the full path from the
					// report folder.
					msg.obj = filename;
					handler.sendMessage(msg);
				}
			}
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The input stream is closed on every exit path, including parse failures.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts a MultiDownloadNew with DOWNLOAD_THREAD_COUNTS threads and refreshes a progress
	 * dialog once a second. When the download reaches 100% and the destination file exists, it
	 * offers to unzip that file into AUDIOTOUR_PATH.
	 */
	private void showProgressDialog(final String strWeb, final String strDest, final String strTemp) {
		final ProgressDialog downloadDialog = new ProgressDialog(context);
		downloadDialog.setTitle(context.getText(R.string.DOWNLOAD_IN_PROGRESS_MESSAGE));
		downloadDialog.setCancelable(true);
		downloadDialog.setButton(context.getText(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 暂停所有的下载线程
						stopAllThreads();
						downloadDialog.dismiss();

						handler.sendEmptyMessage(0);
					}

				});
		downloadDialog.show();
		final MultiDownloadNew multiDownload = new MultiDownloadNew(
				DefinitionAdv.DOWNLOAD_THREAD_COUNTS, strWeb, strDest, strTemp);

		// Registering the download lets the cancel button above, through stopAllThreads, stop it.
		mThreadsList.add(multiDownload);
		multiDownload.start();
		// This local handler hides the field of the same name. The Yes button below reaches the
		// field through DetailGuideActivity.this.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The completion dialog appears only when the percentage is complete and the
				// destination file exists on disk.
				if (multiDownload.getPercntInt() >= 100) {
					File file = new File(strDest);
					if (file.exists()) {
						downloadDialog.dismiss();

						AlertDialog.Builder completeDialog = new AlertDialog.Builder(
								context)
								.setTitle(
										context.getString(R.string.DOWNLOAD_COMPLETE_TITLE))
								.setMessage(
										context.getString(R.string.DOWNLOAD_COMPLETE_MESSAGE))
								.setPositiveButton(R.string.btn_yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													ZipUtil_data.unZipFile(
															DefinitionAdv.AUDIOTOUR_PATH,
															strDest,
															"yyyxxx");
												} catch (Exception e) {
												}

												dialog.dismiss();
												DetailGuideActivity.this.handler.sendEmptyMessageDelayed(
														0, 0);
											}
										});
						completeDialog.show();
					}
				}

				String strMsg = MessageFormat.format(
						context.getString(R.string.DOWNLOAD_MESSAGE_PATTERN),
						multiDownload.getPercntInt(),
						OtherUtil.FormatFileSize(multiDownload
								.getFileTotalSize()));
				downloadDialog.setMessage(strMsg);
			}
		};

		Thread updateThread = new Thread() {
			@Override
			public void run() {
				// The loop ends once the dialog is dismissed, either by cancel or by completion.
				while (downloadDialog != null && downloadDialog.isShowing()) {
					try {
						Thread.sleep(1000);
						handler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		updateThread.start();

		// Sets the first message immediately, so the dialog shows text before the first one-second
		// tick.
		String strMsg = MessageFormat.format(
				context.getString(R.string.DOWNLOAD_MESSAGE_PATTERN),
				multiDownload.getPercntInt(),
				OtherUtil.FormatFileSize(multiDownload.getFileTotalSize()));
		downloadDialog.setMessage(strMsg);
	}

	private MyHandler myHandler;

	/**
	 * Created on the main thread in onCreate and fed by DownloadGuideTask's polling thread. What
	 * -2 ends a download that was cancelled or did not reach 100%.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";

		private void dismissMyDialog() {
			sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = MyHandler.NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by the polling thread when its loop exits without a finished download.
			case -2:
				dialog.dismiss();
				break;
			case MyHandler.NOTIFY_DATA:
				// The guide file is now at strGuidePath, so the same parse used for an existing
				// file is started.
				if (dialog != null) {
					dialog.dismiss();
					// Parsed on a worker, as display does for a file already there.
					new Thread(new Runnable() {
						public void run() {
							process(strGuidePath);
						}
					}).start();
				}
				break;
			case MyHandler.SHOW_DIALOG:
				// Shown only while bIndownload is set, so progress arriving after a cancel does
				// not reopen the dialog.
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}

				break;
			case MyHandler.DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

	/**
	 * Each entry is cast to MultiDownloadNew; both places that add to the list add only that type.
	 * The list is cleared afterwards so stopped downloads are not visited again.
	 */
	public void stopAllThreads() {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	/**
	 * doInBackground only starts the download and polling threads and returns true at once.
	 * Progress and completion arrive from the polling thread, not from AsyncTask's own callbacks.
	 */
	class DownloadGuideTask extends AsyncTask {
		/**
		 * Called directly from the polling thread rather than through publishProgress. It forwards
		 * the percentage to myHandler, so the dialog text is set on the main thread.
		 */
		protected void onProgressUpdate(int iPercent) {

			Log.v(TAG, "onProgressUpdate = " + iPercent);
			if (!bIndownload)
				dialog.dismiss();
			else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}

		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			// Set before the polling thread starts, so its loop condition sees true on the first
			// check.
			bIndownload = true;
			final String strTempFolder = (String) arrParams[3];
			final int iThreadCount = (Integer) arrParams[2];
			System.out.println(arrParams[0]);
			System.out.println(arrParams[1]);
			System.out.println(strTempFolder);
			final String strDest = (String) arrParams[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreadCount, ((String) arrParams[0]),
					((String) arrParams[1]), strTempFolder);
			mThreadsList.add(multiDownload);
			multiDownload.start();

			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			Thread pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					new Date().getTime();

					// Polls every 200 ms; the loop stops at 100% or as soon as cancel clears
					// bIndownload.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {

							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}

					}
					Message m = new Message();
					// Example: cancelling at 40% leaves the percentage at 40 and the flag false,
					// so -2 is sent instead of NOTIFY_DATA.
					if ((multiDownload.getPercntInt() == 100) && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strDest;
					} else {
						m.what = -2;

						dialog.dismiss();

					}
					myHandler.sendMessage(m);
				}
			});
			pollThread.start();
			return true;
		}
	}
}
