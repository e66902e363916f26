/*
 * Bound-and-started service that owns the single PackageManager; clients reach it through
 * PackageBinder.getService().getMmdPackageManager(). Start intents carrying an "index" extra are
 * queued to a background HandlerThread, whose handler indexes that value and then calls
 * stopIfNotRun. mNumServiceRun counts start commands so the service stops itself once handled
 * messages bring it back to zero.
 */
package com.symbol.nlt.reader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.symbol.nlt.reader.util.Log;
import com.symbol.nlt.reader.util.PackageManager;

public class PackageService extends Service {

	private final IBinder mBinder = new PackageBinder();
	private PackageManager mPackageManager;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Incremented for each onStartCommand and decremented after each handled message; stopSelf
	 * runs when it reaches zero.
	 */
	private int mNumServiceRun;

	public class PackageBinder extends Binder {
		PackageService getService() {
			return PackageService.this;
		}
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("PackageService::ServiceHandler::handleMessage()");
			Log.d(msg.toString());
			Log.d((String) msg.obj);

			// Runs on the background looper, so indexing stays off the main thread, and queued
			// requests run one at a time in order.
			mPackageManager.indexPackage((String) msg.obj);
			stopIfNotRun();
		}
	}

	@Override
	public void onCreate() {
		Log.d("PackageService::onCreate()");

		mPackageManager = new PackageManager(this);

		// Background priority keeps indexing from competing with the UI thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		mNumServiceRun = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("PackageService::onStartCommand()");

		synchronized (this) {
			mNumServiceRun++;
		}

		// a sticky restart delivers a null intent
		if (intent != null && intent.hasExtra("index")) {
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent.getStringExtra("index");
			mServiceHandler.sendMessage(msg);
			// With START_STICKY the system may restart the service with a null intent, which the
			// check above skips.
			return START_STICKY;
		}

		// a sticky restart has no request left to wait for
		if (intent == null) {
			stopIfNotRun();
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("PackageService::onBind()");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("PackageService::onUnbind()");
		// Returning false means onRebind is not requested when clients bind again.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("PackageService::onRebind()");
	}

	@Override
	public void onDestroy() {
		Log.d("PackageService::onDestroy()");
		// The receiver is unregistered only when the manager has one.
		if (mPackageManager.getBroadcastReceiver() != null) {
			unregisterReceiver(mPackageManager.getBroadcastReceiver());
		}
		// ends the indexing thread once the requests queued before are handled
		mServiceLooper.quitSafely();
	}

	public PackageManager getMmdPackageManager() {
		return mPackageManager;
	}

	/**
	 * synchronized makes the decrement and zero test one step relative to other callers of this
	 * method.
	 */
	public synchronized void stopIfNotRun() {
		mNumServiceRun--;
		if (mNumServiceRun == 0) {
			Log.d("Service::stopSelf()");
			stopSelf();
		}
	}
}
