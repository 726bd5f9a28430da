package com.alnora.bwg.tracks;

import android.location.Location;

import com.alnora.bwg.utils.DefinitionAdv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A new file in the track folder, opened on construction. Text is appended exactly as given.
 */
public abstract class FileHandle {

	private String fullFileName;
	private OutputStream out;

	public FileHandle(String trackName) throws IOException {
		File dir = new File(DefinitionAdv.SUMMERPALACE_TRACK_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A unique name keeps it apart from the fixed track file and from exports started at once.
		File f = File.createTempFile(GpxFile.fileterOutForFileNameRule(trackName) + "_", ".gpx", dir);
		fullFileName = f.getAbsolutePath();
		out = new FileOutputStream(f);
	}

	public void saveToFile(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	public void closeFile() throws IOException {
		out.flush();
		out.close();
	}

	public String getFullFileName() {
		return fullFileName;
	}

	public abstract void saveLocation(Location loc) throws IOException;
}
