/*
 * Robolectric tests for the own-picture flow. They cover the picture grid and its long-press menu
 * (scores, play, delete, rebuild), the editor fed by a gallery or camera result, the preview, the
 * puzzle and the finished screen. Helpers write gradient JPEGs into the app's custom folders as
 * custom_<key>.chr and thumbnail_<key>.chr, so the screens find them as saved pictures. Those same
 * gradients let the crop test read back which part of the source was kept. Shared starting,
 * waiting and solving come from the statically imported Screens helpers.
 */
package com.drameria.android.puzzle;

import static com.drameria.android.puzzle.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.drameria.android.puzzle.custom.ActCusEditPic;
import com.drameria.android.puzzle.custom.ActCusFinished;
import com.drameria.android.puzzle.custom.ActCusGrid;
import com.drameria.android.puzzle.custom.ActCusPieces;
import com.drameria.android.puzzle.custom.ActCusPreview;
import com.ff.android.puzzle.vehicle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Native graphics makes bitmaps really decode, compress and keep pixels, which the crop and
 * thumbnail checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPictureTest {

	@Before
	public void mount() {
		// Storage is set to mounted before every test because one test switches it to removed
		// partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A picture whose red grows from left to right and green from top to bottom. */
	private static void jpeg(File file, int width, int height) throws Exception {
		// Parent folders are created first, because the custom folders may not exist yet on a
		// fresh run.
		file.getParentFile().mkdirs();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// i % width is the column and i / width the row, so red runs from 0 at the left edge
			// to 255 at the right. For width 320, column 319 gives 255 and column 160 gives 127.
			// Width and height must each be at least 2, or the divisor is zero.
			pixels[i] = Color.rgb(i % width * 255 / (width - 1), i / width * 255 / (height - 1), 0);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 90 is lossy, which is why the colour checks later allow a tolerance
			// of 0.04.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static File picture(String date) {
		// The key between prefix and extension is what the screens pass around as currentPicDate.
		return new File(app().getCustomPictureFolder(), "custom_" + date + ".chr");
	}

	private static File thumbnail(String date) {
		return new File(app().getCustomThumbnailFolder(), "thumbnail_" + date + ".chr");
	}

	/** An own picture as ActCusEditPic leaves it: the picture and its thumbnail. */
	private static void own(String date) throws Exception {
		// The saved picture is 320 by 420, the same size the crop test expects a save to produce;
		// the thumbnail is smaller.
		jpeg(picture(date), 320, 420);
		jpeg(thumbnail(date), 106, 140);
	}

	/**
	 * Calls the grid's long-click listener directly with a null view and the position as id. The
	 * dialog it returns is the item menu that was just shown.
	 */
	private static AlertDialog longPress(ActCusGrid screen, int position) {
		GridView grid = screen.findViewById(R.id.customGridView);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * With an empty folder the hint text shows, and each button opens the editor with "from" set
	 * to its source. Back goes to the main menu.
	 */
	@Test
	public void ownGridWithNoPicturesAsksForSomeFromGalleryOrCamera() {
		ActCusGrid screen = start(ActCusGrid.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.customGridAddPictureText).getVisibility());
		screen.findViewById(R.id.customGridBtnGallery).performClick();
		assertEquals("gallery", opened(screen, ActCusEditPic.class).getStringExtra("from"));
		screen = start(ActCusGrid.class);
		screen.findViewById(R.id.customGridBtnCamera).performClick();
		assertEquals("camera", opened(screen, ActCusEditPic.class).getStringExtra("from"));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		opened(screen, ActMain.class);
	}

	@Test
	public void ownGridOpensPreviewScoresPuzzleAndDeletes() throws Exception {
		// Two saved pictures are made. Clicking position 1 opens the preview of the second key, so
		// the grid lists these keys in ascending order.
		own("20260101100000");
		own("20260102100000");
		ActCusGrid screen = start(ActCusGrid.class);
		GridView grid = screen.findViewById(R.id.customGridView);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.customGridAddPictureText).getVisibility());
		grid.performItemClick(null, 1, 1);
		assertEquals("20260102100000", opened(screen, ActCusPreview.class).getStringExtra("currentPicDate"));

		// Menu item 0 shows the scores, and with none stored the message is "NO SCORE". Item 1
		// starts a fresh puzzle with isResume false.
		shadowOf(longPress(screen, 0)).clickOnItem(0);
		assertEquals("NO SCORE", message());
		shadowOf(longPress(screen, 0)).clickOnItem(1);
		Intent puzzle = opened(screen, ActCusPieces.class);
		assertEquals("20260101100000", puzzle.getStringExtra("currentPicDate"));
		assertFalse(puzzle.getBooleanExtra("isResume", true));

		// Item 2 asks first; only after the positive button are both files gone and the grid
		// shortened to one entry.
		shadowOf(longPress(screen, 0)).clickOnItem(2);
		assertEquals(screen.getString(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_MSG), message());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(picture("20260101100000").exists());
		assertFalse(thumbnail("20260101100000").exists());
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void rebuildMakesMissingThumbnailsAndDropsBrokenFiles() throws Exception {
		own("20260101100000");
		jpeg(picture("20260102100000"), 320, 420);
		picture("20260103100000").createNewFile();
		jpeg(thumbnail("20260104100000"), 106, 140);
		ActCusGrid screen = start(ActCusGrid.class);
		shadowOf(longPress(screen, 0)).clickOnItem(3);
		View progress = screen.findViewById(R.id.customGridProgressBar);
		waitUntil(() -> progress.getVisibility() == View.GONE);

		assertNotNull(BitmapFactory.decodeFile(thumbnail("20260102100000").getPath()));
		assertFalse(picture("20260103100000").exists());
		assertFalse(thumbnail("20260104100000").exists());
		assertEquals(2, ((GridView) screen.findViewById(R.id.customGridView)).getAdapter().getCount());
	}

	/**
	 * The arguments are x,y pairs, one per pointer, with pointer ids 0 to n-1. With
	 * ACTION_POINTER_2_DOWN and _UP the action itself encodes pointer index 1.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Starts the editor, which immediately asks for a picture. The same intent appears in both the
	 * for-result and plain started queues.
	 */
	private static ActCusEditPic pick(String from, int result, Uri picked) throws Exception {
		ActCusEditPic screen = start(ActCusEditPic.class, new Intent().putExtras(extras("from", from)));
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertSame(asked, shadowOf(screen).getNextStartedActivity());
		if (from.equals("gallery")) {
			assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
			assertEquals("image/*", asked.getType());
		} else {
			// A camera result carries no data, so the source photo is copied to the EXTRA_OUTPUT
			// file the editor named. The result is then delivered with a null intent, just as a
			// camera does.
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			// the camera writes the photo where it is asked to, and its result carries no data
			Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Files.copy(new File(picked.getPath()).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			picked = null;
		}
		shadowOf(screen).receiveResult(asked, result, picked == null ? null : new Intent().setData(picked));
		idle(100);
		return screen;
	}

	@Test
	public void pickedPictureIsCroppedToTheScreenAndSavedWithItsThumbnail() throws Exception {
		// A tall gallery picture and a wide camera picture, each dragged to its own spot, cover
		// both fitting cases.
		crop("gallery", 360, 640, 300, 105);
		crop("camera", 800, 600, 60, 300);
	}

	/**
	 * Picks the picture, pinches the frame, drags it and saves: the frame stays put and on the
	 * drawn picture, and the saved picture shows the part of the source under the frame.
	 */
	private static void crop(String from, int width, int height, int dragX, int dragY) throws Exception {
		File photo = new File(app().getCacheDir(), "photo.jpg");
		jpeg(photo, width, height);
		ActCusEditPic screen = pick(from, Activity.RESULT_OK, Uri.fromFile(photo));
		assertNotNull(((ImageView) screen.findViewById(R.id.editPicPicImgView)).getDrawable());
		View frame = screen.findViewById(R.id.editPicMyRectView);
		// The frame's aspect must match the ratio MyApp gives for 320 by 470, within 0.02.
		float screenRatio = app().getRatioWidthHeight(320, 470);
		assertEquals(screenRatio, (float) frame.getWidth() / frame.getHeight(), 0.02);

		// Pinch: the second finger goes from 45,45 to 65,65, so the two fingers' distance grows
		// from about 56.6 to 84.9. Then a one-finger touch drags the frame.
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 5, 5, 45, 45));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 5, 65, 65));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 5, 5, 65, 65));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, dragX, dragY));
		Rect placed = new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom());
		// A product that is not zero means the drag moved the frame away from both the left and
		// the top edge.
		assertNotEquals(0, placed.left * placed.top);
		// A fresh layout pass must leave the frame where the drag put it. This relies on
		// MyRectView.layout keeping its place in the margins.
		frame.requestLayout();
		idle(100);
		assertEquals("the frame stays where it was left", placed,
				new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));
		// the picture is drawn fitted into the 320x420 above the button bar, at the top left
		float scale = Math.min(320f / width, 420f / height);
		RectF drawn = new RectF(0, 0, width * scale, height * scale);
		assertTrue(placed + " on " + drawn, drawn.contains(new RectF(placed)));

		screen.findViewById(R.id.customEditPicSaveBtn).performClick();
		opened(screen, ActCusGrid.class);
		File[] saved = new File(app().getCustomPictureFolder()).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("custom_\\d{14}\\.chr"));
		Bitmap cut = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(320, cut.getWidth());
		assertEquals(470 - 50, cut.getHeight());
		// Samples the four corners and the centre of the saved cut. Because the source is drawn at
		// the top left, the frame's position over the drawn size equals its position as a fraction
		// of the source. That fraction must be the gradient's red on x and green on y.
		for (float[] at : new float[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0.5f, 0.5f}}) {
			int pixel = cut.getPixel((int) (at[0] * 319), (int) (at[1] * 419));
			float x = (placed.left + at[0] * placed.width()) / drawn.width();
			float y = (placed.top + at[1] * placed.height()) / drawn.height();
			assertEquals("red at " + at[0] + "," + at[1], x, Color.red(pixel) / 255f, 0.04);
			assertEquals("green at " + at[0] + "," + at[1], y, Color.green(pixel) / 255f, 0.04);
		}
		assertNotNull(BitmapFactory.decodeFile(
				thumbnail(saved[0].getName().replace("custom_", "").replace(".chr", "")).getPath()));
		// Deleting the save leaves the folder empty, so the second crop call again finds exactly
		// one file.
		saved[0].delete();
	}

	@Test
	public void pinchResizesTheFrameAndAnotherTwoFingerTouchKeepsIt() throws Exception {
		File photo = new File(app().getCacheDir(), "photo.jpg");
		jpeg(photo, 600, 1200);
		ActCusEditPic screen = pick("camera", Activity.RESULT_OK, Uri.fromFile(photo));
		View frame = screen.findViewById(R.id.editPicMyRectView);
		int before = frame.getWidth();
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 10, 10, 40, 40));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 60, 60));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 10, 10, 60, 60));
		int pinched = frame.getWidth();
		assertTrue(pinched > before);
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 10, 10, 60, 60));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 10, 10, 60, 60));
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 20));
		assertEquals("the frame keeps its pinched size", pinched, frame.getWidth());
	}

	@Test
	public void cancelOrNoStorageReturnsToTheGridWithNothingSaved() throws Exception {
		// A cancelled pick and the editor's cancel button both go back to the grid. With storage
		// removed, Save shows NO_SDCARD, returns to the grid and creates no app folder on external
		// storage.
		opened(pick("gallery", Activity.RESULT_CANCELED, null), ActCusGrid.class);

		File photo = new File(app().getCacheDir(), "photo.jpg");
		jpeg(photo, 600, 1200);
		ActCusEditPic screen = pick("gallery", Activity.RESULT_OK, Uri.fromFile(photo));
		screen.findViewById(R.id.customEditPicCancelBtn).performClick();
		opened(screen, ActCusGrid.class);

		screen = pick("gallery", Activity.RESULT_OK, Uri.fromFile(photo));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.customEditPicSaveBtn).performClick();
		assertEquals(screen.getString(R.string.NO_SDCARD), ShadowToast.getTextOfLatestToast());
		opened(screen, ActCusGrid.class);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "com.ff.android.puzzle.vehicle").exists());
	}

	/**
	 * Best scores for own pictures are keyed by picture key, rows and cols in the custom
	 * properties file, and are saved through MyApp.
	 */
	private static void customBest(String date, int rows, int cols, long time, int moves) {
		Properties custom = app().getCustomPropFile();
		custom.put("bestscore.time." + date + "." + rows + "." + cols, String.valueOf(time));
		custom.put("bestscore.moves." + date + "." + rows + "." + cols, String.valueOf(moves));
		app().saveCustomPropFile(custom);
	}

	@Test
	public void ownPreviewOpensAtThePictureWithScoresAndPuzzle() throws Exception {
		own("20260101100000");
		own("20260102100000");
		customBest("20260102100000", 5, 4, 61, 25);
		ActCusPreview screen = start(ActCusPreview.class, new Intent().putExtras(extras("currentPicDate", "20260102100000")));
		idle(100);
		assertEquals(1, ((Gallery) screen.findViewById(R.id.previewPicGallery)).getSelectedItemPosition());
		assertEquals(View.GONE, screen.findViewById(R.id.previewShareBtn).getVisibility());
		screen.findViewById(R.id.previewBtnScores).performClick();
		assertTrue(message().startsWith("P: 5 x 4    T: 01:01    M: 25\n"));
		screen.findViewById(R.id.previewBtnPuzzle).performClick();
		assertEquals("20260102100000", opened(screen, ActCusPieces.class).getStringExtra("currentPicDate"));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		opened(screen, ActCusGrid.class);
	}

	@Test
	public void solvingAnOwnPictureStoresItsBestInTheCustomFile() throws Exception {
		own("20260101100000");
		own("20260102100000");
		grid(2, 2);
		ActCusPieces screen = start(ActCusPieces.class,
				new Intent().putExtras(extras("currentPicDate", "20260102100000")).putExtra("isResume", false));
		assertEquals("Level 2/2", screen.levelTextView.getText().toString());
		solve(screen.arrRandomPieces, screen.arrSeqPieces, screen.relativeLayoutBlocks);
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent finished = opened(screen, ActCusFinished.class);
		assertEquals("20260102100000", finished.getStringExtra("currentPicDate"));
		Properties custom = file(MyApp.CUSTOM_PROPFILE_NAME);
		assertEquals(String.valueOf(finished.getIntExtra("moves", -1)), custom.getProperty("bestscore.moves.20260102100000.2.2"));
		assertEquals(String.valueOf(finished.getLongExtra("elapsedTimeSec", -1)), custom.getProperty("bestscore.time.20260102100000.2.2"));
		assertNull(file(MyApp.SAVE_FILE_NAME).getProperty("bestscore.moves.20260102100000.2.2"));
	}

	@Test
	public void aSwapDuringAHintSlideOnAnOwnPictureKeepsEachPieceOnce() throws Exception {
		own("20260101100000");
		ActCusPieces screen = start(ActCusPieces.class, new Intent().putExtras(extras("currentPicDate", "20260101100000")));
		swapDuringHint(screen, screen.arrRandomPieces, screen.arrSeqPieces, screen.relativeLayoutBlocks, screen.movesTextView);
	}

	/**
	 * Opens the finished screen for a 5 by 4 solve in 12 moves and 75 s.
	 */
	private static ActCusFinished finished(String date) {
		return start(ActCusFinished.class, new Intent().putExtras(extras("currentPicDate", date))
				.putExtra("rows", 5).putExtra("cols", 4).putExtra("moves", 12).putExtra("elapsedTimeSec", 75L));
	}

	@Test
	public void ownFinishedShowsTheStoredBestAndRetriesOrPlaysTheNext() throws Exception {
		own("20260101100000");
		own("20260102100000");
		customBest("20260101100000", 5, 4, 60, 10);
		ActCusFinished screen = finished("20260101100000");
		assertEquals("Time: 01:15", text(screen, R.id.finishedPlayerTime));
		assertEquals("Time: 01:00", text(screen, R.id.finishedBestTime));
		assertEquals("Moves: 10", text(screen, R.id.finishedBestMoves));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.finishedBtnWallpaper).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.finishedShareBtn).getVisibility());
		screen.findViewById(R.id.finishedBtnRetry).performClick();
		assertEquals("20260101100000", opened(screen, ActCusPieces.class).getStringExtra("currentPicDate"));
		screen.findViewById(R.id.finishedBtnNext).performClick();
		assertEquals("20260102100000", opened(screen, ActCusPieces.class).getStringExtra("currentPicDate"));
		assertEquals("4", file(MyApp.SAVE_FILE_NAME).getProperty("setting.cols"));

		screen = finished("20260102100000");
		screen.findViewById(R.id.finishedBtnNext).performClick();
		assertEquals("20260101100000", opened(screen, ActCusPieces.class).getStringExtra("currentPicDate"));
		assertEquals("5", file(MyApp.SAVE_FILE_NAME).getProperty("setting.cols"));
	}
}
