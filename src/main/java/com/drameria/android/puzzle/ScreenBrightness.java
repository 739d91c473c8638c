package com.drameria.android.puzzle;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window brightness of one activity: raised while a puzzle is played, handed back to the system's
 * automatic brightness when it pauses.
 */
public class ScreenBrightness {

	public static void upBrightness2Eighty(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = 0.8f;
		activity.getWindow().setAttributes(lp);
	}

	public static void restoreAutoBrightness(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.getWindow().setAttributes(lp);
	}
}
