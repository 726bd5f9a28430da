/*
 * Main screen of the app. onCreate shows a wall image with a fade-in, starts a DebugService timer
 * and wires the buttons to BrowserTabActivity, GuideMapActivity and a web search. It also fills
 * public static tables: spotTypes with its spot-only and media-only slices, and bmIcon, which maps
 * string keys to decoded bitmaps. Spot types come from the add_spot_type array with codes 1, 2,
 * 3…, and media types from add_media_type with codes 100, 101…. Back asks for confirmation first,
 * and destroying the activity ends the whole process.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.map.ui.ResizeEngine;
import com.alnora.bwg.service.DebugService;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.GenUtil;
import com.alnora.bwg.utils.SpotType;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.HashMap;

public class AudioTourActivity extends Activity {

	private TextView tvTitle;
	private Button btn_Browser;
	private Button btn_Guide;
	/**
	 * Keys are the decimal string of a SpotType code, e.g. "1" for the first spot type or "100"
	 * for the first media type, plus the fixed names "location_marker_start",
	 * "location_marker_ongoing", "location_marker_end" and "spot_bg".
	 */
	public static 	HashMap<String,Bitmap> bmIcon=new HashMap<String,Bitmap> (); //icon for entire application
	private Handler handler;
	public static DebugService debugservice;
	/**
	 * Display density read once in onCreate.
	 */
	public static float density;
	private Button btn_More;
	private Button btn_friend;
	private Button btn_discount;
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public final static int CMD_DOWNLOAD=1;
	public static final int CMD_SETTING  = 2;
	public static Location currentLocation;	
	public static SpotType[] spotTypes;
	public static SpotType[] spotTypesSpotOnly;
	public static SpotType[] spotTypesMediaOnly;
	private ImageView imgView; 
	private String TAG="AudioTourActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Asks the Dalvik runtime for a 75% heap utilization target before the bitmaps below are
        // decoded.
        VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
        density = getResources().getDisplayMetrics().density;
        String strFileImg;
        imgView=(ImageView)this.findViewById(R.id.iv_brief_image);      
        strFileImg=DefinitionAdv.SUMMERPALACE_PATH+File.separator+DefinitionAdv.IMGWALL;
        File file=new File(strFileImg);
        Log.v(TAG,"strFileImg = "+strFileImg);
        // The image is decoded only when the path exists and is a regular file; the fade-in
        // animation runs either way.
        if (file.exists() && file.isFile() ){
        	Bitmap bitmap=BitmapFactory.decodeFile(strFileImg);
        	imgView.setImageBitmap(bitmap);
        	imgView.setBackgroundColor(Color.RED);
        	imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }              
        Animation myFadeInAnimation=AnimationUtils.loadAnimation(this, R.anim.fade);
        imgView.startAnimation(myFadeInAnimation); 
        
        // Logs two checks, with results used only for logging: one pair of points differing only
        // in longitude and one differing only in latitude. For each pair it logs the metre
        // distance from distanceBetween, the degree difference and the degrees per metre.
        float[] results1=new float[1];
        double dDiff;
        android.location.Location.distanceBetween(40.00088173333333, 116.26817045555556, 40.00088173333333, 116.27230745555556, results1);
        dDiff=116.27230745555556-116.26817045555556;
        Log.v("result", "results1 = " + results1[0]);
        Log.v("result", "dDiff = " + dDiff);
        Log.v("result", "dDiff = " + (dDiff/results1[0]) );

        
        android.location.Location.distanceBetween(40.00088173333333, 116.26817045555556, 39.989470733333334, 116.26817045555556, results1);
		dDiff=40.00088173333333-39.989470733333334;
        Log.v("result", "results1 = " + results1[0]);
        Log.v("result", "dDiff = " + dDiff);
        Log.v("result", "dDiff = " + (dDiff/results1[0]) );
        
        debugservice=new DebugService(this);
        debugservice.startTimer();
        btn_More=(Button)findViewById(R.id.btn_more);
        btn_More.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String myName="ListenTheWorld";
                Intent installIntent=new Intent("android.intent.action.VIEW");
                installIntent.setData(Uri.parse( "http://market.android.com/search?q=pub:" + myName));
                startActivity(installIntent);
            }
        });
        btn_More.setTextSize(DefinitionAdv.iFontSmallButton);
        Log.v(TAG,"DefinitionAdv.iFontSmallButton = " + DefinitionAdv.iFontSmallButton);
        btn_friend=(Button)findViewById(R.id.btn_friend);
        btn_friend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                String string = getResources().getString(R.string.txt_release_soon);
                Toast.makeText(AudioTourActivity.this, string, Toast.LENGTH_LONG).show();				
			}
        });
        btn_friend.setTextSize(DefinitionAdv.iFontSmallButton);
        btn_Browser=(Button)findViewById(R.id.btn_brower);
        btn_Browser.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	GenUtil.printTime("Audiotour call BrowserTabActivity");
                Intent intent=new Intent(AudioTourActivity.this,BrowserTabActivity.class);
                startActivity(intent);
            }
        });
        btn_Browser.setTextSize(DefinitionAdv.iFontSmallButton);
        btn_Guide=(Button)this.findViewById(R.id.btn_guide);
        btn_Guide.setTextSize(DefinitionAdv.iFontSmallButton);
        btn_Guide.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The guide button goes through the handler with message 0 rather than starting
                // the activity itself; the handler is assigned below, before any click can be
                // delivered.
                Message msg=handler.obtainMessage(0);
                msg.sendToTarget();
            }
        });
        tvTitle = ((TextView)findViewById(R.id.txt_title));
        handler=new Handler(){
             public void handleMessage(Message msg){
                 // Codes 0 and 1 both open GuideMapActivity; any other code is ignored.
                 switch(msg.what){
                    case 0:
                        Intent intent=new Intent(AudioTourActivity.this,GuideMapActivity.class);
                        AudioTourActivity.this.startActivity(intent);
                        break;
                    case 1:
                        Intent localintent=new Intent(AudioTourActivity.this,GuideMapActivity.class);
                        AudioTourActivity.this.startActivity(localintent);
                        break;
                 }
             }
        };
		String[] spotArray = getResources().getStringArray(R.array.add_spot_type);
		Log.v(TAG,"spotArray.length = " +spotArray.length);
		String[] mediaArray = getResources().getStringArray(R.array.add_media_type);
		Log.v(TAG,"mediaArray = " +mediaArray.length);
        // spotTypes holds the spot types first and then the media types, and the two slice arrays
        // share the same SpotType objects. With 6 spot names and 4 media names, spotTypes has 10
        // entries: indices 0–5 with codes 1–6 and indices 6–9 with codes 100–103.
        spotTypes=new SpotType[spotArray.length+mediaArray.length];         
        spotTypesSpotOnly = new SpotType[spotArray.length];
        spotTypesMediaOnly = new SpotType[mediaArray.length];
        Bitmap bmp;
        for (int i=0;i<spotArray.length; i++){
        	spotTypes[i]=new SpotType(i+1,spotArray[i]); 
			spotTypesSpotOnly[i]=spotTypes[i];
			// The first six spot types get their own icons in array order; any further ones also
			// get the "other" icon.
			switch (i){
				case 0:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.spot_marker);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
					break;
				case 1:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hotel);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
					break;
				case 2:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.restaurant);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
					break;
				case 3:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.shop);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
					break;
				case 4:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wc);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
					break;
				case 5:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.other);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
					break;
				default:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.other);
					bmIcon.put(""+(spotTypes[i].getType()),bmp);					
			}			
        }
        for (int i=0;i<mediaArray.length; i++){
        	spotTypes[spotArray.length+i]=new SpotType(100+(i),mediaArray[(i)]);
			spotTypesMediaOnly[i]=spotTypes[spotArray.length+i];
			// Only the first four media types get a bmIcon entry; later ones have none.
			switch (i){
				case 0:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ico_photo);
					bmIcon.put(""+(spotTypes[spotArray.length+i].getType()),bmp);					
					break;
				case 1:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ico_video);
					bmIcon.put(""+(spotTypes[spotArray.length+i].getType()),bmp);					
					break;
				case 2:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ico_audio);
					bmIcon.put(""+(spotTypes[spotArray.length+i].getType()),bmp);					
					break;
				case 3:
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ico_text);
					bmIcon.put(""+(spotTypes[spotArray.length+i].getType()),bmp);					
					break;				
			}				                       
        }        
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.location_marker_end);
		bmIcon.put("location_marker_end",bmp);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.location_marker_start);
		bmIcon.put("location_marker_start",bmp);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.location_marker_ongoing);
		bmIcon.put("location_marker_ongoing",bmp);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.spot_bg);
		bmIcon.put("spot_bg",bmp);
		
        for(int i=0;i< spotTypes.length;i++){
			Log.v(TAG," i = " + i +" "+spotTypes[i].getType() +" "+spotTypes[i].getDesc());
        }
    }

    /**
     * Back is consumed and routed to the quit dialog instead of closing the activity; every other
     * key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled=false;
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	quitSystem();
            bHandled=true;
        }else{
            bHandled=super.onKeyDown(keyCode, event);
        }
        return bHandled;
    }
    
    public void quitSystem(){
        new AlertDialog.Builder(this)
                       .setTitle(getResources().getString(R.string.txt_quit_title))
                       .setMessage(getResources().getString(R.string.txt_quit_body))
                       .setIcon(R.drawable.icon_tiny)
                       .setPositiveButton(getResources().getString(R.string.btn_yes), 
                    		              new DialogInterface.OnClickListener(){
                                               public void onClick(DialogInterface dialog,int whichButton){
                                            	   // Sets ResizeEngine's static stop flag before
                                            	   // finishing.
                                            	   ResizeEngine.stop = true;
                                                   AudioTourActivity.this.finish();				
                                              }
                                          })
                       .setNegativeButton(getResources().getString(R.string.btn_cancel),
                    		              new DialogInterface.OnClickListener(){
                                              public void onClick(DialogInterface dialog, int whichButton){
                                            	  ;
                                              }
                                          })
                       .show();
    }
    /**
     * Calls System.exit(0) after super, so the static tables and the DebugService reference are
     * dropped and rebuilt by the next onCreate.
     */
    protected void onDestroy(){
    	super.onDestroy();
    	System.exit(0);   	
    }
    /**
     * The setting item is added only if DefinitionAdv.editorReady is true when the menu is built.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        MenuItem item;
        item=menu.add(0,CMD_DOWNLOAD,0,R.string.menu_download);	        
        item.setIcon(R.drawable.download);
        if (DefinitionAdv.editorReady){
	        item=menu.add(0,CMD_SETTING, 0, R.string.menu_setting); 
	        item.setIcon(R.drawable.menu_setting);	        
        }
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Download opens DownloadActivity with the extra "AudioTourStarted" = "Y". Setting flips
     * GuideMapActivity.bDebug and toasts its new value. The method always returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item)    {
        super.onOptionsItemSelected(item);
        String string;
        Bundle bundle;
        Intent intent;
        switch(item.getItemId())
        {
	    	case CMD_DOWNLOAD:
	    		bundle=new Bundle();
                bundle.putString("AudioTourStarted", "Y");
                intent=new Intent(this,DownloadActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
	    	case CMD_SETTING:
                if (GuideMapActivity.bDebug){
                	GuideMapActivity.bDebug=false;
                }else{
                	GuideMapActivity.bDebug=true;
                }
                string="Debug has been setting to "+GuideMapActivity.bDebug;
                Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	    		break;
	    	default:	    		
	    		break;
        }
        return true;  	
    }
    
	/**
	 * Reads a latitude and longitude from a file name in the form shown below. It drops the
	 * extension, upper-cases the rest, splits on "A" and turns each "P" into ".". For example,
	 * "40P0013A116P2676.jpg" gives {40.0013, 116.2676}. A name that does not split into exactly
	 * two parts returns {0, 0}.
	 */
	private double[] getLocInfo(String strFileName){ 
		String strTmp;
		double[] dArray={0d,0d};
		//40P001314800000004A116P26764440.jpg
		//File Name: 40P001314800000004(Lat)A116P26764440(Long).jpg
		strTmp = strFileName.substring(0,strFileName.lastIndexOf(".")).toUpperCase(); 
		Log.v(TAG,"---->  strTmp  = " +strTmp); 
		String[] strArray = strTmp.split("A"); 
		Log.v(TAG,"---->  strArray.length  = " +strArray.length); 
		if (strArray.length ==2){
			dArray[0] = Double.parseDouble(strArray[0].replace("P",".")); 
			dArray[1] = Double.parseDouble(strArray[1].replace("P",".")); 
		}
		Log.v(TAG,"---->  dArray[0  = " +dArray[0]); 
		Log.v(TAG,"---->  dArray[1  = " +dArray[1]); 
		return dArray; 
	}
}
