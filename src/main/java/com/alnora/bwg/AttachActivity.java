/*
 * Lists the files in the directory given by the "root_dir" intent extra, sorted by extension, and
 * lets the user open or delete each one. getList builds a list of maps that hold each absolute
 * path under the key "txt". MyAdapter draws that list, browserFile opens from it and deleteFile
 * removes from it, all by list position. onCreate must set strRoot before initView reads it, and
 * onResume rebuilds and re-sorts the list each time the activity returns to the front. A confirmed
 * deletion changes the list in place and posts a message to the handler, which refreshes the
 * adapter.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.OtherUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AttachActivity extends Activity{
	private static final String TAG="AttachActivity";
	private ListView listView;
	/**
	 * Each entry is a map with the single key "txt" holding a file's absolute path; rows, clicks
	 * and deletes all index into it by position, and onResume replaces it wholesale rather than
	 * merging.
	 */
	private ArrayList<HashMap<String,Object>> list;
	/**
	 * Directory being listed; once onCreate has run it always ends in a file separator.
	 */
	private String strRoot;
	private MyAdapter myAdapter;
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		ImageView	iv_ico;
		TextView	tv_name;
		Button		btn_browser;
		Button		btn_del;
	}
	/**
	 * Orders entries by the text from the last '.' of the path onward, so ".jpg" sorts before
	 * ".mp4"; entries with the same suffix compare equal, and because Collections.sort is stable
	 * they keep their listing order.
	 */
	private class Sort implements Comparator<HashMap<String,Object>>{

		@Override
		public int compare(HashMap<String, Object> obj1,HashMap<String, Object> obj2) {
			String s1= (String)obj1.get("txt");
			String s2= (String)obj2.get("txt");
			String strSuffix1=s1.substring(s1.lastIndexOf('.'));
			String strSuffix2=s2.substring(s2.lastIndexOf('.'));
			return strSuffix1.compareTo(strSuffix2);
			
		}		
	}
	
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attach);
		strRoot=getIntent().getStringExtra("root_dir");
		Log.i(TAG,"root="+strRoot);
		// Normalized the same way getList normalizes its argument, so the stored root always ends
		// in a separator.
		if(! strRoot.endsWith(File.separator)){
			strRoot+=File.separator;
		}
		initView();
		// Created after initView; its only job is to refresh the adapter when a confirmed deletion
		// posts message 0, which can only happen after onCreate has returned.
		handler =new Handler(){
			public void handleMessage(Message msg){
				myAdapter.notifyDataSetChanged();
			}
		};
	}
	private void initView(){
		// Sorting before the adapter is attached means the first draw already shows entries
		// grouped by extension.
		list=getList(strRoot);
		Collections.sort(list,new Sort());
		listView=(ListView)findViewById(R.id.list);
		myAdapter=new MyAdapter(this);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView adaptView, View view,
					int iIndex, long lindex) {
				browserFile(iIndex);
			}
		});
		// Returning true consumes the long press, so it does not also fire the click listener that
		// opens the file.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView adapterView, View view,
					int pos, long lpos) {
				deleteFile(pos);
				return true;
			}
		});		
	}
	/**
	 * Collects every entry of strDir except those named "thumb", files and directories alike, into
	 * a fresh list of "txt" maps. A directory that does not exist gives an empty list. Entries
	 * come in whatever order listFiles returns, so callers sort afterwards.
	 */
	private synchronized ArrayList<HashMap<String,Object>> getList(String strDir){
		ArrayList<HashMap<String,Object>> arr=new ArrayList<HashMap<String,Object>>();
		if(!strDir.endsWith(File.separator)){
			strDir+=File.separator;
		}
		File fParent=new File(strDir);
		if(fParent.exists()){
			File[] subFiles=fParent.listFiles(new MyFilenameFilter());
			for(int index=0;index<subFiles.length;index++){
				HashMap<String,Object> map=new HashMap<String,Object>();
				map.put("txt", subFiles[index].getAbsolutePath());
				arr.add(map);
			}
		}
		Log.i(TAG,"list.size="+arr.size());
		return arr;		
	}
	private class MyFilenameFilter implements FileFilter{
		@Override
		public boolean accept(File pathname) {
			// The name is rejected when it equals "thumb" in any mix of upper and lower case, for
			// example "Thumb" or "THUMB".
			return (!pathname.getName().toLowerCase().equalsIgnoreCase("thumb"));
		}	
	}
	
	/**
	 * Shows a yes/cancel dialog. Only "yes" removes the entry at position from the list, deletes
	 * the file if it still exists and posts message 0 so the handler refreshes the view; cancel
	 * does nothing.
	 */
	private void deleteFile(final int position){
		new AlertDialog.Builder(this)
		               .setTitle(getResources().getString(R.string.txt_dialog_title))
		               .setMessage(getResources().getString(R.string.del_item))
		               .setIcon(R.drawable.icon)
		               .setPositiveButton(getResources().getString(R.string.btn_yes),
		            		   new DialogInterface.OnClickListener(){
			                   public void onClick(DialogInterface dialog,int whichButton){
			                	   HashMap<String,Object> map=list.get(position);
			                	   String strTxt;
			                	   if(map!=null){
			                		   strTxt=(String)map.get("txt");
			                		   // The entry leaves the list before the file is deleted, so
			                		   // the row disappears whatever file.delete() returns.
			                		   list.remove(position);
			                		   File file=new File(strTxt);
			                		   if(file.exists())
			                			   file.delete();
			                		   handler.sendEmptyMessage(0);
			                	   }
			                   }
		                   })
		                   .setNegativeButton(getResources().getString(R.string.btn_cancel),
		            		   new DialogInterface.OnClickListener(){
		            	   public void onClick(DialogInterface dialog, int whichButton){
		            	   }
		                   }).show();		
	}
	/**
	 * Reads the activity's list field directly, so after notifyDataSetChanged it shows whatever
	 * list onResume last assigned.
	 */
	private class MyAdapter extends BaseAdapter{
		private Context context;
		public MyAdapter(Context c){
			this.context=c;
		}
		@Override
		public int getCount() {
			return list!=null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null instead of throwing for a null list or a position outside 0 to size-1.
			return ( (list==null) || (position <0) || (position>=list.size()) ) ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			HashMap<String, Object> map;			
			String strfile;
			// Inflates and caches the views only when there is no recycled row; otherwise the
			// holder stored in the tag is reused.
			if(convertView==null){
				holder=new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.attach_item,null);
				holder.iv_ico=(ImageView)convertView.findViewById(R.id.iv_ico);
				holder.tv_name=(TextView)convertView.findViewById(R.id.tv_txt);
				holder.btn_browser=(Button)convertView.findViewById(R.id.btn_browser);
				holder.btn_del=(Button)convertView.findViewById(R.id.btn_delete);
				convertView.setTag(holder);				
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			try{
				map=list.get(position);
				if(map!=null){
					strfile=(String)map.get("txt");
					// Only the part after the last '/' is shown, e.g. "/sdcard/x/a.jpg" shows
					// "a.jpg".
					holder.tv_name.setText(strfile.substring(strfile.lastIndexOf('/')+1));
					Log.v(TAG,"strfile = "+strfile );
					// The case comments give the codes 0 photo, 1 video, 2 audio and 3 text note;
					// any other value sets no icon.
					int	iFileType=OtherUtil.getMediaType(strfile);
					switch(iFileType){
						case 0: //photo
							holder.iv_ico.setBackgroundResource(R.drawable.icon_photo);
							break;
						case 1: //video
							holder.iv_ico.setBackgroundResource(R.drawable.icon_video);
							break;
						case 2: //audio
							holder.iv_ico.setBackgroundResource(R.drawable.icon_audio);
							break;
						case 3: //text note
							holder.iv_ico.setBackgroundResource(R.drawable.icon_note);
							break;
						default:
							break;
					}
				}
				// Listeners are set again on every bind because a recycled row may now stand for a
				// different position.
				holder.btn_browser.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						browserFile(position);
					}
				});
				
				holder.btn_del.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						deleteFile(position);
					}
				});
			}catch(Exception e){
			}
			return convertView;
		}
	}
	
	/**
	 * Uses the same media-type codes as getView. Photos go to the album viewer, video and audio go
	 * to an external viewer, and text notes are read as UTF-8 and shown in a dialog; exceptions
	 * are only printed.
	 */
	private void browserFile(int position){
		try{
			String strFile=(String)list.get(position).get("txt");
			int	iFileType=OtherUtil.getMediaType(strFile);
			switch(iFileType){
				case 0: //photo
					showImage(strFile);
					break;
				case 1: //video
					showMedia(strFile,"video/mp4");
					break;
				case 2: //audio
					showMedia(strFile,"audio");
					break;
				case 3: //text note
					File f=new File(strFile);
					dialogMsg(f.getName(),FileUtil.readTxt(strFile,"UTF-8"));
					break;
				default:
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	/**
	 * Collects every entry ending in ".jpg" or "jpeg", in current list order, together with
	 * strFile's index among them, and opens AlbumViewSmart with "cur_index", "cur_list" and
	 * "deletable" = true. For example, entries a.jpg, b.mp4, c.jpg, d.jpg with strFile c.jpg give
	 * cur_list [a.jpg, c.jpg, d.jpg] and cur_index 1.
	 */
	private void showImage(String strFile){
		Bundle bundle=new Bundle();
		ArrayList<String> curlist=new ArrayList<String>();
		String strTxt;
		int curIndex=-1;
		boolean bFind=false;
		for(int index=0;index<list.size();index++){
			strTxt=(String) list.get(index).get("txt");
			if( (strTxt!=null) && (strTxt.length()>0) && ((strTxt.endsWith(".jpg"))||(strTxt.endsWith("jpeg")))){
				// curIndex starts at -1 and counts matching images up to and including strFile,
				// then stops; in the example it goes -1 → 0 (a.jpg) → 1 (c.jpg, found) while d.jpg
				// is still added to curlist.
				if(!bFind){
					curIndex++;
					if(strTxt.equals(strFile)){bFind=true;}
				}
				curlist.add(strTxt);
			}
		}
		bundle.putInt("cur_index", curIndex);
		bundle.putBoolean("deletable", true);
		bundle.putStringArrayList("cur_list", curlist);
		Intent localIntent=new Intent(this,AlbumViewSmart.class);
		localIntent.putExtras(bundle);
		startActivity(localIntent);
	}
	/**
	 * Shows a toast if the file no longer exists; otherwise sends a VIEW intent with a file URI
	 * and the given MIME type, where audio is passed as the bare type "audio".
	 */
	private void showMedia(String strFile,String strType){
		File file =new File(strFile);
		if(!file.exists()){
			Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
		}else{
			Intent localIntent=new Intent();
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			localIntent.setAction("android.intent.action.VIEW");
			localIntent.setDataAndType(Uri.fromFile(file), strType);
			startActivity(localIntent);
		}
	}
	
    /**
     * Shows a dialog with the given title and text; its single button only closes it.
     */
    public void dialogMsg(String strTitle,String strMsg){
        new AlertDialog.Builder(this)
                       .setTitle(strTitle)
                       .setMessage(strMsg)
                       .setIcon(R.drawable.icon_tiny)
                       .setPositiveButton(getResources().getString(R.string.txt_exit),
                    		              new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int whichButton){
                                              }
                                          })
                       .show();
    }	
    /**
     * Rebuilding on every resume shows files added or deleted while the album viewer or an
     * external viewer was in front.
     */
    @Override
    protected void onResume() {
    	Log.i(TAG,"resumed!");
        super.onResume();
        list=getList(strRoot);
		Collections.sort(list,new Sort());
		myAdapter.notifyDataSetChanged();
    }	
}
