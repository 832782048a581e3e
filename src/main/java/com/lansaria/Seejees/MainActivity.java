/*
 * Game activity that forwards Android lifecycle, intent, result and state callbacks to the Rex
 * extension classes. It also exposes static helpers for memory figures, heap logging, the cache
 * path and exiting, which reach the running activity through GameActivity.getInstance(). In
 * onStart and onResume, super runs first; in onStop, the extensions stop before super. Teardown of
 * Facebook, Google Ads and Audience Network goes through PrepareDestroy, which a static flag
 * limits to once per process.
 */
package com.lansaria.Seejees;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

import org.haxe.nme.GameActivity;

import racoon.extensions.RexAdColony;
import racoon.extensions.RexFacebook;
import racoon.extensions.RexFacebookAudienceNetwork;
import racoon.extensions.RexFlurry;
import racoon.extensions.RexFyber;
import racoon.extensions.RexGoogleAds;
import racoon.extensions.RexGooglePlayGame;
import racoon.extensions.RexInAppPurchase;
import racoon.extensions.RexNotification;
import racoon.extensions.RexPlayHaven;
import racoon.extensions.RexRacoonExtension;

public class MainActivity extends org.haxe.nme.GameActivity {
	/**
	 * Static, so once PrepareDestroy has run, later instances in the same process skip the
	 * teardown.
	 */
	static boolean _prepareDestroy = false;
	static boolean _inAppDestroyed = false;
   	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent is handed to RexRacoonExtension right after the base activity is
		// created.
		RexRacoonExtension.Init(getIntent());
		RexFacebook.OnCreate(savedInstanceState);
	}
	
	@Override
	public void doPause() {
		super.doPause();
	}
	
	@Override
    public void onStart(){
       super.onStart();
       RexFlurry.RestoreSession();
       RexGooglePlayGame.OnStart();
    }

    @Override
    public void onStop(){
    	// Extensions are stopped before super.onStop, the reverse of onStart, where super runs
    	// first.
    	RexGooglePlayGame.OnStop();
        RexFlurry.OnEndSession();
        super.onStop();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	RexFacebook.OnResume();
    	RexAdColony.OnResume();
    	RexGoogleAds.OnResume();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	RexFacebook.OnPause();
    	RexAdColony.OnPause();
    	RexGoogleAds.OnPause();
    }
    
    @Override
    public void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	RexNotification.HandleNotification(intent);
    }
    
    @Override
    public void onBackPressed(){
    	// The default handler is never called, so back does not finish the activity; it only moves
    	// focus back to mView when another view holds it.
    	if (getCurrentFocus() != this.mView)
    		this.mView.requestFocus();
    }
    
    /**
     * Available system memory in bytes, widened from long to double; needs a live GameActivity
     * instance.
     */
    public static double GetAvailableMemory() {
		final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager) GameActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return mi.availMem;
    }
    
	public static synchronized int GetTotalMemory() {
		int totalKb = -1;
		// Reads the MemTotal line, e.g. "MemTotal:  2048000 kB": splitting on " kB" and then on
		// spaces leaves "2048000" as the last token, giving 2048000. Returns -1 on an IOException.
		try (final RandomAccessFile memInfo = new RandomAccessFile("/proc/meminfo", "r")) {
			final String firstLine = memInfo.readLine();
			final String[] memoryData = firstLine.split(" kB");
			final String[] memoryValueString = memoryData[0].split(" ");
			totalKb = Integer.parseInt(memoryValueString[memoryValueString.length - 1]);
		} catch (final IOException ignored) {
		}
		return totalKb;
	}
	
	public static void ExitGame() {
        // finish is posted to the UI thread, so ExitGame can be called from any thread.
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameActivity.getInstance().finish();
            }
        });
    }
	
	public static void logHeap() {
		// Native heap sizes arrive in bytes; dividing by 1048576 gives MB.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("tag", "debug. =================================");
		Log.d("tag", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		// Here the division happens on longs before the conversion to Double, so Java heap figures
		// are truncated to whole MB, e.g. 1.9 MB logs as "1.00".
		Log.d("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
	}
	
	public static String GetCacheDirectory() {
		return GameActivity.getInstance().getCacheDir().getAbsolutePath();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    RexFacebook.OnSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Each extension gets the same request code, result and data in turn, whichever one
		// started the request.
		super.onActivityResult(requestCode, responseCode, data);
		RexFacebook.ActivityResult(requestCode, responseCode, data);
		RexInAppPurchase.ActivityResult(requestCode, responseCode, data);
		RexPlayHaven.ActivityResult(requestCode, responseCode, data);
		RexGooglePlayGame.ActivityResult(requestCode, responseCode, data);
		RexFyber.ActivityResult(requestCode, responseCode, data);
	}
	
	/**
	 * Idempotent through _prepareDestroy, so it can also be called before onDestroy without
	 * tearing down twice.
	 */
	public void PrepareDestroy() {
		if (!_prepareDestroy) {
			RexFacebook.OnDestroy();
			RexGoogleAds.OnDestroy();
			RexFacebookAudienceNetwork.OnDestroy();
			_prepareDestroy = true;
		}
	}
	
	@Override
	public void onDestroy() {
		// Extensions are torn down before super.onDestroy.
		this.PrepareDestroy();
		super.onDestroy();
	}
	
}
