/*
 * Drives one MediaRecorder from two buttons: the first press of btnStart creates the temp file and
 * starts recording, and a Timer then pings the Handler every iTimerUnit ms so the UI thread can
 * redraw the elapsed time and the needle. The second press stops, returns the path and finishes.
 * isRecording is the shared flag that the handler, both buttons and onDestroy check before
 * touching the recorder.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records AMR from the microphone into a temp file, with a timer and a level needle. Stop returns
 * result 5881 with the file's absolute path in "rec_file"; cancel returns nothing.
 */
public class RecordActPage extends Activity {
	private static final String TAG = "RecordActPage";
	private boolean isRecording = false;
	private long lStartTime = 0;
	private MediaRecorder mMediaRecorder = null;
	private String strFilePath = "";
	private String tempFName = "recaudio_";
	/**
	 * Amplitude taken as full scale; getMaxAmplitude can go up to 32767, so loud input is clamped
	 * to 1 below.
	 */
	private float fMaxSound = 30000.0f;
	private int iTimerUnit = 100;
	private Timer timer;
	private Handler handler;

	private TextView tvTimer;
	private AdvViewRecord vView;
	private Button btnStart;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_spot_record);

		tvTimer = (TextView) findViewById(R.id.tv_timer);
		vView = (AdvViewRecord) findViewById(R.id.v_view);

		// Timer ticks come here every iTimerUnit ms to update the time and the level on the UI
		// thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isRecording) {
					tvTimer.setText(OtherUtil.FormatDuration((int) (System.currentTimeMillis() - lStartTime)));
					// getMaxAmplitude gives the peak since its last call, so each tick shows
					// roughly the last 100 ms; e.g. 15000 / 30000 = 0.5 gives -90 + 90 = 0, the
					// middle of the -90..90 sweep, and silence gives -90.
					float fLevel = Math.min(mMediaRecorder.getMaxAmplitude() / fMaxSound, 1.0f);
					vView.setAngle(-90 + 180 * fLevel);
				}
			}
		};

		btnStart = (Button) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isRecording) {
					startRecord();
				} else {
					stopRecord();
					Intent intent = new Intent();
					intent.putExtra("rec_file", strFilePath);
					setResult(AddSpotActivity.RECORD_RETURN, intent);
					finish();
				}
			}
		});

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isRecording) {
					stopRecord();
					// The partial recording is deleted so a cancelled take leaves no file in the
					// temp folder.
					FileUtil.delFile(strFilePath);
				}
				finish();
			}
		});
	}

	private void startRecord() {
		try {
			FileUtil.folderExistOrCreate(DefinitionAdv.SUMMERPALACE_TEMP_PATH);
			// createTempFile puts a unique part between prefix and suffix, so takes never
			// overwrite each other.
			strFilePath = File.createTempFile(tempFName, ".amr",
					new File(DefinitionAdv.SUMMERPALACE_TEMP_PATH)).getAbsolutePath();

			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(strFilePath);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (IOException e) {
			// On failure isRecording stays false and the button keeps its start label, so the next
			// press tries again.
			Log.e(TAG, "cannot record: " + e);
			return;
		}
		Log.i(TAG, "recording to " + strFilePath);
		isRecording = true;
		lStartTime = System.currentTimeMillis();
		btnStart.setText(R.string.btn_stop);

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 0, iTimerUnit);
	}

	private void stopRecord() {
		// Cleared first so a tick already queued in the handler skips the recorder, which is
		// released and nulled below.
		isRecording = false;
		timer.cancel();
		mMediaRecorder.stop();
		mMediaRecorder.release();
		mMediaRecorder = null;
	}

	@Override
	protected void onDestroy() {
		// Leaving by the back key while recording still frees the microphone.
		if (isRecording) {
			stopRecord();
		}
		super.onDestroy();
	}
}
