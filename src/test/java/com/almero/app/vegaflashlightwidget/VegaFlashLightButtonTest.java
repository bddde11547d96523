package com.almero.app.vegaflashlightwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.almero.apps.SkySetting.SkySettingsOracle;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The controller as Robolectric hosts it: its buttons, the broadcasts the system sends and its
 * lifecycle, read from the camera's flash mode, the buttons and whether the screen closed.
 */
@RunWith(RobolectricTestRunner.class)
public class VegaFlashLightButtonTest {
	private ActivityController<VegaFlashLightButton> controller;
	private VegaFlashLightButton activity;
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
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		HandlerThread flashThread = ReflectionHelpers.getField(activity, "ht");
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

	private void assertClosed() {
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void focusLostOnLitUnlockedScreenCloses() {
		open();
		controller.windowFocusChanged(false).pause();
		assertClosed();
	}

	@Test
	public void afterScreenOffLosingFocusKeepsItRunning() {
		open();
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
		controller.windowFocusChanged(true).pause();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(activity.isFinishing());

		controller.resume();
		advance(0);
		Camera reopened = ReflectionHelpers.getField(activity, "mCamera");
		assertFalse(shadowOf(reopened).isReleased());
	}

	@Test
	public void pauseInStrobeOrSosHoldsWakeLockUntilResume() {
		open();
		controller.windowFocusChanged(true);
		for (int mode : new int[] { R.id.ImageBtn_strobe, R.id.ImageBtn_sos }) {
			click(mode);
			controller.pause();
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

	private static final String SETTINGS = "com.almero.apps.SkySetting.SkySettingsOracle";

	private void coverUse(String value) {
		Robolectric.setupContentProvider(SkySettingsOracle.class, SETTINGS);
		if (value != null) VegaFlashLightButton.setValue(RuntimeEnvironment.getApplication(), "SMC_Use", value, false);
	}

	private Intent cover(boolean open) {
		return new Intent("android.intent.action.LID_STATE").putExtra("value", open);
	}

	@Test
	public void coverOpeningClosesUnfocusedScreenAfterOneSecond() {
		coverUse("1");
		open();
		controller.windowFocusChanged(false);
		broadcast(cover(true));
		advance(900);
		assertFalse(activity.isFinishing());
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
		advance(2000);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void missingCoverSettingIsStoredAsOneByFirstRead() {
		coverUse(null);
		VegaFlashLightButton.GetSmartCoverUseValue(RuntimeEnvironment.getApplication());
		assertTrue(VegaFlashLightButton.GetSmartCoverUseValue(RuntimeEnvironment.getApplication()));
	}
}
