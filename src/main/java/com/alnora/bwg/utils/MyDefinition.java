/*
 * Static holders for screen metrics and ad size; they stay zero or null until assigned.
 */
package com.alnora.bwg.utils;

import com.google.ads.AdSize;

public class MyDefinition {

	public static class SCREEN {
		public static double density;
		public static int width;
		public static int height;
		/** 1..4, from the width and orientation. */
		public static int sizeflags;
	}

	public static class ADTYPE {
		public static AdSize adsize;
	}
}
