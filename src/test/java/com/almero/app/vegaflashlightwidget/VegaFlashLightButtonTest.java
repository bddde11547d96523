/*
 * Drives VegaFlashLightButton through Robolectric's ActivityController and checks its torch modes,
 * the system broadcasts it reacts to and its lifecycle. Results come from the private camera's
 * flash mode, which buttons are selected, and whether the activity finished and released the
 * camera. Flashing runs on the activity's HandlerThread ht, so advance() first moves the main
 * looper's clock and then drains that thread's looper. Every click and broadcast goes through
 * advance(0), so posted work has run before any assertion. After a resume the camera field must be
 * read again, because the activity opens a new camera.
 */
package com.almero.app.vegaflashlightwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import com.almero.apps.SkySetting.SkySettingsOracle;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The controller as Robolectric hosts it: its buttons, the broadcasts the system sends and its
 * lifecycle, read from the camera's flash mode, the buttons and whether the screen closed.
 */
@RunWith(RobolectricTestRunner.class)
public class VegaFlashLightButtonTest {
	private ActivityController<VegaFlashLightButton> controller;
	private VegaFlashLightButton activity;
	/**
	 * Read once in open(); it goes stale when the activity reopens the camera.
	 */
	private Camera camera;

	private void open() {
		controller = Robolectric.buildActivity(VegaFlashLightButton.class).setup();
		activity = controller.get();
		camera = ReflectionHelpers.getField(activity, "mCamera");
	}

	private String flashMode() {
		return camera.getParameters().getFlashMode();
	}

	/** Moves the clock on and waits until the flash thread has run what fell due. */
	private void advance(long millis) {
		// With a duration, the paused main looper's clock moves on and the tasks that fall due
		// within it run. The flash thread then runs whatever is due at the new time.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		HandlerThread flashThread = ReflectionHelpers.getField(activity, "ht");
		// ht is null until a mode starts it, and getLooper() gives null for a thread that is not
		// alive; in both cases there is nothing to drain.
		if (flashThread != null && flashThread.getLooper() != null) {
			shadowOf(flashThread.getLooper()).idle();
		}
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		advance(0);
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		advance(0);
	}

	private boolean selected(int id) {
		return activity.findViewById(id).isSelected();
	}

	/** The flash mode at each of steps samples, one every period ms: T for torch, O for off. */
	private String pattern(int steps, long period) {
		// Each sample is taken before the clock moves, so the first letter is the state right
		// after the click. Strobe sampled every 150 ms reads TOTO: torch at 0, off at 150, torch
		// at 300, off at 450.
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < steps; i++) {
			seen.append("torch".equals(flashMode()) ? 'T' : 'O');
			advance(period);
		}
		return seen.toString();
	}

	private void touch(int id, int action) {
		// One event of the given action, at point 0,0 and time 0. Hold mode needs down and up as
		// separate events, which performClick does not give.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static Intent battery(int level) {
		// Carries only the "level" extra; the tests pass values either side of the 5 or 10 limit.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level);
	}

	private void assertToast(int text) {
		assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
	}

	private void assertClosed() {
		// Closing means both finish() and a released camera; an activity that finishes while still
		// holding the camera fails.
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void focusLostOnLitUnlockedScreenCloses() {
		open();
		// Focus is lost while the screen is still on, and the activity must close at pause.
		controller.windowFocusChanged(false).pause();
		assertClosed();
	}

	@Test
	public void afterScreenOffLosingFocusKeepsItRunning() {
		open();
		// After SCREEN_OFF, the same loss of focus and pause must leave the light running, still
		// open half a second later.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		controller.windowFocusChanged(false).pause();
		advance(500);
		assertFalse(activity.isFinishing());
		assertFalse(shadowOf(camera).isReleased());
	}

	@Test
	public void pauseWhileOffGivesCameraBackAndResumeReopensIt() {
		open();
		click(R.id.ImageBtn_onoff);
		// With focus kept and the light off, pause releases the camera but does not finish.
		controller.windowFocusChanged(true).pause();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(activity.isFinishing());

		controller.resume();
		advance(0);
		// Resume opened a new camera, so the field is read again; the old object stays released.
		camera = ReflectionHelpers.getField(activity, "mCamera");
		assertFalse(shadowOf(camera).isReleased());
		click(R.id.ImageBtn_strobe);
		// Strobe on the reopened camera shows that it is the one now driven.
		assertEquals("TOTO", pattern(4, 150));
	}

	@Test
	public void pauseInStrobeOrSosHoldsWakeLockUntilResume() {
		open();
		// Focus is kept so that the pauses below are not taken for leaving the screen.
		controller.windowFocusChanged(true);
		for (int mode : new int[] { R.id.ImageBtn_strobe, R.id.ImageBtn_sos }) {
			click(mode);
			controller.pause();
			// The newest wake lock created, checked as held while paused and as released after
			// resume.
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			assertTrue(lock.isHeld());
			assertEquals(View.GONE, activity.findViewById(R.id.ImageBtn_onoff).getVisibility());

			controller.resume();
			advance(0);
			assertFalse(lock.isHeld());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageBtn_onoff).getVisibility());
			assertFalse(shadowOf(camera).isReleased());
		}
	}

	@Test
	public void onOffTurnsAnyLitModeOffAndOffOn() {
		open();
		click(R.id.ImageBtn_strobe);
		click(R.id.ImageBtn_onoff);
		// All three samples are off, so the strobe stopped outright rather than pausing on a dark
		// half.
		assertEquals("OOO", pattern(3, 150));
		assertFalse(selected(R.id.ImageBtn_onoff));
		click(R.id.ImageBtn_onoff);
		assertEquals("torch", flashMode());
		assertTrue(selected(R.id.ImageBtn_onoff));
	}

	@Test
	public void strobeTogglesEvery150MsAndSecondPressGivesSteadyTorch() {
		open();
		click(R.id.ImageBtn_strobe);
		assertTrue(selected(R.id.ImageBtn_strobe));
		assertEquals("TOTO", pattern(4, 150));
		click(R.id.ImageBtn_strobe);
		// After the second press every sample is torch, so strobe gave way to a steady light.
		assertEquals("TTT", pattern(3, 150));
		assertFalse(selected(R.id.ImageBtn_strobe));
	}

	@Test
	public void sosFlashesThreeShortThreeLongThreeShortThenPausesAndRepeats() {
		open();
		click(R.id.ImageBtn_sos);
		assertTrue(selected(R.id.ImageBtn_sos));
		// Each letter is 150 ms. Three short flashes read TOTOTO (one on, one off each), three
		// long read TTOO three times (300 on, 300 off), then three short again. Five off samples
		// (750 ms) follow before TOT starts the next round, which makes 6+12+6+5+3 = 32 samples.
		assertEquals("TOTOTO" + "TTOOTTOOTTOO" + "TOTOTO" + "OOOOO" + "TOT", pattern(32, 150));
		click(R.id.ImageBtn_sos);
		// After the second press, torch shows at every 300 ms sample, so SOS gave way to a steady
		// light.
		assertEquals("TTT", pattern(3, 300));
	}

	@Test
	public void holdLightsTorchWhileFingerIsDown() {
		open();
		// Turns the torch off first, so torch on the down event can only come from the hold
		// button.
		click(R.id.ImageBtn_onoff);
		touch(R.id.ImageBtn_manual, MotionEvent.ACTION_DOWN);
		assertEquals("torch", flashMode());
		assertTrue(selected(R.id.ImageBtn_manual));
		touch(R.id.ImageBtn_manual, MotionEvent.ACTION_UP);
		// On release the flash goes back to off, the state before the hold.
		assertEquals("off", flashMode());
	}

	@Test
	public void closeInStrobeReleasesCameraClosesAndEndsFlashThread() throws InterruptedException {
		open();
		click(R.id.ImageBtn_strobe);
		// Taken while strobe runs, so the thread can still be checked after destroy.
		HandlerThread flashThread = ReflectionHelpers.getField(activity, "ht");
		click(R.id.ImageBtn_close);
		assertClosed();
		controller.pause().stop().destroy();
		// Waits up to one second; the thread must have ended by the time destroy returns.
		flashThread.join(1000);
		assertFalse(flashThread.isAlive());
	}

	@Test
	public void lowBatteryOnEntryTellsAndCloses() {
		open();
		// The first reading after open is at the limit, so the message for entry is shown.
		broadcast(battery(5));
		assertToast(R.string.battery_low_for_entry);
		assertClosed();
	}

	@Test
	public void lowBatteryAfterHigherFirstReadingSaysBatteryLow() {
		// The sticky 50 reaches the receiver when it registers in open(), so the later 5 is not
		// the first reading and the plain low-battery text appears.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(50));
		open();
		broadcast(battery(5));
		assertToast(R.string.battery_low);
		assertClosed();
	}

	@Test
	public void lowBatteryLimitIsInclusiveAndTenOnImA800S() {
		// The limit is 5 by default and 10 on IM-A800S. One above the limit keeps the activity
		// open and the limit itself closes it, so the check is "at or below".
		int[] limits = { 5, 10 };
		String[] models = { Build.MODEL, "IM-A800S" };
		for (int i = 0; i < limits.length; i++) {
			ShadowBuild.setModel(models[i]);
			// A new activity each pass, so it sees the model set just before.
			open();
			broadcast(battery(limits[i] + 1));
			assertFalse(activity.isFinishing());
			broadcast(battery(limits[i]));
			assertClosed();
		}
	}

	@Test
	public void ringingOrOffHookCallCloses() {
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			open();
			shadowOf(phone).setCallState(state);
			// The broadcast carries no state extra; the call state is set only on the shadow
			// TelephonyManager.
			broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			assertClosed();
		}
	}

	@Test
	public void idleCallStateKeepsItOpen() {
		open();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cameraDisabledByPolicyTellsAndCloses() {
		DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
		ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), "Admin");
		// The shadow accepts setCameraDisabled only from an active admin, and it is set before
		// open() so that creation sees the policy.
		shadowOf(policy).setActiveAdmin(admin);
		policy.setCameraDisabled(admin, true);
		open();
		assertToast(R.string.error_disable_camera);
		assertTrue(activity.isFinishing());
	}

	private static final String SETTINGS = "com.almero.apps.SkySetting.SkySettingsOracle";

	private void coverUse(String value) {
		// The provider is registered under its authority before open(), so the activity's settings
		// reads reach it. null leaves the SMC_Use row absent.
		Robolectric.setupContentProvider(SkySettingsOracle.class, SETTINGS);
		if (value != null) VegaFlashLightButton.setValue(RuntimeEnvironment.getApplication(), "SMC_Use", value, false);
	}

	private Intent cover(boolean open) {
		// "value" is true when the cover opens and false when it closes.
		return new Intent("android.intent.action.LID_STATE").putExtra("value", open);
	}

	@Test
	public void coverOpeningClosesUnfocusedScreenAfterOneSecond() {
		coverUse("1");
		open();
		// Focus is lost first, since that is the state in which the cover check closes the screen.
		controller.windowFocusChanged(false);
		broadcast(cover(true));
		advance(900);
		assertFalse(activity.isFinishing());
		// Still open at 900 ms and closed by 1000 ms, so the check runs one second after the cover
		// opens.
		advance(100);
		assertClosed();
	}

	@Test
	public void coverClosingCancelsPendingCheck() {
		coverUse("1");
		open();
		controller.windowFocusChanged(false);
		broadcast(cover(true));
		broadcast(cover(false));
		// Two seconds on, well past the one-second check, the activity is still open, so closing
		// the cover removed the pending check.
		advance(2000);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void missingCoverSettingIsStoredAsOneByFirstRead() {
		coverUse(null);
		// Called only to store the missing setting; its result is not checked. The second read
		// must return the stored value as true.
		VegaFlashLightButton.GetSmartCoverUseValue(RuntimeEnvironment.getApplication());
		assertTrue(VegaFlashLightButton.GetSmartCoverUseValue(RuntimeEnvironment.getApplication()));
	}
}
