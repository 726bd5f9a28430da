/*
 * Holds the app's shared settings as static fields: storage paths under the SD card, file names,
 * download and layout sizes, font sizes and screen-type codes. setRoot rebuilds every
 * root-dependent path and package-relative name from one folder name and raises iReady. setScreen
 * picks a screen type from the shorter screen side, chooses the wallpaper image, then calls
 * setFontSize and setOthers, which read the chosen SCREENTYPE_CURRENT. Any code reading these
 * fields sees default values until those setters have run, and each later call overwrites them for
 * the whole process.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import com.alnora.bwg.map.utils.Point;

/**
 * 定义常量
 */
public class DefinitionAdv {
	
	public static final int TILE_SIZE = 256; 
	public static final long minTime = 1000;
	public static final float minDistance = 10;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int MIDDLE_SCREEN_HEIGHT = 480;
	public static final int MIDDLE_SCREEN_WIDTH = 320;
	public static final int SMALL_SCREEN_HEIGHT = 320;
	public static final int SMALL_SCREEN_WIDTH = 240;
	public static final int XLARGE_SCREEN_HEIGHT = 800;
	public static final int XLARGE_SCREEN_WIDTH = 1280;

	// 标志性景点描述内容编辑器，true编辑器可用
	public static boolean editorReady = true;
	// 初始化状态
	public static boolean iReady = false;
	// 是否打开广告窗口
	public static boolean bAdsOn = false;
	/**
	 * These codes are plain static ints, not constants, so the switches below use the literals 1
	 * to 4 as case labels.
	 */
	public static int SCREENTYPE_XLARGE = 1;
	public static int SCREENTYPE_LARGE = 2;
	public static int SCREENTYPE_MIDDLE = 3;
	public static int SCREENTYPE_SMALL = 4;
	/**
	 * Until setScreen runs, the extra-large type is assumed; font and control sizes keep their
	 * declared defaults.
	 */
	public static int SCREENTYPE_CURRENT = SCREENTYPE_XLARGE;
	//屏幕定义
	public static int iScreenWidth = 0;
	public static int iScreenHeight = 0;

	// 设定各控件尺寸
	public static int iConSize = 150;
	public static int iConPadding = 15;
	public static int iPopBtnWidth = 90;
	public static int iPopBtnHeight = 60;
	public static int iCompassSize = 100;
	
	// 根目录名
	public static String strRootName = "";
	public static String TAG = "DefinitionAdv";
	public static String YHY_REPORT = "yhy_report/";
	public static String SD_PATH = "/sdcard/";
	/**
	 * These paths are concatenated once, when the class initialises, from the default root;
	 * setRoot recomputes most of them but not AUDIOTOUR_PATH_TEMP.
	 */
	public static String AUDIOTOUR_PATH = SD_PATH + "AudioTour/";
	public static String AUDIOTOUR_PATH_TEMP = AUDIOTOUR_PATH + "temp/";
	public static String SUMMERPALACE_PATH = AUDIOTOUR_PATH + "SummerPalace/"; // 路径 
	public static String SUMMERPALACE_BRIEF_PATH = SUMMERPALACE_PATH + "yhy_brief/";
	public static String SUMMERPALACE_REPORT_PATH = SUMMERPALACE_PATH + YHY_REPORT;
	public static String SUMMERPALACE_SPOT_PATH = SUMMERPALACE_PATH + "yhy_spots/";	
	public static String SUMMERPALACE_MAP_PATH = SUMMERPALACE_PATH + "yhy_map/";		
	public static String SUMMERPALACE_TEMP_PATH = SUMMERPALACE_PATH + "temp/";
	public static String SUMMERPALACE_TRACK_PATH = SUMMERPALACE_PATH + "yhy_track/";
	public static String SUMMERPALACE_ONSITE_PATH = SUMMERPALACE_PATH + "yhy_onsite/";

	/**
	 * Relative names without the root prefix, meant to be appended to a base path.
	 */
	public static String SUMMERPALACE_SPOT_THUMB_PATH = "yhy_spots/thumb/";
	public static String SUMMERPALACE_SPOT_IMAGE_PATH = "yhy_spots/image/";
	public static String THUMB_PATH = "thumb/";
	public static String SUMMERPALACE_SPOT_IMAGES_FILE = "index.xml"; // 图像简介
	public static String SUMMERPALACE_BRIEF_IMAGES_FILE = "index.xml"; // 图像简介
	public static String SUMMERPALACE_BRIEF_FILE = "brief.txt"; // 简介
	public static String SUMMERPALACE_SPOT_FILE = "spot.xml"; // 景点简介
	public static String SUMMERPALACE_SPOT_FILE_USER = "spot_user.xml";
	public static String SUMMERPALACE_SPOT_BRIEF_FILE = "1.txt"; // 景点简介
	public static String SUMMERPALACE_SPOT_BRIEF_AUDIO = "brief.amr"; // 景点简介语音
	public static String SUMMERPALACE_SPOT_ICO = "index.jpg"; // 景点ico
	public static String SUMMERPALACE_GUIDE_FILE = "guide.xml"; // 路线表
	public static String SUMMERPALACE_MAP_BRIEF_FILE = "index.txt"; // 地图描述文件
	public static String SUMMERPALACE_ROUTE_FILE = "route.txt"; // 路线表
	public static String SUMMERPALACE_TRACK_FILE = "myTrack.gpx"; // 历史轨迹索引文件
	public static int iTrackMax = 200; // 最大轨迹点个数	
	/**
	 * Built from the default root at load time; setRoot points it at the new root's folder.
	 */
	public static String LOG_RECORD_FILE = SUMMERPALACE_PATH + "log";

	// 下载标志文件
	public static String INSTALLED_FILE = "installed.dat";
	/**
	 * Bare file names until setRoot turns both into full paths inside the root folder.
	 */
	public static String INSTALLED_FILE_OFFLINE = "offline.dat";

	// 全局偏移量
	public static Point GLOBAL_OFFSET = new Point(0.0, 0.0);
	
	// 路线分隔符
	public static String ROUTE_SPLIT = "-";
	
	// 配置文件名
	public static String CONFIGURE_FILE = "config.txt";
	// 多线程下载
	public static int DOWNLOAD_THREAD_COUNTS = 5;
	// 分包中的内容起始的索引号
	public static String SUMMERPALACE_NAME = "SummerPalace/";
	/**
	 * Package-relative names, without the SD card prefix; setRoot rebases them on the chosen
	 * folder name.
	 */
	public static String SUMMERPALACE_BRIEF_NAME = SUMMERPALACE_NAME + "yhy_brief/";
	public static String SUMMERPALACE_REPORT_NAME = SUMMERPALACE_NAME + "yhy_report/";
	public static String SUMMERPALACE_SPOT_NAME = SUMMERPALACE_NAME + "yhy_spots/";
	public static String SUMMERPALACE_MAP_NAME = SUMMERPALACE_NAME + "yhy_map/";
	public static String SUMMERPALACE_ONSITE_NAME = SUMMERPALACE_NAME + "yhy_onsite/";

	public static String BASE_URL = "http://www.tour-guide.example/website/";
	public static String strWebAppURLAHTML = "http://www.tour-guide.example/app/index.html"; // 服务器端网址
	/**
	 * 32 * 1024 = 32768 bytes.
	 */
	public static int BUFFER_SIZE = 32 * 1024;
	public static String MAPS_ZIP_NAME = "yyymap.zip"; // 地图包名
	public static String DOWNLOAD_PACK = "yyyxxx.zip";
	// 应用程序原始数据压缩包
	public static String DATA_EMBED_PACK = "data.zip";
	// 下载提醒是否被用户tick
	public static boolean bDownReminder = false;
	// 字体设定大小
	public static int iFontTitle = 32; // 主标题
	public static int iFontSubTitle = 28; // 子标题
	public static int iFontText = 24; // 文本
	public static int iFontButton = 24; // 按钮
	public static int iFontSmallButton = 20; // 按钮
	// 填充方式
	public static int scalefactor = 200;
	// 程序主画面，依定义好的型号而设定
	public static String IMGWALLHD = "main_hd.jpg"; // 高清
	public static String IMGWALLLOW = "main_low.jpg"; // 低清
	public static String IMGWALLMID = "main_mid.jpg"; // 中清
	/**
	 * Empty until setScreen assigns one of the three wallpaper names.
	 */
	public static String IMGWALL = ""; // 实际清晰度

	/**
	 * Every dependent path must be rebuilt here, because the field initialisers ran once with the
	 * default root. For example, strRoot "SummerPalace" gives SUMMERPALACE_PATH
	 * "/sdcard/AudioTour/SummerPalace/" and SUMMERPALACE_SPOT_NAME "SummerPalace/yhy_spots/". The
	 * order matters: SUMMERPALACE_PATH and SUMMERPALACE_NAME are assigned before the fields
	 * derived from them.
	 */
	public static void setRoot(String strRoot) {
		strRootName = strRoot;
		SUMMERPALACE_PATH = AUDIOTOUR_PATH + strRoot + "/"; // 路径 
		SUMMERPALACE_BRIEF_PATH = SUMMERPALACE_PATH + "yhy_brief/";
		SUMMERPALACE_REPORT_PATH = SUMMERPALACE_PATH + YHY_REPORT;
		SUMMERPALACE_SPOT_PATH = SUMMERPALACE_PATH + "yhy_spots/";	
		SUMMERPALACE_MAP_PATH = SUMMERPALACE_PATH + "yhy_map/";		
		SUMMERPALACE_TEMP_PATH = SUMMERPALACE_PATH + "temp/";
		SUMMERPALACE_TRACK_PATH = SUMMERPALACE_PATH + "yhy_track/";
		SUMMERPALACE_ONSITE_PATH = SUMMERPALACE_PATH + "yhy_onsite/";
		LOG_RECORD_FILE = SUMMERPALACE_PATH + "log";
		INSTALLED_FILE = SUMMERPALACE_PATH + "Installed.dat";
		INSTALLED_FILE_OFFLINE = SUMMERPALACE_PATH + "offline.dat";
		
		SUMMERPALACE_NAME = strRoot + "/";
		SUMMERPALACE_BRIEF_NAME = SUMMERPALACE_NAME + "yhy_brief/"; 	
		SUMMERPALACE_REPORT_NAME = SUMMERPALACE_NAME + "yhy_report/";
		SUMMERPALACE_SPOT_NAME = SUMMERPALACE_NAME + "yhy_spots/";		
		SUMMERPALACE_MAP_NAME = SUMMERPALACE_NAME + "yhy_map/";			
		SUMMERPALACE_ONSITE_NAME = SUMMERPALACE_NAME + "yhy_onsite/";	
		// Raised last, so the flag is set only after all paths point at the new root.
		iReady = true;
	}
	
	/**
	 * 设定当前程序运行屏幕尺寸
	 * @param iScreenW
	 * @param iScreenH
	 */
	public static void setScreen(int iScreenW, int iScreenH){
		Log.v(TAG,"setScreen() called iScreenW = " + iScreenW + " " + iScreenH);
		iScreenWidth = iScreenW;
		iScreenHeight = iScreenH;
		// The shorter side decides the type whatever the orientation: 480x800 and 800x480 both
		// give 480, which is the large type with the HD wallpaper. Any side not listed, such as
		// 720 or 1080, falls to the default branch (extra-large type with the HD wallpaper). The
		// 1280 case matches only when both sides are at least 1280.
		switch (Math.min(iScreenW, iScreenH)) {
		case DefinitionAdv.SMALL_SCREEN_WIDTH: // 240
			SCREENTYPE_CURRENT = DefinitionAdv.SCREENTYPE_SMALL;
			IMGWALL = IMGWALLLOW;
			break;
		case DefinitionAdv.MIDDLE_SCREEN_WIDTH: // 320
			SCREENTYPE_CURRENT = DefinitionAdv.SCREENTYPE_MIDDLE;
			IMGWALL = IMGWALLMID;
			break;
		case DefinitionAdv.LARGE_SCREEN_WIDTH: // 480
			SCREENTYPE_CURRENT = DefinitionAdv.SCREENTYPE_LARGE;
			IMGWALL = IMGWALLHD;
			break;
		case DefinitionAdv.XLARGE_SCREEN_WIDTH: // 1280
			SCREENTYPE_CURRENT = DefinitionAdv.SCREENTYPE_XLARGE;
			IMGWALL = IMGWALLHD;
			break;
		default:
			SCREENTYPE_CURRENT = DefinitionAdv.SCREENTYPE_XLARGE;
			IMGWALL = IMGWALLHD;
			break;
		}
		//设定字体大小
		setFontSize(SCREENTYPE_CURRENT);
		//设定其它
		setOthers(SCREENTYPE_CURRENT);
	}
	
	/**
	 * 设定字体大小
	 * @param ScreenType
	 */
	public static void setFontSize(int ScreenType)
	{
		// The argument is only logged; the switch reads SCREENTYPE_CURRENT, so a caller must set
		// that field first.
		Log.v(TAG,"setFontSize() called ScreenType = " + ScreenType);
		switch(DefinitionAdv.SCREENTYPE_CURRENT){
		
		// For example, type 2 gives title 28, subtitle 22, text and button 20 and small button 16.
		case 1: // SCREENTYPE_XLARGE
			// 主标题
			DefinitionAdv.iFontTitle = 45;
			// 子标题
			DefinitionAdv.iFontSubTitle = 40;
			// 文本
			DefinitionAdv.iFontText = 35;
			// 按钮
			DefinitionAdv.iFontButton = 35;
			// 按钮
			DefinitionAdv.iFontSmallButton = 28;
			break;
			
		case 2: // SCREENTYPE_LARGE
			// 主标题
			DefinitionAdv.iFontTitle = 28;
			// 子标题
			DefinitionAdv.iFontSubTitle = 22;
			// 文本
			DefinitionAdv.iFontText = 20;
			// 按钮
			DefinitionAdv.iFontButton = 20;
			// 按钮
			DefinitionAdv.iFontSmallButton = 16;
			break;
			
		case 3: // SCREENTYPE_MIDDLE
			// 主标题
			DefinitionAdv.iFontTitle = 28;
			// 子标题
			DefinitionAdv.iFontSubTitle = 24;
			// 文本
			DefinitionAdv.iFontText = 20;
			// 按钮
			DefinitionAdv.iFontButton = 20;
			// 按钮
			DefinitionAdv.iFontSmallButton = 16;
			break;
			
		case 4: // SCREENTYPE_SMALL
			// 主标题
			DefinitionAdv.iFontTitle = 28;
			// 子标题
			DefinitionAdv.iFontSubTitle = 24;
			// 文本
			DefinitionAdv.iFontText = 20;
			// 按钮
			DefinitionAdv.iFontButton = 20;
			// 按钮
			DefinitionAdv.iFontSmallButton = 16;
			break;



		// An unknown type leaves the current font sizes as they are.
		default:
			break;
		
		}
	}

	/**
	 * The argument is only logged; the sizes follow SCREENTYPE_CURRENT.
	 */
	public static void setOthers(int ScreenType) {
		Log.v(TAG,"setFontSize() called ScreenType = " + ScreenType);
		switch(SCREENTYPE_CURRENT)
		{
			case 1: // SCREENTYPE_XLARGE
				iConSize = 150;
				iConPadding = 15;
				iCompassSize = 100;
				break;
	
			case 2: // SCREENTYPE_LARGE
				iConSize = 150;
				iConPadding = 15;
				iCompassSize = 100;
				break;
				
			case 3: // SCREENTYPE_MIDDLE
				iConSize = 100;
				iConPadding = 10;
				iCompassSize = 50;
				break;
				
			case 4: // SCREENTYPE_SMALL
				iConSize = 80;
				iConPadding = 8;
				iCompassSize = 50;
				break;
			// Unlike setFontSize, an unknown type here resets the control sizes to the extra-large
			// values.
			default:
				iConSize = 150;
				iConPadding = 15;
				iCompassSize = 100;
				break;
		}		
	}
}
