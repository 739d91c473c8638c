/*
 * Robolectric tests of the main menu, launched through the package's launch intent. They check the
 * defaults MyApp writes on first run, where each button leads and whether the menu finishes. They
 * also check the exit dialog and the rating prompt's schedule across simulated process starts.
 */
package com.drameria.android.puzzle;

import static com.drameria.android.puzzle.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.drameria.android.puzzle.custom.ActCusGrid;
import com.ff.android.puzzle.vehicle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Checks that the launcher intent targets ActMain. Clearing earlier dialogs means the latest
	 * dialog afterwards can only come from this launch.
	 */
	private ActMain launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(ActMain.class.getName(), intent.getComponent().getClassName());
		ShadowAlertDialog.reset();
		return start(ActMain.class, intent);
	}

	@Test
	public void firstRunWritesDefaultsAndShowsTheMenu() throws Exception {
		// The save file already holds the defaults and a run count of 1 before any menu starts.
		Properties save = file(MyApp.SAVE_FILE_NAME);
		assertEquals("4", save.getProperty("setting.cols"));
		assertEquals("5", save.getProperty("setting.rows"));
		assertEquals("false", save.getProperty("setting.music"));
		assertEquals("true", save.getProperty("setting.sound"));
		assertEquals("1", save.getProperty("application.runtimes"));

		ActMain main = launch();
		for (int id : new int[] { R.id.mainBtnMoreGames, R.id.mainBtnNewGame, R.id.mainBtnCustom,
				R.id.mainBtnResume, R.id.mainBtnSettings }) {
			assertTrue(main.findViewById(id).isShown());
		}
		// On the first run no rating prompt may appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachButtonOpensItsScreen() {
		Object[][] buttons = { { R.id.mainBtnNewGame, ActPicsGrid.class },
				{ R.id.mainBtnResume, ActPieces.class }, { R.id.mainBtnCustom, ActCusGrid.class },
				{ R.id.mainBtnSettings, ActSettings.class } };
		// A fresh menu is launched for each button, because each of these clicks finishes the
		// menu. Only Resume carries isResume true.
		for (Object[] button : buttons) {
			ActMain main = launch();
			main.findViewById((Integer) button[0]).performClick();
			Intent next = opened(main, (Class<?>) button[1]);
			assertEquals(button[1] == ActPieces.class, next.getBooleanExtra("isResume", false));
			assertTrue(main.isFinishing());
		}
		ActMain main = launch();
		main.findViewById(R.id.mainBtnMoreGames).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MyApp.MARKET_MORE_GAMES, market.getDataString());
		// More games leaves the menu running.
		assertFalse(main.isFinishing());
	}

	/**
	 * Presses back, requires the key to be consumed and returns the exit dialog.
	 */
	private AlertDialog back(ActMain main) {
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.EXIT_MENU_TEXT), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void backAsksBeforeLeaving() {
		ActMain main = launch();
		press(back(main), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		press(back(main), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(MyApp.MARKET_MORE_GAMES, shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(main.isFinishing());
		press(back(main), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** A process start: MyApp.onCreate counts the run, and its first main menu may ask. */
	private ActMain runAgain() {
		// Calling onCreate again counts one more run, and setting the flag makes the next menu
		// behave like the first one of a new process.
		app().onCreate();
		app().setFirstStartActivityMain(true);
		return launch();
	}

	@Test
	public void rateIsAskedFromTheThirdRunUntilRated() throws Exception {
		// The run count becomes 2 here, which is still too early to ask.
		runAgain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// At run 3 the prompt appears. A second launch in the same process doesn't ask again, and
		// Later leaves the app unrated.
		runAgain();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.RATE_TEXT), shadowOf(rate).getMessage().toString());
		launch();
		assertNull("once a process", ShadowAlertDialog.getLatestAlertDialog());
		press(rate, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(app().isApplicationIsRated());

		// At run 4 it asks again. Rate now opens the details link for the package and stores
		// israted as true, so run 5 stays silent.
		ActMain main = runAgain();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.ff.android.puzzle.vehicle",
				shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("true", file(MyApp.SAVE_FILE_NAME).getProperty("application.israted"));

		runAgain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
