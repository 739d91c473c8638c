package com.drameria.android.puzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ff.android.puzzle.vehicle.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Test helpers: start screens as the app does, wait for its threads, drag pieces. */
final class Screens {

	/** The back key going down, as the screens' onKeyDown gets it. */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	static <T extends Activity> T start(Class<T> screen, Intent sent) {
		Intent intent = new Intent(sent).setClass(app(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent());
	}

	/** The next screen this one started, which must be the given one. */
	static Intent opened(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing started", next != null);
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(screen.getName()));
		return next;
	}

	/** A built-in picture to play afresh, as the preview and the finished screen send it. */
	static Intent picture(String picSeqNo) {
		return new Intent().putExtras(extras("currentPicSeqNo", picSeqNo)).putExtra("isResume", false);
	}

	/** The grid size in the settings, as ActSettings saves it. */
	static void grid(int rows, int cols) {
		Properties save = app().getPropSaveFile();
		save.put("setting.rows", String.valueOf(rows));
		save.put("setting.cols", String.valueOf(cols));
		app().saveFile(save);
	}

	/** A best score for a built-in picture at a grid size, as a solved game stores it. */
	static void best(String picSeqNo, int rows, int cols, long time, int moves) {
		Properties save = app().getPropSaveFile();
		save.put("bestscore.time." + picSeqNo + "." + rows + "." + cols, String.valueOf(time));
		save.put("bestscore.moves." + picSeqNo + "." + rows + "." + cols, String.valueOf(moves));
		app().saveFile(save);
	}

	static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	static Bundle extras(String... keysAndValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			b.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return b;
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle(20);
		}
	}

	/** A finger drags the piece onto the target on the board, then lifts. */
	static void drag(View piece, View target, View board) {
		float x = target.getLeft() + 1 + board.getLeft();
		float y = target.getTop() + 1 + board.getTop();
		piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Drags each piece home in turn, first row first, as a player solving the board would. */
	static void solve(MyPuzzleImageView[][] board, MyPuzzleImageView[][] solved, View layout) {
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] != solved[i][j]) {
					drag(solved[i][j], board[i][j], layout);
					idle(50);
				}
			}
		}
	}

	/**
	 * Asks for a hint and, while its piece slides home, drags that piece onto a third one: the
	 * hint still takes the piece home and every piece stays on the board once.
	 */
	static void swapDuringHint(Activity screen, MyPuzzleImageView[][] board, MyPuzzleImageView[][] solved,
			View layout, TextView moves) throws InterruptedException {
		idle(6000);
		MyPuzzleImageView hinted = null, other = null;
		int homeRow = 0, homeCol = 0;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				hinted = hinted == null && board[i][j] != solved[i][j] ? board[i][j] : hinted;
			}
		}
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (solved[i][j] == hinted) {
					homeRow = i;
					homeCol = j;
				}
			}
		}
		for (MyPuzzleImageView[] row : board) {
			for (MyPuzzleImageView piece : row) {
				other = piece != hinted && piece != board[homeRow][homeCol] ? piece : other;
			}
		}
		shadowOf(screen).clickMenuItem(R.id.menuHint);
		drag(hinted, other, layout);
		idle(3500);
		waitUntil(() -> moves.getText().toString().endsWith(" 2"));
		assertSame(hinted, board[homeRow][homeCol]);
		Set<MyPuzzleImageView> once = new HashSet<>();
		for (MyPuzzleImageView[] row : board) {
			once.addAll(Arrays.asList(row));
		}
		assertEquals(board.length * board[0].length, once.size());
	}

	static Properties file(String name) throws Exception {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(new File(app().getFilesDir(), name))) {
			prop.load(in);
		}
		return prop;
	}

	private Screens() {
	}
}
