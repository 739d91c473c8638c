/*
 * Unit tests of MyApp's rules: grid growth after a solve, default grids by screen size, hint and
 * view counts by piece count, elapsed-time text, and which picture stays allowed.
 */
package com.drameria.android.puzzle;

import static com.drameria.android.puzzle.Screens.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

	/**
	 * Sets the grid, grows it once and reads back "rows x cols" from the save file.
	 */
	private static String grow(int rows, int cols) {
		grid(rows, cols);
		app().autoIncreaseRowCol();
		Properties save = app().getPropSaveFile();
		return save.getProperty("setting.rows") + "x" + save.getProperty("setting.cols");
	}

	@Test
	public void gridGrowsOneSideAtATimeUpToNine() {
		assertEquals("5x5", grow(5, 4));
		assertEquals("6x5", grow(5, 5));
		assertEquals("9x9", grow(9, 8));
		assertEquals("9x9", grow(9, 9));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void wideScreensKeepRowsUpToTwoAheadOfColumns() {
		assertEquals("6x4", grow(5, 4));
		assertEquals("6x5", grow(6, 4));
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void narrowScreensStartWithThreeByFour() throws Exception {
		Properties save = file(MyApp.SAVE_FILE_NAME);
		assertEquals("3", save.getProperty("setting.cols"));
		assertEquals("4", save.getProperty("setting.rows"));
	}

	@Test
	public void hintsAndViewsGrowWithThePieces() {
		// Each entry is rows, cols and expected count, for example 3x3 = 9 pieces gives 1 and 8x8
		// = 64 pieces gives 5. Hints and views always match.
		int[][] piecesAndTimes = { { 3, 3, 1 }, { 2, 5, 2 }, { 4, 5, 2 }, { 3, 7, 3 }, { 6, 7, 4 }, { 7, 9, 4 }, { 8, 8, 5 } };
		for (int[] p : piecesAndTimes) {
			assertEquals(p[2], app().getDefaultHintTimes(p[0], p[1]));
			assertEquals(p[2], app().getDefaultViewTimes(p[0], p[1]));
		}
	}

	@Test
	public void elapsedTimeDropsTheHourUnderOne() {
		// Under an hour the text is mm:ss. 3725 s is 1 h 2 min 5 s, giving "1:02:05".
		assertEquals("00:00", MyApp.formatElapsedTimeSec2String(0));
		assertEquals("59:59", MyApp.formatElapsedTimeSec2String(3599));
		assertEquals("1:02:05", MyApp.formatElapsedTimeSec2String(3725));
		assertEquals("23:59:59", MyApp.formatElapsedTimeSec2String(86399));
	}

	@Test
	public void theLastPictureStaysTheAllowedOneOnceSolved() {
		Properties save = app().getPropSaveFile();
		save.put("bestscore.time.045.5.4", "30");
		save.put("bestscore.moves.045.5.4", "9");
		assertEquals("045", app().getAllowedLastPuzzlePicSeqNo(save));
	}
}
