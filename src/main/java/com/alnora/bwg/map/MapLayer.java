package com.alnora.bwg.map;

import android.util.Log;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;

import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Map's zoom setting, constants of each underlying map are defined here.
 */
public class MapLayer {
	private static final String TAG = "MapLayer";// 自定义Log输出TAG

	private static MapLayer singleton = null;// 自身单例

	private MapLayer() {
		init();
	}

	/**
	 * Created on first use. After releaseSingleton, the next call builds a new instance and
	 * re-reads the configuration file.
	 */
	public static MapLayer getSingleton() {
		if (singleton == null)
			singleton = new MapLayer();
		return singleton;
	}

	public static void releaseSingleton() {
		singleton = null;
	}

	public HashMap<Integer, TileLayer> map_Layers = new HashMap<Integer, TileLayer>();
	// 最小缩放比例级别
	public static int MIN_ZOOM;
	// 最大缩放比例级别
	public static int MAX_ZOOM;

	public class TileLayer {
		private int zoom;
		private int fromRow;
		private int fromColumn;

		public TileLayer() {
		}

		public TileLayer(int zoom, int fromRow, int fromColumn) {
			this.zoom = zoom;
			this.fromRow = fromRow;
			this.fromColumn = fromColumn;
		}

		public int getZoom() {
			return zoom;
		}

		public void setZoom(int zoom) {
			this.zoom = zoom;
		}

		public int getFromRow() {
			return fromRow;
		}

		public int getFromColumn() {
			return fromColumn;
		}

	}

	private void init() {
		// read MAP_LAYER setting from underlying map's configuration file
		String layerfileString = DefinitionAdv.SUMMERPALACE_MAP_PATH
				+ DefinitionAdv.SUMMERPALACE_MAP_BRIEF_FILE;
		String strContent = FileHandler.getFileContent(layerfileString);
		// On any early return, map_Layers stays empty and MIN_ZOOM and MAX_ZOOM keep their
		// previous values.
		if (strContent == null || strContent.length() <= 0) {
			Log.e(TAG, "parse xml error: " + layerfileString);
			return;
		}
		// read zoom and origin information
		Matcher matcher = FileHandler.RegMatchSplit(strContent,
				"<zoom>(.*?)</zoom><1file>s_.*?_(.*?)_(.*?)</1file>");
		if (matcher == null) {
			Log.e(TAG, "Matcher is null: " + layerfileString);
			return;
		} else if (matcher.groupCount() != 3) {
			Log.e(TAG, "regex error: group=" + matcher.groupCount());
			return;
		}
		boolean bFirst = true;
		while (matcher.find()) {
			TileLayer layer = new TileLayer();
			layer.setZoom(Integer.parseInt(matcher.group(1)));
			layer.fromRow = Integer.parseInt(matcher.group(2));
			layer.fromColumn = Integer.parseInt(matcher.group(3));
			// A repeated zoom replaces the layer stored earlier.
			map_Layers.put(layer.getZoom(), layer);
			// MIN_ZOOM takes the first listed zoom and is never lowered afterwards.
			if (bFirst) {
				MIN_ZOOM = layer.getZoom();
				MAX_ZOOM = layer.getZoom();
				bFirst = false;
			}
			if (layer.getZoom() > MAX_ZOOM)
				MAX_ZOOM = layer.getZoom();
		}

		// read global offset
		matcher = FileHandler.RegMatchSplit(strContent,
				"<x>(.*?)</x><y>(.*?)</y>");
		if (matcher == null || matcher.groupCount() < 2) {
			return;
		}
		// Only the first x/y pair is used. Without one, GLOBAL_OFFSET is left unchanged.
		if (matcher.find()) {
			DefinitionAdv.GLOBAL_OFFSET.x = Double.parseDouble(matcher
					.group(1));
			DefinitionAdv.GLOBAL_OFFSET.y = Double.parseDouble(matcher
					.group(2));
		}
	}

	/**
	 * get next one of the nature zoom ranks.
	 * 
	 * @param curZoom
	 *            -- current zoom level.
	 * @param iType
	 *            <0 zoom out; >0 zoom in.
	 * @return the next existing zoom level, or curZoom if there is none.
	 */
	public int getNextZoom(int curZoom, int iType) {
		int iZoom = curZoom;
		// Steps one level at a time for at most map_Layers.size() tries. For example, with layers
		// {14,16,18}, curZoom 16 and iType +1, it tries 17 and then 18, and returns 18.
		for (int i = 0; i < map_Layers.size(); i++) {
			iZoom += iType;
			TileLayer layer = map_Layers.get(iZoom);
			if (layer != null) {
				curZoom = layer.getZoom();
				break;
			}
		}
		return curZoom;
	}

}
