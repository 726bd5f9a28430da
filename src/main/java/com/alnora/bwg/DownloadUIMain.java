package com.alnora.bwg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Reminder shown while spot audio streams: offers the offline pack download, or closes.
 */
public class DownloadUIMain extends Dialog {

	public DownloadUIMain(Context context) {
		super(context, R.style.tourdialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogquit);

		Button btnDownload = (Button) findViewById(R.id.btn_download);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// DownloadActivity reads this extra without a null check.
				Intent intent = new Intent(getContext(), DownloadActivity.class);
				intent.putExtra("AudioTourStarted", "Y");
				getContext().startActivity(intent);
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
