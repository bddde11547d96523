/*
 * Home-screen widget provider that shows one icon and opens the VegaFlashLightButton activity when
 * the icon is tapped. onUpdate inflates vegawidget_layout, and updateAppWidget attaches a
 * broadcast PendingIntent to the icon and pushes the views to every instance of this provider. A
 * tap returns through onReceive with the action startFlashActivity. There, Camera.isRunning
 * decides whether to launch the activity or show an error toast through Util. FlashTheme is
 * reloaded from the flash_theme resource on each broadcast before it is used.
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

public class VegaFlashLightWidget extends AppWidgetProvider {
	private static final String TAG = "VegaFlashLightWidget";
	/**
	 * While this is true, a tap that finds a nonzero camera status shows no toast.
	 */
	public static boolean isFlashRunning = false;
	/**
	 * Theme number passed to Util for the toast; it is refreshed at the start of every onReceive.
	 */
	private static int FlashTheme = 0;
	
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");
		
		RemoteViews remoteviews = new RemoteViews(context.getPackageName(),R.layout.vegawidget_layout);

		this.updateAppWidget(appWidgetManager, context, remoteviews);
	}
	
	private void setPendingIntent(Context context, RemoteViews remoteviews, int[] appWidgetIds)
	{
		Log.d(TAG, "setPendingIntent()");
		Intent intent = new Intent(context, VegaFlashLightWidget.class);
		intent.setAction("startFlashActivity");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action and
		// target and replaces its extras with the newest id array.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteviews.setOnClickPendingIntent(R.id.ImageBtn_icon, pendingIntent);
	}
	
	private void updateAppWidget(AppWidgetManager appWidgetManager, Context context, RemoteViews remoteviews)
	{
		Log.d(TAG, "updateAppWidget()");
		
		ComponentName thisWidget = new ComponentName(context,VegaFlashLightWidget.class);
		// Uses every id of this provider rather than the ids given to onUpdate, so all instances
		// get the same views. An empty array makes no update calls.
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
				 
				 // Only the low four bits are tested. For example, 0x10 gives 0 and launches the
				 // activity, while 0x3 gives 3 and takes the toast path.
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
				// When Camera has no isRunning method at run time, the status check is skipped and
				// the activity is opened anyway.
				Log.d(TAG,"[FlashWidget] isRunning NoSuchMethodError");
				Intent intent2 = new Intent(context, VegaFlashLightButton.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
				
			}
		}
		// This runs after the custom handling, so the base class still routes standard widget
		// broadcasts such as updates to onUpdate.
		super.onReceive(context, intent);
		
	}
}
