/*
 * Places the two home-screen widgets in Robolectric's AppWidgetManager as a launcher would, taps
 * their icons and checks three things: each widget inflates its own layout, each tap starts
 * VegaFlashLightButton as a new task, and the activity comes up with the torch already lit.
 * place() binds an id and sends the update broadcast, and tap() clicks the inflated icon. Both
 * drain the main looper, so the provider's work and any started activity are recorded before a
 * test reads them.
 */
package com.almero.app.vegaflashlightwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the widgets are placed and tapped as a launcher would, and the controller opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit makes a new instance for each test and Robolectric a new application, so tests can
	 * reuse widget ids 1 and 2.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** Binds a new instance of provider and broadcasts APPWIDGET_UPDATE as the system does. */
	private int place(int id, Class<?> provider) {
		// The id must be bound first so that the provider's update has a widget to fill and
		// getViewFor(id) can find it.
		shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, provider));
		// The explicit component sends the update to this provider only, so placing the second
		// widget never updates the first.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// Receivers run on the main looper, and idling it runs the update before the layout is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** Taps the widget's icon and returns the activity it started. */
	private Intent tap(int id) {
		View icon = shadowOf(manager).getViewFor(id).findViewById(R.id.ImageBtn_icon);
		icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null when nothing was started, so assertOpensButton would then stop with a
		// NullPointerException, not an assertion message.
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertOpensButton(Intent started) {
		assertEquals(VegaFlashLightButton.class.getName(), started.getComponent().getClassName());
		// An activity started from outside an activity, as from a widget, needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void placedWidgetGetsItsLayout() {
		int id = place(1, VegaFlashLightWidget.class);
		assertEquals(R.layout.vegawidget_layout, shadowOf(manager).getViewFor(id).getSourceLayoutResId());
	}

	@Test
	public void tappedWidgetOpensFlashlight() {
		assertOpensButton(tap(place(1, VegaFlashLightWidget.class)));
	}

	@Test
	public void bothWidgetsPlacedAtOnceEachOpenFlashlight() {
		int first = place(1, VegaFlashLightWidget.class);
		int second = place(2, VegaFlashLightWidget2.class);
		assertEquals(R.layout.vegawidget_layout, shadowOf(manager).getViewFor(first).getSourceLayoutResId());
		assertEquals(R.layout.vegawidget2_layout, shadowOf(manager).getViewFor(second).getSourceLayoutResId());
		// Tapping the second widget before the first shows that each id keeps its own click target
		// rather than that of the last widget placed.
		assertOpensButton(tap(second));
		assertOpensButton(tap(first));
	}

	@Test
	public void openedFlashlightLightsTorchWithOnSelected() {
		// setup() runs create, start, resume and visible, so the torch must be on from the
		// lifecycle alone, with no click.
		VegaFlashLightButton activity = Robolectric.buildActivity(VegaFlashLightButton.class).setup().get();
		// mCamera is private, and reflection gives the shadow camera whose parameters the activity
		// last set.
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertTrue(activity.findViewById(R.id.ImageBtn_onoff).isSelected());
	}
}
