/*
 * Robolectric tests drive the picture grid, preview, finished and settings screens through clicks
 * and the back key, and check which screen each one opens next. Before starting a screen, tests
 * seed the save file with best scores via best or grid sizes via grid, and afterwards they read it
 * back with file. Pictures unlock from best scores: with none stored only "001" is open, and a
 * best at the current grid size unlocks the next number. The opened helper consumes the next
 * started intent, so a second check on the same screen sees only later starts.
 */
package com.drameria.android.puzzle;

import static com.drameria.android.puzzle.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.ff.android.puzzle.vehicle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureGameTest {

	/**
	 * Builds a fresh cell for the position, requires that the lock overlay and a picture alpha
	 * below 255 agree, and returns whether the cell is locked.
	 */
	private static boolean locked(ListAdapter adapter, int position, GridView grid) {
		View cell = adapter.getView(position, null, grid);
		boolean lockShown = cell.findViewById(R.id.gridItemForbiddenImageView).getVisibility() == View.VISIBLE;
		int alpha = ((ImageView) cell.findViewById(R.id.gridItemPicImageView)).getImageAlpha();
		// A cell that shows the lock at full alpha, or is dimmed without the lock, fails here
		// instead of giving a silent answer.
		assertEquals(lockShown, alpha < 255);
		return lockShown;
	}

	@Test
	public void gridLocksThePicturesAfterTheAllowedOne() {
		ActPicsGrid screen = start(ActPicsGrid.class);
		GridView grid = screen.findViewById(R.id.picGridView);
		ListAdapter adapter = grid.getAdapter();
		// There are 45 built-in pictures, numbered "001" to "045".
		assertEquals(45, adapter.getCount());
		assertFalse(locked(adapter, 0, grid));
		assertTrue(locked(adapter, 1, grid));
		// Setup lays out the grid, so its first child must already have a measured, nonzero
		// height.
		assertTrue("pictures get a size", grid.getChildAt(0).findViewById(R.id.gridItemPicImageView).getHeight() > 0);

		// A click on the locked second cell must start no screen at all.
		grid.performItemClick(null, 1, 1);
		assertNull(shadowOf(screen).getNextStartedActivity());
		grid.performItemClick(null, 0, 0);
		// Position 0 opens the preview with the zero-padded number "001" as a string extra.
		assertEquals("001", opened(screen, ActPreview.class).getStringExtra("currentPicSeqNo"));
		// Back from the grid returns to the main screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		opened(screen, ActMain.class);
	}

	@Test
	public void aBestAtTheGridSizeOrLargerUnlocksTheNextPicture() {
		// A best on a 2 x 2 board (4 pieces) does not unlock "002" while the setting is the
		// default 5 x 4 (20 pieces), but a best at 5 x 4 does.
		best("001", 2, 2, 30, 5);
		assertEquals("001", app().getAllowedLastPuzzlePicSeqNo(app().getPropSaveFile()));
		best("001", 5, 4, 30, 5);
		assertEquals("002", app().getAllowedLastPuzzlePicSeqNo(app().getPropSaveFile()));

		GridView grid = start(ActPicsGrid.class).findViewById(R.id.picGridView);
		assertFalse(locked(grid.getAdapter(), 1, grid));
		assertTrue(locked(grid.getAdapter(), 2, grid));
		ActPreview preview = start(ActPreview.class, picture("002"));
		// The preview sets its buttons up through posted work, so the main looper runs for 100 ms
		// before the button is checked.
		idle(100);
		assertTrue(preview.findViewById(R.id.previewBtnPuzzle).isEnabled());
	}

	@Test
	public void previewPuzzlesScoresAndSharesUnlockedPictures() throws Exception {
		// Sharing writes to external storage, so it is mounted first and removed later to test the
		// failure path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		best("001", 5, 4, 90, 30);
		best("001", 3, 3, 45, 12);
		ActPreview preview = start(ActPreview.class, picture("001"));
		idle(100);
		Gallery gallery = preview.findViewById(R.id.previewPicGallery);
		assertEquals(0, gallery.getSelectedItemPosition());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.previewShareBtn).getVisibility());

		preview.findViewById(R.id.previewBtnScores).performClick();
		AlertDialog scores = ShadowAlertDialog.getLatestAlertDialog();
		// Each stored best becomes one line, "P: rows x cols    T: mm:ss    M: moves", so 90 s
		// shows as 01:30 and 45 s as 00:45, with 5 x 4 listed before 3 x 3.
		assertTrue(shadowOf(scores).getMessage().toString().startsWith(
				"P: 5 x 4    T: 01:30    M: 30\nP: 3 x 3    T: 00:45    M: 12\n"));

		preview.findViewById(R.id.previewShareBtn).performClick();
		File shared = new File(Environment.getExternalStorageDirectory(),
				"com.ff.android.puzzle.vehicle/share/" + R.drawable.apic_001 + ".jpg");
		try (FileInputStream in = new FileInputStream(shared)) {
			// 0xFF 0xD8 is the JPEG start-of-image marker, so the file must be a JPEG rather than
			// just exist.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		preview.findViewById(R.id.previewShareBtn).performClick();
		// With storage removed, sharing only shows the NO_SDCARD toast and starts nothing.
		assertEquals(preview.getString(R.string.NO_SDCARD), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(preview).getNextStartedActivity());

		preview.findViewById(R.id.previewBtnPuzzle).performClick();
		assertEquals("001", opened(preview, ActPieces.class).getStringExtra("currentPicSeqNo"));
	}

	@Test
	public void previewOfALockedPictureShowsTheAdInsteadOfPuzzleAndShare() {
		ActPreview preview = start(ActPreview.class, picture("003"));
		idle(100);
		// The gallery selects the picture's number minus one, so "003" lands on position 2.
		assertEquals(2, ((Gallery) preview.findViewById(R.id.previewPicGallery)).getSelectedItemPosition());
		assertFalse(preview.findViewById(R.id.previewBtnPuzzle).isEnabled());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.previewAdView).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.previewShareBtn).getVisibility());

		preview.findViewById(R.id.previewBtnScores).performClick();
		// A picture with no stored best shows the literal "NO SCORE".
		assertEquals("NO SCORE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		preview.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Back from the preview returns to the grid, not to the main screen.
		opened(preview, ActPicsGrid.class);
	}

	/**
	 * Opens the finished screen for one round of 5 x 4 solved in 12 moves and 75 s (shown as
	 * 01:15); the number travels in a bundle as a string.
	 */
	private static ActFinished finished(String picSeqNo) {
		return start(ActFinished.class, new Intent().putExtras(extras("currentPicSeqNo", picSeqNo))
				.putExtra("rows", 5).putExtra("cols", 4).putExtra("moves", 12).putExtra("elapsedTimeSec", 75L));
	}

	@Test
	public void finishedShowsThisRoundAndTheBestThenRetriesOrSetsTheWallpaper() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		best("001", 5, 4, 60, 10);
		ActFinished screen = finished("001");
		assertEquals("5 x 4", text(screen, R.id.finishedPiecesValue));
		assertEquals("Time: 01:15", text(screen, R.id.finishedPlayerTime));
		assertEquals("Moves: 12", text(screen, R.id.finishedPlayerMoves));
		// The stored best of 60 s and 10 moves beats this round, so it is what the best row shows.
		assertEquals("Time: 01:00", text(screen, R.id.finishedBestTime));
		assertEquals("Moves: 10", text(screen, R.id.finishedBestMoves));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.finishedScoresTableLayout).getVisibility());

		screen.findViewById(R.id.finishedBtnWallpaper).performClick();
		assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
		// The wallpaper click must leave a system wallpaper bitmap behind, as well as the
		// "Successfully" toast.
		assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(screen)).getBitmap(
				android.app.WallpaperManager.FLAG_SYSTEM));
		screen.findViewById(R.id.finishedShareBtn).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
		screen.findViewById(R.id.finishedBtnRetry).performClick();
		Intent retry = opened(screen, ActPieces.class);
		assertEquals("001", retry.getStringExtra("currentPicSeqNo"));
		// The default of true makes a missing extra fail, so retry must explicitly send isResume
		// false.
		assertFalse(retry.getBooleanExtra("isResume", true));
	}

	@Test
	public void nextResumesAndGrowsTheGridOnlyAfterTheLastPicture() throws Exception {
		ActFinished screen = finished("001");
		screen.findViewById(R.id.finishedBtnNext).performClick();
		assertTrue(opened(screen, ActPieces.class).getBooleanExtra("isResume", false));
		// Next after "001" resumes play and leaves the column setting at 4.
		assertEquals("4", file(MyApp.SAVE_FILE_NAME).getProperty("setting.cols"));

		screen = finished("045");
		// "045" is the last picture, so next grows the board from 5 x 4 to 5 x 5 and saves it.
		screen.findViewById(R.id.finishedBtnNext).performClick();
		assertTrue(opened(screen, ActPieces.class).getBooleanExtra("isResume", false));
		Properties save = file(MyApp.SAVE_FILE_NAME);
		assertEquals("5", save.getProperty("setting.cols"));
		assertEquals("5", save.getProperty("setting.rows"));
	}

	@Test
	public void settingsSaveRowsColumnsMusicAndSoundOnlyOnSave() throws Exception {
		ActSettings screen = start(ActSettings.class);
		// With nothing saved, the settings screen shows the default 5 x 4.
		assertEquals("5 x 4", text(screen, R.id.piecesValueTextView));
		((SeekBar) screen.findViewById(R.id.rowsSeekBar)).setProgress(7);
		((SeekBar) screen.findViewById(R.id.colsSeekBar)).setProgress(0);
		screen.findViewById(R.id.settingsBtnMusic).performClick();
		screen.findViewById(R.id.settingsBtnSound).performClick();
		// Runs posted view updates before the label and button images are read.
		idle(0);
		// Progress values run two below the count: rows progress 7 gives 9 and cols progress 0
		// gives 2.
		assertEquals("9 x 2", text(screen, R.id.piecesValueTextView));
		assertEquals(R.drawable.btn_music_on, shadowOf(((ImageView) screen.findViewById(R.id.settingsBtnMusic))
				.getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.settingsBack).performClick();
		opened(screen, ActMain.class);
		// Leaving by back discards the changes, so the saved rows stay 5.
		assertEquals("5", file(MyApp.SAVE_FILE_NAME).getProperty("setting.rows"));

		screen = start(ActSettings.class);
		((SeekBar) screen.findViewById(R.id.rowsSeekBar)).setProgress(7);
		((SeekBar) screen.findViewById(R.id.colsSeekBar)).setProgress(0);
		screen.findViewById(R.id.settingsBtnMusic).performClick();
		screen.findViewById(R.id.settingsBtnSound).performClick();
		screen.findViewById(R.id.settingsSave).performClick();
		opened(screen, ActMain.class);
		Properties save = file(MyApp.SAVE_FILE_NAME);
		assertEquals("9", save.getProperty("setting.rows"));
		assertEquals("2", save.getProperty("setting.cols"));
		// After one click on each, music saves as true and sound as false.
		assertEquals("true", save.getProperty("setting.music"));
		assertEquals("false", save.getProperty("setting.sound"));
	}

	@Test
	public void cacheAdapterDimsLockedCellsAndCachesThumbnails() {
		// Its return value is dropped; it is called only for its effect on the app before the
		// adapter is built.
		app().getListPicSeqNo();
		// apic_001 is the last allowed picture here, so the second item added must come out
		// locked.
		CacheAdapter adapter = new CacheAdapter(app(), R.drawable.apic_001);
		adapter.addItem(R.drawable.apic_001, R.drawable.forbidden);
		adapter.addItem(R.drawable.apic_002, R.drawable.forbidden);
		assertEquals(2, adapter.getCount());
		View open = adapter.getView(0, null, null);
		assertEquals(View.INVISIBLE, open.findViewById(R.id.gridItemForbiddenImageView).getVisibility());
		assertEquals(255, ((ImageView) open.findViewById(R.id.gridItemPicImageView)).getImageAlpha());
		View locked = adapter.getView(1, null, null);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.gridItemForbiddenImageView).getVisibility());
		// Locked cells dim the picture to alpha 125 and show the forbidden overlay.
		assertEquals(125, ((ImageView) locked.findViewById(R.id.gridItemPicImageView)).getImageAlpha());
		// Building the first cell writes a JPEG thumbnail named after the resource id into the
		// app's files directory.
		assertTrue(new File(app().getFilesDir(), "thumbnail_" + R.drawable.apic_001 + ".jpg").isFile());
		// Even without a convertView, the same position returns the cached cell view.
		assertSame(open, adapter.getView(0, null, null));
	}
}
