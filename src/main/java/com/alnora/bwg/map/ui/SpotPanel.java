/*
 * Builds one map marker: the spot name above an icon chosen by spot type, plus an optional label
 * placed in the same spot under the name. Touches on the marker are sent to the map's handler as
 * spot messages with screen coordinates. A double tap opens the spot's content: for types 100 and
 * above the file in its folder name is opened by media type, and for other types a detail activity
 * opens. The constructor sets the default size that getOffsetX and getOffsetY use to anchor the
 * marker. recordPos and reset store and clear the marker's map position.
 */
package com.alnora.bwg.map.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.AlbumViewSmart;
import com.alnora.bwg.AudioTourActivity;
import com.alnora.bwg.DetailSpotActivity;
import com.alnora.bwg.R;
import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/*
 * This class defines the panel for displaying a single spot on the map.
 * It is a RelativeLayout holding the spot name (TextView), the spot icon (ImageView)
 * and an extra label (TextView). The name and the label can be shown or hidden
 * through setTextOn and setLabelOn.
 */
public class SpotPanel extends RelativeLayout {
	private String TAG = "SpotPanel";
	private Point p = new Point(-1,-1); // position recorded for the spot on the map; (-1,-1) when reset
	/**
	 * Fallback size only: the constructor always replaces both values with measured sizes.
	 */
	private int iDefaultWidth = 63;
	private int iDefaultHeight = 90; 
	private float fSize = 3.0f;
	
	private SpotPlace sPlace = null;
	private TextView tvSpot;
	private ImageView ivSpot;

	private TextView tvSpotLabel;
	/**
	 * Icon size; iImgHeight is what getOffsetY returns from for every type except 1.
	 */
	private int iImgWidth;
	private int iImgHeight;
	/**
	 * Receives the SPOTDOWN, SPOTMOVE and SPOTSTOP messages built by sendMsg.
	 */
	private MapControl.MyHandler handler;
	private DoubleClickDetector dcDetector;
	private LongClickDetector lcDetector;
	private Context context;
	
	public SpotPanel( Context context,  SpotPlace sPlace, String strLabel , MapControl.MyHandler handler) {
		super(context);
		this.handler = handler;
		this.context = context;
		this.sPlace = sPlace;
		String strText = sPlace.getName();
		tvSpot = new TextView(getContext());
		tvSpot.setText(sPlace.getName());
		tvSpot.setTextSize(14.0f);
		tvSpot.setTextColor(Color.RED);
		// A fixed id lets the icon and the label use BELOW rules that point at the name view.
		tvSpot.setId(9999);
		tvSpot.setBackgroundResource(R.drawable.spot_bg);
		// Alpha 200 out of 255 leaves the name background partly see-through.
		tvSpot.getBackground().setAlpha(200);
		tvSpot.setGravity(Gravity.CENTER);
		
		addView(tvSpot);

		Log.v(TAG, "sPlace.getType() = "+sPlace.getType() );
		// Icons are keyed by the type as a decimal string, so type 101 looks up "101"; the width
		// and height of this bitmap are read below, so the entry must exist.
		Bitmap bm = AudioTourActivity.bmIcon.get(""+sPlace.getType());
		ivSpot = new ImageView(getContext());
		ivSpot.setImageBitmap(  bm );
		ivSpot.setId(9998);
		
		LayoutParams lpTmp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		lpTmp.addRule(RelativeLayout.BELOW, tvSpot.getId());
        lpTmp.addRule(RelativeLayout.CENTER_HORIZONTAL); 
		addView(ivSpot, lpTmp);     
		
		dcDetector = new DoubleClickDetector();
		lcDetector = new LongClickDetector(handler, sPlace.getName());

		tvSpotLabel = new TextView(getContext());
		tvSpotLabel.setText(strLabel);
		tvSpotLabel.setTextSize(14.0f);
		tvSpotLabel.setTextColor(Color.RED);
		tvSpotLabel.setTypeface(null,Typeface.BOLD);
		tvSpotLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		tvSpotLabel.setId(9997);
		// The label starts hidden and appears only after setLabelOn(true).
		setLabelOn(false);
		
		lpTmp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The label gets the same rules as the icon, so it sits in the row under the name. It is
		// added after the icon, so it is drawn on top of the icon when shown.
		lpTmp.addRule(RelativeLayout.BELOW, tvSpot.getId());
        lpTmp.addRule(RelativeLayout.CENTER_HORIZONTAL); 
        lpTmp.topMargin = 0;
		
		addView(tvSpotLabel, lpTmp);     
		

		// These stay 0 when "spot_bg" is missing, and the size then comes only from the text.
		int iSpotBgWidth = 0;
		int iSpotBgHeight = 0;
		if ( AudioTourActivity.bmIcon.get("spot_bg") ==null ){
			Log.v("spotbgtest", "AudioTourActivity.bmIcon.get is null!");
		}
		else
		{
			Log.v("spotbgtest", "AudioTourActivity.bmIcon.get is not null!");
			iSpotBgWidth =  AudioTourActivity.bmIcon.get("spot_bg").getWidth();
			iSpotBgHeight = AudioTourActivity.bmIcon.get("spot_bg").getHeight();
		}
		iImgWidth = bm.getWidth();
		iImgHeight = bm.getHeight();
		
		// The width is the larger of the background width and the measured name width, for example
		// background 80 and text 56 give 80.
		if ( iSpotBgWidth > tvSpot.getPaint().measureText( strText)    ){
			iDefaultWidth = iSpotBgWidth;
		}else{
			iDefaultWidth =(int) tvSpot.getPaint().measureText( strText );
		}
		// The height is the larger of the background height and the text size, plus the icon
		// height, for example 30, 21 and 40 give 70.
		if ( iSpotBgHeight > tvSpot.getPaint().getTextSize()    ){
			iDefaultHeight = iSpotBgHeight + bm.getHeight();
		}else{
			iDefaultHeight =(int) tvSpot.getPaint().getTextSize() + bm.getHeight();
		}
		Log.v(TAG, "strLabel.length() = "+ strText +" "+strText.length() + " "+tvSpot.getPaint().getTextSize() +" "+ tvSpot.getWidth());
		Log.v(TAG, "strLabel.length() = "+ bm.getWidth() +" "+bm.getHeight()+" "+ tvSpot.getPaint().measureText(strText));
		Log.v(TAG, "iDefaultWidth height = "+ iDefaultWidth +" "+iDefaultHeight  );
		
		// The name starts hidden until setTextOn(true).
		setTextOn(false);
	}
	
	public void setLabel(String strLabel){
		this.tvSpotLabel.setText(strLabel );
	}
	
	/**
	 * Returns half the given width, or half the default width when iWidth is 0 or less, plus a
	 * per-type shift: +5 for 101, -5 for 102, 0 for all others. For example iWidth 0, default 80
	 * and type 101 give 45.
	 */
	public int getOffsetX(int iWidth  ){
		int iWidthTmp = 0;
		if ( iWidth>0 ){
			iWidthTmp = iWidth;
		}else{
			iWidthTmp = iDefaultWidth;
		} 
		int ishift = 0;
		switch(sPlace.getType())
		{
		case 100:
			ishift = 0;
			break;
		case 101:
			ishift = 0+5;
			break;
		case 102:
			ishift = 0-5;
			break;
		case 103:
			ishift = 0 ;
			break;
		}
		
		return  (iWidthTmp/2 + ishift);
	}
	
	/**
	 * Type 1 returns the full height, taken from iHeight when it is positive and from the default
	 * otherwise. Other types return half the icon height plus a shift: +5 for 101, -5 for 102 and
	 * 103, 0 otherwise. For example an icon 40 high with type 103 gives 15.
	 */
	public int getOffsetY(int iHeight  ){
		int iHeightTmp = 0;
		if ( iHeight>0 ){
			iHeightTmp = iHeight;
		}else{
			iHeightTmp = iDefaultHeight;
		} 
		
		if ( sPlace.getType() == 1) {
			return iHeightTmp;
		}
		
		int ishift = 0; 
		switch(sPlace.getType())
		{
		case 100:
			ishift = 0;
			break;
		case 101:
			ishift = 0+5;
			break;
		case 102:
			ishift = 0-5;
			break;
		case 103:
			ishift = 0-5;
			break;
		}
		
		return  (iImgHeight/2 + ishift)  ;
	}
	
	/**
	 * INVISIBLE keeps the label's layout space, so toggling it does not resize the panel.
	 */
	public void setLabelOn(boolean b){
		if (b)
			tvSpotLabel.setVisibility(View.VISIBLE);
		else 
			tvSpotLabel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Types 4 and 5 never show the name; a request to show it returns early and leaves it as it
	 * was. Hiding applies to every type.
	 */
	public void setTextOn(boolean b){
		if (b){
			if(sPlace.getType() ==5||sPlace.getType() ==4){
				return;
			}
			tvSpot.setVisibility(View.VISIBLE);
		} 
		else 
			tvSpot.setVisibility(View.INVISIBLE);
	}
	
	public String getText(){
		return (String)tvSpot.getText();
	}
	
	/**
	 * Hides the whole panel with GONE, hides the label and returns the position to (-1,-1). The
	 * name's visibility is left as it is.
	 */
	public void reset(){
		setVisibility(false);
		setLabelOn(false);
		p.x = -1;
		p.y = -1;
	}
	
	public void recordPos(int pX, int pY){
		p.x = pX;
		p.y = pY;
	}
	
	/**
	 * Returns the internal Point itself, so changes a caller makes to it change the stored
	 * position.
	 */
	public Point getPos(){
		return p;
	}
	/**
	 * Overloads View.setVisibility(int); false uses GONE, so a hidden panel takes no layout space.
	 */
	public void setVisibility(boolean bVisible)
	{
		if(bVisible)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}
	
	/**
	 * ACTION_DOWN, ACTION_UP and ACTION_MOVE each go to the long-click detector and are forwarded
	 * with raw screen coordinates: SPOTDOWN, SPOTSTOP and SPOTMOVE. ACTION_CANCEL goes only to the
	 * long-click detector.
	 * Returning true keeps the rest of the gesture coming to this panel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		Log.v("MapControl2",TAG +" spot panel onTouchEvent called " + event.getAction());
		switch ( event.getAction() ){
			case MotionEvent.ACTION_DOWN:	
				// Every down, move, up and cancel goes to the long-click detector, so it sees the
				// whole gesture.
				lcDetector.process(event);
				// Raw coordinates are relative to the screen, not to this panel.
				sendMsg( MapControl.SPOTDOWN, (int)event.getRawX(), (int)event.getRawY() );
				break;
			case MotionEvent.ACTION_UP:
				lcDetector.process(event);
				sendMsg( MapControl.SPOTSTOP, (int)event.getRawX(), (int)event.getRawY() );
				// The double tap is checked only on ACTION_UP, after SPOTSTOP has already been
				// sent.
				if(dcDetector.process(event)) {
					Log.v(TAG, " --->  dcDetector panel onTouchEvent called" );
					
		 			/*
		 			 * Spots of type 100 and above open their media file directly;
		 			 * other spots show their details in another activity.
		 			 */
	   				if ( sPlace.getType()>=100) {
	   					try {
							String strFile = sPlace.getFoldername();
	                        Log.i(TAG, "Clicked Spot: strFile = " + strFile);
	                        // The media type code picks the viewer (0 image, 1 video, 2 audio, 3
	                        // text, as the logs name them); any other code does nothing.
	                        switch ( OtherUtil.getMediaType(strFile) )
	                        {
	                            case 0:
	                                showImage( strFile );
	                                Log.i(TAG, "IMAGE Spot: strFile = " + strFile);
	                                break;
	                            case 1:
	                                showMedia( strFile, "video/mp4" );
	                                Log.i(TAG, "VIDEO Spot: strFile = " + strFile);
	                                break;
	                            case 2:
	                            	Log.i(TAG, "AUDIO Spot: strFile = " + strFile);
	                                showMedia( strFile,  "audio");
	                                break;
	                            case 3:
	                                File f = new File(strFile) ;
	                                // The text file is read as UTF-8 and shown in a dialog titled
	                                // with the bare file name.
	                                dialogMsg(f.getName(), FileUtil.readTxt( strFile, "UTF-8") ); 
	                                Log.i(TAG, "TEXT Spot: strFile = " + strFile);
	                                break;
	                            default:
	                                break;
	                        }
	   					} catch (Exception e) {
	   						// Any exception while opening the content is only printed; the touch
	   						// is still consumed.
	   						e.printStackTrace();
	   					} 

	   				}
	   				else
	   				{
						Bundle bundle = new Bundle();
						// The whole spot is passed as a Serializable extra under "cur_spot".
						bundle.putSerializable("cur_spot", sPlace);

						Intent localIntent = new Intent(context, DetailSpotActivity.class);
						localIntent.putExtras(bundle);
						context.startActivity(localIntent);	
	   				}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				lcDetector.process(event);
				sendMsg( MapControl.SPOTMOVE, (int)event.getRawX(), (int)event.getRawY() );
				break; 
			case MotionEvent.ACTION_CANCEL:
				lcDetector.process(event);
				break;
			default:
				break;
		}
		return true;
	}
	
	private void sendMsg(int iFlag, int ix, int iy){
		Message msg = new Message();
		msg.what = iFlag;
		// Each message gets its own Point, so later messages never change the coordinates of
		// earlier ones.
		Point p = new Point(ix, iy); 
		msg.obj = p;
		
		handler.sendMessage(msg);
	}
	  
	private void showImage(String strFile){
        // The folder is everything before the last separator, for example "/a/b/c.jpg" gives
        // "/a/b".
        String strFolderPath = strFile.substring(0, strFile.lastIndexOf( File.separator  )  );
        ArrayList<String> curlist = getFileList(strFolderPath);
        Log.v(TAG, "showImage curlist.size() = " + curlist.size());
        int index = 0;
        // index stays 0 when the tapped file is not in the JPEG list, so the album then opens at
        // its first image.
        for ( int i= 0;i<curlist.size();i++){
        	Log.v(TAG, "showImage curlist.size() = " + i + " " + curlist.get(i));
            if (  curlist.get(i).equals ( strFile) ){
                index = i;
                break;
                }
        }
        
        Bundle bundle = new Bundle();
        bundle.putInt("cur_index",index);
        bundle.putBoolean("deletable", false);
        bundle.putStringArrayList("cur_list", curlist);
        
        Intent localIntent = new Intent(context, AlbumViewSmart.class);
        localIntent.putExtras(bundle);
        context.startActivity(localIntent);
    }
	
	/**
	 * Returns the absolute paths of the JPEG files in the folder, or an empty list when the folder
	 * does not exist. The order is whatever listFiles returns.
	 */
	private ArrayList<String> getFileList(String strRootDir){
		ArrayList<String> curlist = new ArrayList<String>();
        File fParent = new File ( strRootDir);
        if ( fParent.exists()){
            File subFiles[] = fParent.listFiles(new MyFilenameFilter());
            for ( int index = 0; index<subFiles.length ; index++  ){
                curlist.add( subFiles [index].getAbsolutePath() );
            }
        }
        return curlist;
  }
  private class MyFilenameFilter implements FileFilter
  {
      public boolean accept(File pathname) 
      {
          // Upper-casing makes the match ignore case, so "a.jpeg" and "B.JPG" are both accepted.
          String name = pathname.getName().toUpperCase();
          return name.endsWith(".JPG") || name.endsWith(".JPEG");
      }
  }
  
  /**
   * Shows a short toast when the file is missing. Otherwise it asks the system to view the file
   * URI with the given MIME type. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that
   * is not an activity.
   */
  private void showMedia(String strFile, String strType) {
      File file = new File(strFile);
      if (!file.exists()) {
          Toast.makeText(context, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
      } else {
          Intent localIntent = new Intent();
          localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          localIntent.setAction(Intent.ACTION_VIEW);
          localIntent.setDataAndType(Uri.fromFile(file), strType );
          context.startActivity(localIntent);
      }
  }
  
  
  
  public void dialogMsg(String strTitle, String strMsg){
  	/**
  	 * Shows a message dialog with a single close button
  	 */
  	new AlertDialog.Builder( context )  
  	.setTitle(strTitle)
  	.setMessage(strMsg)
  	.setIcon(R.drawable.icon_tiny) 
  	.setPositiveButton( getResources().getString(R.string.txt_exit) , new DialogInterface.OnClickListener()
  	{ 
  		// The listener is empty; the dialog closes on its own when the button is pressed.
  		public void onClick(DialogInterface dialog, int whichButton) 
  		{           
  		}     
  	})  
  	.show();                                    
  }
}
