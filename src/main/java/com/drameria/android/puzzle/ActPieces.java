/*
 * Runs one jigsaw round: a picture is cut into a rows-by-columns grid of pieces, shuffled, and
 * solved by dragging one piece onto another to swap them. loadFile reads settings and any saved
 * round from the app's properties. It builds arrSeqPieces in solved order and arrRandomPieces in
 * board order, and setBlocks2RelativeLayout lays out the board from arrRandomPieces alone, so
 * every swap updates that array and then rebuilds the layout. Each piece id encodes its home row
 * and column, which is how hints, saving, restoring and the finish check find pieces. Timer ticks
 * and short worker threads reach the screen by posting messages to mHandler. onPause stops the
 * timer and music and writes the round back, including best scores once the puzzle is solved.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ff.android.puzzle.vehicle.R;
import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every piece and the preview image use this activity as their touch listener, so a single onTouch
 * drives all dragging; onError releases whatever player it is given.
 */
public class ActPieces extends Activity implements View.OnTouchListener,
		MediaPlayer.OnErrorListener {
	/**
	 * Message codes for mHandler; the timer and worker threads send them so that the board, text
	 * and menu changes they name run on the main thread that built the handler.
	 */
	private static final int HANDLER_MSG_SET_BLOCKS_RANDOM = 1;
	private static final int HANDLER_MSG_SET_TIME_TEXT = 2;
	private static final int HANDLER_MSG_SET_MOVES_TEXT = 3;

	private static final int HANDLER_MSG_OPTIONS_MENU_OPEN = 4;
	private static final int HANDLER_MSG_OPTIONS_MENU_CLOSE = 5;
	private MediaPlayer mediaPlayerMusic;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private AudioManager audioManager;
	private int streamVolume;

	public static final String TAG = ActPieces.class.getName();
	/**
	 * Grid size of the current round, taken from settings or from the saved round; ids carry row
	 * and column as two digits each, so both must stay below 100.
	 */
	private int rows;
	private int cols;
	/**
	 * Picture sequence number as a string; loadFile also parses it as an integer to cap it at the
	 * allowed last picture.
	 */
	private String currentPicSeqNo;
	/**
	 * Seconds played, advanced once a second by ElapsedTimeTimerTask and capped at 86399.
	 */
	public long elapsedTimeSec;
	/**
	 * Completed swaps, counted for drags and hints alike by AddMovesThread.
	 */
	public int moves;

	private MyApp jigsawApp;
	private Properties propSaveFile;
	public TextView levelTextView;
	public TextView movesTextView;
	public TextView timeTextView;
	public Timer elapsedTimer;
	/**
	 * Pieces in solved order: arrSeqPieces[r][c] is the piece whose home cell is (r, c); it is
	 * built once per load and never reordered.
	 */
	public MyPuzzleImageView[][] arrSeqPieces;
	/**
	 * The same piece objects in the order shown on the board; swaps exchange two entries here, and
	 * the finish check tests this array.
	 */
	public MyPuzzleImageView[][] arrRandomPieces;

	public RelativeLayout relativeLayoutBlocks;
	public RelativeLayout relativeLayoutBlocksRoot;

	/**
	 * Whole picture: loadFile cuts the pieces from its bitmap, and startFullImageAnimation
	 * overlays it on the board as a preview.
	 */
	public MyPuzzleImageView fullImageView;

	private Animation fullImageAnimation;
	private Animation blockHintAnimation;

	/**
	 * Remaining preview and hint uses, shown in the menu titles and saved with an unfinished
	 * round.
	 */
	private int menuViewTimes;
	private int menuHintTimes;

	/**
	 * Touch position on screen (raw) and inside the touched piece at ACTION_DOWN; their difference
	 * places the piece's top-left corner while dragging.
	 */
	private float rawX;
	private float rawY;
	private float x;
	private float y;

	/**
	 * Bounds of the dragged piece at ACTION_DOWN; the piece returns here if it is not dropped on
	 * another piece, and the swapped partner moves here if it is.
	 */
	private int srcLeft;
	private int srcTop;
	private int srcRight;
	private int srcBottom;

	/**
	 * Dragged piece bounds for the current ACTION_MOVE, already clamped inside
	 * relativeLayoutBlocks.
	 */
	private float newLeft;
	private float newTop;
	private float newRight;
	private float newBottom;

	/**
	 * True from the first ACTION_MOVE until ACTION_UP; while it is true the timer still counts but
	 * leaves the time text alone.
	 */
	private boolean blnBlockMoving;

	/**
	 * Formats row and column as two digits once initParameters applies the pattern; piece ids are
	 * built and matched with it.
	 */
	DecimalFormat df;

	/**
	 * isResume selects the saved round in loadFile; isFinished stops touches and hints once
	 * solved; isAutoShowMenu lets only the first automatic preview flash the options menu.
	 */
	private boolean isResume;
	private boolean isFinished;
	private boolean isAutoShowMenu;

	private boolean musicOn;
	private boolean soundOn;
	private LinearLayout topLinearLayout;

	/**
	 * onCreate replaces this with the handler that dispatches the HANDLER_MSG codes.
	 */
	private Handler mHandler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.musicOn = false;
		this.soundOn = false;
		this.mediaPlayerMusic = new MediaPlayer();
		this.isAutoShowMenu = false;
		// The layout must be set before any findViewById below, or those lookups find nothing.
		this.setContentView(R.layout.pieces);
		this.df = new DecimalFormat();
		this.blnBlockMoving = false;
		this.isFinished = false;
		this.jigsawApp = (MyApp) this.getApplicationContext();
		// Must exist before initParameters, because loadFile sets its image and initArrSeqBlocks
		// cuts pieces from its bitmap.
		this.fullImageView = new MyPuzzleImageView(this);
		Log.d(TAG, "================onCreate================");
		Bundle bundle = this.getIntent().getExtras();
		// The extras bundle is read without a null check, so callers must start this activity with
		// extras; a fresh start also supplies currentPicSeqNo, while a resume lets loadFile pick
		// it from the saved round.
		this.isResume = bundle.getBoolean("isResume");
		if (!this.isResume) {
			this.currentPicSeqNo = bundle.getString("currentPicSeqNo");
		}
		this.topLinearLayout = (LinearLayout) this
				.findViewById(R.id.piecesTopLinearLayout);
		this.relativeLayoutBlocks = (RelativeLayout) this
				.findViewById(R.id.relativeLayoutPieces);
		this.relativeLayoutBlocksRoot = (RelativeLayout) this
				.findViewById(R.id.relativeLayoutPiecesRoot);
		this.levelTextView = (TextView) this.findViewById(R.id.levelTextView);
		this.movesTextView = (TextView) this.findViewById(R.id.movesTextView);
		this.timeTextView = (TextView) this.findViewById(R.id.timeTextView);

		AdView adViewInRelativeLayoutPiecesRoot = (AdView) this
				.findViewById(R.id.adViewPieces);

		// Loads rows, cols, time, moves and both piece arrays; the texts and the board below
		// depend on all of them.
		this.initParameters();
		this.timeTextView.setText(getResources().getString(R.string.time_text)
				+ " " + MyApp.formatElapsedTimeSec2String(this.elapsedTimeSec));
		this.movesTextView.setText(getResources().getString(R.string.moves_text)
				+ " " + this.moves);
		// Level is the picture's 1-based position in the app's list, e.g. index 2 of 10 shows
		// 3/10.
		this.levelTextView
				.setText(getResources().getString(R.string.level_text)
						+ " "
						+ (this.jigsawApp.getListPicSeqNo().indexOf(
								this.currentPicSeqNo) + 1) + "/"
						+ this.jigsawApp.getListPicSeqNo().size());
		// Adds the shuffled or restored pieces to the board.
		this.setBlocks2RelativeLayout();
		if (this.elapsedTimeSec <= 0 && this.moves <= 0) {
			// 完全初始状态，才播放原始图动画
			this.startFullImageAnimation();
			// Only this automatic preview sets the flag, so previews opened later from the menu do
			// not flash the menu.
			this.isAutoShowMenu = true;
		}
		
		// Runs on the main thread, so the layout rebuilds, text updates and menu calls sent from
		// other threads happen here.
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Sent after each swap: rebuild the board from arrRandomPieces, then play the swap
				// sound.
				case HANDLER_MSG_SET_BLOCKS_RANDOM:
					setBlocks2RelativeLayout();
					startSound();
					break;
				case HANDLER_MSG_OPTIONS_MENU_OPEN:
					openOptionsMenu();
					break;
				case HANDLER_MSG_OPTIONS_MENU_CLOSE:
					closeOptionsMenu();
					break;
				case HANDLER_MSG_SET_TIME_TEXT:
					String strTime = MyApp.formatElapsedTimeSec2String(elapsedTimeSec);
					timeTextView.setText(getResources().getString(
							R.string.time_text)
							+ " " + strTime);
					break;
				case HANDLER_MSG_SET_MOVES_TEXT:
					movesTextView.setText(getResources().getString(
							R.string.moves_text)
							+ " " + moves);
					break;

				default:
					break;
				}
			}
		};

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mMenuInflater = this.getMenuInflater();
		mMenuInflater.inflate(R.menu.blocksmenu, menu);
		return true;
	}

	/**
	 * Menu titles show the item text followed by the remaining count in parentheses, refreshed
	 * each time the menu opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.menuView);
		menuItem.setTitle(getResources().getString(
				R.string.blocks_menu_view_text)
				+ "(" + this.menuViewTimes + ")");

		menuItem = menu.findItem(R.id.menuHint);
		menuItem.setTitle(getResources().getString(
				R.string.blocks_menu_hint_text)
				+ "(" + this.menuHintTimes + ")");

		return true;
	}

	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}

	/**
	 * Handles the preview (menuView) and hint (menuHint) items; each spends one use only when it
	 * actually starts its animation.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menuView:
			// A preview may not start while a hint slide is running, since the overlay would cover
			// the moving piece.
			if (this.menuViewTimes > 0
					&& (this.blockHintAnimation == null || this.blockHintAnimation
							.hasEnded())) {
				// The count drops only if an animation was really started; startFullImageAnimation
				// returns false while one is still fading.
				boolean blnAnimation = this.startFullImageAnimation();
				if (blnAnimation) {
					this.menuViewTimes--;
				}
			}
			break;
		case R.id.menuHint:
			// A hint needs uses left, an unsolved board, and no preview or other hint running.
			if (this.menuHintTimes > 0
					&& !this.isFinished
					&& (this.fullImageAnimation == null || this.fullImageAnimation
							.hasEnded())
					&& (this.blockHintAnimation == null || this.blockHintAnimation
							.hasEnded())) {
				// Scans the board in row-major order for the first cell holding a piece that does
				// not belong there.
				for (int i = 0; i < this.arrRandomPieces.length; i++) {
					for (int j = 0; j < this.arrRandomPieces[i].length; j++) {
						// Expected id of cell (i, j): BASE_BLOCK_ID followed by two-digit row and
						// column, e.g. suffix 0102 for row 1, column 2.
						int arrIndex = Integer.parseInt(MyApp.BASE_BLOCK_ID
								+ this.df.format(i) + this.df.format(j));
						// Removing BASE_BLOCK_ID from the misplaced piece's id leaves its home
						// cell: the first two digits are the row, the next two the column.
						if (arrIndex != this.arrRandomPieces[i][j].getId()) {
							// 获取在arrSequenceBlocks与arrRandomBlocks相同索引位置的Image
							MyPuzzleImageView randomBlock = this.arrRandomPieces[i][j];
							// 获取需要调换位置Image的ArrayIndex
							int intImageBlockBArrayIndexX = Integer
									.parseInt(String.valueOf(
											this.arrRandomPieces[i][j].getId())
											.replace(MyApp.BASE_BLOCK_ID, "")
											.substring(2, 4));
							int intImageBlockBArrayIndexY = Integer
									.parseInt(String.valueOf(
											this.arrRandomPieces[i][j].getId())
											.replace(MyApp.BASE_BLOCK_ID, "")
											.substring(0, 2));
							// The piece now sitting in the misplaced piece's home cell; swapping
							// the two puts the misplaced piece home.
							MyPuzzleImageView randomBlock2 = this.arrRandomPieces[intImageBlockBArrayIndexY][intImageBlockBArrayIndexX];
							// Offset from the misplaced piece to that home cell, e.g. lefts 320
							// and 0 give a move of -320 pixels in x.
							float animationMoveX = -(randomBlock.getLeft() - randomBlock2.getLeft());
							float animationMoveY = -(randomBlock.getTop() - randomBlock2.getTop());
							this.blockHintAnimation = new TranslateAnimation(
									0, animationMoveX,
									0, animationMoveY);
							this.blockHintAnimation.setDuration(3000);
							// Brought to the front so the sliding piece is drawn over the pieces
							// it crosses.
							randomBlock.bringToFront();
							randomBlock.startAnimation(this.blockHintAnimation);
							this.blockHintAnimation
									.setAnimationListener(new HintAnimationListener(
											randomBlock, i, j, randomBlock2,
											intImageBlockBArrayIndexY,
											intImageBlockBArrayIndexX));
							// One hint fixes one piece; returning here ends the scan after the
							// first misplaced cell.
							this.menuHintTimes--;
							return true;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The two-digit pattern must be applied before loadFile, because building and decoding ids
	 * there depends on df.
	 */
	public void initParameters() {
		this.df.applyPattern("00");
		this.loadFile();
	}

	/**
	 * Piece size is the bitmap size divided by the grid using integer division, e.g. 480x640 with
	 * 3 columns and 4 rows gives 160x160 pieces; leftover pixels at the right and bottom are
	 * dropped.
	 */
	public MyPuzzleImageView[][] initArrSeqBlocks() {
		int blockWidth = this.fullImageView.getBitmapWidth() / this.cols;
		int blockHeight = this.fullImageView.getBitmapHeight() / this.rows;

		MyPuzzleImageView[][] arrPieces = new MyPuzzleImageView[this.rows][this.cols];

		MyPuzzleImageView imageView;
		Bitmap hintBitmap;
		for (int i = 0; i < arrPieces.length; i++) {
			for (int j = 0; j < arrPieces[i].length; j++) {
				imageView = new MyPuzzleImageView(this);
				// The id records the piece's home cell, which later decides hints, saving,
				// restoring and the finish check.
				imageView.setId(Integer.parseInt(MyApp.BASE_BLOCK_ID + this.df.format(i)
						+ this.df.format(j)));
				hintBitmap = Bitmap.createBitmap(this.fullImageView.getBitmap(),
						j * blockWidth, i * blockHeight, blockWidth,
						blockHeight);
				imageView.setImageBitmap(hintBitmap);
				imageView.setOnTouchListener(this);
				arrPieces[i][j] = imageView;
			}
		}
		return arrPieces;
	}

	/**
	 * Drag handling: ACTION_DOWN records the start bounds, ACTION_MOVE moves the piece under the
	 * finger, and ACTION_UP snaps it onto another piece or sends it back. Every event is consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Once the puzzle is solved, touches are swallowed so the board can no longer change.
		if (this.isFinished) {
			return true;
		}
		// Piece ids rise in row-major order, so a view whose id lies between the first and last
		// piece's ids is a piece; any other view, such as the preview overlay, is consumed with no
		// effect.
		if (v.getId() >= this.arrSeqPieces[0][0].getId()
				&& v.getId() <= this.arrSeqPieces[this.arrSeqPieces.length - 1][this.arrSeqPieces[0].length - 1]
						.getId()) {
			this.rawX = event.getRawX();
			this.rawY = event.getRawY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				Log.d(TAG, "********ACTION_DOWN********");
				this.x = event.getX();
				this.y = event.getY();
				this.srcLeft = v.getLeft();
				this.srcTop = v.getTop();
				this.srcRight = v.getRight();
				this.srcBottom = v.getBottom();
				
				// Besides drawing the piece on top, this moves it last in the child order, so
				// setMovedBlock2Target checks the other pieces before reaching the dragged one,
				// which always matches itself.
				v.bringToFront();
				
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				this.blnBlockMoving = true;
				Log.d(TAG, "********ACTION_MOVE********");
				// Screen x minus the finger's offset inside the piece minus the board's left gives
				// the new left, e.g. 300 - 20 - 10 = 270.
				this.newLeft = rawX - x - this.relativeLayoutBlocks.getLeft();
				this.newTop = rawY - y - this.relativeLayoutBlocks.getTop();
				this.newRight = this.newLeft + v.getWidth();
				this.newBottom = this.newTop + v.getHeight();
				// Keeps the piece inside the board: with a 480-pixel board and a 160-pixel piece,
				// a left of 470 gives right 630, so right becomes 480 and left 320.
				if (this.newLeft < 0) {
					this.newLeft = 0;
					this.newRight = this.newLeft + v.getWidth();
				} else if (this.newRight > this.relativeLayoutBlocks.getWidth()) {
					this.newRight = this.relativeLayoutBlocks.getWidth();
					this.newLeft = this.newRight - v.getWidth();
				}
				if (this.newTop < 0) {
					this.newTop = 0;
					this.newBottom = this.newTop + v.getHeight();
				} else if (this.newBottom > this.relativeLayoutBlocks
						.getHeight()) {
					this.newBottom = this.relativeLayoutBlocks.getHeight();
					this.newTop = this.newBottom - v.getHeight();
				}

				v.layout((int) this.newLeft, (int) this.newTop,
						(int) this.newRight, (int) this.newBottom);

				break;
			}
			case MotionEvent.ACTION_UP: {
				Log.d(TAG, "********ACTION_UP********");
				// Dropping may complete the board; the result also blocks later touches.
				this.isFinished = this.setMovedBlock2Target(v);
				this.blnBlockMoving = false;
				
				if (this.isFinished) {
					// The finish screen opens from a separate thread after a one-second pause so
					// the last swap stays visible.
					new OpenFinishWindow().start();
				}
				break;
			}
			default: {
				break;
			}
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns whether the drop solved the puzzle. A drop counts when some piece's right and bottom
	 * edges are each within half a piece of the dragged piece's edges; the first such child in
	 * child order wins.
	 */
	public boolean setMovedBlock2Target(View v) {
		MyPuzzleImageView tempView;
		float rateWidth;
		float rateHeight;
		boolean blnMoved = false;
		boolean isOrderedBlocks = false;
		Log.d(TAG, "this.relativeLayoutBlocks.getChildCount()========"
				+ this.relativeLayoutBlocks.getChildCount());
		// 看拖动到哪一个Image上
		for (int i = 0; i < this.relativeLayoutBlocks.getChildCount(); i++) {
			tempView = (MyPuzzleImageView) this.relativeLayoutBlocks
					.getChildAt(i);

			// 看是否拖动到适合目标位置
			rateWidth = (float) Math.abs(tempView.getRight() - v.getRight())
					/ v.getWidth();
			// Example: width 160, target right 320, dragged right 250 gives 70/160 = 0.44, which
			// is within 0.5.
			if (rateWidth <= 0.5) {
				rateHeight = (float) Math.abs(tempView.getBottom()
						- v.getBottom())
						/ v.getHeight();
				if (rateHeight <= 0.5) {
					// Matching the dragged piece itself ends the loop with no swap, and the piece
					// then returns to its start.
					if (v.getId() != tempView.getId()) {
						blnMoved = true;
						// The dragged piece takes the target's bounds and the target takes the
						// dragged piece's start bounds, so the swap shows at once.
						v.layout(tempView.getLeft(), tempView.getTop(),
								tempView.getRight(), tempView.getBottom());
						tempView.layout(this.srcLeft, this.srcTop, this.srcRight,
								this.srcBottom);
						// The rebuild is queued to the main thread, which is busy with this touch,
						// so it runs after the array swap below and lays out the new order.
						new SetRandomBlocksArray2Layout().start();
						// 重新排序乱序Image[][]
						isOrderedBlocks = this.sortArrRandomBlocksAfterMoved(v,
								tempView);
					}
					break;
				}
			}
		}
		if (blnMoved) {
			new AddMovesThread().start();
		} else {
			// No target found: the piece goes back to where the drag began.
			v.layout(this.srcLeft, this.srcTop, this.srcRight, this.srcBottom);
		}
		return isOrderedBlocks;
	}

	/**
	 * Finds both views' cells in arrRandomPieces by id, exchanges them, and reports whether the
	 * board is now solved.
	 */
	public boolean sortArrRandomBlocksAfterMoved(View v1, View v2) {
		int intMyPuzzleImageViewArrayIndexRow1 = 0;
		int intMyPuzzleImageViewArrayIndexCol1 = 0;
		int intMyPuzzleImageViewArrayIndexRow2 = 0;
		int intMyPuzzleImageViewArrayIndexCol2 = 0;
		boolean matchedv1 = false;
		boolean matchedv2 = false;
		for (int i = 0; i < this.arrRandomPieces.length; i++) {
			for (int j = 0; j < this.arrRandomPieces[i].length; j++) {
				if (this.arrRandomPieces[i][j].getId() == v2.getId()) {
					intMyPuzzleImageViewArrayIndexRow2 = i;
					intMyPuzzleImageViewArrayIndexCol2 = j;
					matchedv2 = true;
				} else if (this.arrRandomPieces[i][j].getId() == v1.getId()) {
					intMyPuzzleImageViewArrayIndexRow1 = i;
					intMyPuzzleImageViewArrayIndexCol1 = j;
					matchedv1 = true;
				}
				if (matchedv1 && matchedv2) {
					break;
				}
			}
		}

		// 变换两个View在乱序数组中的位置
		this.arrRandomPieces[intMyPuzzleImageViewArrayIndexRow1][intMyPuzzleImageViewArrayIndexCol1] = (MyPuzzleImageView) v2;
		this.arrRandomPieces[intMyPuzzleImageViewArrayIndexRow2][intMyPuzzleImageViewArrayIndexCol2] = (MyPuzzleImageView) v1;

		return this.checkPuzzleIsFinshed();
	}

	/**
	 * Solved when piece ids never decrease in row-major order. The ids are distinct, and two-digit
	 * row and column fields make numeric order equal to cell order, so this holds only when every
	 * piece is home.
	 */
	private boolean checkPuzzleIsFinshed() {
		boolean result = false;
		int lastViewId = 0;
		for (int i = 0; i < this.arrRandomPieces.length; i++) {
			for (int j = 0; j < this.arrRandomPieces[i].length; j++) {
				if (lastViewId > this.arrRandomPieces[i][j].getId()) {
					return result;
				}
				lastViewId = this.arrRandomPieces[i][j].getId();
			}
		}
		// Solving stops the clock, so the finish screen and the saved best score see the final
		// time.
		this.startTimer(false);
		return true;
	}

	/**
	 * Clears the board and re-adds every piece in arrRandomPieces order; each piece's position
	 * comes only from its array cell.
	 */
	public void setBlocks2RelativeLayout() {
		if (this.relativeLayoutBlocks != null) {
			// Removing first lets the same piece views be added again, because a view that already
			// has a parent cannot be added.
			this.relativeLayoutBlocks.removeAllViewsInLayout();
		}
		this.relativeLayoutBlocks = null;
		this.relativeLayoutBlocks = (RelativeLayout) this
				.findViewById(R.id.relativeLayoutPieces);

		RelativeLayout.LayoutParams layoutParams;
		for (int i = 0; i < this.arrRandomPieces.length; i++) {
			for (int j = 0; j < this.arrRandomPieces[i].length; j++) {
				layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The top row aligns to the parent's top, each piece sits right of its left
				// neighbour, and each lower row sits below the piece above in the same column.
				if (i == 0) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					if (j > 0) {
						layoutParams.addRule(RelativeLayout.RIGHT_OF,
								this.arrRandomPieces[i][j - 1].getId());
					}
				} else if (i > 0) {
					layoutParams.addRule(RelativeLayout.BELOW,
							this.arrRandomPieces[i - 1][j].getId());
					if (j > 0) {
						layoutParams.addRule(RelativeLayout.RIGHT_OF,
								this.arrRandomPieces[i][j - 1].getId());
					}
				}
				this.relativeLayoutBlocks.addView(
						this.arrRandomPieces[i][j], layoutParams);
			}
		}
	}

	/**
	 * Picks the grid, picture, sound setup, hint and preview counts, and piece order from the
	 * properties store, then builds both piece arrays.
	 */
	public void loadFile() {
		DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
		this.propSaveFile = jigsawApp.getPropSaveFile();
		int settingsRows;
		int settingsCols;

		// Narrow screens default to 4 rows by 3 columns, others to MyApp's defaults; values saved
		// in settings override either.
		if (outMetrics.widthPixels < MyApp.SCREEN_WIDTH_MID) {
			settingsRows = Integer.parseInt(this.propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(4)));
			settingsCols = Integer.parseInt(this.propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(3)));
		} else {
			settingsRows = Integer.parseInt(this.propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(MyApp.DEFAULT_ROWS)));
			settingsCols = Integer.parseInt(this.propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(MyApp.DEFAULT_COLS)));
		}

		this.musicOn = Boolean.parseBoolean(this.propSaveFile.getProperty(
				MyApp.PROP_KEYNAME_SETTINGS_MUSIC, String.valueOf(MyApp.DEFAULT_MUSIC_ON)));
		this.soundOn = Boolean.parseBoolean(this.propSaveFile.getProperty(
				MyApp.PROP_KEYNAME_SETTINGS_SOUND, String.valueOf(MyApp.DEFAULT_SOUND_ON)));

		// 取得当前媒体音频设置的音量大小
		if (this.musicOn || this.soundOn) {
			// Makes the volume keys control the music stream, the stream that music and the swap
			// sound play on.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			this.streamVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (this.soundOn) {
				// One stream is enough for the single swap sound, stored under key 1 for
				// startSound.
				this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
				this.soundPoolMap = new HashMap<Integer, Integer>();
				this.soundPoolMap.put(1, this.soundPool.load(this, R.raw.sound, 1));
			}
		}

		// Counts come from the settings grid; an unfinished saved round replaces them with its own
		// remaining counts below.
		this.menuHintTimes = this.jigsawApp.getDefaultHintTimes(settingsRows,
				settingsCols);
		this.menuViewTimes = this.jigsawApp.getDefaultViewTimes(settingsRows,
				settingsCols);

		String[] arrLastPlayRandomBlocks = null;

		if (this.isResume) {
			String lastPlayPicSeqNo = this.propSaveFile
					.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_PIC_SEQNO);
			// Nothing was played before: start at the first picture in the list.
			if (lastPlayPicSeqNo == null) {
				this.currentPicSeqNo = this.jigsawApp.getListPicSeqNo().get(0);
				this.rows = settingsRows;
				this.cols = settingsCols;
			} else {
				boolean lastPlayIsFinished = Boolean.parseBoolean(this.propSaveFile
						.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_ISFINISHED,
								String.valueOf(false)));
				if (lastPlayIsFinished) {
					// 如果已经完成，则直接取后一张
					int lastPicIndex = this.jigsawApp.getListPicSeqNo().indexOf(
							lastPlayPicSeqNo);
					// A finished round moves on to the next picture, wrapping to the first after
					// the last; a picture missing from the list gives index -1, so it also lands
					// on the first.
					if (lastPicIndex + 1 >= this.jigsawApp.getListPicSeqNo()
							.size()) {
						this.currentPicSeqNo = this.jigsawApp.getListPicSeqNo()
								.get(0);
					} else {
						this.currentPicSeqNo = this.jigsawApp.getListPicSeqNo()
								.get(lastPicIndex + 1);
					}

					// 取得目前允许玩的最后一张图片
					Properties tempPropSaveFile = this.jigsawApp
							.getPropSaveFile();
					String allowedLastPuzzlePicSeqNo = this.jigsawApp
							.getAllowedLastPuzzlePicSeqNo(tempPropSaveFile);
					// Sequence numbers are compared as integers, so the chosen picture never
					// passes the last one currently allowed.
					if (Integer.parseInt(this.currentPicSeqNo) > Integer
							.parseInt(allowedLastPuzzlePicSeqNo)) {
						this.currentPicSeqNo = allowedLastPuzzlePicSeqNo;
					}
					this.rows = settingsRows;
					this.cols = settingsCols;
				} else {
					// Unfinished round: restore its picture, time, moves, grid size, remaining
					// uses and piece order.
					this.currentPicSeqNo = lastPlayPicSeqNo;
					this.elapsedTimeSec = Long.parseLong(this.propSaveFile
							.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_TIME, "0"));
					this.moves = Integer.parseInt(this.propSaveFile
							.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_MOVES, "0"));
					this.rows = Integer.parseInt(this.propSaveFile.getProperty(
							MyApp.PROP_KEYNAME_LASTPLAY_ROWS, String.valueOf(settingsRows)));
					this.cols = Integer.parseInt(this.propSaveFile.getProperty(
							MyApp.PROP_KEYNAME_LASTPLAY_COLS, String.valueOf(settingsCols)));
					this.menuHintTimes = Integer.parseInt(this.propSaveFile
							.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_MENU_HINT_TIMES,
									String.valueOf(this.menuHintTimes)));
					this.menuViewTimes = Integer.parseInt(this.propSaveFile
							.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_MENU_VIEW_TIMES,
									String.valueOf(this.menuViewTimes)));
					// Board order is stored as a comma-separated list of piece ids in row-major
					// order.
					String strLastPlayRandomBlocks = this.propSaveFile
							.getProperty(MyApp.PROP_KEYNAME_LASTPLAY_BLOCKS, null);
					if (strLastPlayRandomBlocks != null) {
						arrLastPlayRandomBlocks = strLastPlayRandomBlocks
								.split(",");
					}

				}
			}
		} else {
			this.rows = settingsRows;
			this.cols = settingsCols;
		}

		// Must come before initArrSeqBlocks, which cuts the pieces from this picture's bitmap.
		this.fullImageView.setImageResourceId(this.jigsawApp.getPicResourceId(this.currentPicSeqNo));

		this.arrSeqPieces = this.initArrSeqBlocks();
		// No saved order means a fresh shuffle; otherwise the saved ids are mapped back onto the
		// newly built pieces.
		if (arrLastPlayRandomBlocks == null) {
			this.arrRandomPieces = this.getRandomPieces(this.arrSeqPieces);
		} else {
			this.arrRandomPieces = new MyPuzzleImageView[this.arrSeqPieces.length][this.arrSeqPieces[0].length];
			int indexLastPlayRandomBlocks = 0;
			int tempSequenceBlocksY;
			int tempSequenceBlocksX;
			for (int i = 0; i < this.arrRandomPieces.length; i++) {
				for (int j = 0; j < this.arrRandomPieces[i].length; j++) {
					// Each saved id's suffix names the home cell of the piece to place here, e.g.
					// suffix 0201 takes arrSeqPieces[2][1]; rows and cols were restored above, so
					// the indices fit.
					tempSequenceBlocksY = Integer
							.parseInt(arrLastPlayRandomBlocks[indexLastPlayRandomBlocks]
									.replace(MyApp.BASE_BLOCK_ID, "").substring(0, 2));
					tempSequenceBlocksX = Integer
							.parseInt(arrLastPlayRandomBlocks[indexLastPlayRandomBlocks]
									.replace(MyApp.BASE_BLOCK_ID, "").substring(2, 4));
					this.arrRandomPieces[i][j] = this.arrSeqPieces[tempSequenceBlocksY][tempSequenceBlocksX];
					indexLastPlayRandomBlocks++;
				}
			}
		}
	}

	/**
	 * Writes the round's state back to the properties store, plus best scores when solved, then
	 * hands the store to the app to persist.
	 */
	public void saveFile() {
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_PIC_SEQNO, String
				.valueOf(this.currentPicSeqNo));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_ROWS, String.valueOf(this.rows));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_COLS, String.valueOf(this.cols));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_MOVES, String.valueOf(this.moves));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_TIME, String
				.valueOf(this.elapsedTimeSec));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_ISFINISHED, String
				.valueOf(this.isFinished));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_MENU_VIEW_TIMES, String
				.valueOf(this.menuViewTimes));
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_MENU_HINT_TIMES, String
				.valueOf(this.menuHintTimes));
		// Piece ids are joined with commas in row-major order, the form loadFile splits and
		// decodes.
		StringBuffer sbRandomBlocks = new StringBuffer();
		for (int i = 0; i < this.arrRandomPieces.length; i++) {
			for (int j = 0; j < this.arrRandomPieces[i].length; j++) {
				if (i == 0 && j == 0) {
					sbRandomBlocks.append(this.arrRandomPieces[i][j].getId());
				} else {
					sbRandomBlocks.append(",").append(
							this.arrRandomPieces[i][j].getId());
				}
			}
		}
		this.propSaveFile.put(MyApp.PROP_KEYNAME_LASTPLAY_BLOCKS, sbRandomBlocks.toString());

		if (this.isFinished) {
			// Best scores are kept per picture and grid size, e.g. the time key ends with the
			// sequence number followed by .4.3 for a 4x3 grid.
			String keyNameBestScoreMoves = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "."
					+ this.currentPicSeqNo + "." + this.rows + "." + this.cols;
			String keyNameBestScoreTime = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME + "."
					+ this.currentPicSeqNo + "." + this.rows + "." + this.cols;
			// 获得原来的最好记录
			long lastBestScoreTime = Long.parseLong(this.propSaveFile
					.getProperty(keyNameBestScoreTime, "-1"));
			int lastBestScoreMoves = Integer.parseInt(this.propSaveFile
					.getProperty(keyNameBestScoreMoves, "-1"));
			// 如果原来没有记录，则当前成绩就属于最好成绩
			if (lastBestScoreTime == -1 || lastBestScoreMoves == -1) {
				// Missing records are read as -1, so a first solve stores both time and moves.
				this.propSaveFile.put(keyNameBestScoreTime, String
						.valueOf(this.elapsedTimeSec));
				this.propSaveFile.put(keyNameBestScoreMoves, String
						.valueOf(this.moves));
			} else {
				// 如果原来有记录，比较时间与moves，哪个更优，就替换之
				if (lastBestScoreTime > this.elapsedTimeSec) {
					// 如果新的时间比旧时间少，则替换时间与moves的记录
					this.propSaveFile.put(keyNameBestScoreTime, String.valueOf(this.elapsedTimeSec));
					// Less time wins outright and replaces both values, e.g. 110 s and 50 moves
					// beats 120 s and 40 moves.
					this.propSaveFile.put(keyNameBestScoreMoves, String.valueOf(this.moves));
				} else if (lastBestScoreTime == this.elapsedTimeSec) {
					// 如果新的时间与旧时间相同，则如果moves比旧的少，那么替换moves的记录
					if (lastBestScoreMoves > this.moves) {
						// On equal time, fewer moves replace only the moves; a repeat save of the
						// same result changes nothing.
						this.propSaveFile.put(keyNameBestScoreMoves, String.valueOf(this.moves));
					}
				}
			}
		}

		// The app persists the store; saveFile runs from onPause and again from OpenFinishWindow.
		this.jigsawApp.saveFile(this.propSaveFile);
	}

	/**
	 * Maps a random sequence of cell numbers onto the pieces; for grids of up to 9 pieces, an
	 * unchanged order is reshuffled by recursion.
	 */
	private MyPuzzleImageView[][] getRandomPieces(MyPuzzleImageView[][] arrBlocks) {
		MyPuzzleImageView[][] arrRandomBlocks = new MyPuzzleImageView[arrBlocks.length][arrBlocks[0].length];
		//对所有块产生随机顺序
		int[] arrRandomSequence = this.jigsawApp.getRandomSequence(arrRandomBlocks.length * arrRandomBlocks[0].length);
		//重新赋予顺序后的图片象
		for (int i = 0; i < arrRandomSequence.length; i++) {
			// Cell number i means row i / cols and column i % cols, e.g. with 3 columns i = 5 is
			// row 1, column 2.
			arrRandomBlocks[i / arrRandomBlocks[0].length][i % arrRandomBlocks[0].length] = 
				arrBlocks[arrRandomSequence[i] / arrRandomBlocks[0].length][arrRandomSequence[i] % arrRandomBlocks[0].length];
		}
		
		//判断对于不超过9块的拼图，产生的随机顺序是否与原顺序相同，如果相同，再来一次
		int totalPuzzle = arrBlocks.length * arrBlocks[0].length;
		// Only small grids are checked for a shuffle that equals the solved order.
		if (totalPuzzle <= 9) {
			boolean blnSameSequence = true;
			for (int i = 0; i < arrRandomBlocks.length; i++) {
				for (int j = 0; j < arrRandomBlocks[i].length; j++) {
					if (arrRandomBlocks[i][j].getId() != arrBlocks[i][j].getId()) {
						blnSameSequence = false;
						break;
					}
				}
				if (!blnSameSequence) {
					break;
				}
			}
			if (blnSameSequence) {
				arrRandomBlocks = this.getRandomPieces(arrBlocks);
			}
		}
		return arrRandomBlocks;
	}

	/**
	 * Always cancels the running timer first, so at most one ticks; true starts a new one, false
	 * leaves none.
	 */
	private void startTimer(boolean blnStart) {
		if (this.elapsedTimer != null) {
			try {
				this.elapsedTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (blnStart) {
			this.elapsedTimer = new Timer();
			// First tick after one second, then one per second.
			this.elapsedTimer.scheduleAtFixedRate(new ElapsedTimeTimerTask(),
					1000, 1000);// 每1秒後開啟一執行緒，並每1秒執行一次執行緒里的工作
		} else {
			this.elapsedTimer = null;
		}
	}

	/**
	 * Back returns to ActMain and finishes this activity; onPause then saves the round.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			i.setClass(ActPieces.this, ActMain.class);
			startActivity(i);
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Releases the failing player; returning false reports the error as unhandled to MediaPlayer.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(this.getClass().getName(), "--------onError--------");
		try {
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void onStart() {
		super.onStart();
		Log.d(TAG, "================onStart================");
	}

	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "================onRestart================");
		this.isResume = true;
	}

	/**
	 * Raises screen brightness, starts the music, and resumes the clock unless a preview is still
	 * fading; in that case the preview's end starts it.
	 */
	public void onResume() {
		super.onResume();
		Log.d(TAG, "================onResume================");
		// 将Activity的屏幕亮度提高到80%
		ScreenBrightness.upBrightness2Eighty(this);
		new StartMusicThread().start();
		if (this.fullImageAnimation == null
				|| this.fullImageAnimation.hasEnded()) {
			this.startTimer(true);
		}
	}

	/**
	 * Replaces any previous player with a looping one for R.raw.music when music is enabled;
	 * errors are caught and printed.
	 */
	class StartMusicThread extends Thread {
		public void run() {
			if (musicOn) {
				try {
					stopMusic();
					mediaPlayerMusic = MediaPlayer.create(ActPieces.this,
							R.raw.music);
					if (mediaPlayerMusic != null) {
						mediaPlayerMusic.stop();
					}
					mediaPlayerMusic.prepare();
					mediaPlayerMusic.setLooping(true);
					mediaPlayerMusic.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stopping the clock before saving keeps the saved time equal to the time shown.
	 */
	public void onPause() {
		super.onPause();
		Log.d(TAG, "================onPause================");
		// 暂停时，取消屏幕亮度适中效果，恢复自动亮度
		ScreenBrightness.restoreAutoBrightness(this);
		this.startTimer(false);
		this.stopMusic();
		this.saveFile();

	}

	public void onStop() {
		super.onStop();
		Log.d(TAG, "================onStop================");
	}

	/**
	 * Releases the sound pool only if sound was enabled when loadFile created it.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "================onDestroy================");
		if (this.soundPool != null) {
			this.soundPool.release();
		}
		// 回收内存
		System.gc();
	}

	/**
	 * Waits one second, saves the solved round (best scores included), then opens ActFinished with
	 * the result and finishes this activity.
	 */
	class OpenFinishWindow extends Thread {
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			saveFile();
			Intent i = new Intent();
			i.setClass(ActPieces.this, ActFinished.class);
			Bundle bundle = new Bundle();
			bundle.putString("currentPicSeqNo", currentPicSeqNo);
			bundle.putInt("rows", rows);
			bundle.putInt("cols", cols);
			bundle.putInt("moves", moves);
			bundle.putLong("elapsedTimeSec", elapsedTimeSec);
			i.putExtras(bundle);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Counts up once per second; at 86399 seconds it holds the value and stops its own timer.
	 */
	class ElapsedTimeTimerTask extends TimerTask {
		public void run() {
			int secondsInDay = 23 * 60 * 60 + 59 * 60 + 59;
			if (elapsedTimeSec >= secondsInDay) {
				elapsedTimeSec = secondsInDay;
				startTimer(false);
			} else {
				elapsedTimeSec++;
				// Time text is not refreshed during a drag; the next tick after release shows the
				// current count.
				if (!blnBlockMoving) {
					mHandler.sendMessage(mHandler
							.obtainMessage(HANDLER_MSG_SET_TIME_TEXT));
				}
			}
		}
	}

	/**
	 * Queues a board rebuild to the main thread.
	 */
	class SetRandomBlocksArray2Layout extends Thread {
		public void run() {
			mHandler.sendMessage(mHandler
					.obtainMessage(HANDLER_MSG_SET_BLOCKS_RANDOM));
		}
	}

	/**
	 * Counts one swap and queues the moves text update.
	 */
	class AddMovesThread extends Thread {
		public void run() {
			moves++;
			mHandler.sendMessage(mHandler
					.obtainMessage(HANDLER_MSG_SET_MOVES_TEXT));
		}
	}

	/**
	 * Returns false without change while a preview is still fading; otherwise overlays the whole
	 * picture below the top bar, centred, and fades it from full to 30% opacity over five seconds.
	 */
	private boolean startFullImageAnimation() {
		if (this.fullImageAnimation != null
				&& !this.fullImageAnimation.hasEnded()) {
			return false;
		} else {
			this.fullImageView.setImageResourceId(
					this.jigsawApp.getPicResourceId(this.currentPicSeqNo));

			RelativeLayout.LayoutParams layoutParams;
			layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW,
					this.topLinearLayout.getId());
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			this.relativeLayoutBlocksRoot.addView(this.fullImageView,
					layoutParams);
			// With this activity as touch listener, onTouch consumes touches on the overlay, so
			// drags do not reach pieces beneath it.
			this.fullImageView.setOnTouchListener(this);
			this.fullImageView.bringToFront();

			this.fullImageAnimation = new AlphaAnimation(1, 0.3f);
			this.fullImageAnimation.setAnimationListener(new FullImageAnimationListener());
			this.fullImageAnimation.setDuration(5000);
			this.fullImageView.startAnimation(this.fullImageAnimation);
		}
		return true;
	}

	class FullImageAnimationListener implements AnimationListener {
		/**
		 * Removes the overlay and starts the clock, so time is not counted during a preview.
		 */
		public void onAnimationEnd(Animation animation) {
			ActPieces.this.relativeLayoutBlocksRoot
					.removeViewInLayout(ActPieces.this.fullImageView);
			ActPieces.this.startTimer(true);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * Opens the menu after 0.5 s and closes it after 1.5 s, both timed from now, so it shows
		 * for about one second.
		 */
		public void onAnimationStart(Animation animation) {
			if (ActPieces.this.isAutoShowMenu) {
				try {
					new OpenMenuThread().start();
					new CloseMenuThread().start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ActPieces.this.isAutoShowMenu = false;
			}
		}
	}

	/**
	 * Completes a hint slide: view animation does not move a view's layout, so the real swap is
	 * done here when the slide ends.
	 */
	class HintAnimationListener implements AnimationListener {
		MyPuzzleImageView imageBlockA;
		MyPuzzleImageView imageBlockB;
		int blockAArrayY;
		int blockAArrayX;
		int blockBArrayY;
		int blockBArrayX;

		HintAnimationListener(MyPuzzleImageView imageBlockA,
				int blockAArrayY, int blockAArrayX,
				MyPuzzleImageView imageBlockB, int blockBArrayY,
				int blockBArrayX) {
			this.imageBlockA = imageBlockA;
			this.imageBlockB = imageBlockB;
			this.blockAArrayY = blockAArrayY;
			this.blockAArrayX = blockAArrayX;
			this.blockBArrayY = blockBArrayY;
			this.blockBArrayX = blockBArrayX;
		}

		public void onAnimationEnd(Animation animation) {
			int intBlockALeft = this.imageBlockA.getLeft();
			int intBlockATop = this.imageBlockA.getTop();
			int intBlockARight = this.imageBlockA.getRight();
			int intBlockABottom = this.imageBlockA.getBottom();

			int intBlockBLeft = this.imageBlockB.getLeft();
			int intBlockBTop = this.imageBlockB.getTop();
			int intBlockBRight = this.imageBlockB.getRight();
			int intBlockBBottom = this.imageBlockB.getBottom();

			// The two pieces exchange bounds so the moved piece stays where the slide left it.
			this.imageBlockA.layout(intBlockBLeft, intBlockBTop,
					intBlockBRight, intBlockBBottom);
			this.imageBlockB.layout(intBlockALeft, intBlockATop,
					intBlockARight, intBlockABottom);

			// 交换数据对象
			// The cells are looked up now, as a drag during the slide may have moved either piece.
			ActPieces.this.sortArrRandomBlocksAfterMoved(this.imageBlockA,
					this.imageBlockB);
			// Then, as for a dragged swap, the board is rebuilt from the swapped array and one
			// move is counted.
			new SetRandomBlocksArray2Layout().start();
			new AddMovesThread().start();
			// A hint can solve the board, so it is checked and handled like a finishing drag.
			ActPieces.this.isFinished = ActPieces.this.checkPuzzleIsFinshed();
			if (ActPieces.this.isFinished) {
				new OpenFinishWindow().start();
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Plays sound key 1 at the stream volume read in loadFile, on both channels, once, at normal
	 * rate.
	 */
	public void startSound() {
		if (this.soundOn) {
			try {
				this.soundPool.play(this.soundPoolMap.get(1),
						this.streamVolume, this.streamVolume, 1, 0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops and releases the current player; any stop error is printed and release still runs.
	 */
	public void stopMusic() {
		if (this.mediaPlayerMusic != null) {
			try {
				this.mediaPlayerMusic.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.mediaPlayerMusic.release();
		}
	}

	/**
	 * Sleeps 0.5 s, then asks the main thread to open the options menu.
	 */
	class OpenMenuThread extends Thread {
		public void run() {
			try {
				Thread.sleep(500);
				mHandler.sendMessage(mHandler
						.obtainMessage(HANDLER_MSG_OPTIONS_MENU_OPEN));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sleeps 1.5 s, then asks the main thread to close the options menu.
	 */
	class CloseMenuThread extends Thread {
		public void run() {
			try {
				Thread.sleep(1500);
				mHandler.sendMessage(mHandler
						.obtainMessage(HANDLER_MSG_OPTIONS_MENU_CLOSE));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
