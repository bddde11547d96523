/*
 * Checks that Util.ShowFatalErrorAndFinish shows each of five error codes as its own string, read
 * back as Robolectric's latest toast. The codes are shown in turn, so a mapping that gives two
 * codes one text fails.
 */
package com.almero.app.vegaflashlightwidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void eachErrorCodeToastsItsStringUnderTheAppTheme() {
		Application app = RuntimeEnvironment.getApplication();
		// The app's flash_theme integer goes in as the theme argument.
		int theme = app.getResources().getInteger(R.integer.flash_theme);
		int[][] codeToText = { { Util.ERROR_OPEN, R.string.error },
				{ Util.ERROR_APP_CRASH, R.string.error_app_crash },
				{ Util.ERROR_BATTERY_LOW, R.string.battery_low },
				{ Util.ERROR_BATTERY_LOW_ENTRY, R.string.battery_low_for_entry },
				{ Util.ERROR_DISABLE_CAMERA, R.string.error_disable_camera } };
		for (int[] pair : codeToText) {
			Util.ShowFatalErrorAndFinish(app, pair[0], 0, theme);
			// Each call replaces the latest toast, so this reads only the text of the current
			// code.
			assertEquals(app.getString(pair[1]), ShadowToast.getTextOfLatestToast());
		}
	}
}
