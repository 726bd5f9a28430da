/*
 * Static helpers over java.io: existence checks, text write and read in a charset, folder
 * creation, rename, recursive deletion, byte copy, name sort, joining part files and charset
 * conversion. Every byte copy goes through copyStream, which leaves closing to its caller; each
 * caller closes its streams in finally blocks so they are released on failure too.
 */
package com.alnora.bwg.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * File helpers for the content pack, downloads and user media.
 */
public class FileUtil {

	public static boolean fileExist(String filePath) {
		// True for folders as well as files.
		return new File(filePath).exists();
	}

	public static void createFile(String filePath, String strText) throws IOException {
		createFile(filePath, strText, "UTF-8");
	}

	// Overwrites any existing file.
	public static void createFile(String filePath, String strText, String strCharset) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), strCharset);
		try {
			writer.write(strText);
		} finally {
			writer.close();
		}
	}

	/**
	 * 创建文件夹(并且支持多层次的创建).
	 * 
	 * @param filePath		文件的路径.
	 * @return 				返回文件的路径.
	 * @throws Exception	抛出的异常.
	 */
	public static String createFolders(String filePath) throws Exception {
		// Returns the path unchanged; an existing path is left alone, and when mkdirs fails an
		// IOException carrying the path is thrown.
		File file = new File(filePath);
		try {
			if (file.exists() == false) {
				boolean flag = file.mkdirs();
				if (!flag) {
					throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"
							+ filePath + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return filePath;
	}

	// 判断文件路径是否存在，如果不存在就创建。
	public static boolean folderExistOrCreate(String folderPath) {
		// Returns true even when mkdirs fails.
		boolean isSuccess = true;
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return isSuccess;
	}

	public static boolean fileRename(String fileSrc, String fileDest) {
		File file = new File(fileSrc);
		File fileDes = new File(fileDest);
		// False when the rename fails, for example when the source is missing or the target is on
		// another file system, so callers must check it.
		return file.renameTo(fileDes);
	}

	public static void delFile(String filePath) {
		new File(filePath).delete();
	}

	// Deletes the folder with everything in it.
	public static void delFolder(String folderPath) throws IOException {
		delAllFile(folderPath);
		new File(folderPath).delete();
	}

	// Empties the folder and keeps it.
	public static void delAllFile(String folderPath) throws IOException {
		File[] files = new File(folderPath).listFiles();
		// listFiles gives null when the path is missing or not a folder; that counts as nothing to
		// delete.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders are emptied first because File.delete only removes an empty folder.
				delAllFile(file.getAbsolutePath());
			}
			file.delete();
		}
	}

	public static void copyFile(String fileSrc, String fileDest) throws IOException {
		InputStream in = new FileInputStream(fileSrc);
		try {
			// Opened inside the outer try, so the input is closed even when the output cannot be
			// created.
			OutputStream out = new FileOutputStream(fileDest);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static String readTxt(String filePath, String strCharset) throws IOException {
		InputStream in = new FileInputStream(filePath);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			// The whole file is buffered in memory before being decoded with strCharset.
			return out.toString(strCharset);
		} finally {
			in.close();
		}
	}

	public static ArrayList<File> sortFilesByName(ArrayList<File> files) {
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Case-sensitive character order: "part10" sorts before "part2", and uppercase
				// before lowercase; the list is sorted in place.
				return f1.getName().compareTo(f2.getName());
			}
		});
		return files;
	}

	// Joins the parts into fileDest in array order, then deletes the parts.
	public static void Filecombine(File[] parts, String fileDest) {
		try {
			OutputStream out = new FileOutputStream(fileDest);
			try {
				for (File part : parts) {
					InputStream in = new FileInputStream(part);
					try {
						copyStream(in, out);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
			// Reached only after every part was copied and the output closed; on an IOException
			// the stack trace is printed and the parts stay on disk.
			for (File part : parts) {
				part.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Re-encodes a text file, e.g. from GB2312 to UTF-8.
	public static void convFile(String fileSrc, String srcCharset, String fileDest, String destCharset) {
		try {
			Reader reader = new InputStreamReader(new FileInputStream(fileSrc), srcCharset);
			try {
				Writer writer = new OutputStreamWriter(new FileOutputStream(fileDest), destCharset);
				try {
					// Copies characters, not bytes, so the text is decoded with srcCharset and
					// encoded again with destCharset.
					char[] buffer = new char[4096];
					int len;
					while ((len = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, len);
					}
				} finally {
					writer.close();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		// read returns -1 only at end of stream; a short read writes just len bytes.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
