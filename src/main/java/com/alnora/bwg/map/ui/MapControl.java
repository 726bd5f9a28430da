/*
 * Shows a tile map with spot, route and track overlays, and lets the user pan, step the zoom, open
 * a spot and drag a spot to a new place. Touches on the inner Panel move PhysicMap's coordinates,
 * then call updateScreen, which lays out the spot and mark panels through updateSpot and
 * invalidates the Panel. The Panel's onDraw calls doDraw, which either scales the last cached
 * frame during a zoom step or draws tiles, route legs and track dots into cacheBitmap. Zoom steps
 * go through ResizeEngine, whose two commands set scaleFactor while scaling and reload the map at
 * the final scale, with the static bMapReady flag gating tile drawing in between. MyHandler
 * serialises messages from the idle thread, the spot panels and the reload command; initializeMap
 * must run before any touch or draw, since it builds pmap and the child panels.
 */
package com.alnora.bwg.map.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.AlbumViewSmart;
import com.alnora.bwg.AudioTourActivity;
import com.alnora.bwg.DetailSpotActivity;
import com.alnora.bwg.DownloadActivity;
import com.alnora.bwg.GuideMapActivity;
import com.alnora.bwg.R;
import com.alnora.bwg.SpotMapActivity;
import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.AbstractCommand;
import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.map.Preferences;
import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.map.utils.BitmapUtils;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.GenUtil;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Child order matters: the drawing Panel is added at index 0, so the zoom, mark, spot and focus
 * panels added later lie above it.
 */
public class MapControl extends RelativeLayout {

	/**
	 * Mark kinds passed to updateMarkPanel; the values double as endMarkType.
	 */
	public static final int MARKSTART = 0;
	public static final int MARKONGOING = 1;
	public static final int MARKEND = 2;

	/**
	 * GUIDEMAP and SPOTMAP are caller kinds for setMapType; the 500x values are MyHandler message
	 * codes, and any other code, such as the 0 sent after a reload, falls to the handler's default
	 * branch.
	 */
	public static final int GUIDEMAP = 6000;
	public static final int SPOTMAP = 6001;
	public static final int Show_Panel = 5001;
	public static final int Hide_Panel = 5002;
	public static final int Hide_PoPWindow = 5003;
	public static final int Long_Clicked = 5004;
	public static final int SPOTMOVE = 5005;
	public static final int SPOTSTOP = 5006;
	public static final int SPOTDOWN = 5007;
	private static int iMargin = 20;
	/**
	 * Shared by all instances and filled once from MarkerManager.images index 1 on the first
	 * buildView.
	 */
	private static Bitmap bmpDefault = null;

	/**
	 * bMapReady is false from the start of a zoom step until the reload command or the five second
	 * fallback resets it; doDraw then repeats the last scaled frame instead of drawing tiles.
	 * bMapCalled keeps the download screen from being opened again while it stays true.
	 */
	public static boolean bMapReady = true;
	public static boolean bMapCalled = false;
	/**
	 * Sequence for media place names (type_seq), which key the spot panels and must be unique.
	 */
	public static int iMediaSeq = 0;

	private PhysicMap pmap;
	private Panel main;
	private PaintFlagsDrawFilter drawFilter;
	private DoubleClickDetector dcDetector;
	private ClickDetector clickDetector;
	private Bitmap cacheBitmap;
	private Bitmap cbZoom;
	private Canvas cacheCanvas;
	private ZoomPanel zoomPanel;
	private MyHandler myHandler;
	/**
	 * Spot panels are placed only at zoom levels of at least markZoom, and their text only at
	 * levels of at least textZoom.
	 */
	private int markZoom;
	private int textZoom;
	private boolean isTrack;
	/**
	 * Pivot for the final Matrix scale in doDraw; both zoom buttons set it to the centre of the
	 * map.
	 */
	private Point scalePoint;
	private float density;
	/**
	 * Used both as the radius of track dots and as the stroke width of route legs.
	 */
	private final float TRACKER_RADIUS = 6;
	private MarkerManager markerManager;
	private TrackManager trackManager;
	private RouterManager routerManager;
	private MarkPanel markerStart;
	private MarkPanel markerOnGoing;
	private MarkPanel markerEnd;
	private GenPanel focusPanel;
	private static final String TAG = "MapControl";
	/**
	 * Stays 0 until setMapType runs, so until then Hide_PoPWindow closes nothing.
	 */
	private int iCallerType = 0;
	private int iMapType = 1;
	private int endMarkType = MARKONGOING;
	
	/**
	 * Kept as fields because, while the map is not ready, doDraw redraws with the rectangles left
	 * from the last scaled frame.
	 */
	private Rect rSource = new Rect();
	private Rect rDest = new Rect();
	private LongClickDetector lcDetector;
	/**
	 * True after a frame drawn from cacheBitmap (scaleFactor below 1), false after one drawn from
	 * cbZoom (above 1); it picks which bitmap to repeat while the map reloads.
	 */
	private boolean bZoomUpper = true;
	/**
	 * Move mode for dragging a spot: spMove is the dragged panel, pMove its current point, already
	 * raised by iShift pixels, and pMoveOriginal its recorded position when the drag began.
	 */
	private boolean bMove = false;
	private SpotPanel spMove = null;
	private int iShift = 170;
	private Point pMoveOriginal = new Point(-1, -1);
	private Point pMove = new Point(-1, -1);
	private Context context;
	/**
	 * Keyed by place name, so a second place with the same name reuses the first place's panel.
	 */
	private Map<String, SpotPanel> mapSpot = new HashMap<String, SpotPanel>();
	/**
	 * Running totals of positive panel offsets, used by getSpotPoint to average a size for panels
	 * whose offsets are not yet positive.
	 */
	private int iSpotCounter = 0;
	private double iSpotWidth = 0;
	private double iSpotHeight = 0;
	private Point iSpotPoint = new Point(0, 0);
	/**
	 * Time of the last touch, read by the idle thread to decide when to hide the zoom panel.
	 */
	private long lastFocus;
	/**
	 * Set when the map leaves its window, as its screen is closed; the idle thread then ends.
	 */
	private volatile boolean bClosed = false;
	private ResizeEngine rze;

	/**
	 * Both constructors keep the context for starting activities and sending broadcasts, then call
	 * init.
	 */
	public MapControl(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MapControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Sets up the helpers that need no size; the view tree and pmap are built later in
	 * initializeMap.
	 */
	protected void init() {
		isTrack = false;

		density = AudioTourActivity.density;
		scalePoint = new Point();
		myHandler = new MyHandler();
		cacheBitmap = null;

		// Called only for its side effect; the returned layer is dropped.
		MapLayer.getSingleton();
		rze = ResizeEngine.getInstance();
		// ResizeEngine passes the final scale as a Float; pmap is zoomed to it, the map is marked
		// ready, and message 0 reaches MyHandler's default branch, which refreshes zoom buttons
		// and spots on the handler's thread.
		rze.setReloadMapCommand(new AbstractCommand() {
			public void execute(Object o) {
				double finalScale = ((Float) o).floatValue();
				GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj=" + finalScale);
				pmap.zoomS(finalScale);
				GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj1=" + finalScale);
				MapControl.bMapReady = true;
				GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj2=" + finalScale);
				myHandler.sendEmptyMessage(0);
				GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj3=" + finalScale);
			}
		});
		// Called for each scaling step with the current factor; postInvalidate is used so the call
		// also works from a thread other than the UI thread.
		rze.setUpdateScreenCommand(new AbstractCommand() {
			public void execute(Object o) {
				pmap.scaleFactor = (Float) o;
				GenUtil.logv(TAG, "ResizeEngine.updateScreenCommand: obj=" + pmap.scaleFactor);
				postInvalidate();
			}
		});

		dcDetector = new DoubleClickDetector();
		drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		clickDetector = new ClickDetector();

		// hides the zoom panel once the map has not been touched for two seconds
		new Thread(new Runnable() {

			// Runs until the screen is closed. While idle it re-sends Hide_Panel every 300 ms; the
			// handler runs it on the thread that built MyHandler.
			public void run() {
				while (!bClosed)
					try {
						// lastFocus starts at 0, so the panel is hidden soon after creation. With
						// a last touch at 10000 ms, hide messages begin near 12000 ms and repeat
						// about every 300 ms until the next touch.
						if (System.currentTimeMillis() - lastFocus >= 2000) {
							myHandler.sendEmptyMessage(Hide_Panel);
						}
						// Any exception, including an interrupt, is swallowed and the loop goes on
						// until bClosed is set.
						Thread.sleep(300);
					} catch (Exception e) {
						// ignore
					}
			}

		}).start();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Setting this flag is the only way the idle thread stops.
		bClosed = true;
	}

	/**
	 * The tile argument is replaced by the one stored in Preferences, or RawTile(0, 0, 14, 0) when
	 * none is stored. Offset and default tile must be set before reloadTiles, which loads cells
	 * for them.
	 */
	public void initializeMap(int w, int h, RawTile tile, MarkerManager markerManager, TrackManager trackManager,
			RouterManager routerManager) {
		Log.i(TAG, "w=" + w + ", h=" + h);
		this.markerManager = markerManager;
		this.trackManager = trackManager;
		this.routerManager = routerManager;
		tile = Preferences.getTile();
		if (null == tile)
			tile = new RawTile(0, 0, 14, 0);
		buildView(w, h, tile);
		com.alnora.bwg.map.utils.Point offset = Preferences.getOffset();
		// The stored offset is truncated to whole pixels; for example 12.9 becomes 12.
		Point globalOffset = new Point((int) offset.x, (int) offset.y);
		GenUtil.logv(TAG, "offset " + globalOffset.x + " " + globalOffset.y);
		getPhysicMap().setGlobalOffset(globalOffset);
		getPhysicMap().setDefTile(tile);
		getPhysicMap().reloadTiles();
	}

	public void setMarkzoom(int markzoom) {
		markZoom = markzoom;
	}

	public void setTextZoom(int textzoom) {
		textZoom = textzoom;
	}

	/**
	 * buildView reads this once, so it must be set before initializeMap for the location button to
	 * be added; doDraw and updateSpot read it on each call.
	 */
	public void setTrackMethod(boolean isTrack) {
		this.isTrack = isTrack;
	}

	public void setTrackManager(TrackManager manager) {
		trackManager = manager;
	}

	/**
	 * Adds the drawing Panel, then the zoom panel (created and wired only once), then the three
	 * mark panels and the focus panel; pmap too is created only when still null.
	 */
	private void buildView(int width, int height, RawTile tile) {
		this.main = new Panel(getContext());
		addView(main, 0, new ViewGroup.LayoutParams(width, height));
		if (this.zoomPanel == null) {
			this.zoomPanel = new ZoomPanel(getContext());

			this.zoomPanel.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Zooming out queues a step of -1 about the centre and copies the current
					// frame into the centre of cbZoom, a bitmap twice the map's width and height
					// that doDraw shows while scaleFactor is above 1.
					int zoomLevel = PhysicMap.getZoomLevel();
					if (zoomLevel > MapLayer.MIN_ZOOM) {
						scalePoint.set(pmap.getWidth() / 2, pmap.getHeight() / 2);
						smoothZoom(-1);
						Paint paint = new Paint();
						Canvas csTmp = new Canvas();
						if (null == cbZoom)
							cbZoom = Bitmap.createBitmap(2 * pmap.getWidth(), 2 * pmap.getHeight(), Bitmap.Config.RGB_565);
						csTmp.setBitmap(cbZoom);
						csTmp.drawBitmap(cacheBitmap, pmap.getWidth() / 2, pmap.getHeight() / 2, paint);
						// Every spot and mark panel is reset before the step; updateSpot places
						// them again after the reload.
						resetAllSpotPanel();
					}
				}
			});
			this.zoomPanel.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					int zoomLevel = PhysicMap.getZoomLevel();
					if (zoomLevel < MapLayer.MAX_ZOOM) {

						// The next level's folder is checked first; for example at zoom 15 it is
						// SUMMERPALACE_MAP_PATH + "16/". If it is missing and the download screen
						// has not been opened, the download screen opens instead of zooming; once
						// bMapCalled is true the zoom goes ahead even without the folder.
						File fzoom = new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + (zoomLevel + 1) + "/");
						if (fzoom.exists() == false && bMapCalled == false) {
							Bundle bundle = new Bundle();
							bundle.putString("AudioTourStarted", "Y");
							bundle.putBoolean("bMAP", true);

							Intent intent = new Intent(context, DownloadActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
							bMapCalled = true;
						} else {
							scalePoint.set(pmap.getWidth() / 2, pmap.getHeight() / 2);

							smoothZoom(1);
							resetAllSpotPanel();
						}
					}
				}
			});
			addView(this.zoomPanel, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}
		// Centres a 160 dp wide control: with a width of 480 px and density 1.5 the left padding
		// is (480 - 240) / 2 = 120 px.
		this.zoomPanel.setPadding((width - (int) (160 * density)) / 2, 0, 0, 0);
		this.zoomPanel.setVisibility(false);

		// The touch listener swaps the pressed image and returns false, so the click listener
		// still fires and broadcasts SearchAction.
		ImageButton ibLocation = new ImageButton(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, zoomPanel.getZoomControlID());
		lp.addRule(RelativeLayout.ALIGN_TOP);
		lp.topMargin = 8;
		ibLocation.setLayoutParams(lp);
		ibLocation.setBackgroundColor(0);
		ibLocation.setBackgroundResource(R.drawable.gps);
		ibLocation.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.gps_s);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.gps);
						break;
				}
				return false;
			}
		});
		ibLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(GuideMapActivity.SearchAction);
				context.sendBroadcast(i);

			}
		});
		if (isTrack)
			zoomPanel.addView(ibLocation);

		TextView tvTip = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.BELOW, zoomPanel.getZoomControlID());
		tvTip.setText(context.getString(R.string.double_tip));

		tvTip.setLayoutParams(lp1);
		zoomPanel.addView(tvTip);

		// Used as a shared default image; only the first build sets it.
		if (bmpDefault == null)
			bmpDefault = MarkerManager.images.get(1).getImage();

		if (pmap == null)
			pmap = new PhysicMap(width, height, tile, new AbstractCommand() {
				public void execute() {
					updateScreen();
				}
			});
		pmap.quickHack();

		// Each mark panel gets its kind, which updateMarkPanel uses to choose its anchor.
		markerStart = new MarkPanel(getContext(), MARKSTART);
		markerOnGoing = new MarkPanel(getContext(), MARKONGOING);
		markerEnd = new MarkPanel(getContext(), MARKEND);
		addView(markerStart);
		addView(markerOnGoing);
		addView(markerEnd);

		// This local shadows the field and is used only for logging.
		float density = getResources().getDisplayMetrics().density;
		Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.focusview);

		GenUtil.logv("MapControl2", " BM in mapcontrol density " + density);
		GenUtil.logv("MapControl2", " BM in mapcontrol width " + bm.getWidth());
		GenUtil.logv("MapControl2", " BM in mapcontrol height " + bm.getHeight());
		// The focus marker shown around a spot while it is dragged; setFocus positions it.
		focusPanel = new GenPanel(getContext(), bm, null);
		addView(focusPanel);

	}

	/**
	 * A panel's top-left margin is the anchor point minus the panel's own offsets, so its anchor
	 * lands on the marker. Places with a null or empty name get no panel.
	 */
	private void updateSpotPanel(SpotPlace sPlace, int iX, int iY, boolean bTextOn) {
		String strSpotName = sPlace.getName();
		if (strSpotName == null || strSpotName.equals("")) return;
		RelativeLayout.LayoutParams lpTmp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpTmp.addRule(RelativeLayout.ALIGN_TOP);
		lpTmp.topMargin = iY;
		lpTmp.leftMargin = iX;
		if (mapSpot.containsKey(strSpotName)) {
			SpotPanel sp = mapSpot.get(strSpotName);
			int iSpOffsetX = sp.getOffsetX(sp.getWidth());
			int iSpOffsetY = sp.getOffsetY(sp.getHeight());
			// The dragged panel follows pMove instead of its marker, and the focus marker follows
			// with it.
			if (bMove && spMove != null && sp.equals(spMove)) {
				lpTmp.topMargin = pMove.y - iSpOffsetY;
				lpTmp.leftMargin = pMove.x - iSpOffsetX;

				setFocus(pMove.x, pMove.y);
			} else {

				lpTmp.topMargin = iY - iSpOffsetY;
				lpTmp.leftMargin = iX - iSpOffsetX;

			}
			// Only half the y offset is used as margin; for example on a 480 x 800 screen with
			// offsets 30 and 40, the panel shows only for 30 < x < 450 and 20 < y < 780.
			boolean b = isMargin(iX, iY, iSpOffsetX, iSpOffsetY / 2);
			GenUtil.logv(TAG, " ---> 3 new SpotPanel  iSpotPanelHeight = " + iX + " " + iY + " " + b + " " + iSpOffsetX
					+ " iSpotPanelWidth = " + iSpOffsetY + "  " + DefinitionAdv.iScreenWidth + " "
					+ DefinitionAdv.iScreenHeight + " " + DefinitionAdv.iReady);
			if (b) {
				sp.setLayoutParams(lpTmp);
				sp.recordPos(iX, iY);
				sp.setLabelOn(false);
				sp.setTextOn(bTextOn);
				sp.setVisibility(true);
			} else {
				sp.setVisibility(false);
			}
		} else {
			// A new panel's offsets may not yet be positive, so getSpotPoint may return the
			// running average instead; this branch only ever shows the panel and never hides it.
			SpotPanel sp = new SpotPanel(getContext(), sPlace, "24", myHandler);
			addView(sp, lpTmp);
			mapSpot.put(strSpotName, sp);
			int iSpOffsetX = sp.getOffsetX(sp.getWidth());
			int iSpOffsetY = sp.getOffsetY(sp.getHeight());
			Point pTmp = getSpotPoint(iSpOffsetX, iSpOffsetY);

			lpTmp.topMargin = iY - pTmp.y;
			lpTmp.leftMargin = iX - pTmp.x;

			GenUtil.logv(TAG, " ---> 1 new SpotPanel  iSpHeight = " + iSpOffsetY + " iSpWidth = " + iSpOffsetX);
			boolean b = isMargin(iX, iY, pTmp.x / 2, pTmp.y / 2);
			if (b) {

				sp.recordPos(iX, iY);
				sp.setLabelOn(false);
				sp.setTextOn(bTextOn);
				sp.setVisibility(true);
			}
		}
	}

	/**
	 * Registers the place at the current zoom level and redraws at once.
	 */
	public void addMarkPlace(SpotPlace sPlace) {
		markerManager.addMarkerSpot(sPlace, PhysicMap.getZoomLevel(), MarkerManager.DrawMarkerOrTrack, 1);
		updateScreen();
	}

	public void removeMediaMarkPlace() {
		GenUtil.logv("MarkerManager", "---> mopcongtrol mapControl.removeMediaMarkPlace calling");
		markerManager.removeMediaMarkPlace();

		GenUtil.logv("MarkerManager", "----> mopcongtrol mapControl.removeMediaMarkPlace called");
	}

	/**
	 * Start and end marks stand on the point with their bottom centre; the ongoing mark is centred
	 * on it. For example, a 20 x 30 start mark at (100, 200) gets margins (90, 170). Unknown kinds
	 * return without any change.
	 */
	private void updateMarkPanel(int iMarkType, int iX, int iY, boolean bVisible) {
		GenUtil.logv(TAG, "updateMarkPanel called and iMarkType = " + iMarkType);
		MarkPanel mPanel = null;
		int iXDiff = 0;
		int iYDiff = 0;
		switch (iMarkType) {
			case MARKSTART:
				mPanel = markerStart;
				iXDiff = mPanel.iWidth / 2;
				iYDiff = mPanel.iHeight;
				break;
			case MARKONGOING:
				mPanel = markerOnGoing;
				iXDiff = mPanel.iWidth / 2;
				iYDiff = mPanel.iHeight / 2;
				break;
			case MARKEND:
				mPanel = markerEnd;
				iXDiff = mPanel.iWidth / 2;
				iYDiff = mPanel.iHeight;
				break;
			default:
				return;
		}
		mPanel.setVisibility(bVisible);
		if (bVisible) {
			RelativeLayout.LayoutParams lLayout = getLayoutPara(iX - iXDiff, iY - iYDiff);
			GenUtil.logv(TAG, "updateMarkPanel called and iXDiff = " + iXDiff);
			GenUtil.logv(TAG, "updateMarkPanel called and iYDiff = " + iYDiff);
			mPanel.setLayoutParams(lLayout);
		}
	}

	private LayoutParams getLayoutPara(int iX, int iY) {
		LayoutParams lpTmp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTmp.addRule(RelativeLayout.ALIGN_TOP);
		lpTmp.topMargin = iY;
		lpTmp.leftMargin = iX;
		return lpTmp;
	}

	/**
	 * Bounds are strict and use DefinitionAdv's screen size, not this view's size.
	 */
	private boolean isMargin(int iX, int iY, int iMarginX, int iMarginY) {
		boolean b = false;
		int iSW = DefinitionAdv.iScreenWidth;
		int iSH = DefinitionAdv.iScreenHeight;
		if (iX > iMarginX && iX < iSW - iMarginX && iY > iMarginY && iY < iSH - iMarginY) {
			b = true;
		}
		return b;
	}

	/**
	 * Names without a panel are ignored; the label text is the index, for example "3".
	 */
	private void setLabel(int iIndex, String strSpotName) {
		if (strSpotName == null || strSpotName.equals("")) return;
		if (mapSpot.containsKey(strSpotName)) {
			SpotPanel sp = mapSpot.get(strSpotName);
			sp.setLabel("" + iIndex);
			sp.setLabelOn(true);
		}
	}

	private void resetAllSpotPanel() {
		for (Map.Entry<String, SpotPanel> entry : mapSpot.entrySet()) {
			SpotPanel sp = entry.getValue();
			sp.reset();
		}
		markerStart.reset();
		markerOnGoing.reset();
		markerEnd.reset();
	}

	/**
	 * Only empties the label text; updateSpotPanel turns the label off again for each panel it
	 * shows.
	 */
	private void clearLabel() {
		for (Map.Entry<String, SpotPanel> entry : mapSpot.entrySet()) {
			SpotPanel sp = entry.getValue();
			sp.setLabel("");
		}
	}

	/**
	 * The direction is queued in ResizeEngine, and a check runs five seconds later on the
	 * handler's thread. If the map is still not ready then, it is forced ready; otherwise the
	 * engine's createQueue is called.
	 */
	private void smoothZoom(int direction) {
		bMapReady = false; // reloading maplayer

		rze.addToScaleQ(direction);
		// falls back to a ready state if the map has not been reloaded within five seconds
		myHandler.postDelayed(new Runnable() {
			public void run() {
				GenUtil.logv(TAG, "bMapReady set back to true after 5 seconds bMapReady = " + bMapReady);
				if (bMapReady == false) {
					bMapReady = true;
					if (rze == null) {
						rze = ResizeEngine.getInstance();
						rze.setReloadMapCommand(new AbstractCommand() {
							public void execute(Object o) {
								double finalScale = ((Float) o).floatValue();
								GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj=" + finalScale);
								pmap.zoomS(finalScale);
								GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj1=" + finalScale);
								MapControl.bMapReady = true;
								GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj2=" + finalScale);
								myHandler.sendEmptyMessage(0);
								GenUtil.logv(TAG, "ResizeEngine.reloadMapCommand: obj3=" + finalScale);
							}
						});
						rze.setUpdateScreenCommand(new AbstractCommand() {
							public void execute(Object o) {
								pmap.scaleFactor = (Float) o;
								GenUtil.logv(TAG, "ResizeEngine.updateScreenCommand: obj=" + pmap.scaleFactor);
								postInvalidate();
							}
						});
					}

				} else rze.createQueue();
			}
		}, 5000L);
	}

	/**
	 * Null until initializeMap has run buildView.
	 */
	public PhysicMap getPhysicMap() {
		return this.pmap;
	}

	/**
	 * Moves the map, then refreshes managers and zoom buttons for the new level before redrawing.
	 */
	public void goTo(int tilex, int tiley, int zm, int offsetx, int offsety) {
		getPhysicMap().goTo(tilex, tiley, zm, offsetx, offsety);
		updateZoomControls();

		GenUtil.logv(TAG, "goto updateScreen called!");
		updateScreen();
	}

	/**
	 * The managers are refreshed for the level first. At MAX_ZOOM only zoom-out stays enabled and
	 * at MIN_ZOOM only zoom-in; if both limits were equal, the last block would win, leaving
	 * zoom-in enabled and zoom-out disabled.
	 */
	public void updateZoomControls() {
		int zoomLevel = PhysicMap.getZoomLevel();
		markerManager.updateAll(zoomLevel);
		if (this.trackManager != null) {
			this.trackManager.updateAll(zoomLevel);
		}
		if (this.routerManager != null) {
			this.routerManager.updateAll(zoomLevel);
		}
		if ((zoomLevel >= MapLayer.MIN_ZOOM) && (zoomLevel <= MapLayer.MAX_ZOOM)) {
			this.zoomPanel.setIsZoomInEnabled(true);
			this.zoomPanel.setIsZoomOutEnabled(true);
		}
		if (zoomLevel >= MapLayer.MAX_ZOOM) {
			this.zoomPanel.setIsZoomOutEnabled(true);
			this.zoomPanel.setIsZoomInEnabled(false);
		}
		if (zoomLevel <= MapLayer.MIN_ZOOM) {
			this.zoomPanel.setIsZoomOutEnabled(false);
			this.zoomPanel.setIsZoomInEnabled(true);
		}
	}

	/**
	 * Spot panels are laid out even if the Panel does not exist yet; the invalidate and the
	 * UpdateScreenAction broadcast need the Panel.
	 */
	public synchronized void updateScreen()
	{
		GenUtil.logv("MapControl2", "1updateScreen() called!");
		updateSpot();

		if (main != null) {
			GenUtil.logv("MapControl2", "2MapControl updateScreen() called!");
			main.postInvalidate();

			Intent i = new Intent(GuideMapActivity.UpdateScreenAction);
			context.sendBroadcast(i);

		}
	}

	/**
	 * Chooses one of three ways to draw by scaleFactor: below 1 it enlarges part of cacheBitmap,
	 * above 1 it shows part of cbZoom, and at exactly 1 it draws tiles and overlays into
	 * cacheBitmap and copies that to the screen. The cache is rebuilt only when missing or when
	 * its height differs from the map's height.
	 */
	private synchronized void doDraw(Canvas canvas, Paint paint) {

		GenUtil.logv(TAG, "------------> doDraw called pmap.scaleFactor = " + pmap.scaleFactor);
		if (cacheBitmap == null || cacheBitmap.getHeight() != pmap.getHeight()) {

			if (pmap != null) GenUtil.logv(TAG + "ming", "doDraw = pmap H = " + pmap.getHeight());
			if (cacheBitmap != null) GenUtil.logv(TAG + "ming", "doDraw =  cb.getHeight() H = "
					+ cacheBitmap.getHeight());
			cacheCanvas = new Canvas();
			cacheBitmap = Bitmap.createBitmap(pmap.getWidth(), pmap.getHeight(), Bitmap.Config.RGB_565);
			this.cacheCanvas.setBitmap(cacheBitmap);

			GenUtil.logv(TAG, "doDraw cb initialized! ");
		}

		// With a screen width of 480 and scaleFactor 0.75, fX0 = 480 * 0.25 / 2 = 60 and fX1 =
		// 420, so the middle three quarters fill the screen; at 0.5 the whole frame shows, and
		// nearing 1 the middle half fills it.
		if (pmap.scaleFactor < 1) {
			double iFactor = pmap.scaleFactor - 0.5;
			int fX0 = (int) (DefinitionAdv.iScreenWidth * iFactor / 2);
			int fX1 = DefinitionAdv.iScreenWidth - fX0;
			int fY0 = (int) (DefinitionAdv.iScreenHeight * iFactor / 2);
			int fY1 = DefinitionAdv.iScreenHeight - fY0;
			GenUtil.logv(TAG, "MapControl.dodraw: x0, y0, x1, y1 = " + pmap.scaleFactor + " " + fX0 + " " + fY0 + " "
					+ fX1 + " " + fY1);
			rSource.set(fX0, fY0, fX1, fY1);
			rDest.set(0, 0, DefinitionAdv.iScreenWidth, DefinitionAdv.iScreenHeight);
			canvas.drawBitmap(cacheBitmap, rSource, rDest, paint);
			bZoomUpper = true;
		}
		else if (pmap.scaleFactor > 1) {
			double iFactor = pmap.scaleFactor - 1;
			int fX0 = (int) (DefinitionAdv.iScreenWidth * iFactor / 2);
			int fX1 = 2 * DefinitionAdv.iScreenWidth - fX0;
			int fY0 = (int) (DefinitionAdv.iScreenHeight * iFactor / 2);
			int fY1 = 2 * DefinitionAdv.iScreenHeight - fY0;
			GenUtil.logv(TAG, "MapControl.dodraw: x0, y0, x1, y1 = " + pmap.scaleFactor + " " + fX0 + " " + fY0 + " "
					+ fX1 + " " + fY1);
			rSource.set(fX0, fY0, fX1, fY1);
			rDest.set(0, 0, DefinitionAdv.iScreenWidth, DefinitionAdv.iScreenHeight);
			canvas.drawBitmap(cbZoom, rSource, rDest, paint);
			bZoomUpper = false;
		}
		else {
			// While a reload is pending, the last scaled frame is repeated with the stored
			// rectangles and no tiles are drawn.
			if (bMapReady == false) {
				if (bZoomUpper) {
					canvas.drawBitmap(cacheBitmap, rSource, rDest, paint);
				} else {
					canvas.drawBitmap(cbZoom, rSource, rDest, paint);
				}
				return;
			}

			// Indexes are shifted by 2, so cell (i-2, j-2) is drawn at its column and row times
			// TILE_SIZE plus the global offset; with a TILE_SIZE of 256 and an offset of (-100,
			// -40), cell (1, 2) lands at (156, 472). A null cell keeps whatever the cache held.
			int i;
			for (i = 2; i < pmap.cells.length + 2; ++i) {
				for (int j = 2; j < pmap.cells[0].length + 2; ++j) {

					if (i > 1 && i < pmap.cells.length + 2 && j > 1 && j < pmap.cells[0].length + 2) {
						Bitmap tmpBitmap = pmap.getCell(i - 2, j - 2);
						if (tmpBitmap != null) {
							GenUtil.logv(TAG, "MapControl.dodraw: not null: x=" + (i - 2) + ", y="
									+ (j - 2) + ", z=" + PhysicMap.getZoomLevel() + ", scalefactor="
									+ pmap.getScaleFactor());
							cacheCanvas.drawBitmap(tmpBitmap, (i - 2) * DefinitionAdv.TILE_SIZE
									+ pmap.getGlobalOffset().x, (j - 2) * DefinitionAdv.TILE_SIZE
									+ pmap.getGlobalOffset().y, paint);
						}
						else {
							GenUtil.logv(TAG, "tmpBitmap not exist x=" + (i - 2) + ", y="
									+ (j - 2) + ", z=" + PhysicMap.getZoomLevel() + ", scalefactor="
									+ pmap.getScaleFactor());
						}
					}
					else if (pmap.scaleFactor == 1) {
						GenUtil.logv(TAG, "MapControl.dodraw: scalefactor=1: x=" + (i - 2) + ", y="
								+ (j - 2) + ", z=" + pmap.getScaleFactor());
						cacheCanvas.drawBitmap(BitmapUtils.CELL_BACKGROUND, (i - 2)
								* DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().x, (j - 2)
								* DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().y, paint);
					}
					else {
						System.out.println("MapControl.dodraw: scalefactor!=1: x=" + (i - 2) + ", y="
								+ (j - 2) + ", z=" + pmap.getScaleFactor());
						cacheCanvas.drawBitmap(BitmapUtils.EMPTY_BACKGROUND, (i - 2)
								* DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().x, (j - 2)
								* DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().y, paint);
					}
				}

			} // this loop draw the tiles respectively
			// Route legs and track dots are drawn only at scaleFactor exactly 1, and routes only
			// when there are at least two routers.
			if (pmap.scaleFactor == 1) {
			if (RouterManager.routers != null && RouterManager.routers.size() >= 2) {
				clearLabel();
				RouterManager.Router start = RouterManager.routers.get(0);
				paint.setTextSize(20);
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);

				float fWidth;
				float fWidth_Offset;
				// Centres the number "1" over the start point and raises it by 20 dp; if "1"
				// measures 11 px, the offset is 7 and the text starts 9 px left of the point.
				fWidth = paint.measureText("1");
				fWidth_Offset = (25.0F - fWidth) / 2;
				cacheCanvas.drawText(String.valueOf(1), (float) ((start.tile.x - pmap.getDefaultTile().x)
						* DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().x + start.offset.x - ((fWidth + fWidth_Offset) / 2.0)),
						(float) ((start.tile.y - pmap.getDefaultTile().y) * DefinitionAdv.TILE_SIZE
								+ pmap.getGlobalOffset().y + start.offset.y - 20.0F * density),
						paint);
				// ---Connection Line Begin
				PathEffect effects = new DashPathEffect(new float[] { 25.0F, 25.0F, 25.0F, 25.0F }, 1);
				paint.setPathEffect(effects);

				ArrayList<String> listRouted = new ArrayList<String>();
				if (!isRouteExisted(listRouted, start.name)) {
					listRouted.add(start.name);
					setLabel(1, start.name);
				}		
				// Each leg runs from the previous router to the next and labels the next spot with
				// its one-based position; start = end chains the legs. Screen points use (tile
				// minus default tile) times TILE_SIZE, plus the global offset and the router's
				// offset.
				for (int i1 = 1; i1 < RouterManager.routers.size(); i1++) {
					RouterManager.Router end = RouterManager.routers.get(i1);
					setLabel(i1 + 1, end.name);
					paint.setColor(Color.YELLOW);
					paint.setAlpha(255);
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(TRACKER_RADIUS);
					paint.setPathEffect(effects);
					Path path = new Path();
					path.moveTo((float) ((start.tile.x - pmap.getDefaultTile().x) * DefinitionAdv.TILE_SIZE
							+ pmap.getGlobalOffset().x + start.offset.x),
							(float) ((start.tile.y - pmap.getDefaultTile().y) * DefinitionAdv.TILE_SIZE
									+ pmap.getGlobalOffset().y + start.offset.y));
					path.lineTo((float) ((end.tile.x - pmap.getDefaultTile().x) * DefinitionAdv.TILE_SIZE
							+ pmap.getGlobalOffset().x + end.offset.x),
							(float) ((end.tile.y - pmap.getDefaultTile().y) * DefinitionAdv.TILE_SIZE
									+ pmap.getGlobalOffset().y + end.offset.y));
					cacheCanvas.drawPath(path, paint);
					start = end;
				}
				// ---Connection Line End
				paint.reset();
				listRouted.clear();
			}

			if (isTrack && trackManager != null) {
				for (i = 2; i < pmap.cells.length + 2; ++i) {
					for (int j = 2; j < pmap.cells[0].length + 2; ++j) {
						if (i > 1 && i < pmap.cells.length + 2 && j > 1 && j < pmap.cells[0].length + 2) {
							RawTile tile = pmap.getDefaultTile();
							int z = PhysicMap.getZoomLevel();
							int tileX = tile.x + (i - 2);
							int tileY = tile.y + (j - 2);
							List<TrackManager.Tracker> trackers = trackManager.getTrackers(tileX, tileY, z);
							paint.setTextSize(16);
							paint.setColor(Color.RED);
							for (TrackManager.Tracker tracker : trackers) {
								// When the end mark is the ongoing panel, that panel marks the
								// last point, so no dot is drawn under it.
								if (tracker.equals(TrackManager.trackLast) && endMarkType == MARKONGOING) continue;

								cacheCanvas.drawCircle((i - 2) * DefinitionAdv.TILE_SIZE
										+ pmap.getGlobalOffset().x + (int) tracker.getOffset().x, (j - 2)
										* DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().y + (int) tracker.getOffset().y,
										TRACKER_RADIUS, paint);
							}
							paint.reset();
						}
					}
				}
			}
			}
			// Only reached at scaleFactor 1, so the matrix leaves the cache unscaled; the
			// background colour fills any area the cache does not cover.
			Matrix matr = new Matrix();
			matr.postScale(pmap.scaleFactor, pmap.scaleFactor, scalePoint.x, scalePoint.y);
			canvas.drawColor(BitmapUtils.BACKGROUND_COLOR);
			canvas.drawBitmap(cacheBitmap, matr, paint);
		}

	}
	
	/**
	 * Case-insensitive linear search; returns false for an empty list.
	 */
	protected boolean isRouteExisted(ArrayList<String> list, String strRoute){
		boolean bExisted = false;
		for (int i = 0; i < list.size(); i++){
			if (strRoute.equalsIgnoreCase(list.get(i))){
				bExisted = true;
				break;
			}			
		}
		return bExisted;
	}
	
	private void resetMove(){
		spMove = null;
		bMove = false;
		focusPanel.setVisibility(false);
	}

	/**
	 * Requires spMove to be set; the recorded spot position becomes the base for the pixel delta
	 * applied when the move is confirmed.
	 */
	private void initMove() {
		bMove = true;
		setFocus(pMove.x, pMove.y);
		pMoveOriginal.x = spMove.getPos().x;
		pMoveOriginal.y = spMove.getPos().y;
	}
	
	/**
	 * Centres the focus marker horizontally on x and puts its top half a spot panel's height above
	 * y; spMove must not be null.
	 */
	private void setFocus(int iX, int iY){
		LayoutParams lpTmp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpTmp.addRule(RelativeLayout.ALIGN_TOP);
		GenUtil.logv("MapControl2", "focusPanel.iHeight = " + focusPanel.iHeight);
		lpTmp.topMargin = iY - spMove.getHeight() / 2;
		lpTmp.leftMargin = iX - focusPanel.iWidth / 2;
		focusPanel.setLayoutParams(lpTmp);
		focusPanel.setVisibility(true);
		GenUtil.logv("MapControl2", "focusPanel.getHeight() = " + focusPanel.getHeight());
	}

	/**
	 * Resets every panel, then for each visible cell shows the named markers' spot panels, with
	 * text only at or above textZoom and only for places of type below 100. With tracking on, it
	 * then places the start mark on trackBegin and the end mark on trackLast, animating the
	 * ongoing mark for 2000 ms.
	 */
	private void updateSpot() {
		GenUtil.logv(TAG, "updateSpot called!");
		resetAllSpotPanel();
		for (int i = 2; i < pmap.cells.length + 2; ++i) {
			for (int j = 2; j < pmap.cells[0].length + 2; ++j) {
				if (i > 1 && i < pmap.cells.length + 2 && j > 1 && j < pmap.cells[0].length + 2) {
					RawTile tile = pmap.getDefaultTile();
					int z = PhysicMap.getZoomLevel();
					int tileX = tile.x + (i - 2);
					int tileY = tile.y + (j - 2);
					List<MarkerManager.Marker> markers = markerManager.getMarkers(tileX, tileY, z);
					for (MarkerManager.Marker marker : markers) {
						if (PhysicMap.getZoomLevel() >= markZoom && marker.place.getName() != null) {

							int iX = (i - 2) * DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().x
									+ (int) marker.getOffset().x;
							int iY = (j - 2) * DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().y
									+ (int) marker.getOffset().y;
							if (PhysicMap.getZoomLevel() >= textZoom && marker.place.getName() != null) {
								// Type 100 and above is what computerSpot treats as a media spot;
								// these never show text.
								if (marker.place.getType() >= 100) {

									updateSpotPanel(marker.place, iX, iY, false);
								} else {

									updateSpotPanel(marker.place, iX, iY, true);
								}
							}
							else updateSpotPanel(marker.place, iX, iY, false);
						}
					}
				}
			}
		}

		if (isTrack && trackManager != null) {
			GenUtil.logv(TAG, "----> trackManager.tracks.size()" + TrackManager.tracks.size());
			for (int i = 2; i < pmap.cells.length + 2; ++i) {
				for (int j = 2; j < pmap.cells[0].length + 2; ++j) {
					if (i > 1 && i < pmap.cells.length + 2 && j > 1 && j < pmap.cells[0].length + 2) {
						RawTile tile = pmap.getDefaultTile();
						int z = PhysicMap.getZoomLevel();
						int tileX = tile.x + (i - 2);
						int tileY = tile.y + (j - 2);
						List<TrackManager.Tracker> trackers = trackManager.getTrackers(tileX, tileY, z);
						for (TrackManager.Tracker tracker : trackers) {
							int iX = (i - 2) * DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().x
									+ (int) tracker.getOffset().x;
							int iY = (j - 2) * DefinitionAdv.TILE_SIZE + pmap.getGlobalOffset().y
									+ (int) tracker.getOffset().y;
							if (tracker.equals(TrackManager.trackBegin)) {
								GenUtil.logv(TAG, "----> start track found");
								updateMarkPanel(MARKSTART, iX, iY, true);
							}
							if (tracker.equals(TrackManager.trackLast)) {
								GenUtil.logv(TAG, "----> end track found");
								updateMarkPanel(endMarkType, iX, iY, true);
								if (endMarkType == MARKONGOING) markerOnGoing.startAnimation(2000);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * msg.obj must be a Point; for example a touch at (200, 500) gives pMove (200, 330) with
	 * iShift at 170.
	 */
	private void setMove(Message msg) {
		Point p = (Point) msg.obj;
		GenUtil.logv("MapControl2", " SPOTMOVE x y " + p.x + " " + p.y);
		pMove.x = p.x;
		pMove.y = p.y - iShift;
	}

	/**
	 * Searches a square 4 * CLICK_PRECISE wide centred on the point; with CLICK_PRECISE at 10, a
	 * touch at (100, 100) matches recorded positions from (80, 80) up to, but not including, (120,
	 * 120). The first match in HashMap order is returned, or null when none matches.
	 */
	protected SpotPanel findSpot(int xPos, int yPos) {
		GenUtil.logv("MapControl2",
				"xPos - lcDetector.CLICK_PRECISE*2 = " + (xPos - LongClickDetector.CLICK_PRECISE * 2));
		GenUtil.logv("MapControl2",
				"xPos + lcDetector.CLICK_PRECISE*2 = " + (LongClickDetector.CLICK_PRECISE * 2 + xPos));
		GenUtil.logv("MapControl2",
				"yPos - lcDetector.CLICK_PRECISE*2 = " + (yPos - LongClickDetector.CLICK_PRECISE * 2));
		GenUtil.logv("MapControl2",
				"yPos + lcDetector.CLICK_PRECISE*2 = " + (LongClickDetector.CLICK_PRECISE * 2 + yPos));
		Rect rect = new Rect(xPos - LongClickDetector.CLICK_PRECISE * 2, yPos - LongClickDetector.CLICK_PRECISE * 2,
				LongClickDetector.CLICK_PRECISE * 2 + xPos, LongClickDetector.CLICK_PRECISE * 2 + yPos);
		for (Map.Entry<String, SpotPanel> entry : mapSpot.entrySet()) {
			SpotPanel sp = entry.getValue();
			Point p = sp.getPos();
			GenUtil.logv("MapControl2", "p name = " + sp.getText() + p.x + " " + p.y);
			if (rect.contains(p.x, p.y)) {
				GenUtil.logv("MapControl2", " - ------  > Spot Panel find!");
				return sp;
			}
		}
		return null;
	}

	/**
	 * The drawing surface: onDraw hands off to doDraw, and touch events drive panning and the end
	 * of a spot drag.
	 */
	class Panel extends View {

		long touchTime = 0L;
		Paint paint = new Paint();

		public Panel(Context context) {
			super(context);

			paint.setAntiAlias(true);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The draw filter turns on bitmap filtering and anti-aliasing for the scaled draws;
			// alpha is reset because doDraw changes this shared paint.
			canvas.setDrawFilter(drawFilter);
			paint.setAlpha(255);
			doDraw(canvas, paint);
		}

		/**
		 * Returns true for every event so the view receives the whole gesture. DOWN closes the
		 * popup, shows the zoom panel and records the start point for panning; UP either asks to
		 * confirm a spot drag or finishes a pan, unless DoubleClickDetector counts the tap as a
		 * double click.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					myHandler.sendEmptyMessage(Hide_PoPWindow);
					myHandler.sendEmptyMessage(Show_Panel);
					pmap.inMove = false;
					touchTime = System.currentTimeMillis();
					pmap.getNextMovePoint().set((int) event.getX(), (int) event.getY());
					lastFocus = touchTime;
					break;
				}
				case MotionEvent.ACTION_UP: {

					lastFocus = System.currentTimeMillis();
					if (bMove) {
						pMove.x = (int) event.getX();
						pMove.y = (int) event.getY() - iShift;

						String strTitle = getResources().getString(R.string.txt_modify_title);
						String strBody = getResources().getString(R.string.txt_modify_body);
						showInfoConfirm(strTitle, strBody);
					}

					if (dcDetector.process(event)) {
						Log.i(TAG + 2, "double clicked!");

						if (pmap.scaleFactor == 1 && PhysicMap.getZoomLevel() >= markZoom) {
							int i = (int) event.getX();
							int j = (int) event.getY();
						}
					} else {
						if (pmap.inMove) {
							pmap.inMove = false;
							pmap.moveCoordinates(event.getX(), event.getY());
							pmap.quickHack();
							pmap.loadFromCache();
							updateScreen();

						}
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Panning is skipped while a spot is being dragged.
					if (bMove) break;
					long now = System.currentTimeMillis();
					long diff = now - touchTime;

					lastFocus = now;

					if (pmap.scaleFactor == 1) {
						pmap.inMove = true;
						pmap.moveCoordinates(event.getX(), event.getY());
					}
					// Tiles are reloaded at most about every 50 ms of dragging: a move 30 ms after
					// touchTime only shifts coordinates, while one at 60 ms reloads, redraws and
					// restarts the timer.
					if (pmap.inMove && diff > 50L) {
						touchTime = now;
						pmap.inMove = false;
						pmap.moveCoordinates(event.getX(), event.getY());

						pmap.quickHack();
						pmap.loadFromCache();
						updateScreen();
					}
				}
			}
			return true;
		}
	}

	/**
	 * Built in init, so messages run on the thread that built this view; the default branch covers
	 * message 0 from the reload command.
	 */
	public class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MapControl.Show_Panel:
					zoomPanel.setVisibility(View.VISIBLE);
					break;
				case MapControl.Hide_Panel:
					zoomPanel.setVisibility(View.GONE);
					break;
				case MapControl.Hide_PoPWindow:
					try {
						// The cast fails if the context is not the expected activity; the
						// exception is swallowed and nothing is closed.
						switch (iCallerType) {
							case GUIDEMAP:
								((GuideMapActivity) context).dissmissPoPWindow();
								break;
							case SPOTMAP:
								((SpotMapActivity) context).dissmissPoPWindow();
								break;
							default:
								break;
						}
					} catch (Exception e) {
					}

					break;
				case MapControl.Long_Clicked:
					// msg.obj carries the spot name; a name without a panel starts no drag.
					String strSpotName = (String) msg.obj;
					GenUtil.logv("MapControl2", "long clicked and " + strSpotName);
					spMove = mapSpot.get(strSpotName);
					if (spMove != null) {
						GenUtil.logv("MapControl2", "---->  long clicked and " + spMove.getText());
						initMove();
					}
					break;
				case MapControl.SPOTMOVE:
					if (bMove) {
						setMove(msg);
						updateScreen();
					}
					break;
				case MapControl.SPOTSTOP:
					if (bMove) {
						setMove(msg);
						String strTitle = getResources().getString(R.string.txt_modify_title);
						String strBody = getResources().getString(R.string.txt_modify_body);
						showInfoConfirm(strTitle, strBody);
					}
					break;
				// Updates pMove even outside move mode, so a later long click can place the focus
				// at the last touch.
				case MapControl.SPOTDOWN:
					setMove(msg);
					break;
				default:
					updateZoomControls();
					updateSpot();
					break;
			}
		}
	}

	/**
	 * Turns a screen point into world pixels, checks only the markers in that tile, and acts on
	 * the first marker whose padded image box holds the point. With a TILE_SIZE of 256, default
	 * tile x 10, global offset x -100 and i 50, realX = 2560 + 100 + 50 = 2710, giving block 10
	 * and offset 150.
	 */
	protected void computerSpot(int i, int j) {
		RawTile defaultTile = pmap.getDefaultTile();
		int realX = defaultTile.x * DefinitionAdv.TILE_SIZE - pmap.getGlobalOffset().x + i;
		int realY = defaultTile.y * DefinitionAdv.TILE_SIZE - pmap.getGlobalOffset().y + j;
		int blockX = realX / DefinitionAdv.TILE_SIZE;
		int blockY = realY / DefinitionAdv.TILE_SIZE;
		int offsetX = realX % DefinitionAdv.TILE_SIZE;
		int offsetY = realY % DefinitionAdv.TILE_SIZE;

		for (int index = 0; index < MarkerManager.markers.size(); ++index) {
			MarkerManager.Marker marker = MarkerManager.markers.get(index);
			if ((marker.tile.x != blockX) || (marker.tile.y != blockY)) {
				continue;
			}

			// The hit box is the marker image shifted by its density-scaled offset and padded by
			// 10 px on each side.
			Rect rt = new Rect((int) (marker.tile.x * DefinitionAdv.TILE_SIZE + (int) marker.getOffset().x
					- marker.getMarkerImage().getOffsetX() * density - 10), (int) (marker.tile.y * DefinitionAdv.TILE_SIZE
					+ (int) marker.getOffset().y - marker.getMarkerImage().getOffsetY() * density - 10),
					(int) (marker.tile.x * DefinitionAdv.TILE_SIZE + (int) marker.getOffset().x
							+ marker.getMarkerImage().getOffsetX() * density + marker.getMarkerImage().getImage()
							.getWidth() + 10), marker.tile.y * DefinitionAdv.TILE_SIZE + (int) marker.getOffset().y
							+ marker.getMarkerImage().getImage().getHeight() + 10);

			Log.i(TAG, "rt: (" + rt.left + ", " + rt.top + "), (" + rt.right + ", " + rt.bottom + ")");
			Log.i(TAG, "point: (" + realX + ", " + realY + ")" + ", spot=" + marker.place.getName());
			if (rt.contains(realX, realY)) {
				Log.i(TAG, "Clicked Spot: " + marker.place.getName());
				// Places of type 100 and above open their file by media type: 0 image album, 1
				// video, 2 audio, 3 text in a dialog; other types do nothing. Any error is printed
				// and swallowed.
				if (marker.place.getType() >= 100) {
					try {
						String strFile = marker.place.getFoldername();
						Log.i(TAG, "Clicked Spot: strFile = " + strFile);
						int type = OtherUtil.getMediaType(strFile);
						switch (type) {
							case 0:
								showImage(strFile);
								Log.i(TAG, "IMAGE Spot: strFile = " + strFile);
								break;
							case 1:
								showMedia(strFile, "video/mp4");
								Log.i(TAG, "VIDEO Spot: strFile = " + strFile);
								break;
							case 2:
								Log.i(TAG, "AUDIO Spot: strFile = " + strFile);
								showMedia(strFile, "audio");
								break;
							case 3:
								dialogMsg(new File(strFile).getName(), FileUtil.readTxt(strFile, "UTF-8"));
								Log.i(TAG, "TEXT Spot: strFile = " + strFile);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("cur_spot", marker.place);
					Intent localIntent = new Intent(context, DetailSpotActivity.class);
					localIntent.putExtras(bundle);
					context.startActivity(localIntent);
				}
				return;
			}
		}
	}

	/**
	 * Lists the JPEG files in the clicked file's folder and opens the album at that file's index,
	 * or at 0 when the file is not in the list.
	 */
	private void showImage(String strFile) {
		String strFolderPath = strFile.substring(0, strFile.lastIndexOf(File.separator));
		ArrayList<String> curlist = getFileList(strFolderPath);
		GenUtil.logv(TAG, "showImage curlist.size() = " + curlist.size());
		int index = 0;
		for (int i = 0; i < curlist.size(); i++) {
			GenUtil.logv(TAG, "showImage curlist.size() = " + i + " " + curlist.get(i));
			if (curlist.get(i).equals(strFile)) {
				index = i;
				break;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt("cur_index", index);
		bundle.putBoolean("deletable", true);

		bundle.putStringArrayList("cur_list", curlist);
		Intent localIntent = new Intent(context, AlbumViewSmart.class);
		localIntent.putExtras(bundle);
		context.startActivity(localIntent);
	}

	/**
	 * A missing folder gives an empty list; paths are absolute, in the order listFiles returns
	 * them.
	 */
	private ArrayList<String> getFileList(String strRootDir) {
		ArrayList<String> curlist = new ArrayList<String>();
		File fParent = new File(strRootDir);
		if (fParent.exists()) {
			File[] subFiles = fParent.listFiles(new MyFilenameFilter());
			for (int index = 0; index < subFiles.length; index++)
				curlist.add(subFiles[index].getAbsolutePath());
		}
		return curlist;
	}

	/**
	 * Opens the file with ACTION_VIEW for the given MIME type; NEW_TASK is added so starting works
	 * from any context. A missing file only shows a toast.
	 */
	private void showMedia(String strFile, String strType) {
		File file = new File(strFile);
		if (!file.exists()) Toast.makeText(context, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
		else {
			Intent localIntent = new Intent();
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			localIntent.setAction(android.content.Intent.ACTION_VIEW);
			localIntent.setDataAndType(Uri.fromFile(file), strType);
			context.startActivity(localIntent);
		}
	}

	/**
	 * The single button only closes the dialog.
	 */
	public void dialogMsg(String strTitle, String strMsg) {
		new AlertDialog.Builder(context)
				.setTitle(strTitle)
				.setMessage(strMsg)
				.setIcon(R.drawable.icon_tiny)
				.setPositiveButton(getResources().getString(R.string.txt_exit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Other values still set the caller kind but leave endMarkType unchanged.
	 */
	public void setMapType(int iMapType) {
		iCallerType = iMapType;
		switch (iCallerType) {
			case GUIDEMAP:
				endMarkType = MARKONGOING; // guide map
				break;
			case SPOTMAP:
				endMarkType = MARKEND; // spot map
				break;
		}
	}
	
	public void showInfoConfirm(String msgTitle, String msgString) {
		new AlertDialog.Builder(context).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// On OK, the first marker whose name equals the dragged panel's text is
						// moved by the pixel delta; for example from (100, 200) to (130, 180)
						// gives iDX 30 and iDY -20. GeoUtils turns that into a new point, whose y
						// becomes latitude and x longitude.
						String spotName = spMove.getText();
						SpotPlace sPlace = null;
						int indexPos = -1;
						for (int index = 0; index < MarkerManager.markers.size(); ++index) {
							MarkerManager.Marker marker = MarkerManager.markers.get(index);
							String strName = marker.place.getName();
							if (spotName.equals(strName)) {
								sPlace = marker.place;
								indexPos = index;

								break;
							}
							GenUtil.logv(TAG, "spotName = " + spotName + " " + strName);
						}
						double iDX = pMove.x - pMoveOriginal.x;
						double iDY = pMove.y - pMoveOriginal.y;
						if (sPlace != null) {
							GenUtil.logv(TAG, "sPlace.getLat() = " + sPlace.getLat());
							GenUtil.logv(TAG, "sPlace.getLon() = " + sPlace.getLon());
							GenUtil.logv(TAG, "PhysicMap.getZoomLevel() = " + PhysicMap.getZoomLevel());
							GenUtil.logv(TAG, "iDX = " + iDX);
							GenUtil.logv(TAG, "iDY = " + iDY);
							com.alnora.bwg.map.utils.Point pointTmp = GeoUtils.getMovedLonLat(sPlace.getLat(),
									sPlace.getLon(), PhysicMap.getZoomLevel(), iDX, iDY);
							MarkerManager.markers.get(indexPos).place.setLat(pointTmp.y);
							MarkerManager.markers.get(indexPos).place.setLon(pointTmp.x);
							// The moved place is flagged as a user spot, and every user spot is
							// then saved with the current markZoom and textZoom. If no marker
							// matched, nothing is saved, but move mode still ends.
							MarkerManager.markers.get(indexPos).place.setUserspot(true);
							markerManager.updateCoordinates(PhysicMap.getZoomLevel());
							ArrayList<SpotPlace> places = new ArrayList<SpotPlace>();
							for (int i = 0; i < MarkerManager.markers.size(); i++) {
								SpotPlace place = MarkerManager.markers.get(i).place;
								if (place.getUserspot()) places.add(place);
							}

							if (places.size() > 0) {
								String spotUserPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH
										+ DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER;
								FileHandler.SaveSpotsInfo(places, spotUserPath, markZoom, textZoom);
							}

							GenUtil.logv(TAG, "pointTmp.x = " + pointTmp.x);
							GenUtil.logv(TAG, "pointTmp.y = " + pointTmp.y);
						}	
						resetMove();
						updateScreen();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					// Cancel ends move mode without changing any place.
					public void onClick(DialogInterface dialog, int which) {
						resetMove();
						updateScreen();
					}
				}).show();
	}
	
	/**
	 * Positive sizes are added to the totals and returned unchanged; otherwise the average is
	 * returned. For example, after (60, 30) and (80, 50), a call with (0, 0) returns (70, 40);
	 * before any positive size it returns (0, 0). The fallback is the shared iSpotPoint object.
	 */
	private Point getSpotPoint(int iWidth, int iHeight) {
		Point p;
		if (iWidth > 0 && iHeight > 0) {
			iSpotCounter++;
			iSpotWidth = iSpotWidth + iWidth;
			iSpotHeight = iSpotHeight + iHeight;
			p = new Point(iWidth, iHeight);
		} else {
			if (iSpotCounter > 0) {
				iSpotPoint.x = (int) iSpotWidth / iSpotCounter;
				iSpotPoint.y = (int) iSpotHeight / iSpotCounter;
			}
			p = iSpotPoint;
		}
		return p;
	}

	private class MyFilenameFilter implements FileFilter {
		public boolean accept(File pathname) {
			// Matching ignores case, so "a.jpg" and "B.Jpeg" both pass.
			String name = pathname.getName().toUpperCase();
			if (name.endsWith(".JPG") || name.endsWith(".JPEG")) return true;

			return false;
		}
	}

}
