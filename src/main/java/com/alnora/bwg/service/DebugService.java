/*
 * Helps with debugging and watches the app. The constructor registers an accelerometer listener
 * that stores the latest x, y and z in static fields, which getOrientation turns into 0, 90, 180
 * or 270 degrees. It also takes one memory reading and creates the Handler. startTimer must run
 * after the constructor: each tick sends a message from the Timer thread to that Handler. The
 * Handler logs the tick, and if DefinitionAdv.iReady is false it starts the app's launch activity
 * again.
 */
package com.alnora.bwg.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.alnora.bwg.utils.DefinitionAdv;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DebugService extends Service {

	int iTimerUnit = 5000;
	private static ActivityManager am = null;
	private static ActivityManager.MemoryInfo mi = null;
	private static Context contextIn = null;
	private static SensorManager sensorMgr = null;
	/**
	 * These stay 0 until the first sensor event arrives, so getOrientation returns 0 until then.
	 */
	private static float	x,y,z;

	private final static String TAG = "DebugService";
	Sensor sensor;

	public DebugService(Context context) {
		contextIn = context;

		sensorMgr = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		// 调用getDefaultSensor获得加速传感器
		this.sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// 注册listener
		SensorEventListener lsn = new SensorEventListener() {

			public void onSensorChanged(SensorEvent e) {
				x = e.values[SensorManager.DATA_X];
				y = e.values[SensorManager.DATA_Y];
				z = e.values[SensorManager.DATA_Z];
			}

			public void onAccuracyChanged(Sensor s, int accuracy) {
			}

		};

		sensorMgr.registerListener(lsn, this.sensor,
					SensorManager.SENSOR_DELAY_GAME);

		am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		mi = new ActivityManager.MemoryInfo();
		// The memory info is read only here, so the availMem value logged later is this one
		// reading and is never updated.
		am.getMemoryInfo(mi);

		// A Handler made with no Looper uses the Looper of the thread running the constructor, so
		// the messages from the Timer thread are handled on that thread.
		handler = new Handler( ) {

			public void handleMessage(Message msg) {


				Date date = new Date();   
				Log.v(TAG, "msg.what = " + msg.what + " " + date.toLocaleString() + " " + mi.availMem + " "+ DefinitionAdv.iReady);  
				// The relaunch is repeated on every tick, every 5000 ms by default, for as long as
				// iReady stays false.
				if(!DefinitionAdv.iReady){
					restartApp();
				}
			}
		};
		
	}

	private void restartApp(){
        Intent i = contextIn.getPackageManager()
                .getLaunchIntentForPackage(contextIn.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contextIn.startActivity(i);
    }
	
	public static int getOrientation(){
		int iAngle = 0;

		int ix = 0,iy = 0;
		// An axis counts only when its reading is above 5 in size; the else-if branches mean x <
		// -5 and y < -5.
		int iCut = 5;
		if( x > iCut){
			ix = 1;
		}else if( Math.abs(x) > iCut && x < 0){
			ix = -1;
		}
		
		if( y > iCut){
			iy = 1; 
		}else if( Math.abs(y) > iCut && y < 0){
			iy = -1;
		} 
        
		{
			// For example, x = 0.5 and y = 9.8 give ix 0 and iy 1, so 90. When both axes pass, or
			// neither does, no case matches and the result stays 0.
			if(ix == 0 && iy == 1){  
				iAngle = 90;
			}
			if(ix == -1 && iy == 0){  
				iAngle = 180;
			}
			if(ix == 0 && iy == -1){  
				iAngle = 270; 
			}
			if(ix == 1 && iy == 0){  
				iAngle = 0; 
			}
		}

		return iAngle;
		
	}
 
	Timer timer;

	Handler handler;

	public void startTimer() {
		timer = new Timer();
		// Runs at once, then again iTimerUnit ms after each run.
		timer.schedule(new TimerTask() {

			int i = 0;

			@Override
			public void run() {

				// 打印当前线程的名字，可以发现，Timer开启了单独的线程，不是主线程
				Log.i("yao", Thread.currentThread().getName());

				Message msg = new Message();
				// msg.what counts the ticks 0, 1, 2 and so on, because this task object keeps its
				// own counter.
				msg.what = i++;

				// 发送消息，通过handlerMessage 处理消息
				handler.sendMessage(msg);
			}

		}, 0, iTimerUnit);// 0 表示立即执行，之后每隔iTimerUnit毫秒执行一次
	}

	@Override
	public IBinder onBind(Intent i) {
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
