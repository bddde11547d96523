/*
 * Looks up a message for an error code and shows it as a toast whose theme comes from a numeric
 * theme value. ShowFatalErrorAndFinish picks the string resource in its switch, then
 * getContextThemeWrapper wraps the caller's context in a theme chosen from that value, and the
 * toast is built on the wrapper. The wrapper is held in a static field that each call overwrites.
 */
package com.almero.app.vegaflashlightwidget;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

public class Util {
	/**
	 * Accepted values for the Theme argument; the widget providers pass in the flash_theme
	 * resource integer here.
	 */
	private static final int THEME_BLACKPT = 1; //Black  PT Theme
	private static final int THEME_WHITEPT  = 2; //White  PT Theme
	
	/**
	 * Accepted values for messageId; each one maps to one string resource in the switch below.
	 */
	public static final int ERROR_OPEN = 100;
	public static final int ERROR_APP_CRASH 	= 101;
	public static final int ERROR_BATTERY_LOW 	= 102;
	public static final int ERROR_BATTERY_LOW_ENTRY 	= 103;
	public static final int ERROR_DISABLE_CAMERA = 104;
	
	private static ContextThemeWrapper pContext;
	
	/**
	 * A Theme of 2 or 1 selects one of the two numeric theme ids, and any other value falls back
	 * to Theme_DeviceDefault. dispTime goes straight to Toast, for example Toast.LENGTH_SHORT.
	 */
	public static void ShowFatalErrorAndFinish(Context context, int messageId, int dispTime, int Theme){
		int resMessage = -1;
		
		switch (messageId) {
		case ERROR_OPEN:
			resMessage = R.string.error;
			break;
		case ERROR_DISABLE_CAMERA:
			resMessage = R.string.error_disable_camera;
			break;
		case ERROR_BATTERY_LOW_ENTRY:
			resMessage = R.string.battery_low_for_entry;
			break;
		case ERROR_BATTERY_LOW:
			resMessage = R.string.battery_low;
			break;
		case ERROR_APP_CRASH:
			resMessage = R.string.error_app_crash;
			break;
		default:
			break;
		}
		Toast.makeText(getContextThemeWrapper(context,Theme), resMessage, dispTime).show();
	}
	
	private static ContextThemeWrapper getContextThemeWrapper(Context context, int Theme)
	{
		if(Theme == THEME_WHITEPT) 	{
			pContext = new ContextThemeWrapper(context, 16974596);
		}
		else if(Theme == THEME_BLACKPT) 	{
			pContext = new ContextThemeWrapper(context, 16974597);
		}
		else	{
			pContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
		}
				
		return pContext;
	}
	
}
