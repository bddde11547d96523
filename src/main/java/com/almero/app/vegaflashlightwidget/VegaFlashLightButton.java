/*
 * Runs a flashlight screen that holds the back camera open and drives its flash in one of five
 * states: on, off, strobe, SOS and press-and-hold manual. Clicks and touches set mFlashState, and
 * doFlash() turns that state into camera parameter writes. Strobe and SOS are stepped by a
 * FlashHandler on a background HandlerThread, which re-posts its own delayed messages. The
 * main-thread MainHandler sequences start-up, camera reopen, fatal error messages and the delayed
 * focus checks that decide whether to release the camera and finish. A broadcast receiver reacts
 * to battery, call, screen-off, unlock and lid events, and releaseCamera() is the shared teardown
 * for patterns, wake lock, queued messages and view references.
 */
package com.almero.app.vegaflashlightwidget;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The activity is its own listener: onClick serves the on/off, strobe, SOS and close buttons, and
 * onTouch serves the manual button so it can react to both press and release.
 */
public class VegaFlashLightButton extends Activity implements
		View.OnTouchListener, View.OnClickListener {

	private static final String TAG = "VegaFlashLightWidget";

	private static final int TYPE_FRONT = 0;
	private static final int TYPE_REAR = 1;

	/**
	 * Created during field initialisation on the main thread, so its messages run on the main
	 * looper alongside the lifecycle callbacks.
	 */
	private final Handler mHandler = new MainHandler();
	/**
	 * Codes 5 to 9 go only to mFlashHandler and the rest only to mHandler. removeFlashPattern()
	 * clears the first group and removeHandlerMessages() clears the second.
	 */
	private static final int FIRST_TIME_INIT = 1;
	private static final int STROBE_START = 5;
	private static final int SOS_START = 6;
	private static final int SOS_SHORT_START = 7;
	private static final int SOS_LONG_START = 8;
	private static final int SOS_SHORT_END = 9;
	private static final int CAMERA_REOPEN = 10;
	private static final int CAMERA_OPEN_FAIL_TOAST = 11;
	private static final int CAMERA_RUNNING_CHECK = 12;
	private static final int CAMERA_DISABLED = 13;
	private static final int CAMERA_APP_CRASH = 14;
	private static final int FLASH_HAS_FOCUS = 15;
	private static final int FLASH_HAS_FOCUS_RETRY = 16;
	private static final int FLASH_HAS_FOCUS_USER_PRESENT = 17;
	private static final int BATTERY_LOW = 3;
	private static final int LAYOUT_VISIBLE = 4;

	public static final String STATE_ON = "1";
	public static final String STATE_OFF = "0";

	/**
	 * Values for mFlashState. ON is 0, which is also an int field's default, so the activity
	 * already reads as ON before initializeFirstTime() sets it.
	 */
	private static final int ON = 0;
	private static final int OFF = 1;
	private static final int STROBE = 2;
	private static final int SOS = 3;
	private static final int MANUAL = 4;

	private static final int TOUCH_MODE_OFF = -1;
	private static final int TOUCH_MODE_NORMAL = 0;
	private static final int TOUCH_MODE_HIGH_SENSITIVE = 1;
	private static final int TOUCH_MODE_PEN = 2;
	private static final int TOUCH_MODE_GESTURE = 5;
	private static final int TOUCH_MODE_FOCUS = 6;

	/**
	 * Times are milliseconds for Handler delays. Each SOS segment makes TIME_REPEAT_COUNT toggles,
	 * so a short segment lasts 6 x 150 = 900 ms and a long one 6 x 300 = 1800 ms.
	 */
	static final long TIME_REPEAT_UNLIMIT = 0;
	static final long TIME_REPEAT_COUNT = 6;
	static final long TIME_START_DELAY = 0;
	static final long TIME_SOS_CYCLE_TERM = 750;
	static final long TIME_PERIOD_LONG = 300;
	static final long TIME_PERIOD_SHORT = 150;

	/**
	 * Custom key/value pair written into the camera parameters by cameraRunningCheck() and
	 * setFlashOnOff(). setFlash() does not write it itself.
	 */
	private static final String ALMERO_FLASH_KEY = "almero-flash";
	private static final String ALMERO_FLASH_VALUE = "on";

	/**
	 * The lid broadcast carries a boolean under this extra name. SMART_COVER_OPEN is used as the
	 * default when the extra is absent.
	 */
	private static final String EXTRA_LID_STATE = "value";
	private static final String ACTION_LID_STATE = "android.intent.action.LID_STATE";

	/**
	 * Static field, filled on the first registerFotaDevObserver() call and kept across activity
	 * instances.
	 */
	private static ContentResolver resolver;

	private static final boolean SMART_COVER_CLOSE = false;
	private static final boolean SMART_COVER_OPEN = true;

	/**
	 * The settings provider stores name/value rows. getValue() selects on KEY_NAME and reads
	 * KEY_VALUE.
	 */
	private static final String KEY_NAME = "_name";
	private static final String KEY_VALUE = "_value";
	private static final String[] proj = new String[] { KEY_NAME, KEY_VALUE };
	private static final String AUTHORITY = "com.almero.apps.SkySetting.SkySettingsOracle";

	/**
	 * Null whenever no camera is held. Most flash methods test it and do nothing when it is null,
	 * which is what makes calls after releaseCamera() harmless.
	 */
	private Camera mCamera;
	/**
	 * Refreshed from the camera by getParam() before every change, so edits always start from the
	 * driver's current values. releaseCamera() sets it to null.
	 */
	private Camera.Parameters mParameters;
	private ImageButton mBtnClose, mBtnONOFF, mBtnMANUAL, mBtnSTROBE, mBtnSOS;
	private DeviceAllowedObserver mDevAllowedObserver;
	private TextView mTextWidgetName, mTextWarn;
	private LinearLayout mWholeWidget;

	/**
	 * Set once initializeFirstTime() has run. Until then getFlash() also treats "off" while in
	 * state ON as an open failure.
	 */
	private boolean mFirstTimeInitialized;
	/**
	 * Set by the screen-off broadcast and cleared in doOnResume(). While it is true,
	 * FLASH_HAS_FOCUS and onPause() keep the activity running instead of closing it.
	 */
	private boolean mLCDoffed = false;

	private int mFlashState;
	/**
	 * Replaced on every startFlashHandlerThread(), always bound to the looper of the current ht.
	 */
	private Handler mFlashHandler;
	/**
	 * Held only while SOS or strobe keeps stepping after onPause(). doOnResume() and
	 * releaseCamera() drop it.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Counts toggles within the current SOS segment. It is written by the flash thread and reset
	 * from the main thread by removeFlashPattern() and doFlash().
	 */
	private long mtimerRepeatNum = 0;

	private RelativeLayout mLayout = null;

	/**
	 * setFlash()'s own record of the torch state, flipped on each call. setFlashOnOff() does not
	 * update it, so SOS_START resets it to false to line up with the forced-off torch.
	 */
	private boolean mFlashOn = false;
	/**
	 * Non-null while the flash thread is alive. doFlash() uses a null value to know it must start
	 * a new thread for strobe or SOS.
	 */
	private HandlerThread ht;

	private DevicePolicyManager mDPM = null;

	/**
	 * Starts true and is cleared by the first BATTERY_LOW message only if the level is then above
	 * the threshold. It picks which low-battery error lowBattery() shows.
	 */
	private boolean mFirstEntryForBattery = true;
	/**
	 * Thresholds compared with the battery intent's "level" extra. The first applies only when
	 * Build.MODEL equals the one listed string; every other device uses mLowBattery.
	 */
	private int mLowBattery_ef39s = 10;
	private int mLowBattery = 5;
	/**
	 * Last battery level seen, from the sticky intent in onCreate() and then from each
	 * ACTION_BATTERY_CHANGED.
	 */
	private int level =0;
	/**
	 * Integer resource read in onCreate() and passed with every Util error call.
	 */
	private int FlashTheme = 0 ;
	
	
	/**
	 * Each change notification re-runs checkFotaDevLocked(). Its Handler is created on the
	 * constructing thread, so callbacks arrive on that thread's looper.
	 */
	private class DeviceAllowedObserver extends ContentObserver {
		public DeviceAllowedObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			checkFotaDevLocked();
		}
	}

	/**
	 * Several error cases first remove other queued copies of their own code, so a burst of
	 * identical posts produces one error and one finish().
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case FIRST_TIME_INIT:
				initializeFirstTime();
				break;

			// Only clears the first-entry flag and never shows anything itself. For example, with
			// level 40 on a non-listed model, 40 > 5 clears the flag, so a later drop to 5 reports
			// ERROR_BATTERY_LOW rather than the entry error.
			case BATTERY_LOW :
				if(Build.MODEL.equals("IM-A800S")){
					if(level > mLowBattery_ef39s)
						mFirstEntryForBattery = false;
				}else{
					if(level > mLowBattery)
						mFirstEntryForBattery = false;
				}
				break;

			case LAYOUT_VISIBLE :
				setLayoutVisible(View.VISIBLE);
				break;

			// Posted by doOnResume(). openCamera() opens nothing when mCamera is already set,
			// though the device-policy check still runs.
			case CAMERA_REOPEN :
				openCamera();
				break;

			case CAMERA_OPEN_FAIL_TOAST :
				mHandler.removeMessages(CAMERA_OPEN_FAIL_TOAST);
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
				finish();
				break;

			case CAMERA_RUNNING_CHECK :
				mHandler.removeMessages(CAMERA_RUNNING_CHECK);
				cameraRunningCheck();
				break;

			case CAMERA_DISABLED :
				mHandler.removeMessages(CAMERA_DISABLED);
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_DISABLE_CAMERA, Toast.LENGTH_SHORT, FlashTheme);
				finish();
				break;

			case CAMERA_APP_CRASH :
				mHandler.removeMessages(CAMERA_APP_CRASH);
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_APP_CRASH, Toast.LENGTH_SHORT, FlashTheme);
				finish();
				break;

			// Posted 500 ms after onStop() while focused, or 200 ms after screen-off. A screen-off
			// post sets mLCDoffed first, so that path never closes here. The activity closes only
			// if focus is still missing, the screen is not marked off and the keyguard is not
			// locked.
			case FLASH_HAS_FOCUS :
				mHandler.removeMessages(FLASH_HAS_FOCUS);
				Log.e(TAG, "FLASH_HAS_FOCUS " + mHasFocus);
				if (!mHasFocus && !mLCDoffed && !isKeyguardLocked()) {
					releaseCamera();
					finish();
				}
				break;

			// Started 1 s after the lid opens. It re-arms every 1500 ms while the cover state is
			// non-zero, focus is held and the screen is on, and it closes as soon as focus is
			// found missing.
			case FLASH_HAS_FOCUS_RETRY :
				mHandler.removeMessages(FLASH_HAS_FOCUS_RETRY);
				Log.e(TAG, "FLASH_HAS_FOCUS_RETRY " + mHasFocus);
				if (getSmartCoverState() != 0 && mHasFocus && isScreenOn())
					mHandler.sendEmptyMessageDelayed(FLASH_HAS_FOCUS_RETRY, 1500);
				if (!mHasFocus) {
					releaseCamera();
					finish();
				}
				break;

			// Posted 200 ms after unlock. It closes the activity if the window did not get focus
			// back by then.
			case FLASH_HAS_FOCUS_USER_PRESENT :
				mHandler.removeMessages(FLASH_HAS_FOCUS_USER_PRESENT);
				Log.e(TAG, "FLASH_HAS_FOCUS_USER_PRESENT " + mHasFocus);
				if (!mHasFocus) {
					releaseCamera();
					finish();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Order matters. BATTERY_LOW is queued before openCamera() queues CAMERA_RUNNING_CHECK, and
	 * FIRST_TIME_INIT comes last. The custom parameter is therefore written before the torch first
	 * turns on, and any CAMERA_DISABLED or CAMERA_APP_CRASH runs before initialisation.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.i(TAG, "onCreate()");
		FlashTheme = getResources().getInteger(R.integer.flash_theme);

		// Static flags on the two widget provider classes. onDestroy() clears them again.
		VegaFlashLightWidget.isFlashRunning = true;
		VegaFlashLightWidget2.isFlashRunning = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vegabutton_layout);
		mLayout = findViewById(R.id.layout);

		// Read once when this message runs, after registerReceiver() below has taken `level` from
		// the sticky battery intent. If `level` is not above the threshold by then,
		// mFirstEntryForBattery stays true and low battery reports error 103 instead of 102.
		mHandler.sendEmptyMessage(BATTERY_LOW);

		// ACTION_BATTERY_CHANGED is sticky, so registering this filter returns the last battery
		// intent at once. That is how `level` is known before any broadcast arrives.
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		IntentFilter lidIntentFilter = new IntentFilter(ACTION_LID_STATE);        
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		registerFotaDevObserver();
		Intent battery = registerReceiver(mReceiver, intentFilter);
		if (battery != null) level = battery.getIntExtra("level", 0);
		// The same receiver gets a second registration for the lid action. A single
		// unregisterReceiver() in onDestroy() removes both.
		registerReceiver(mReceiver, lidIntentFilter);

		openCamera();
		mHandler.sendEmptyMessage(FIRST_TIME_INIT);
	}

	/**
	 * Returns true only when the stored value is exactly "1". A null value from a failed lookup
	 * throws inside the try and leaves the result false.
	 */
	public static boolean GetSmartCoverUseValue(Context context) {
		String szKey = "SMC_Use";
		String szParamValue = getValue(context, szKey);
		boolean fSMC_Use = false;

		try {
			if (szParamValue.equals("1")) {
				fSMC_Use = true;
			} else {
				fSMC_Use = false;
			}
		} catch (Exception e) {

		}
		Log.e(TAG, "GetSmartCoverUseValue : " + fSMC_Use + " ( " + szKey
				+ " : " + szParamValue + ")");
		return fSMC_Use;
	}

	/**
	 * On any failure (provider missing, null cursor, or no matching row so getString throws) it
	 * logs, inserts the key with value "1" through setValue(), and returns null. A later read of
	 * the same key can then return "1".
	 */
	static String getValue(Context context, String key) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		String val = null;
		String where = KEY_NAME + "= '" + key + "'";
		try {
			c = cr.query(Uri.parse("content://" + AUTHORITY), proj, where,
					null, null);
			c.moveToFirst();
			val = c.getString(c.getColumnIndexOrThrow(KEY_VALUE));
		} catch (Exception e) {
			Log.e(TAG, "GetLocalVoice Exception:" + e);
			setValue(context, key, "1", false);
			if (c != null)
				c.close();
		}
		if (c != null)
			c.close();
		Log.e(TAG, "GetValue : " + key + " = " + val);
		return val;
	}

	/**
	 * The boolean parameter is not read. An insert failure is only logged.
	 */
	public static void setValue(Context context, String key, String val,
			boolean abcd) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, key);
		values.put(KEY_VALUE, val);
		try {
			context.getContentResolver().insert(Uri.parse("content://" + AUTHORITY), values);
		} catch (Exception e) {
			Log.e(TAG, "SetValue Exception:" + e);
		}
	}

	/**
	 * Returns the call state unchanged for the three known values and -1 for anything else, which
	 * callers ignore.
	 */
	private int checkTelephonyState() {
		TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int ret = -1;
		switch (telephoneManager.getCallState()) {
		case TelephonyManager.CALL_STATE_IDLE:
			ret = TelephonyManager.CALL_STATE_IDLE;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			ret = TelephonyManager.CALL_STATE_RINGING;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			ret = TelephonyManager.CALL_STATE_OFFHOOK;
			break;
		}
		return ret;
	}

	/**
	 * Posts CAMERA_DISABLED, which shows the disabled-camera error and finishes, when
	 * CheckDeviceAllowed() returns 0.
	 */
	private void checkFotaDevLocked() {
		if (CheckDeviceAllowed() == 0) {
			Log.i(TAG, "[Widget] CheckDeviceAllowed() == 0");
			mHandler.sendEmptyMessage(CAMERA_DISABLED);
		}
	}

	/**
	 * Creates the observer only once, and fills the static resolver on the first call in the
	 * process.
	 */
	private void registerFotaDevObserver() {
		Log.d(TAG, "registerFotaDevObserver()");
		if (mDevAllowedObserver == null) {
			mDevAllowedObserver = new DeviceAllowedObserver();

			if (resolver == null) {
				resolver = getContentResolver();
			}
		}        
	}

	/**
	 * Drops the observer reference only when a content resolver is available.
	 */
	private void unregisterFotaDevObserver() {
		if (mDevAllowedObserver != null) {
			Log.d(TAG, "unregisterFotaDevObserver()");
			if (getContentResolver() != null) {
				getContentResolver().unregisterContentObserver(
						mDevAllowedObserver);
				mDevAllowedObserver = null;
			}
		}
	}

	/**
	 * Returns 1, so callers treat the device as allowed.
	 */
	private int CheckDeviceAllowed() {
		Log.d(TAG, "CheckDeviceAllowed()");
		return 1;
	}

	/**
	 * The parameter shadows the field. On a non-listed model, level 5 gives 5 <= 5 and closes;
	 * level 6 does nothing. On the listed model the cut-off is 10.
	 */
	private void batteryCheck(int level){
		
		if(Build.MODEL.equals("IM-A800S")){
			if(level <= mLowBattery_ef39s )
				lowBattery();
		}else{
			if(level <= mLowBattery )
				lowBattery();
		}
	}

	/**
	 * Shows the entry-time error while mFirstEntryForBattery is still true, and the running error
	 * otherwise. It then releases the camera and finishes.
	 */
	private void lowBattery(){
		if(mFirstEntryForBattery){
			Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this,
					Util.ERROR_BATTERY_LOW_ENTRY, Toast.LENGTH_SHORT, FlashTheme);
		}else{
			Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this,
					Util.ERROR_BATTERY_LOW, Toast.LENGTH_SHORT, FlashTheme);
		}
		releaseCamera();
		Log.i(TAG, "lowBattery()finish");
		finish();
	}
	
	/**
	 * Turns the torch on before binding views, then paints the buttons. The flag is set last, so
	 * the updateUI() call here still runs getFlash()'s first-time check: state ON with mode "off"
	 * shows ERROR_OPEN and finishes.
	 */
	private void initializeFirstTime() {
		Log.i(TAG, "initializeFirstTime()");
		if (!mFirstTimeInitialized) {
			mFlashState = ON;
			doFlash(mFlashState);
			initializeLayout();
			updateUI(mFlashState);
			mFirstTimeInitialized = true;
		}
	}

	/**
	 * True from onPause() until doOnResume(). initializeLayout() does nothing while it is set.
	 */
	private boolean mPausing;

	/**
	 * Looks up only views whose fields are null. Listeners are attached on every call because
	 * destroyAllView() detaches them.
	 */
	private void initializeLayout() {
		Log.i(TAG, "initializeLayout()");
		if (!mPausing) {

			if (mTextWidgetName == null) {
				mTextWidgetName = findViewById(R.id.flashlight_name);
			}

			if (mBtnClose == null) {
				mBtnClose = findViewById(R.id.ImageBtn_close);
			}

			if (mBtnONOFF == null) {
				mBtnONOFF = findViewById(R.id.ImageBtn_onoff);
			}

			if (mBtnSTROBE == null) {
				mBtnSTROBE = findViewById(R.id.ImageBtn_strobe);
			}

			if (mBtnSOS == null) {
				mBtnSOS = findViewById(R.id.ImageBtn_sos);
			}

			if (mBtnMANUAL == null) {
				mBtnMANUAL = findViewById(R.id.ImageBtn_manual);
			}

			if (mTextWarn == null) {
				mTextWarn = findViewById(R.id.Tip);
			}

			if (mWholeWidget == null) {
				mWholeWidget = findViewById(R.id.whole_widget);
			}

			mBtnMANUAL.setOnTouchListener(this);

			mBtnClose.setOnClickListener(this);
			mBtnONOFF.setOnClickListener(this);
			mBtnSTROBE.setOnClickListener(this);
			mBtnSOS.setOnClickListener(this);
		}

	}

	/**
	 * Changes visibility only on views that are still bound. When mWholeWidget is null, as after
	 * destroyAllView(), it rebinds the views and listeners instead, and that call does not change
	 * their visibility.
	 */
	private void setLayoutVisible(int visible) {
		if (mTextWidgetName != null) {
			mTextWidgetName.setVisibility(visible);
		}
		if (mBtnClose != null) {
			mBtnClose.setVisibility(visible);
		}
		if (mBtnONOFF != null) {
			mBtnONOFF.setVisibility(visible);
		}
		if (mBtnSOS != null) {
			mBtnSOS.setVisibility(visible);
		}
		if (mBtnSTROBE != null) {
			mBtnSTROBE.setVisibility(visible);
		}
		if (mBtnMANUAL != null) {
			mBtnMANUAL.setVisibility(visible);
		}
		if (mTextWarn != null) {
			mTextWarn.setVisibility(visible);
		}
		if (mWholeWidget != null) {
			mWholeWidget.setVisibility(visible);
		}else{
			initializeLayout();
		}
	}

	/**
	 * Detaches listeners and drops the references; the views stay in the layout. onClick() and
	 * updateUI() then see null buttons and do nothing until initializeLayout() runs again.
	 */
	private void destroyAllView() {
		Log.d(TAG, "destroyAllView()");
		if (mBtnMANUAL != null) {
			mBtnMANUAL.setOnTouchListener(null);
		}
		if (mBtnClose != null) {
			mBtnClose.setOnClickListener(null);
		}
		if (mBtnONOFF != null) {
			mBtnONOFF.setOnClickListener(null);
		}
		if (mBtnSTROBE != null) {
			mBtnSTROBE.setOnClickListener(null);
		}
		if (mBtnSOS != null) {
			mBtnSOS.setOnClickListener(null);
		}
		
		mTextWidgetName = null;
		mBtnClose = null;
		mBtnONOFF = null;
		mBtnSOS = null;
		mBtnSTROBE = null;
		mBtnMANUAL = null;
		mTextWarn = null;
		mWholeWidget = null;
	}

	/**
	 * A device-policy camera block posts CAMERA_DISABLED even when a camera is already held.
	 * Otherwise it opens only when the low four bits of Camera.isRunning() are zero: 0x10 opens,
	 * 0x01 posts CAMERA_APP_CRASH. If that method is missing, it opens directly and returns
	 * without queueing CAMERA_RUNNING_CHECK or starting the flash thread.
	 */
	private void openCamera() {
		Log.i(TAG, "openCamera()");
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);            
		if (dpm.getCameraDisabled(null)) {				
			mHandler.sendEmptyMessage(CAMERA_DISABLED);
		} else if (mCamera == null) {
			if (CheckDeviceAllowed() == 0) {
				mHandler.sendEmptyMessage(CAMERA_DISABLED);
				return;
			}
			try {
				int ret = Camera.isRunning();
				Log.d(TAG, "[Flash] camera open check isRunning = " + ret);
				if ((ret & 0xF) == 0) {
					mCamera = Camera.open();
					mHandler.sendEmptyMessage(CAMERA_RUNNING_CHECK);
					cameraBlocked = false;
				} else {
					Log.e(TAG, "[Flash] cannot open camera, destory");
					mHandler.sendEmptyMessage(CAMERA_APP_CRASH);
				}
			} catch (NoSuchMethodError ex) {
				Log.d(TAG, "[Flash] isRunning no such method error, open camera");
				mCamera = Camera.open();
				cameraBlocked = false;
				return;
			} catch (Exception e2) {
				Log.e(TAG, "[Flash] Exception cannot open camera, destory");
				mHandler.sendEmptyMessage(CAMERA_APP_CRASH);
				return;
			}
			startFlashHandlerThread();
		}
	}

	/**
	 * First parameter write after opening. A setParameters() failure is handled like an open
	 * error: show the error, release, finish.
	 */
	private void cameraRunningCheck() {
		if (mCamera == null) {
			Log.d(TAG, "cameraRunningCheck() camera null");
		} else {
			Log.d(TAG, "cameraRunningCheck()");
			getParam();
			mParameters.set(ALMERO_FLASH_KEY, ALMERO_FLASH_VALUE);
			try{
				mCamera.setParameters(mParameters);
			}catch(Exception e){
				Log.e(TAG, "setParameter exception");
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
				releaseCamera();
				finish();
			}
		}
	}

	/**
	 * Synchronized with doFlash() and the FlashHandler body. cameraBlocked is set first so a
	 * waiting pattern step stops instead of touching the camera. A second call finds null fields
	 * and skips the release.
	 */
	private synchronized void releaseCamera() {
		Log.e(TAG, "releaseCamera()");
		cameraBlocked = true;
		removeFlashPattern();
		mParameters = null;
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		releaseWakeLock();
		removeHandlerMessages();
		destroyAllView();
	}

	/**
	 * Drops every main-handler code, including queued error and focus checks, so nothing queued
	 * runs against a released camera.
	 */
	private void removeHandlerMessages() {
		mHandler.removeMessages(FIRST_TIME_INIT); 
		mHandler.removeMessages(LAYOUT_VISIBLE); 
		mHandler.removeMessages(BATTERY_LOW); 
		mHandler.removeMessages(CAMERA_REOPEN);
		mHandler.removeMessages(CAMERA_OPEN_FAIL_TOAST);
		mHandler.removeMessages(CAMERA_RUNNING_CHECK);
		mHandler.removeMessages(CAMERA_DISABLED);
		mHandler.removeMessages(CAMERA_APP_CRASH);
		mHandler.removeMessages(FLASH_HAS_FOCUS);
		mHandler.removeMessages(FLASH_HAS_FOCUS_RETRY);
		mHandler.removeMessages(FLASH_HAS_FOCUS_USER_PRESENT);
	}

	/**
	 * Clears pending pattern steps and the segment count only. It does not stop the thread or
	 * change the torch.
	 */
	private void removeFlashPattern() {
		if (mFlashHandler != null) {
			Log.d(TAG, "removeFlashPattern");
			mFlashHandler.removeMessages(SOS_SHORT_START);
			mFlashHandler.removeMessages(SOS_LONG_START);
			mFlashHandler.removeMessages(SOS_SHORT_END);
			mFlashHandler.removeMessages(SOS_START);
			mFlashHandler.removeMessages(STROBE_START);

			mtimerRepeatNum = 0;
		}
	}

	/**
	 * Returns null with no camera, when the driver reports no flash mode, or on the first-time
	 * "off" mismatch. The last two cases also show an error, release and finish.
	 */
	private String getFlash() {
		String flashMode;
		if (mCamera == null) {
			flashMode = null;
		} else {
			getParam();
			flashMode = mParameters.getFlashMode();

			if (flashMode == null) {
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this,
						Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
				releaseCamera();
				finish();
			} else {
				if (!mFirstTimeInitialized) {
					if (mFlashState == ON && flashMode.equals("off")) {
						Log.d(TAG, "getFlash parameter off on fail");
						flashMode = null;			
						Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this,
								Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
						releaseCamera();
						finish();
					}
				}
			}

			Log.d(TAG, "flash mode = " + flashMode);
		}
		return flashMode;
	}

	/**
	 * Flips the torch from mFlashOn rather than from the driver's reported mode. Each strobe and
	 * SOS step calls it once.
	 */
	private void setFlash() {

		if (mCamera != null) {

			getParam();

			if (mParameters != null) {

				if (!mFlashOn) {
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mFlashOn = true;
				} else {
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mFlashOn = false;
				}
			} else {
				Log.e(TAG, "setFlash() mParameters == null");
			}
			
			try{
				mCamera.setParameters(mParameters);
			}catch(Exception e){
				Log.e(TAG, "setParameter exception");
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
				releaseCamera();
				finish();
			}
		}
	}

	/**
	 * Sets an explicit mode and adds the custom parameter, leaving mFlashOn untouched.
	 */
	private void setFlashOnOff(boolean on) {
		if (mCamera != null) {
			getParam();
			mParameters.set(ALMERO_FLASH_KEY, ALMERO_FLASH_VALUE);

			if (on) {
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}

			try {  
				mCamera.setParameters(mParameters);
			}catch(Exception e){
				Log.e(TAG, "setParameter exception");
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
				releaseCamera();
				finish();
			}

		}
	}

	/**
	 * Press stops any pattern and its thread and enters MANUAL, which turns the torch on. Release
	 * enters OFF. Move returns before doFlash() so the torch is not rewritten on every move, and
	 * any other action re-applies the current state. Returning false lets the button's own
	 * handling continue.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retEvent = false;
		if (v.getId() == mBtnMANUAL.getId()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				removeFlashPattern();
				stopFlashHandlerThread();

				mFlashState = MANUAL;
				break;
			case MotionEvent.ACTION_UP:
				mFlashState = OFF;
				break;
			case MotionEvent.ACTION_MOVE:
				return retEvent;
			}

			doFlash(mFlashState);
			updateUI(mFlashState);

		} else {
			Log.i(TAG, "onTouch else mFlashState " + mFlashState);
			if (mFlashState == MANUAL) {
				retEvent = true;
			}
		}
		return retEvent;
	}


	/**
	 * Runs only while the four click buttons are bound. On/off goes from OFF to ON and from any
	 * other state to OFF. Strobe and SOS toggle between themselves and ON. Close releases the
	 * camera, after which doFlash() and updateUI() find nothing to do.
	 */
	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick() ");
		if (mBtnONOFF != null && mBtnSTROBE != null && mBtnSOS != null
				&& mBtnClose != null) {
			if (v.getId() == mBtnONOFF.getId()) {

				if (mFlashState == OFF) {
					mFlashState = ON;
				} else {
					removeFlashPattern();
					mFlashState = OFF;
				}

			} else if (v.getId() == mBtnSTROBE.getId()) {
				Log.i(TAG, "onClick mBtnSTROBE");

				if (mFlashState != STROBE) {
					mFlashState = STROBE;
				} else {
					removeFlashPattern();
					mFlashState = ON;
				}

			} else if (v.getId() == mBtnSOS.getId()) {

				Log.i(TAG, "onClick mBtnSOS");
				if (mFlashState != SOS) {
					mFlashState = SOS;
				} else {
					removeFlashPattern();
					mFlashState = ON;
				}

			} else if (v.getId() == mBtnClose.getId()) {
				releaseCamera();
				finish();
			}

			doFlash(mFlashState);
			updateUI(mFlashState);
		}
	}

	/**
	 * Clears every selection, then marks the active state. ON is marked only when the driver
	 * reports "torch", and OFF leaves every button unselected.
	 */
	private void updateUI(int state) {
		Log.i(TAG, "updateUI() mFlashState " + mFlashState);
		if (mBtnONOFF == null || mBtnMANUAL == null || mBtnSOS == null || mBtnSTROBE == null) {
			return;
		}
		mBtnONOFF.setSelected(false);
		mBtnSTROBE.setSelected(false);
		mBtnSOS.setSelected(false);
		mBtnMANUAL.setSelected(false);

		switch (state) {
		case ON:
			if (getFlash() != null && getFlash().equals("torch")) {
				mBtnONOFF.setBackgroundResource(R.drawable.selector_button_on_off);
				mBtnONOFF.setSelected(true);
			}
			break;
		case OFF :
			mBtnONOFF.setBackgroundResource(R.drawable.selector_button_on_off);
			mBtnSTROBE.setBackgroundResource(R.drawable.selector_button_strobe);
			mBtnSOS.setBackgroundResource(R.drawable.selector_button_sos);
			mBtnMANUAL.setBackgroundResource(R.drawable.selector_button_manual);
			break;
		case STROBE:
			mBtnSTROBE.setBackgroundResource(R.drawable.selector_button_strobe);
			mBtnONOFF.setBackgroundResource(R.drawable.selector_button_on_off);
			mBtnSTROBE.setSelected(true);
			mBtnONOFF.setSelected(true);
			break;
		case SOS:
			mBtnSOS.setBackgroundResource(R.drawable.selector_button_sos);
			mBtnONOFF.setBackgroundResource(R.drawable.selector_button_on_off);
			mBtnSOS.setSelected(true);
			mBtnONOFF.setSelected(true);
			break;
		case MANUAL:
			mBtnMANUAL.setBackgroundResource(R.drawable.selector_button_manual);
			mBtnONOFF.setBackgroundResource(R.drawable.selector_button_on_off);
			mBtnMANUAL.setSelected(true);
			mBtnONOFF.setSelected(true);
			break;
		default:
			break;

		}
	}

	/**
	 * Last value from onWindowFocusChanged(), read by the delayed focus checks on the main
	 * handler.
	 */
	private boolean mHasFocus;

	/**
	 * Strobe and SOS first force the torch off so each pattern starts dark. ON and OFF stop the
	 * flash thread. Strobe and SOS start a new thread when ht is null, for example after ON, OFF
	 * or manual stopped it. MANUAL stops nothing itself because onTouch() already has.
	 */
	private synchronized void doFlash(int flashstate) {

		if (mCamera != null) {
			Log.i(TAG, "doFlash() mFlashState " + mFlashState);
			if(flashstate == STROBE || flashstate == SOS){
				setFlashOnOff(false);
			}

			switch (flashstate) {  
			
			case OFF:
				removeFlashPattern();
				stopFlashHandlerThread();
				setFlashOnOff(false);
				break;
			case ON:
				removeFlashPattern();
				stopFlashHandlerThread();
				setFlashOnOff(true);
				break;
			case STROBE:
				removeFlashPattern();
				if(ht == null)
					startFlashHandlerThread();
				mFlashHandler.sendEmptyMessage(STROBE_START);
				break;
			case SOS:
				removeFlashPattern();
				if(ht == null)
					startFlashHandlerThread();
				mtimerRepeatNum = 0;
				mFlashHandler.sendEmptyMessage(SOS_START);
				break;
			case MANUAL:
				setFlashOnOff(true);
				break;
			default : 
				break;			
			}
		}
	}

	/**
	 * Fetches a fresh copy each call. On failure it shows ERROR_OPEN, releases the camera and
	 * finishes, which leaves mParameters null.
	 */
	private void getParam() {
		if (mCamera != null) {
			Log.d(TAG, "getParam()");
			try{
				mParameters = mCamera.getParameters();
			}catch (Exception e){
				Log.e(TAG, "getParameters error "+e);
				e.printStackTrace();
				Util.ShowFatalErrorAndFinish(VegaFlashLightButton.this, Util.ERROR_OPEN, Toast.LENGTH_SHORT, FlashTheme);
				releaseCamera();
				finish();
			}
		}
	}

	/**
	 * Reports false when the keyguard service is unavailable.
	 */
	private boolean isKeyguardLocked() {
		KeyguardManager kgm = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		return (kgm != null) && kgm.isKeyguardLocked();
	}

	/**
	 * Returns -1 when the window-manager call is missing or throws. Callers only compare with 0,
	 * so a failed read passes the same checks as any other non-zero value.
	 */
	private int getSmartCoverState() {
		Log.e(TAG, "getSmartCoverState() start");
		IWindowManager mIWM = null;
		int ret = -1;

		try {
			mIWM = WindowManagerGlobal.getWindowManagerService();
			ret = mIWM.getHallICState();
		} catch (java.lang.NoClassDefFoundError | NoSuchMethodError ex) {
			Log.e(TAG, ex.getClass().getSimpleName());
			ex.printStackTrace();
		} catch (Exception e1) {
			Log.e(TAG, "Exception occured " + e1);
			e1.printStackTrace();
		}
		Log.i(TAG, "getSmartCoverState() mIWM " + mIWM);
		Log.i(TAG, "getSmartCoverState() " + ret);
		return ret;
	}

	private boolean isScreenOn() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		Log.i(TAG, "isScreenOn() " +  pm.isScreenOn());
		return (pm != null) && pm.isScreenOn();
	}

	/**
	 * Holds at most one partial wake lock, with no timeout, until releaseWakeLock(). This keeps
	 * the CPU running so the flash thread keeps stepping while the activity is paused.
	 */
	private void startWakeLock() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null) {
			Log.d(TAG, "startWakeLock() ");
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"PARTIAL_WAKE_LOCK running flash light");
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			Log.d(TAG, "releaseWakeLock() ");
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Reuses a running thread but always makes a new handler. HandlerThread.getLooper() waits
	 * until the started thread has its looper ready.
	 */
	private void startFlashHandlerThread() {
		Log.d(TAG, "startFlashHandlerThread");
		if (ht == null) {
			ht = new HandlerThread("Flash Handler Thread");
			ht.start();
		}
		mFlashHandler = new FlashHandler(ht.getLooper());
	}

	/**
	 * The interrupt makes an in-flight FlashHandler step stop at its check, and quit() discards
	 * queued steps. Setting ht to null lets the next strobe or SOS start a new thread.
	 */
	private void stopFlashHandlerThread() {
		Log.d(TAG, "stopFlashHandlerThread");
		if (ht != null) {
			ht.interrupt();
			ht.getLooper().quit();
			ht = null;   
		}
	}

	/**
	 * Runs on the flash thread. Each message makes at most one torch toggle and posts the next
	 * step, so a pattern lives only as a chain of queued messages.
	 */
	private class FlashHandler extends Handler {
		FlashHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "FlashHandler msg.what " + msg.what + " isFinishing() " + isFinishing()+" isCameraBlocked "+cameraBlocked);
			// Any of these conditions ends the chain, because no follow-up message is posted.
			// The checks and the toggle run under the activity's lock, which releaseCamera() and
			// doFlash() also hold, so the camera is not released or switched while a message toggles
			// it. A message left on a stopped thread sees that thread interrupted.
			synchronized (VegaFlashLightButton.this) {
				if( isFinishing()==true 
						|| getLooper().getThread().isInterrupted()
						|| mFlashHandler == null
						|| mCamera == null
						|| cameraBlocked)
				{
					return;
				}
				// Keeps only the chain that matches the current state, so stray steps from the
				// previous pattern die after a switch.
				if (mFlashState == SOS) {
					mFlashHandler.removeMessages(STROBE_START);
				} else if (mFlashState == STROBE) {
					mFlashHandler.removeMessages(SOS_START);
					mFlashHandler.removeMessages(SOS_SHORT_START);
					mFlashHandler.removeMessages(SOS_LONG_START);
					mFlashHandler.removeMessages(SOS_SHORT_END);
				}
			
				switch (msg.what) {
				// Toggles every 150 ms, giving 150 ms on and 150 ms off, about 3.3 flashes per
				// second.
				case STROBE_START:

					mFlashHandler.removeMessages(STROBE_START);
					setFlash();
					mFlashHandler.sendEmptyMessageDelayed(STROBE_START, TIME_PERIOD_SHORT);
					break;
				// Resets the count and mFlashOn so every round starts from the torch-off state
				// that doFlash() forced.
				case SOS_START:

					mFlashHandler.removeMessages(SOS_START);
					mtimerRepeatNum = 0;
					mFlashOn = false;
					mFlashHandler.sendEmptyMessage(SOS_SHORT_START);
					break;
				// Calls 1 to 6 each toggle the torch 150 ms apart; starting from off, that gives
				// three short flashes ending off. The seventh call, at 900 ms, resets the count
				// and starts the long segment at once.
				case SOS_SHORT_START:

					mFlashHandler.removeMessages(SOS_SHORT_START);
					mtimerRepeatNum++;
					if (mtimerRepeatNum <= TIME_REPEAT_COUNT) {
						Log.i(TAG, "SOS_SHORT_START" + " mTimerRepeatNum " + mtimerRepeatNum);
						setFlash();
						mFlashHandler.sendEmptyMessageDelayed(SOS_SHORT_START, TIME_PERIOD_SHORT);
					} else {
						mtimerRepeatNum = 0;
						mFlashHandler.sendEmptyMessage(SOS_LONG_START);
					}
					break;
				// Third segment, three short flashes. It then waits 750 ms and restarts, so one
				// full round takes 900 + 1800 + 900 + 750 = 4350 ms.
				case SOS_SHORT_END:

					mFlashHandler.removeMessages(SOS_SHORT_END);
					mtimerRepeatNum++;
					if (mtimerRepeatNum <= TIME_REPEAT_COUNT) {
						Log.i(TAG, "SOS_SHORT_END" + " mTimerRepeatNum " + mtimerRepeatNum);
						setFlash();
						mFlashHandler.sendEmptyMessageDelayed(SOS_SHORT_END, TIME_PERIOD_SHORT);
					} else {
						mtimerRepeatNum = 0;
						mFlashHandler.sendEmptyMessageDelayed(SOS_START, TIME_SOS_CYCLE_TERM);
					}
					break;
				// Six toggles 300 ms apart give three long flashes ending off, then the final
				// short segment starts.
				case SOS_LONG_START:

					mFlashHandler.removeMessages(SOS_LONG_START);
					mtimerRepeatNum++;
					if (mtimerRepeatNum <= TIME_REPEAT_COUNT) {
						Log.i(TAG, "SOS_LONG_START" + " mTimerRepeatNum " + mtimerRepeatNum);
						setFlash();
						mFlashHandler.sendEmptyMessageDelayed(SOS_LONG_START, TIME_PERIOD_LONG);
					} else {
						mtimerRepeatNum = 0;
						mFlashHandler.sendEmptyMessage(SOS_SHORT_END);
					}
					break;
				}
			}
		}
	}

	/**
	 * Closes outright only when the window has lost focus and the screen is on, the keyguard is
	 * not locked, the cover state is non-zero and the screen was not marked off. Otherwise manual
	 * falls back to OFF, OFF releases the camera, SOS and strobe take a wake lock to keep running,
	 * and ON keeps the torch lit.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPausing = true;
		Log.e(TAG, "onPause() isFinishing() " + isFinishing() + "  hasWindowFocus " + hasWindowFocus());
		Log.d(TAG, "onPause() isKeyguardLocked " + isKeyguardLocked());
		Log.d(TAG, "onPause() isScreenOn " + isScreenOn());
		Log.e(TAG, "onPause() getSmartCoverState() " + getSmartCoverState());
		
		recoverVtouch();
		
		if(hasWindowFocus() == true ){
			Log.d(TAG, "onPause() hasWindowFocus == true " + hasWindowFocus());
		}else {
			if (!isFinishing()) {
				// Briefly poll until the keyguard is dismissed
				for (int k = 0; k < 500; k++) {
					if (!isKeyguardLocked()) {
						break;
					}
				}
			}
			if (isScreenOn() && !isKeyguardLocked() && getSmartCoverState() != 0 ) {
				Log.d(TAG, "onPause() isKeyguardLocked false");
				if (!mLCDoffed) {
					releaseCamera();
					finish();
				}
			}
		}

		// Manual cannot stay pressed while paused, so it is switched to OFF, which the next check
		// then releases.
		if (mFlashState == MANUAL) {
			mFlashState = OFF;
			updateUI(mFlashState);
		}

		// Only OFF gives up the camera here; CAMERA_REOPEN reopens it on resume. ON keeps the
		// camera held and lit.
		if(mFlashState == OFF){
			releaseCamera();
		} else if (mFlashState == SOS || mFlashState == STROBE){
			if (!isFinishing()) startWakeLock();
		}

		setLayoutVisible(View.GONE);
		mHandler.removeMessages(FIRST_TIME_INIT);
		mHandler.removeMessages(LAYOUT_VISIBLE);
		mHandler.removeMessages(BATTERY_LOW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		doOnResume();
	}

	/**
	 * Clears the pause and screen-off flags, then queues layout rebinding and a camera reopen. The
	 * wake lock is dropped because the activity is in the foreground again. FIRST_TIME_INIT is not
	 * re-sent, so the torch state is not changed here.
	 */
	private void doOnResume() {
		mPausing = false;
		mLCDoffed = false;
		Log.i(TAG, "doOnResume()");

		getParam();
		setVtouch();
		mHandler.sendEmptyMessage(LAYOUT_VISIBLE);	

		mHandler.sendEmptyMessage(CAMERA_REOPEN);

		releaseWakeLock();
	}

	/**
	 * Only logs. The system calls this just for configuration changes the activity declares it
	 * handles.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged() ");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stores focus for the delayed checks. If the activity is already finishing, it makes sure the
	 * camera is released.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged " + hasFocus);
		mHasFocus = hasFocus;

		if(isFinishing() == true)
		{
			releaseCamera();
			finish();
		}
	}

	/**
	 * With focus still held, it allows 500 ms before FLASH_HAS_FOCUS rechecks. Without focus it
	 * closes at once. In both cases a locked keyguard, an off screen or a cover state of 0 keeps
	 * the flashlight running.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop() hasWindowFocus " + hasWindowFocus());
		Log.i(TAG, "onStop() isScreenOn " + isScreenOn());
		Log.i(TAG, "onStop() getSmartCoverState " + getSmartCoverState());

		if (hasWindowFocus() == true ) {
			if ( !isKeyguardLocked() && isScreenOn() && getSmartCoverState() != 0 ) {
				mHandler.sendEmptyMessageDelayed(FLASH_HAS_FOCUS, 500);
			}
		} else {			
			if ( !isKeyguardLocked() && isScreenOn() && getSmartCoverState() != 0 ) {	
				releaseCamera();
				finish();
			}
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
	}

	/**
	 * Releases the camera before stopping the thread, so cameraBlocked is already set when any
	 * last pattern step looks.
	 */
	@Override
	protected void onDestroy() {
		releaseCamera();
		stopFlashHandlerThread();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			unregisterFotaDevObserver();
		}
		VegaFlashLightWidget.isFlashRunning = false;
		VegaFlashLightWidget2.isFlashRunning = false;
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	/**
	 * Ignores every broadcast once the activity is finishing.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action != null) {

				if (isFinishing() == true) {
					Log.i(TAG, "[FlashLight] BroadcastReceiver ::  finish");
				} else {
					Log.e(TAG, "[FlashLight] BroadcastReceiver :: " + action);
					// Every battery update refreshes `level` and may close through lowBattery().
					if (action.equals(Intent.ACTION_BATTERY_CHANGED) ==true) {
						level = intent.getIntExtra("level", 0);
						Log.w(TAG,	"[FlashLight] BroadcastReceiver :: ACTION_BATTERY_CHANGED :: level is "+level);
						batteryCheck(level);
					}
					// A ringing or answered call closes the flashlight; idle is ignored.
					if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
						Log.d(TAG,	"[FlashLight] BroadcastReceiver :: ACTION_PHONE_STATE_CHANGED");
						int telephoneState = checkTelephonyState();
						switch (telephoneState) {
						case TelephonyManager.CALL_STATE_RINGING:
							Log.d(TAG, "telephone ringing");
							releaseCamera();
							finish();
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							Log.d(TAG, "CALL_STATE_OFFHOOK");
							releaseCamera();
							finish();
							break;
						default:
							break;
						}
					}
					if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
						Log.d(TAG, "onReceive() ACTION_CONFIGURATION_CHANGED " + intent.getExtras());
					}
					// Replaces any pending focus checks with one user-present check 200 ms later.
					if (action.equals(Intent.ACTION_USER_PRESENT)) {
						Log.d(TAG,	"onReceive() ACTION_USER_PRESENT hasWindowFocus " + mHasFocus);
						mHandler.removeMessages(FLASH_HAS_FOCUS);
						mHandler.removeMessages(FLASH_HAS_FOCUS_RETRY);
						mHandler.sendEmptyMessageDelayed(FLASH_HAS_FOCUS_USER_PRESENT, 200);
					}
					// Marks the screen off so the focus check queued here and a later onPause()
					// keep the flashlight running.
					if (action.equals(Intent.ACTION_SCREEN_OFF)) {
						Log.d(TAG,	"onReceive() ACTION_SCREEN_OFF before mLCDoffed :" +mLCDoffed);
						mLCDoffed = true;
						mHandler.removeMessages(FLASH_HAS_FOCUS);
						mHandler.sendEmptyMessageDelayed(FLASH_HAS_FOCUS, 200);
					}

					// Does nothing unless the cover setting is "1". Opening starts the retry check
					// after 1 s, and closing cancels pending focus checks so the activity is not
					// closed while covered.
					if (action.equals(ACTION_LID_STATE)) {
						if ( GetSmartCoverUseValue(context) == false)
							return;
						boolean state = intent.getBooleanExtra(EXTRA_LID_STATE,SMART_COVER_OPEN);
						if (state == SMART_COVER_OPEN) {
							Log.d(TAG,"onReceive() ACTION_LID_STATE hasWindowFocus " + mHasFocus);
							mHandler.removeMessages(FLASH_HAS_FOCUS);
							mHandler.removeMessages(FLASH_HAS_FOCUS_RETRY);
							mHandler.sendEmptyMessageDelayed(FLASH_HAS_FOCUS_RETRY, 1000);
						} else if (state == SMART_COVER_CLOSE) {
							mHandler.removeMessages(FLASH_HAS_FOCUS);
							mHandler.removeMessages(FLASH_HAS_FOCUS_RETRY);
						}
					}
				}
			}
		}
	};

	/**
	 * Opens the camera on its own thread and writes mCamera from there. A failure posts
	 * CAMERA_OPEN_FAIL_TOAST to the main handler.
	 */
	private class CameraOpenThread extends Thread {
		@Override
		public void run() {
			try {
				Log.i(TAG, "CameraOpenThread run");
				mCamera = Camera.open();

			} catch (Exception e) {
				Log.e(TAG, "CameraOpenFail Exception");
				mHandler.sendEmptyMessage(CAMERA_OPEN_FAIL_TOAST);
			}
		}
	}

	/**
	 * Set by releaseCamera() and cleared after each successful open. FlashHandler reads it under
	 * the activity lock and stops its chain while it is true.
	 */
	private boolean cameraBlocked;

	/**
	 * Fetches the policy manager once. A missing setTouchMode() is ignored, and any other failure
	 * is rethrown as a RuntimeException.
	 */
	private void setVtouch() {	
		if(mDPM == null){
			mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		try {
			if(mDPM != null){
				mDPM.setTouchMode(1, TOUCH_MODE_GESTURE);
			}
		} catch (NoSuchMethodError e) {
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resets the touch mode to TOUCH_MODE_OFF and drops mDPM so the next resume fetches it again.
	 * It does nothing if setVtouch() never obtained a manager.
	 */
	private void recoverVtouch() {
		try {
			if (mDPM != null) {
				mDPM.setTouchMode(1, TOUCH_MODE_OFF);
				mDPM = null;
			}
		} catch (NoSuchMethodError e){
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
