package com.alnora.bwg.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnora.bwg.map.utils.Point;

/**
 * Map settings kept in SharedPreferences: the last tile and screen offset, the spot type filter
 * and the route index. init must run before any other call.
 */
public class Preferences {

	private static final String PREFS_NAME = "map";
	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when no tile has been stored.
	 */
	public static RawTile getTile() {
		if (!prefs.contains("tile_z"))
			return null;
		return new RawTile(prefs.getInt("tile_x", 0), prefs.getInt("tile_y", 0),
				prefs.getInt("tile_z", 0), prefs.getInt("tile_s", 0));
	}

	public static void putTile(RawTile tile) {
		prefs.edit().putInt("tile_x", tile.x).putInt("tile_y", tile.y).putInt("tile_z", tile.z)
				.putInt("tile_s", tile.s).commit();
	}

	/**
	 * Defaults to (0,0).
	 */
	public static Point getOffset() {
		return new Point(prefs.getFloat("offset_x", 0), prefs.getFloat("offset_y", 0));
	}

	public static void putOffset(Point offset) {
		prefs.edit().putFloat("offset_x", (float) offset.x).putFloat("offset_y", (float) offset.y)
				.commit();
	}

	/**
	 * A type never stored counts as chosen.
	 */
	public static boolean getTypeChoose(String typeDesc) {
		return prefs.getBoolean("type_" + typeDesc, true);
	}

	public static void putTypeChoose(String typeDesc, boolean checked) {
		prefs.edit().putBoolean("type_" + typeDesc, checked).commit();
	}

	/**
	 * Nothing stores a route, so this is -1.
	 */
	public static int getRoute() {
		return prefs.getInt("route", -1);
	}

}
