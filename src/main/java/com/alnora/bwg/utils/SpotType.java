package com.alnora.bwg.utils;

import java.io.Serializable;

/**
 * A spot or media type: 1..n are spots, 100..103 photo, video, audio and text. desc is the
 * localized label.
 */
public class SpotType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String desc;

	public SpotType(int type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}
}
