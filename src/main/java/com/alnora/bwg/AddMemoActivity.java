/*
 * Lets the user type a memo and save it as a text file, then hands the file's path back to the
 * screen that started it. Save with empty text just closes the screen. Otherwise it makes sure a
 * folder named after the track file exists and writes the text there as UTF-8 in a new file named
 * by the current time in milliseconds. On success it returns the path as the "FilePath" extra with
 * result code 5881. Cancel closes without setting a result.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.DefinitionAdv;

import java.util.Date;

public class AddMemoActivity extends Activity {
	private Button btnSave;
	private Button btnCancel;
	private EditText edtText;
	private String TAG = "AddMemoActivity";
	private TextView tv_desc;
	private TextView tv_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_memo);
		
		tv_desc = (TextView)findViewById(R.id.tv_desc);
		tv_desc.setTextSize(DefinitionAdv.iFontSubTitle);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setTextSize(DefinitionAdv.iFontSubTitle);
		
		edtText = (EditText)findViewById(R.id.ev_desc);
		
		btnSave = (Button)findViewById(R.id.btn_save);
		btnSave.setTextSize(DefinitionAdv.iFontSubTitle);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strContent = edtText.getEditableText().toString();
				// Only a completely empty string counts as empty, so text made only of spaces is
				// still saved; closing here without setResult leaves the caller with the default
				// RESULT_CANCELED.
				if(strContent.equals("")) 
				{
					AddMemoActivity.this.finish();
				}
				else
				{
					String strFoldName = DefinitionAdv.SUMMERPALACE_TRACK_FILE;
					// Keeps the part of the track file name before its first dot, e.g. "abc.xyz"
					// gives "abc"; the name must contain a dot, since indexOf returns -1 otherwise
					// and substring then throws.
					strFoldName = strFoldName.substring(0, strFoldName.indexOf("."));
					String strFoldPath = DefinitionAdv.SUMMERPALACE_TRACK_PATH + strFoldName + "/";
					FileUtil.folderExistOrCreate(strFoldPath); //文件夹合法性检测
					// File names are only unique to the millisecond, so two saves in the same
					// millisecond would use the same path.
					String strTxtFile = strFoldPath  + (new Date()).getTime() +".txt";
					try {
						FileUtil.createFile(strTxtFile, strContent, "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
						// Nothing is saved: the screen stays with the text, and no path is returned.
						Toast.makeText(AddMemoActivity.this, "File is not saved", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(AddMemoActivity.this, "File is saved", Toast.LENGTH_SHORT).show();
					
					Bundle bundleBack = new Bundle();
					bundleBack.putString("FilePath", strTxtFile);
		        	// The launching intent is reused as the result, so the caller gets back its
		        	// own extras plus FilePath.
		        	Intent intent=AddMemoActivity.this.getIntent();
		        	intent.putExtras(bundleBack);
		        	// The caller must check for result code 5881 to pick up the path.
		        	AddMemoActivity.this.setResult(5881,intent);
					AddMemoActivity.this.finish();
				}
			}});
		
		btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnCancel.setTextSize(DefinitionAdv.iFontSubTitle);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    AddMemoActivity.this.finish();
			}});
	}
}
