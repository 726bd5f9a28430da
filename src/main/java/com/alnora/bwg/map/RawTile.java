/*
 * Identifies a map tile by x, y, zoom level z and s, and equality compares all four; toString
 * turns the tile into an image file name, which is empty when MapLayer has no layer for that zoom.
 */
package com.alnora.bwg.map;

/**
 * Map tile定位的基本单位
 */
public class RawTile {

	public int x;
	public int y;
	public int z;   // 级别定位
	public int s;

// constructor

	public RawTile(int x, int y, int z, int s) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.s = s;
	}

// override

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof RawTile))
			return false;
		RawTile other = (RawTile) obj;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		if (z != other.z)
			return false;
		if (s != other.s)
			return false;
		return true;
	}

	@Override
	public String toString() {
		MapLayer.TileLayer layer = MapLayer.getSingleton().map_Layers.get(z);
		if (layer != null) {
			// Offsets x and y by the layer's first row and column: z=15, fromRow=100,
			// fromColumn=200, x=3 and y=4 give s_15_103_204.jpg.
			return new String("s_" + z + "_" + (layer.getFromRow() + x) + "_"
					+ (layer.getFromColumn() + y) + ".jpg");
		}
		return "";
	}

}
