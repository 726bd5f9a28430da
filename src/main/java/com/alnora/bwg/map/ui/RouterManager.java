/*
 * Keeps a static list of named map markers built from places. For a zoom level, it converts each
 * marker's latitude and longitude, shifted by a global offset, into a tile index and a pixel
 * offset within that tile. A marker needs a tile from updateParams or updateAll before
 * updateCoordinates runs, since that method writes into the existing tile.
 */
package com.alnora.bwg.map.ui;

import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.map.utils.Point;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.SpotPlace;

import java.util.ArrayList;
import java.util.List;

public class RouterManager {
    private static final String TAG = "RouterManager";

 

    /**
     * Static, so every RouterManager instance reads and changes the same list.
     */
    public static List<Router> routers = new ArrayList<Router>();

    public RouterManager() {

    }

    public void addMark(SpotPlace place) {
        // Tile and offset stay null until an update method runs for this marker.
        Router marker = new Router();
        marker.name = place.getName();
        marker.longitude = place.getLon();
        marker.latitude = place.getLat();
        routers.add(marker);
    }

    public void clearRouters() {
        routers.clear();
    }

    public void updateCoordinates(int z) {
        for (Router m : routers) {
            // The offset's y shifts latitude and its x shifts longitude.
            Point tp = GeoUtils.toTileXY(m.latitude + DefinitionAdv.GLOBAL_OFFSET.y,
                    m.longitude + DefinitionAdv.GLOBAL_OFFSET.x,
                    z);
            m.offset = GeoUtils.getPixelOffsetInTile(m.latitude + DefinitionAdv.GLOBAL_OFFSET.y, m.longitude + DefinitionAdv.GLOBAL_OFFSET.x, z);
            // The cast truncates the fractional tile position toward zero.
            m.tile.x = (int) tp.x;
            m.tile.y = (int) tp.y;
            m.tile.z = z;
        }
    }

    public void updateParams(Router m,
                             int z) {
        Point tp = GeoUtils.toTileXY(m.latitude + DefinitionAdv.GLOBAL_OFFSET.y,
                m.longitude + DefinitionAdv.GLOBAL_OFFSET.x,
                z);
        // A new tile object replaces any earlier one, so other holders of the old tile see no
        // change.
        m.tile = new RawTile((int) tp.x, (int) tp.y, z, -1);
        m.offset = GeoUtils.getPixelOffsetInTile(m.latitude + DefinitionAdv.GLOBAL_OFFSET.y, m.longitude + DefinitionAdv.GLOBAL_OFFSET.x, z);
    }

    public void updateAll(int z) {
        for (Router m : routers) {
            updateParams(m, z);
        }
    }

    public class Router {
        public Point offset;
        public double latitude;
        public double longitude;
        public String name;
        public RawTile tile;

        public Point getOffset() {
            return this.offset;
        }

    }
}
