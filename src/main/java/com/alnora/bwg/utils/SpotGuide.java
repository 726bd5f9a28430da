package com.alnora.bwg.utils;

/**
 * One guide entry of guide.xml: its name and its file.
 */
public class SpotGuide {

	private String name;
	private String file;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
