package com.alnora.bwg.map.ui;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.alnora.bwg.map.AbstractCommand;
import com.alnora.bwg.map.ImageLoader;
import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.utils.DefinitionAdv;

/**
 * The grid of tile cells behind MapControl. Cell (c, r) shows tile (def.x + c, def.y + r) at the
 * current zoom and is drawn at (c * 256, r * 256) + globalOffset.
 */
public class PhysicMap {

	private static final int TILE_SIZE = DefinitionAdv.TILE_SIZE;

	/**
	 * Static, so every caller reads the zoom without an instance.
	 */
	private static int zoom;

	public Bitmap[][] cells;
	public float scaleFactor = 1f;
	public boolean inMove = false;

	private int width;
	private int height;
	private RawTile defTile;
	private Point globalOffset = new Point(0, 0);
	private Point nextMovePoint = new Point(0, 0);
	private ImageLoader imageLoader;
	private AbstractCommand onUpdate;

	/**
	 * Loads nothing and does not call onUpdate, because the caller has not stored the map yet.
	 */
	public PhysicMap(int width, int height, RawTile defTile, AbstractCommand onUpdate) {
		this.width = width;
		this.height = height;
		this.defTile = defTile;
		this.onUpdate = onUpdate;
		zoom = defTile.z;
		// enough cells to cover the view with the offset anywhere in (-256, 0]
		cells = new Bitmap[(width + TILE_SIZE - 1) / TILE_SIZE + 1][(height + TILE_SIZE - 1) / TILE_SIZE + 1];
		imageLoader = new ImageLoader(this);
	}

	public static int getZoomLevel() {
		return zoom;
	}

	public RawTile getDefaultTile() {
		return defTile;
	}

	public void setDefTile(RawTile tile) {
		defTile = tile;
		zoom = tile.z;
	}

	public Point getGlobalOffset() {
		return globalOffset;
	}

	public void setGlobalOffset(Point offset) {
		globalOffset = offset;
	}

	public Bitmap getCell(int col, int row) {
		return cells[col][row];
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Point getNextMovePoint() {
		return nextMovePoint;
	}

	/**
	 * Empties every cell and loads it again, from the cache or from storage.
	 */
	public void reloadTiles() {
		imageLoader.resetLoader();
		for (int c = 0; c < cells.length; c++) {
			for (int r = 0; r < cells[0].length; r++) {
				cells[c][r] = null;
			}
		}
		for (int c = 0; c < cells.length; c++) {
			for (int r = 0; r < cells[0].length; r++) {
				imageLoader.getTile(getCellTile(c, r));
			}
		}
	}

	/**
	 * Takes cached tiles directly and loads the others.
	 */
	public void loadFromCache() {
		for (int c = 0; c < cells.length; c++) {
			for (int r = 0; r < cells[0].length; r++) {
				RawTile tile = getCellTile(c, r);
				cells[c][r] = imageLoader.loadTile(tile);
				if (cells[c][r] == null)
					imageLoader.getTile(tile);
			}
		}
	}

	/**
	 * Moves the map by the distance from the last move point to (x, y).
	 */
	public void moveCoordinates(float x, float y) {
		globalOffset.x += (int) x - nextMovePoint.x;
		globalOffset.y += (int) y - nextMovePoint.y;
		nextMovePoint.set((int) x, (int) y);
	}

	/**
	 * Shifts the default tile by whole tiles, so that the offset lies in (-256, 0] and the cells
	 * cover the view. Loads nothing.
	 */
	public void quickHack() {
		int x = defTile.x;
		int y = defTile.y;
		while (globalOffset.x > 0) {
			globalOffset.x -= TILE_SIZE;
			x--;
		}
		while (globalOffset.x <= -TILE_SIZE) {
			globalOffset.x += TILE_SIZE;
			x++;
		}
		while (globalOffset.y > 0) {
			globalOffset.y -= TILE_SIZE;
			y--;
		}
		while (globalOffset.y <= -TILE_SIZE) {
			globalOffset.y += TILE_SIZE;
			y++;
		}
		defTile = new RawTile(x, y, zoom, defTile.s);
	}

	/**
	 * Shows the point (tileX, tileY) + (offX, offY) of the given zoom at the centre of the view.
	 */
	public void goTo(int tileX, int tileY, int zoom, int offX, int offY) {
		setDefTile(new RawTile(tileX, tileY, zoom, defTile.s));
		globalOffset.set(width / 2 - offX, height / 2 - offY);
		quickHack();
		reloadTiles();
	}

	/**
	 * Ends a zoom animation: a final scale below 1 goes one zoom in, above 1 one zoom out. The
	 * ground point at the view centre stays there.
	 */
	public void zoomS(double finalScale) {
		int newZoom = MapLayer.getSingleton().getNextZoom(zoom, finalScale < 1 ? 1 : -1);
		// world pixels of the view centre, counted from the world's top-left corner
		Point from = getOrigin(zoom);
		double centreX = (double) (defTile.x + from.x) * TILE_SIZE - globalOffset.x + width / 2;
		double centreY = (double) (defTile.y + from.y) * TILE_SIZE - globalOffset.y + height / 2;
		double factor = Math.pow(2, newZoom - zoom);
		centreX *= factor;
		centreY *= factor;
		double tileX = Math.floor(centreX / TILE_SIZE);
		double tileY = Math.floor(centreY / TILE_SIZE);
		Point origin = getOrigin(newZoom);
		scaleFactor = 1f;
		goTo((int) tileX - origin.x, (int) tileY - origin.y, newZoom,
				(int) (centreX - tileX * TILE_SIZE), (int) (centreY - tileY * TILE_SIZE));
	}

	/**
	 * Stores a loaded tile in its cell and tells the map.
	 */
	public void update(Bitmap bmp, RawTile tile) {
		cells[tile.x - defTile.x][tile.y - defTile.y] = bmp;
		imageLoader.incLoader();
		onUpdate.execute();
	}

	private RawTile getCellTile(int c, int r) {
		return new RawTile(defTile.x + c, defTile.y + r, zoom, defTile.s);
	}

	/**
	 * First tile of the layer (index.txt), or (0,0) for a zoom it does not list.
	 */
	private Point getOrigin(int z) {
		MapLayer.TileLayer layer = MapLayer.getSingleton().map_Layers.get(z);
		if (layer == null)
			return new Point(0, 0);
		return new Point(layer.getFromRow(), layer.getFromColumn());
	}

}
