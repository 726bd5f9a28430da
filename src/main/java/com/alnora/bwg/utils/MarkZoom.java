/*
 * Only the first start tag, the root, is read, and every later element is skipped. Each missing
 * attribute leaves MapLayer.MAX_ZOOM in its slot: index 0 holds the marker zoom and index 1 the
 * label zoom.
 */
package com.alnora.bwg.utils;

import com.alnora.bwg.map.MapLayer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the marker and label zoom levels from the root element of spot.xml,
 * {@code <Spots marklayer="M" textlayer="T">}.
 */
public class MarkZoom extends DefaultHandler {

	private int[] arrZoom = { MapLayer.MAX_ZOOM, MapLayer.MAX_ZOOM };
	private boolean bRootRead = false;

	public int[] getMarkTextZoom() {
		return arrZoom;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (bRootRead) {
			return;
		}
		bRootRead = true;
		String strMark = attributes.getValue("marklayer");
		String strText = attributes.getValue("textlayer");
		if (strMark != null) {
			// A non-numeric value throws NumberFormatException out of the parse.
			arrZoom[0] = Integer.parseInt(strMark.trim());
		}
		if (strText != null) {
			arrZoom[1] = Integer.parseInt(strText.trim());
		}
	}
}
