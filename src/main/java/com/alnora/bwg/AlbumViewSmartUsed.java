/*
 * Shows a list of image paths in a MyGallery, backed by an ImageFileAdapter built over a File
 * array that mirrors the list one-to-one. Selecting an item updates the "n/total" counter and
 * miCurIndex, and shows a toast on the last item. Tapping an item opens ImageLgView for that path.
 * When enabled, delete removes the current file, rebuilds the array and adapter, and reselects a
 * nearby index. A separate wallpaper routine scales the file at myposition to screen-based
 * dimensions, sets it as the wallpaper and signals the static handler.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.MyDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * Displays wallpapers in a Gallery 
 */

public class AlbumViewSmartUsed extends Activity {

	MyGallery myGallery;
	private ImageFileAdapter adapter;
	/**
	 * Kept in the same order as list, so gallery position i maps to list.get(i); it is rebuilt
	 * whenever list changes.
	 */
	private File[] files;

	private Button set_btn = null;
	private Button more_btn = null;

	/**
	 * Set from cur_index at creation and read by initialize to choose the file used as wallpaper.
	 */
	private int myposition = 0;
	private Button btn_delete;
	private boolean deletable = false;
	private String TAG = "AlbumViewSmart";
			
	private ProgressDialog setProcDialog = null;
	private int iWallWidth = 0;
	private int iWallHeight = 0;
	private int miCurIndex, miTotalNum;
	private TextView tvIndiceInfo;
	private ArrayList<String> list;
	
	/**
	 * Static; initialize sends it an empty message 0 after each wallpaper attempt, whether or not
	 * it succeeded.
	 */
	protected static Handler handler;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.albumbrower);		

		init();
		
		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null) {
	        	miCurIndex = bundle.getInt("cur_index", 0);
	        	
	        	myposition = miCurIndex;
	        	deletable = bundle.getBoolean("deletable", false);
	        	
	        	list = bundle.getStringArrayList("cur_list");
	        	miTotalNum = list.size();
	        	
		}
		
		
		// One File per path, in list order, so adapter positions match list indices.
		files = new File[list.size()];
		for(int i = 0 ; i < list.size() ; i++)
		{
			String strFilePath = list.get(i);
			File file = new File(strFilePath);
			files[i] = file;
		}
		
		
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				new AlertDialog.Builder(AlbumViewSmartUsed.this).setTitle(
						AlbumViewSmartUsed.this.getResources().getString(
								R.string.txt_dialog_title)).setMessage(
						AlbumViewSmartUsed.this.getResources().getString(
								R.string.del_item)).setIcon(R.drawable.icon).setPositiveButton(
						AlbumViewSmartUsed.this.getResources().getString(
								R.string.btn_yes),
						// Adding a Positive Btn with its
						// OnClickListener (method) to the dialog.
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {

								if (miCurIndex >= 0 && miCurIndex < list.size()) {
									String strTxt = list.get(miCurIndex);
									File file = new File(strTxt);
									if (file.exists())
										file.delete();
									Log.v(TAG, "deleted strTxt = " + strTxt);
									list.remove(miCurIndex);
									// The array is rebuilt after the removal so that array and
									// list indices match again.
									files = new File[list.size()];
									for(int i = 0 ; i < list.size() ; i++)
									{
										String strFilePath = list.get(i);
										File f = new File(strFilePath);
										files[i] = f;
									}
									
									miCurIndex--;
									if (miCurIndex < 0)
										miCurIndex = 0;
									
									// A fresh adapter is built over the new array and the gallery
									// is moved to the clamped index; e.g., deleting index 0 of 3
									// reselects 0, now the former second image.
									adapter = new ImageFileAdapter(AlbumViewSmartUsed.this, files);
									myGallery.setAdapter(adapter);
									myGallery.setSelection(miCurIndex);
									adapter.notifyDataSetChanged();
									
									miTotalNum = list.size();
									// Deleting the last remaining image ends the activity.
									if (miTotalNum == 0) {
										finish();
									}
								}
							}
						}).setNegativeButton(
								AlbumViewSmartUsed.this.getResources().getString(
										R.string.btn_cancel),
								// Adding a Negative Btn with is
								// OnClickListener (method() to the dialog.
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();

			}
		});
		btn_delete.setTextSize(DefinitionAdv.iFontButton);
		if (!deletable)
			btn_delete.setVisibility(View.GONE);
		
		adapter = new ImageFileAdapter(AlbumViewSmartUsed.this, files);

		myGallery = (MyGallery) findViewById(R.id.gallery);
		myGallery.setFadingEdgeLength(0);
		// Negative spacing makes neighbouring items overlap by 100 pixels.
		myGallery.setSpacing(-100);
		myGallery.setAdapter(adapter);
		myGallery.setSelection(miCurIndex);
		myGallery.setOnItemSelectedListener(
			    new AdapterView.OnItemSelectedListener() {
			        public void onItemSelected(AdapterView<?> parent, 
			            View view, int position, long id) {
			        	Log.v(TAG, "onItemSelected = " + position);
			        	// The toast appears each time the final position is selected, including
			        	// after scrolling back to it.
			        	if (position == (files.length-1)) {
			        		String message = 
			        				getResources().getString(R.string.txt_lastimage_reached);
			        		Toast.makeText(AlbumViewSmartUsed.this,message, Toast.LENGTH_LONG).show();
			        	}
			        	
			        	// miCurIndex follows the selection; the click handler opens the clicked
			        	// position, which a tap on a neighbour reports before it is selected.
			        	miCurIndex = position;
			        	tvIndiceInfo.setText((position + 1) + "/" + miTotalNum);
			        }


			        public void onNothingSelected(AdapterView<?> parent) {
			        }

			    });
		
	    myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				Bundle bundle = new Bundle();
				// Uses the clicked position rather than miCurIndex.
				bundle.putString("cur_image", list.get(position));
				Intent intent = new Intent(AlbumViewSmartUsed.this, ImageLgView.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}	
	    });
	    
	    
	    tvIndiceInfo = (TextView) findViewById(R.id.tv_countinfo);
	    tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
	}
 
 	private void init() {
	}

	private void  initialize(){
		
		
		// Width is twice the density-scaled screen width; height adds .5 to round to the nearest
		// pixel. Example: 480x800 at density 1.5 gives width 1440 and height 1200.
		int width= (int) (MyDefinition.SCREEN.width * MyDefinition.SCREEN.density *2);
		int height= (int) (MyDefinition.SCREEN.height * MyDefinition.SCREEN.density+.5);

		File file = files[myposition];
		try {
			FileInputStream fis = new FileInputStream(file);
			
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			Bitmap rBitmap = Bitmap.createScaledBitmap(bitmap, width , height ,
					true);
			// The decoded bitmap is scaled and set as the wallpaper; both bitmaps are then
			// recycled to release their pixel memory.
			setWallpaper(rBitmap);
			
			if ((bitmap != null) && (!bitmap.isRecycled())) {
                bitmap.recycle();
            }
			
			if ((rBitmap != null) && (!rBitmap.isRecycled())) {
                rBitmap.recycle();
            }
			
            fis.close();
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// Runs even when the file is missing or reading fails, so the sizes are recorded and
			// the handler is signalled either way.
			iWallWidth = width;
			iWallHeight = height;
			handler.sendEmptyMessage(0);
		}
	}
	
	

	private class MoreButtonListener implements View.OnClickListener {

		public void onClick(View v) {

			String myName = "ExamplePublisher";

			// Opens a web search for the publisher name in whatever app handles VIEW intents.
			Intent installIntent = new Intent("android.intent.action.VIEW");
			installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName));
			startActivity(installIntent); 
			

		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean goBack = false;
		
		// Back ends the activity and reports the key as handled; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				goBack = true;
			}
			else
				goBack = super.onKeyDown(keyCode, event);
    	} 
    	else
    		goBack = super.onKeyDown(keyCode, event);
		
    	return goBack;
	}
}
