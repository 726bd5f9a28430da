package com.alnora.bwg.map.utils;

import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.utils.DefinitionAdv;

/**
 * Tile maths of the offline map: Web Mercator, 256 px tiles, the scale doubling per zoom. Tile
 * numbers are relative to the layer's first file (MapLayer's fromRow, fromColumn).
 */
public class GeoUtils {

	/**
	 * Tile of the point at the zoom, relative to the layer origin and already floored.
	 */
	public static Point toTileXY(double lat, double lon, int zoom) {
		MapLayer.TileLayer layer = MapLayer.getSingleton().map_Layers.get(zoom);
		int fromRow = layer != null ? layer.getFromRow() : 0;
		int fromColumn = layer != null ? layer.getFromColumn() : 0;
		double tileX = Math.floor(getPixelX(lon, zoom) / DefinitionAdv.TILE_SIZE);
		double tileY = Math.floor(getPixelY(lat, zoom) / DefinitionAdv.TILE_SIZE);
		return new Point(tileX - fromRow, tileY - fromColumn);
	}

	/**
	 * Pixel of the point inside its tile, each coordinate in [0,256).
	 */
	public static Point getPixelOffsetInTile(double lat, double lon, int zoom) {
		double x = getPixelX(lon, zoom);
		double y = getPixelY(lat, zoom);
		return new Point(x - Math.floor(x / DefinitionAdv.TILE_SIZE) * DefinitionAdv.TILE_SIZE,
				y - Math.floor(y / DefinitionAdv.TILE_SIZE) * DefinitionAdv.TILE_SIZE);
	}

	/**
	 * Moves the point by (dxPx, dyPx) pixels at the zoom; x is the new longitude, y the new
	 * latitude.
	 */
	public static Point getMovedLonLat(double lat, double lon, int zoom, double dxPx, double dyPx) {
		double size = DefinitionAdv.TILE_SIZE * Math.pow(2, zoom);
		double x = getPixelX(lon, zoom) + dxPx;
		double y = getPixelY(lat, zoom) + dyPx;
		double newLon = x / size * 360 - 180;
		double newLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new Point(newLon, newLat);
	}

	/**
	 * True when the tile's layer is listed in index.txt and its file exists.
	 */
	public static boolean isValid(RawTile tile) {
		return MapLayer.getSingleton().map_Layers.get(tile.z) != null && MyStorage.isExists(tile);
	}

	private static double getPixelX(double lon, int zoom) {
		return (lon + 180) / 360 * DefinitionAdv.TILE_SIZE * Math.pow(2, zoom);
	}

	private static double getPixelY(double lat, int zoom) {
		double phi = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * DefinitionAdv.TILE_SIZE
				* Math.pow(2, zoom);
	}

}
