/*
 * Second home-screen widget provider. It draws vegawidget2_layout with one icon, and a tap on the
 * icon opens the VegaFlashLightButton activity. onUpdate builds the views and updateAppWidget
 * wires a broadcast PendingIntent to the icon, then applies the views to all instances of this
 * provider. The tap arrives in onReceive as action startFlashActivity. Camera.isRunning then
 * decides between starting the activity and showing an error toast through Util. FlashTheme is
 * read from the flash_theme resource each time a broadcast arrives.
 */
package com.almero.app.vegaflashlightwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class VegaFlashLightWidget2 extends AppWidgetProvider {
	private static final String TAG = "VegaFlashLightWidget";
	/**
	 * When set, the crash toast is suppressed if the camera status check fails.
	 */
	public static boolean isFlashRunning = false;
	/**
	 * Toast theme number for Util, reloaded from resources on each broadcast.
	 */
	private static int FlashTheme = 0;
	
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");
		
		RemoteViews remoteviews = new RemoteViews(context.getPackageName(),R.layout.vegawidget2_layout);

		this.updateAppWidget(appWidgetManager, context, remoteviews);
	}
	
	private void setPendingIntent(Context context, RemoteViews remoteviews, int[] appWidgetIds)
	{
		Log.d(TAG, "setPendingIntent()");
		Intent intent = new Intent(context, VegaFlashLightWidget2.class);
		intent.setAction("startFlashActivity");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		
		// Request code 0 plus FLAG_UPDATE_CURRENT keeps a single PendingIntent for this target and
		// action, with its extras replaced by the latest ids.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteviews.setOnClickPendingIntent(R.id.ImageBtn_icon, pendingIntent);
	}
	
	private void updateAppWidget(AppWidgetManager appWidgetManager, Context context, RemoteViews remoteviews)
	{
		Log.d(TAG, "updateAppWidget()");
		
		ComponentName thisWidget = new ComponentName(context,VegaFlashLightWidget2.class);
		// Queries all ids registered for this provider instead of using the onUpdate argument, so
		// each instance receives identical views. No ids means the loop does nothing.
		int [] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		setPendingIntent(context, remoteviews, appWidgetIds);
		
		// update
		for (int i = 0, N = appWidgetIds.length; i < N; i++) {
		    int appWidgetId = appWidgetIds[i];
		    appWidgetManager.updateAppWidget(appWidgetId, remoteviews);
		}
	}
	
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(TAG, "onDeleted()");
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context) {
		Log.i(TAG, "onDisabled()");
		super.onDisabled(context);
	}

	public void onEnabled(Context context) {
		Log.i(TAG, "onEnabled()");
		super.onEnabled(context);
	}


	public void onReceive(Context context, Intent intent) {
	
		final String action = intent.getAction();
		Log.e(TAG, "Widget onReceive() " + action);
		FlashTheme= context.getResources().getInteger(R.integer.flash_theme);
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Log.i(TAG, "AppWidgetManager.ACTION_APPWIDGET_DELETED");
		}
		else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
			// nothing to do on locale change
		}
		else if (action.equals("startFlashActivity"))
		{
			try{
				 int errorCode = Camera.isRunning();
				 
				 // Only the low nibble of the status counts. A status of 0x20 yields 0 and starts
				 // the activity, while 0x5 yields 5 and goes to the toast branch.
				 if((errorCode & 0xF)== 0)
				 {
					Intent intent2 = new Intent(context, VegaFlashLightButton.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent2);
				 }
				 else
				 {
					if(isFlashRunning == false)
					{
						Log.d(TAG,"[FlashWidget] app crash toast");
						Util.ShowFatalErrorAndFinish(context, Util.ERROR_APP_CRASH, Toast.LENGTH_SHORT, FlashTheme);
					}
				 }
			}
			catch(NoSuchMethodError e)
			{
				// If the running framework lacks Camera.isRunning, the activity is started without
				// any status check.
				Log.d(TAG,"[FlashWidget] isRunning NoSuchMethodError");
				Intent intent2 = new Intent(context, VegaFlashLightButton.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			}
		}
		// Called last, so standard widget broadcasts are still dispatched by the base class, for
		// example update broadcasts reaching onUpdate.
		super.onReceive(context, intent);
		
	}
}
