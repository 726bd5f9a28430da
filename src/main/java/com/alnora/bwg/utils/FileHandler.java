/*
 * Reads and writes the app's XML data files: image lists, spot lists, guide lists, routes and
 * marked zoom levels. Most readers get a stream from XMEnDecrypt.XMDecrypt and pass it to a DOM
 * parser or a SAX handler (SpotSaxHandler, MarkZoom, RouterSaxHandler) that collects the result.
 * parseGuidesInfo and parseRoutesInfo parse the file as it is on disk. Writers build XML text with
 * addXML and then save it plainly, save and encrypt it through a temporary file, or splice new
 * nodes in before the closing tag with RandomAccessFile. Every method is static and no state is
 * shared; most failures are caught and turned into empty lists, null, false or default values.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.MapLayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileHandler {

	private static final String TAG = "FileHandler";

	/**
	 * Returns the text of each image element. With an empty folder path every name is kept;
	 * otherwise the folder path is joined to the name as is, so it needs a trailing separator. A
	 * name is kept only if that file exists and ends in .JPG, .JPEG or .PNG, so "a.png" passes and
	 * "a.gif" does not.
	 */
	public static ArrayList parseImages(String pathXML, String strImgFolderPath) {
		ArrayList<String> imageList = new ArrayList<String>();
		InputStream inTmp = null;
		inTmp = XMEnDecrypt.XMDecrypt(pathXML);
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(inTmp);
			NodeList noList = doc.getElementsByTagName("image");
			for (int index = 0; index < noList.getLength(); index++) {
				// An empty image element has no child, so this throws and the loop ends, returning
				// only the names gathered before it.
				String strimage = noList.item(index).getFirstChild()
						.getNodeValue();
				if (strImgFolderPath.equals("")) {
					imageList.add(strimage);
				} else {
					File fTmp = new File(strImgFolderPath + strimage);
					Log.v(TAG, "parseImages strimage = " + strimage);
					Log.v(TAG, "parseImages strimage loc = " + strImgFolderPath
							+ strimage);
					// Upper-casing the name makes the extension test ignore case.
					String strTmp = fTmp.getName().toUpperCase();
					if (fTmp.exists()
							&& (strTmp.endsWith(".JPG")
									|| strTmp.endsWith(".JPEG") || strTmp
										.endsWith(".PNG")))
						imageList.add(strimage);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (inTmp != null) {
				try {
					inTmp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imageList;
	}

	/**
	 * Writes one Spot element per list entry inside a Spots root that carries the two layer
	 * numbers, with userspot fixed at 1, and returns the result of the encrypted save. An empty
	 * list yields only the root element.
	 */
	public static boolean SaveSpotsInfo(ArrayList<SpotPlace> aList,
			String saveFilename, int iMarkLayer, int iTextLayer) {
		String strXML = "<Spots marklayer=\"" + iMarkLayer + "\" textlayer=\""
				+ iTextLayer + "\"  >\r\n";
		for (int i = 0; i < aList.size(); i++) {
			SpotPlace spotInner = aList.get(i);
			strXML += "<Spot>\r\n";
			strXML += addXML("name", spotInner.getName());
			strXML += addXML("folder", spotInner.getFoldername());
			strXML += addXML("longitude", "" + spotInner.getLon());
			strXML += addXML("latitude", "" + spotInner.getLat());
			strXML += addXML("radius", "" + spotInner.getRadius());
			strXML += addXML("grade", spotInner.getGrade());
			strXML += addXML("type", spotInner.getType() + "");
			strXML += addXML("text", spotInner.getWithtext() + "");
			strXML += addXML("audio", spotInner.getWithaudio() + "");
			strXML += addXML("userspot", "1");
			strXML += "</Spot>\r\n";
		}
		strXML += "</Spots>\r\n";
		return saveEncryptFile(saveFilename, strXML, "UTF8");
	}

	/**
	 * Returns null when the file is missing or parsing fails, so callers must check for null
	 * before use.
	 */
	public static ArrayList parseSpotsInfo(String xmlFile) {
		ArrayList<SpotPlace> dataSrc = null;
		SAXParser sp = null;
		InputStream inTmp = null;
		inTmp = XMEnDecrypt.XMDecrypt(xmlFile);
		if (!FileUtil.fileExist(xmlFile)) {
			return null;
		} else {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				sp = spf.newSAXParser();
				SpotSaxHandler myHandler = new SpotSaxHandler();
				sp.parse(inTmp, myHandler);
				dataSrc = (ArrayList<SpotPlace>) myHandler.getSpotPlaces();
				return dataSrc;
			} catch (Exception ex) {
				return null;
			} finally {
				if (inTmp != null) {
					try {
						inTmp.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Merges the system spot file with the user spot file, keeping only spots whose type, as a
	 * decimal string, is a key of mapType. A user spot replaces any kept spot of the same name and
	 * is appended at the end. Example: system [A type 1, B type 2], user [A type 1], keys
	 * {"1","2"} gives [B, user A]. A missing file adds nothing.
	 */
	public static ArrayList<SpotPlace> parseSpotsInfoByFilter(
			Map<String, SpotType> mapType) {
		ArrayList<SpotPlace> aList = new ArrayList<SpotPlace>();
		ArrayList<SpotPlace> aSysList = parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
				+ DefinitionAdv.SUMMERPALACE_SPOT_FILE);
		if (aSysList != null) {
			for (int i = 0; i < aSysList.size(); i++) {
				if (mapType.containsKey("" + aSysList.get(i).getType())) {
					aList.add(aSysList.get(i));
				}
			}
			aSysList.clear();
		}

		ArrayList<SpotPlace> aUserList = parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
				+ DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER);
		if (aUserList != null) {
			for (int i = 0; i < aUserList.size(); i++) {
				if (mapType.containsKey("" + aUserList.get(i).getType())) {
					Log.v(TAG, "parseSpotsInfoByFilter = " + i + " "
							+ aUserList.get(i).getName());
					// Only the first spot with an equal name is removed, and the name comparison
					// is case-sensitive.
					int jIndex = -1;
					for (int j = 0; j < aList.size(); j++) {
						if (aList.get(j).getName()
								.equals(aUserList.get(i).getName())) {
							jIndex = j;
							break;
						}
					}
					if (jIndex > -1) {
						aList.remove(jIndex);
					}
					aList.add(aUserList.get(i));
				}
			}
			aUserList.clear();
		}
		return aList;
	}

	/**
	 * Decrypts into temp.dat, converts that file from GB2312 to UTF-8 as temp1.dat, and returns
	 * temp1.dat. The names are fixed, so each call overwrites the output of the one before.
	 */
	public static File getUnFile(String strFile) {
		String strFile2 = DefinitionAdv.SUMMERPALACE_TEMP_PATH + "temp.dat";
		XMEnDecrypt.XMDecryptFile(strFile, strFile2);
		String strFile3 = DefinitionAdv.SUMMERPALACE_TEMP_PATH + "temp1.dat";
		FileUtil.convFile(strFile2 , "GB2312", strFile3, "UTF-8");
		return new File(strFile3);
	}

	/**
	 * Parses the file without decryption. Each guide element gives one SpotGuide filled from its
	 * name and file children; other children are ignored. On an error, the guides read so far are
	 * returned.
	 */
	public static ArrayList<SpotGuide> parseGuidesInfo(String xmlFile) {
		File file = new File(xmlFile);
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		ArrayList<SpotGuide> dataSrc = new ArrayList<SpotGuide>();
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(file);
			NodeList noList = doc.getElementsByTagName("guide");
			for (int index = 0; index < noList.getLength(); index++) {
				SpotGuide spotInner = new SpotGuide();
				NodeList innerList = noList.item(index).getChildNodes();
				for (int i = 0; i < innerList.getLength(); i++) {
					Node nodeInner = innerList.item(i);
					if (nodeInner.getNodeName().equals("name")) {
						spotInner.setName(nodeInner.getFirstChild()
								.getNodeValue());
					} else if (nodeInner.getNodeName().equals("file")) {
						spotInner.setFile(nodeInner.getFirstChild()
								.getNodeValue());
					}
				}
				dataSrc.add(spotInner);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataSrc;
	}

	/**
	 * Reads the whole file, decrypts the bytes and decodes them. Any error returns "", so an empty
	 * result can mean either failure or empty content.
	 */
	public static String getFileContent(String strfile) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(strfile);
			int iSize = fin.available();
			byte[] bytes = new byte[iSize];
			fin.read(bytes);

			byte[] bDecrypt = XMEnDecrypt.XMDecryptString(bytes);
			// The no-charset String constructor decodes with the platform default charset.
			return new String(bDecrypt);
		} catch (FileNotFoundException e) {
			return "";
		} catch (Exception e) {
			return "";
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * strRegex is the regular expression and strInput the input. The matcher is returned before any
	 * find.
	 */
	public static Matcher RegMatchSplit(String strInput, String strRegex) {
		// MULTILINE lets ^ and $ match at each line break. The pattern is compiled again on every
		// call.
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

		return pattern.matcher(strInput);
	}

	/**
	 * Starts from two MAX_ZOOM values. These are replaced only when the file exists and MarkZoom
	 * finishes parsing it.
	 */
	public static int[] getMarkedZoom(String filePath) {

		File file = new File(filePath);
		int[] arrSrc = { MapLayer.MAX_ZOOM, MapLayer.MAX_ZOOM };
		if (!file.exists()) {
		} else {
			SAXParser sp = null;
			InputStream in = null;
			in = XMEnDecrypt.XMDecrypt(filePath);
			try {

				sp = SAXParserFactory.newInstance().newSAXParser();
				MarkZoom myHandler = new MarkZoom();
				sp.parse(in, myHandler);

				arrSrc = myHandler.getMarkTextZoom();
			} catch (Exception ex) {
				// keep the default zoom levels
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return arrSrc;
	}

	/**
	 * Parses the plain file with RouterSaxHandler. Any failure, including a missing file, returns
	 * null.
	 */
	public static List<List<String>> parseRoutesInfo(String filePath) {
		List<List<String>> dataSrc = null;
		SAXParser sp = null;
		Log.i(TAG, "parseRoutesInfo: file=" + filePath);
		File file = new File(filePath);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			RouterSaxHandler myHandler = new RouterSaxHandler();
			sp.parse(file, myHandler);
			dataSrc = myHandler.getRouter();
		} catch (Exception ex) {
		}
		return dataSrc;
	}

	/**
	 * Builds one element line; for example, addXML("name", "A&B") gives <name>A&amp;B</name>
	 * followed by CRLF. String.valueOf turns a null value into the text "null". Replacing "&"
	 * first keeps the entities added for "<" and ">" from being escaped twice.
	 */
	public static String addXML(String strTag, String strValue) {
		// The value is escaped, so a name with "&" or "<" keeps the file well-formed.
		return "<" + strTag + ">" + String.valueOf(strValue).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;") + "</" + strTag + ">\r\n";
	}
	/**
	 * A new file is created as "<Spots>\r\n" plus the body. An existing file must end with exactly
	 * "</Spots>\r\n", which is 10 bytes. The body overwrites those bytes and the closing tag is
	 * written again after it. A zero-length file is left unchanged.
	 */
	public static void addXML(String strFile, String strBody, String strEncode) {
		Log.v(TAG, "strFile = " + strFile);
		Log.v(TAG, "strBody = " + strBody);
		File fileT = new File(strFile);
		if (!fileT.exists()) {
			try {
				FileUtil.createFile(fileT.getAbsolutePath(), "<Spots>\r\n" + strBody, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			RandomAccessFile randomFile = null;
			try {
				randomFile = new RandomAccessFile(strFile, "rw");

				long fileLength = randomFile.length();
				if (fileLength > 0) {
					byte[] bytesTmp = "</Spots>\r\n".getBytes("UTF-8");
					// For a 100-byte file this seeks to offset 90, where the closing tag begins.
					randomFile.seek(fileLength - bytesTmp.length);
					randomFile.write(strBody.getBytes("UTF-8"));
					randomFile.write(bytesTmp);
				}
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
	}

	/**
	 * Works like addXML, except every byte of the new text is nibble-swapped before writing. The
	 * swap undoes itself, so applying it twice restores the original bytes. On an existing file,
	 * the body is written starting 10 bytes before the end.
	 */
	public static void addXMLEncypt(String strFile, String strBody,
			String strEncode) {
		File fileT = new File(strFile);
		if (!fileT.exists()) {
			FileOutputStream fout = null;
			try {
				byte[] bytesTmp = ("<Spots>\r\n" + strBody).getBytes("UTF-8");
				byte bTmp;
				// swap the high and low nibble of every byte
				for (int i = 0; i < bytesTmp.length; i++) {
					bTmp = bytesTmp[i];
					// Example: 0xC3 becomes (0x03 << 4) | 0x0C = 0x3C. The masks keep the
					// sign-extended int form of a negative byte from adding extra bits.
					bytesTmp[i] = (byte) (((bTmp & 0x0F) << 4) | (((bTmp & 0xF0) >> 4) & 0x0F));
				}
				fout = new FileOutputStream(new File(strFile));
				BufferedOutputStream boutput = new BufferedOutputStream(fout);
				boutput.write(bytesTmp);
				boutput.flush();
				boutput.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			RandomAccessFile randomFile = null;
			try {
				randomFile = new RandomAccessFile(strFile, "rw");

				long fileLength = randomFile.length();
				if (fileLength > 0) {

					byte[] bytesTmp = "</Spots>\r\n".getBytes("UTF-8");
					randomFile.seek(fileLength - bytesTmp.length);
					bytesTmp = strBody.getBytes("UTF-8");
					byte bTmp;
					// swap the high and low nibble of every byte
					for (int i = 0; i < bytesTmp.length; i++) {
						bTmp = bytesTmp[i];
						bytesTmp[i] = (byte) (((bTmp & 0x0F) << 4) | (((bTmp & 0xF0) >> 4) & 0x0F));
					}
					randomFile.write(bytesTmp);
				}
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
	}

	/**
	 * Returns true unless FileUtil.createFile throws. The exception is only printed.
	 */
	public static boolean saveFile(String strFPath, String strBody,
			String strEncode) {

		boolean bExcp = true;
		try {
			FileUtil.createFile(strFPath, strBody, strEncode);
		} catch (Exception e) {
			e.printStackTrace();
			bExcp = false;
		}
		return bExcp;
	}

	/**
	 * Writes the plain text to the target path plus ".tmp", then encrypts that file into the
	 * target. Returns false if either step fails. The full body is logged at verbose level.
	 */
	public static boolean saveEncryptFile(String strFPath, String strBody,
			String strEncode) {
		Log.v(TAG, " saveEncryptFile strFPath = " + strFPath);
		Log.v(TAG, " strBody = " + strBody);
		Log.v(TAG, " strEncode = " + strEncode);
		String strTmpFile = strFPath + ".tmp";
		if (saveFile(strTmpFile, strBody, strEncode)) {
			return XMEnDecrypt.XMEncryptFile(strTmpFile, strFPath);
		} else {
			return false;
		}
	}

	/**
	 * Seeks back by the encoded length of strTail and writes the body from there, overwriting the
	 * tail. The tail is not written again, so the body must include it if the closing tag is to
	 * remain. With "rw" a missing file is created empty, and nothing is written.
	 */
	public static void appendXMLNodeFromEnd(String strFile, String strBody,
			String strEncode, String strTail) {
		RandomAccessFile randomFile = null;
		try {
			randomFile = new RandomAccessFile(strFile, "rw");

			long fileLength = randomFile.length();
			if (fileLength > 0) {
				byte[] bytesTmp = strTail.getBytes(strEncode);
				// If the tail is longer than the file, the negative seek throws an IOException,
				// which is caught and printed.
				randomFile.seek(fileLength - bytesTmp.length);
				bytesTmp = strBody.getBytes(strEncode);
				randomFile.write(bytesTmp);
			}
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
}
