/*
 * Writes recorded locations to the GPX track file in two ways. A background ExportThread builds a
 * whole file through GpxFile from a tracker list. appendLocation instead splices one track point
 * into the existing file just before its footer. Export results reach the UI only as
 * EXPORT_SUCCESS or EXPORT_FAIL messages on the handler set by setHandler.
 */
package com.alnora.bwg.tracks;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.utils.DefinitionAdv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class GpxTrackWriter {

	public static final int EXPORT_SUCCESS = 1;
	public static final int EXPORT_FAIL = 2;

	private Handler trackListViewHandler = null;

	private String strGpxFile = DefinitionAdv.SUMMERPALACE_TRACK_PATH + DefinitionAdv.SUMMERPALACE_TRACK_FILE;
	
	public void setHandler(Handler handler)
	{
		trackListViewHandler = handler;
	}

	private ArrayList<TrackManager.Tracker> trackers;
	
	public void saveToFile(ArrayList<TrackManager.Tracker> trackers)
	{
		// The list is kept by reference and read when the thread runs, so a later call replaces it
		// for any thread not yet started.
		this.trackers = trackers;
		ExportThread exportThread = new ExportThread();
		exportThread.setName("Export Thread");
		exportThread.start();
	}
	
	public void createEmptyFile() {
		// A null list makes the export write only the header and footer.
		saveToFile(null);
	}

	public void appendLocation(Location loc) {
		File f = new File(strGpxFile);

		// The export started here runs asynchronously and the append below does not wait for it.
		// On a file that is still empty, the append writes nothing.
		if (!f.exists()) {
			createEmptyFile();
		}
		String strBody = GpxFile.getLocXML(loc);
		appendXMLNodeFromEnd(strGpxFile, strBody, "UTF-8");
	}

	public void renameGpxFile(String strDate) {
		
		// For a path a/t.gpx and strDate X, the file becomes a/tX.gpx and the folder a/t is
		// renamed a/tX. lastIndexOf finds the last dot anywhere in the path.
		int iPoint = strGpxFile.lastIndexOf(".");
		String strFoldInput = strGpxFile.substring(0, iPoint);
		String strFileOutput = strGpxFile.substring(0, iPoint) + strDate + strGpxFile.substring(iPoint);
		String strFoldOutput = strGpxFile.substring(0, iPoint) + strDate;
		Log.v("GpxDebug", "strFileOutput = " + strFileOutput);
		FileUtil.fileRename(strGpxFile, strFileOutput );
		FileUtil.fileRename(strFoldInput, strFoldOutput );

	}

	/**
	 * append a node: overwrite the footer with the new node, then write the footer again
	 */
	private static void appendXMLNodeFromEnd(String filePath, String body,
			String strEncoding) {
		RandomAccessFile randomFile = null;
		String tail = GpxFile.gpxFooter;
		try {
			// open file for read/write
			randomFile = new RandomAccessFile(filePath, "rw");
			long fileLen = randomFile.length();

			// no data in file, no need to append
			if (fileLen <= 0) {
				return;
			}

			// position at the start of the footer
			byte[] head = tail.getBytes(strEncoding);
			// The footer is 23 ASCII bytes, so the seek lands on its start only if the file ends
			// with exactly that footer. The body then overwrites it, and the footer is rewritten
			// after the body so the document stays closed.
			randomFile.seek(fileLen - head.length);
			byte[] bodyByte = body.getBytes(strEncoding);
			randomFile.write(bodyByte);
			randomFile.write(head);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class ExportThread extends Thread
	{
		@Override
		public void run()
		{
			System.out.println("------------");
			Log.i("Message","Generate GPX File...");
			// Each export writes its own file, so exports running at once never share one.
			GpxFile gpxFile;
			try {
				// The constructor writes the header to a new file. If that fails, EXPORT_FAIL
				// carries the exception text as obj and nothing else is written.
				gpxFile = new GpxFile("track","track8Description");
			} catch (IOException e) {
				e.printStackTrace();
				if (trackListViewHandler != null)
				{
					trackListViewHandler.sendMessage(trackListViewHandler.obtainMessage(GpxTrackWriter.EXPORT_FAIL, 1, 1, e.toString()));
				}
				return;
			}
			if (trackers != null)
			{
				for (TrackManager.Tracker tracker : trackers)
				{
					try {
						gpxFile.saveLocation(tracker.location);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}				
			}
			try {
				gpxFile.closeFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("------------");
			String msg = "Success!";
			if (trackListViewHandler != null)
			{
				// EXPORT_SUCCESS is sent even when a write step after the file was created caught
				// an IOException.
				Message m = trackListViewHandler.obtainMessage(GpxTrackWriter.EXPORT_SUCCESS, 1, 1, msg);
				trackListViewHandler.sendMessage(m);
			}
		}
	}

}
