/*
 * Draws the placeholder tile images shown where no map tile is available: a grey tile with a
 * lighter grid and centred "No Offline Maps" text, and a plain grey square. Both are drawn once,
 * when the class is first loaded, into the static CELL_BACKGROUND and EMPTY_BACKGROUND fields,
 * sized by DefinitionAdv.TILE_SIZE.
 */
package com.alnora.bwg.map.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alnora.bwg.utils.DefinitionAdv;

public class BitmapUtils {
    
    public static final int BCG_CELL_SIZE = 16;
    
    public static int BACKGROUND_COLOR = Color.argb(255, 128, 128, 128);
    
    /**
     * Static fields are set in the order they appear, so both colours must stay above
     * CELL_BACKGROUND; if moved below it, drawBackground would read a colour of 0 and draw
     * transparent lines.
     */
    private static int LINE_COLOR = Color.argb(255 , 154,154,154);
    
    /**
     * The arguments are cell size, height, width; both sides are TILE_SIZE, so the swapped order
     * of height and width does not matter here.
     */
    public static Bitmap CELL_BACKGROUND = drawBackground(BCG_CELL_SIZE, DefinitionAdv.TILE_SIZE, DefinitionAdv.TILE_SIZE);
    
    public static Bitmap EMPTY_BACKGROUND = drawEmptyBackground(DefinitionAdv.TILE_SIZE);
    
    /**
     * 为了显示美观,我们为地图绘制散列的网格
     * 
     * @param cellSize
     *            网格单元的边长
     * @param height
     *            目标Bitmap 的高
     * @param widht
     *            目标Bitmap 的宽
     * @return Bitmap 目标Bitmap
     */
    public static Bitmap drawBackground(int cellSize, int height, int widht) {
        Bitmap bitmap = Bitmap.createBitmap(widht, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        Paint background = new Paint();
        {
            // 先绘制背景
            background.setColor(BACKGROUND_COLOR);
            cv.drawRect(0, 0, widht, height, background);

            // 开始画格子
            background.setAntiAlias(true);
            background.setColor(LINE_COLOR);

            // 垂直线
            for (int i = 0; i < widht / cellSize; i++) {
                cv.drawLine(cellSize * i, 0, cellSize * i, height, background);
            }

            // 水平线
            for (int i = 0; i < height / cellSize; i++) {
                cv.drawLine(0, cellSize * i, widht, cellSize * i, background);
            }
            
            // The text is drawn with the same Paint, so it keeps the line colour and
            // anti-aliasing.
            String text = "No Offline Maps";
            background.setTextSize(20);
            float fTextWidth = background.measureText(text);

            // The text is centred horizontally by its measured width, or starts at 0 if it is
            // wider than the bitmap. The y value is the text baseline, so with a height of 256 and
            // a size of 20 the baseline sits at 118, a little above the centre.
            cv.drawText(text,widht - fTextWidth > 0 ? (widht - fTextWidth)/2:0, height - background.getTextSize() > 0 ? (height - background.getTextSize())/2:0, background);
        }

        return bitmap;
    }
    
    /**
     * 绘制只有背景色的空白瓦片
     * 
     * @param size
     *            目标Bitmap 的边长
     * @return Bitmap 目标Bitmap
     */
    public static Bitmap drawEmptyBackground(int size) {
        // RGB_565 keeps no alpha and uses 2 bytes per pixel instead of 4, which is enough for one
        // opaque colour.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(bitmap);
        Paint background = new Paint();
        {
            // 先绘制背景
            background.setColor(BACKGROUND_COLOR);
            cv.drawRect(0, 0, size, size, background);
        }

        return bitmap;
    }

}
