/*
 * Robolectric tests play the puzzle screen: drag swaps, the clock, the limited View and Hint menu
 * items, solving, and resuming from the save file. play keeps the ActivityController so a test can
 * pause the screen, which writes the lastplay keys that the tests read back. The timer and the
 * hint slides post their results to the main looper, so each check runs only after waitUntil or
 * idle has let them land. The helpers ids, menu and placed read the board arrays and the menu
 * titles.
 */
package com.drameria.android.puzzle;

import static com.drameria.android.puzzle.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.ff.android.puzzle.vehicle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {

	/**
	 * Carries no picture number, so the screen must choose the picture from the save file.
	 */
	private static final Intent RESUME = new Intent().putExtra("isResume", true);

	private static ActivityController<ActPieces> play(Intent sent) {
		// Copies the intent before setClass, so the shared RESUME constant is never changed.
		return Robolectric.buildActivity(ActPieces.class, new Intent(sent).setClass(app(), ActPieces.class)).setup();
	}

	/**
	 * Joins the piece ids row by row, each followed by a comma, so saved blocks match once a
	 * trailing comma is appended.
	 */
	private static String ids(MyPuzzleImageView[][] pieces) {
		StringBuilder sb = new StringBuilder();
		for (MyPuzzleImageView[] row : pieces) {
			for (MyPuzzleImageView piece : row) {
				sb.append(piece.getId()).append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * A fresh menu is created and prepared each time, so the titles reflect the current View and
	 * Hint counts.
	 */
	private static String menu(ActPieces screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menuView).getTitle() + " " + menu.findItem(R.id.menuHint).getTitle();
	}

	/**
	 * Counts cells whose piece is the one the solved array has there.
	 */
	private static int placed(ActPieces screen) {
		int placed = 0;
		for (int i = 0; i < screen.arrRandomPieces.length; i++) {
			for (int j = 0; j < screen.arrRandomPieces[i].length; j++) {
				placed += screen.arrRandomPieces[i][j] == screen.arrSeqPieces[i][j] ? 1 : 0;
			}
		}
		return placed;
	}

	@Test
	public void dragSwapsTwoPiecesAndCountsAMovePauseSavesTheGame() throws Exception {
		ActivityController<ActPieces> controller = play(picture("001"));
		ActPieces screen = controller.get();
		assertEquals(5, screen.arrRandomPieces.length);
		assertEquals(4, screen.arrRandomPieces[0].length);
		assertEquals("Level 1/45", screen.levelTextView.getText().toString());

		MyPuzzleImageView a = screen.arrRandomPieces[0][0], b = screen.arrRandomPieces[1][2];
		// Dropping a piece on itself must not count as a move.
		drag(a, a, screen.relativeLayoutBlocks);
		idle(100);
		assertEquals(0, screen.moves);
		drag(a, b, screen.relativeLayoutBlocks);
		waitUntil(() -> screen.movesTextView.getText().toString().equals("Moves 1"));
		assertEquals(1, screen.moves);
		assertSame(b, screen.arrRandomPieces[0][0]);
		assertSame(a, screen.arrRandomPieces[1][2]);
		// b now sits in the first column, so its left edge is 0.
		assertEquals(b.getLeft(), 0);

		controller.pause();
		Properties save = file(MyApp.SAVE_FILE_NAME);
		assertEquals("001", save.getProperty("lastplay.picseqno"));
		assertEquals("1", save.getProperty("lastplay.moves"));
		assertEquals("false", save.getProperty("lastplay.isfinished"));
		// The saved blocks are the same ids with no trailing comma.
		assertEquals(ids(screen.arrRandomPieces), save.getProperty("lastplay.blocks") + ",");
	}

	@Test
	public void clockRunsAndViewAndHintAreLimited() throws Exception {
		ActPieces screen = play(picture("001")).get();
		// The timer thread counts, then posts the text; the text is what the player sees.
		waitUntil(() -> screen.timeTextView.getText().toString().matches("Time 00:0[1-9]"));

		assertEquals("View(2) Hint(2)", menu(screen));
		for (int hint = 1; hint <= 3; hint++) {
			int before = placed(screen);
			shadowOf(screen).clickMenuItem(R.id.menuHint);
			idle(3500);
			// Hints 1 and 2 each send a piece home and add a move; the third has no hints left, so
			// moves stay at 2.
			int moves = Math.min(hint, 2);
			waitUntil(() -> screen.moves == moves);
			if (hint <= 2) {
				assertTrue("a piece went home", placed(screen) > before);
			} else {
				assertEquals(before, placed(screen));
			}
		}
		assertEquals("View(2) Hint(0)", menu(screen));
		shadowOf(screen).clickMenuItem(R.id.menuView);
		shadowOf(screen).clickMenuItem(R.id.menuView);
		// The second click comes while the first view is still showing, so only one view is used.
		assertEquals("one at a time", "View(1) Hint(0)", menu(screen));
		// Six seconds lets the current view end before the next click.
		idle(6000);
		shadowOf(screen).clickMenuItem(R.id.menuView);
		idle(6000);
		shadowOf(screen).clickMenuItem(R.id.menuView);
		assertEquals("View(0) Hint(0)", menu(screen));
	}

	@Test
	public void aSwapDuringAHintSlideKeepsEachPieceOnce() throws Exception {
		ActPieces screen = play(picture("001")).get();
		swapDuringHint(screen, screen.arrRandomPieces, screen.arrSeqPieces, screen.relativeLayoutBlocks, screen.movesTextView);
	}

	@Test
	public void solvingStoresABetterBestAndOpensTheFinishedScreen() throws Exception {
		// A 2 x 2 board needs at most three drags, and the stored best of 9999 s and 99 moves is
		// beaten by any solve.
		grid(2, 2);
		best("001", 2, 2, 9999, 99);
		ActPieces screen = play(picture("001")).get();
		solve(screen.arrRandomPieces, screen.arrSeqPieces, screen.relativeLayoutBlocks);
		// The finished screen is started from posted work, so the test waits for it.
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent finished = opened(screen, ActFinished.class);
		assertEquals("001", finished.getStringExtra("currentPicSeqNo"));
		assertEquals(2, finished.getIntExtra("rows", 0));
		assertEquals(2, finished.getIntExtra("cols", 0));
		int moves = finished.getIntExtra("moves", 0);
		assertTrue(moves >= 1 && moves <= 3);
		Properties save = file(MyApp.SAVE_FILE_NAME);
		// Bests are stored under bestscore.moves.<number>.<rows>.<cols>.
		assertEquals(String.valueOf(moves), save.getProperty("bestscore.moves.001.2.2"));
		assertEquals(String.valueOf(finished.getLongExtra("elapsedTimeSec", -1)), save.getProperty("bestscore.time.001.2.2"));
		assertEquals("true", save.getProperty("lastplay.isfinished"));
	}

	@Test
	public void resumeBringsTheUnfinishedGameBack() throws Exception {
		ActivityController<ActPieces> first = play(picture("002"));
		shadowOf(first.get()).clickMenuItem(R.id.menuHint);
		idle(3500);
		waitUntil(() -> first.get().moves == 1);
		first.pause();
		long time = Long.parseLong(file(MyApp.SAVE_FILE_NAME).getProperty("lastplay.time"));
		// The grid setting changes before the resume, yet the resumed board must still match the
		// saved layout.
		grid(3, 3);

		ActPieces again = play(RESUME).get();
		assertEquals(ids(first.get().arrRandomPieces), ids(again.arrRandomPieces));
		assertEquals("Level 2/45", again.levelTextView.getText().toString());
		assertEquals(1, again.moves);
		// The clock resumes from the saved time, within one second.
		assertTrue(again.elapsedTimeSec - time <= 1 && again.elapsedTimeSec >= time);
		// The hint used before pausing is still spent after the resume.
		assertEquals("View(2) Hint(1)", menu(again));
	}

	@Test
	public void resumeWithNoGameOrAfterAFinishedOneTakesTheNextUnlockedPicture() {
		// With no saved game, a resume starts at picture 1.
		assertEquals("Level 1/45", play(RESUME).get().levelTextView.getText().toString());

		Properties save = app().getPropSaveFile();
		save.put("lastplay.picseqno", "001");
		save.put("lastplay.isfinished", "true");
		app().saveFile(save);
		best("001", 5, 4, 60, 20);
		// A finished "001" plus a best that unlocks "002" makes the resume move on to level 2.
		assertEquals("Level 2/45", play(RESUME).get().levelTextView.getText().toString());

		save.put("lastplay.picseqno", "002");
		app().saveFile(save);
		// A finished "002" whose next picture is still locked keeps the resume at level 2.
		assertEquals("held at the last unlocked", "Level 2/45", play(RESUME).get().levelTextView.getText().toString());
	}
}
