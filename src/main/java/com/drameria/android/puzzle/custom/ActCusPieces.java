/*
 * Runs a swap puzzle on a picture chosen from the app's custom files. loadFile cuts the picture
 * into a rows-by-cols grid of image views and shuffles them into arrRandomPieces, and
 * setBlocks2RelativeLayout lays them out in that order. Dragging a piece in onTouch and releasing
 * it over another swaps the two and updates the array; the grid is solved when the piece ids read
 * in ascending row-major order. The full picture fades over the grid at the start or on demand,
 * and the hint menu slides one misplaced piece home. Timer and helper threads change counters and
 * post messages to mHandler, which updates the views on the main thread, and onPause saves
 * progress and best scores.
 */
package com.drameria.android.puzzle.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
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
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ff.android.puzzle.vehicle.R;
import com.google.ads.AdView;
import com.drameria.android.puzzle.MyApp;
import com.drameria.android.puzzle.MyPuzzleImageView;
import com.drameria.android.puzzle.ScreenBrightness;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the touch listener for every piece and for the full-image overlay, so onTouch must tell
 * pieces from other views by id.
 */
public class ActCusPieces extends Activity implements OnTouchListener, OnErrorListener
{
	/**
	 * Message codes posted by the timer task and helper threads; the handler built in onCreate
	 * maps each to one UI action on the main thread.
	 */
	private final static int HANDLER_MSG_SET_BLOCKS_RANDOM = 1;
	private final static int HANDLER_MSG_SET_TIME_TEXT = 2;
	private final static int HANDLER_MSG_SET_MOVES_TEXT = 3;
	private final static int HANDLER_MSG_OPTIONS_MENU_OPEN = 4;
	private final static int HANDLER_MSG_OPTIONS_MENU_CLOSE = 5;

	public final static String TAG = ActCusPieces.class.getName();

	DecimalFormat			df			= new DecimalFormat();
	/**
	 * Replaced at the end of onCreate by the handler that dispatches the HANDLER_MSG codes; a
	 * plain Handler like this one would ignore them.
	 */
	private Handler			mHandler	= new Handler();
	/**
	 * True from the first ACTION_MOVE until ACTION_UP, and while true the timer task skips its
	 * time-text update.
	 */
	private boolean			blnBlockMoving	= false;
	
    private LinearLayout topLinearLayout;
	public RelativeLayout relativeLayoutBlocks;
	public RelativeLayout relativeLayoutBlocksRoot;
	private String currentPicDate;
	/**
	 * Index into listCustomFiles of the picture being played; it stays -1 until onCreate finds a
	 * file whose name contains currentPicDate.
	 */
	private int currentPicPosition	= -1;

	private Properties mainPropFile;
	private Properties customPropFile;

	private boolean isResume = false;
	private boolean isFinished = false;
	private boolean isAutoShowMenu = false;
	private boolean musicOn = false;
	private boolean soundOn = false;

	public MyPuzzleImageView fullImageView;	
	private Animation fullImageAnimation;
	private Animation blockHintAnimation;	

	public TextView levelTextView;
	public TextView movesTextView;	
	public TextView timeTextView;
	/**
	 * Pieces in solved order, row i and column j holding the tile cut from that cell; used for the
	 * id range check in onTouch and as the source for shuffling.
	 */
	public MyPuzzleImageView[][]	arrSeqPieces;
	/**
	 * Current arrangement: cell [i][j] holds the piece shown at row i, column j, and every swap,
	 * hint and relayout reads or rewrites this array.
	 */
	public MyPuzzleImageView[][]	arrRandomPieces;

	private int rows;
	private int cols;
	public int moves;
	
	/**
	 * Seconds played, capped by the timer task at one second short of a day and saved with the
	 * moves count.
	 */
	public long		elapsedTimeSec;
	public Timer	elapsedTimer;
	/**
	 * Remaining uses of the View and Hint menu items, shown in their titles and decremented only
	 * when the action actually runs.
	 */
	private int		menuViewTimes;
	private int		menuHintTimes;

	/**
	 * Touch point inside the piece at ACTION_DOWN, subtracted during moves so the piece keeps the
	 * same offset under the finger.
	 */
	private float x;
	private float y;
	private float rawX;
	private float rawY;
	/**
	 * Candidate frame of the dragged piece for the current move event, clamped to the container
	 * before it is applied.
	 */
	private float newLeft;
	private float newTop;
	private float newRight;
	private float newBottom;
	/**
	 * Frame of the touched piece at ACTION_DOWN; a released piece snaps back to it, or the
	 * swapped-out piece is moved into it.
	 */
	private int srcLeft;
	private int srcTop;
	private int srcRight;
	private int srcBottom;

	private MediaPlayer 		mediaPlayerMusic;
	private AudioManager audioManager;
	private int streamVolume;
    private SoundPool soundPool;
    /**
     * Holds one entry under key 1, the sound id that startSound plays after each swap.
     */
    private HashMap<Integer, Integer>  soundPoolMap;

	private MyApp mApp;

    public ActCusPieces()
    {
        super();
        // Created up front so stopMusic has a player to stop and release even before any music
        // thread has run.
        mediaPlayerMusic = new MediaPlayer();
    }

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pieces);
		
		// The application object supplies the settings file, the custom picture list, the hint and
		// view allowances and the shuffle sequence.
		this.mApp = (MyApp) this.getApplicationContext();
		mainPropFile = mApp.getPropSaveFile();
		this.listCustomFiles = mApp.getCustomFiles(MyApp.CUSTOM_PICTURE_NAME_PREFIX);
		//Initiate Full Image View
		this.fullImageView= new MyPuzzleImageView(this);
				
		Log.d(TAG,"================onCreate================");
		
		//Determine whether resume
		Bundle bundle = this.getIntent().getExtras();
		// When not resuming, the extras carry the date string that picks the picture.
		isResume = bundle.getBoolean("isResume");
		if (!isResume)
		{
			this.currentPicDate = bundle.getString("currentPicDate");
			// Takes the first file whose name contains the date string, so a date matching several
			// names picks the earliest in list order.
			for (int i = 0; i < this.listCustomFiles.size(); i++)
			{
				if(this.listCustomFiles.get(i).getName().indexOf(this.currentPicDate) > -1)
				{
					this.currentPicPosition = i;
					break;
				}
			}
			
		}
		this.topLinearLayout = (LinearLayout) this.findViewById(R.id.piecesTopLinearLayout);		
		this.relativeLayoutBlocks = (RelativeLayout) this.findViewById(R.id.relativeLayoutPieces);
		this.relativeLayoutBlocksRoot = (RelativeLayout) this.findViewById(R.id.relativeLayoutPiecesRoot);
		
		levelTextView = (TextView) this.findViewById(R.id.levelTextView);
		movesTextView = (TextView) this.findViewById(R.id.movesTextView);
		timeTextView = (TextView) this.findViewById(R.id.timeTextView);
		AdView ad = (AdView) this.findViewById(R.id.adViewPieces);

		// Must run before the text and layout steps below, because it loads the settings and
		// builds both piece arrays that setBlocks2RelativeLayout reads.
		this.initParameters();

		timeTextView.setText(getResources().getString(R.string.time_text) + " " + MyApp.formatElapsedTimeSec2String(this.elapsedTimeSec));
		movesTextView.setText(getResources().getString(R.string.moves_text) + " " + this.moves);
		// Shows the picture's 1-based position, e.g. index 2 in a list of 5 files reads "3/5".
		levelTextView.setText(getResources().getString(R.string.level_text) + " " + (currentPicPosition + 1) + "/" + this.listCustomFiles.size());
		this.setBlocks2RelativeLayout();
		
		// A game with no time and no moves yet is fresh, so the whole picture is shown first and
		// the menu is flashed once when that overlay starts.
		if(this.elapsedTimeSec <= 0 && this.moves <= 0)
		{
			this.startFullImageAnimation();
			this.isAutoShowMenu = true;
		}
		
		// Built here on the main thread, so its messages run there; background threads and the
		// timer use it instead of touching views directly.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				switch (msg.what)
				{
					// Posted after each swap: rebuilds the grid from arrRandomPieces and plays the
					// swap sound.
					case HANDLER_MSG_SET_BLOCKS_RANDOM:
					{
						setBlocks2RelativeLayout();
						startSound();
						break;
					}
					case HANDLER_MSG_SET_TIME_TEXT:
					{
						String strTime = MyApp.formatElapsedTimeSec2String(elapsedTimeSec);
						timeTextView.setText(getResources().getString(R.string.time_text) + " " + strTime);
						break;
					}
					case HANDLER_MSG_SET_MOVES_TEXT:
					{
						movesTextView.setText(getResources().getString(R.string.moves_text) + " " + moves);
						break;
					}
					case HANDLER_MSG_OPTIONS_MENU_OPEN:
					{
						openOptionsMenu();
						break;
					}
					case HANDLER_MSG_OPTIONS_MENU_CLOSE:
					{
						closeOptionsMenu();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		};
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blocksmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem;

		// Titles show the remaining allowance, e.g. a hint count of 2 appends "(2)" to the hint
		// label.
		menuItem = menu.findItem(R.id.menuView);
		menuItem.setTitle(getResources().getString(R.string.blocks_menu_view_text) + "(" + this.menuViewTimes + ")");
		menuItem = menu.findItem(R.id.menuHint);
		menuItem.setTitle(getResources().getString(R.string.blocks_menu_hint_text) + "(" + this.menuHintTimes + ")");
		return true;
	}

	@Override
	public void openOptionsMenu()
	{
		super.openOptionsMenu();
	}

	@Override
	public void closeOptionsMenu()
	{
		super.closeOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.menuView:
			{
				// The full picture may be shown only while no hint slide is running, and an
				// allowance is spent only if startFullImageAnimation actually starts a new fade.
				if (this.menuViewTimes > 0 && (this.blockHintAnimation == null || this.blockHintAnimation.hasEnded()))
				{
					boolean blnAnimation = this.startFullImageAnimation();
					if (blnAnimation)
					{
						this.menuViewTimes--;
					}
				}
				break;
			}
			case R.id.menuHint:
			{
				// A hint needs an allowance left, an unsolved puzzle and neither the overlay fade
				// nor another hint slide running.
				if (this.menuHintTimes > 0 && !this.isFinished && (this.fullImageAnimation == null || this.fullImageAnimation.hasEnded()) && (this.blockHintAnimation == null || this.blockHintAnimation.hasEnded()))
				{
					// Scans row-major for the first cell whose piece is not the one that belongs
					// there.
					for (int i = 0; i < this.arrRandomPieces.length; i++)
					{
						for (int j = 0; j < this.arrRandomPieces[i].length; j++)
						{
							// Expected id of cell (i, j): BASE_BLOCK_ID followed by the row and
							// column as two digits each, e.g. row 1, column 2 appends "0102".
							int idIndex = Integer.parseInt(MyApp.BASE_BLOCK_ID + df.format(i) + df.format(j));
							if (idIndex != this.arrRandomPieces[i][j].getId())
							{
								
								// Strips the prefix from the misplaced piece's own id to get its
								// home cell; for a remainder of "0102", the first two digits give
								// row 1 and the next two column 2.
								String targetPositionXxYx = String.valueOf(this.arrRandomPieces[i][j].getId()).replace(MyApp.BASE_BLOCK_ID, "");
								
								int intImageBlockBArrayIndexX = Integer.parseInt(targetPositionXxYx.substring(2, 4));
								int intImageBlockBArrayIndexY = Integer.parseInt(targetPositionXxYx.substring(0, 2));
								
								MyPuzzleImageView imageBlockA = this.arrRandomPieces[i][j];
								// imageBlockB is the piece now sitting in A's home cell, so
								// sliding A there and swapping puts at least A in place.
								MyPuzzleImageView imageBlockB = this.arrRandomPieces[intImageBlockBArrayIndexY][intImageBlockBArrayIndexX];
								
								// Offset from A to B's position, so the translation ends with A
								// drawn exactly over B; the real swap happens in the listener when
								// the 3-second slide ends.
								float fX = -(imageBlockA.getLeft() - imageBlockB.getLeft());
								float fY = -(imageBlockA.getTop() - imageBlockB.getTop());

								this.blockHintAnimation = new TranslateAnimation(0, fX, 0, fY);
								this.blockHintAnimation.setDuration(3000);
								
								imageBlockA.bringToFront();
								imageBlockA.startAnimation(this.blockHintAnimation);
								
								this.blockHintAnimation.setAnimationListener(new HintAnimationListener(imageBlockA,i,j,imageBlockB,intImageBlockBArrayIndexY,intImageBlockBArrayIndexX));

								// One hint per selection: the method returns after starting the
								// first slide it finds.
								this.menuHintTimes--;
								return true;
							}
						}
					}
				}
				break;
			}
		}
		return true;
	}	
	
	public void initParameters()
	{
		// Two-digit pattern so each row and column index in a piece id takes exactly two digits,
		// which the decoding in the hint code and the ordering check depend on.
		df.applyPattern("00");
        this.loadFile();
    }
	
	public MyPuzzleImageView[][] initArrSeqBlocks()
	{
		// Integer division, e.g. a 481-pixel-wide bitmap with 3 columns gives 160-pixel tiles and
		// the rightmost pixel column is left out.
		int picWidth = this.fullImageView.getBitmapWidth() / this.cols;
		int picHeight = this.fullImageView.getBitmapHeight() / this.rows;
		MyPuzzleImageView[][] arr = new MyPuzzleImageView[rows][cols];
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				MyPuzzleImageView imageView = new MyPuzzleImageView(this);
				// The id encodes the home cell, so ids in row-major order rise with the cell order
				// while both indices stay below 100.
				imageView.setId(Integer.parseInt(MyApp.BASE_BLOCK_ID + df.format(i) + df.format(j)));
								
                // Cuts the tile at column j and row i from the full bitmap, e.g. j = 2 with
                // 160-pixel tiles starts at x = 320.
                Bitmap bitmap = Bitmap.createBitmap(this.fullImageView.getBitmap(), j * picWidth, i * picHeight, picWidth, picHeight);
                imageView.setImageBitmap(bitmap);
                
                imageView.setOnTouchListener(this);
                arr[i][j] = imageView;
			}
		}
		return arr;
	}

	// Event Handlers public methods
	public boolean onTouch(View v, MotionEvent event)
	{
		if(this.isFinished)
		{
			return true;
		}
		
		// Touches are consumed but ignored on any view whose id is outside the range from the
		// first piece id to the last.
		if(v.getId() < this.arrSeqPieces[0][0].getId() || v.getId() > this.arrSeqPieces[this.arrSeqPieces.length -1][this.arrSeqPieces[0].length - 1].getId())
		{
			return true;
		}
		
		this.rawX = event.getRawX();
		this.rawY = event.getRawY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				Log.d(TAG, "********ACTION_DOWN********");
				
				// Offsets are relative to the touched view, while the raw coordinates read above
				// are screen-based.
				this.x = event.getX();
				this.y = event.getY();
				
				this.srcLeft = v.getLeft();
				this.srcTop = v.getTop();
				this.srcRight = v.getRight();
				this.srcBottom = v.getBottom();
				// Moves the piece last in the container's child list, so it draws on top while
				// dragged and is checked last in setMovedBlock2Target.
				v.bringToFront();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				this.blnBlockMoving = true;
				
				Log.d(TAG, "********ACTION_MOVE********");
				// Places the piece so the grab point stays under the finger, measured against the
				// container's left and top.
				this.newLeft = this.rawX-this.x-this.relativeLayoutBlocks.getLeft();
				this.newTop = this.rawY-this.y-this.relativeLayoutBlocks.getTop();
				this.newRight = newLeft + v.getWidth();
				this.newBottom = newTop + v.getHeight();
				
				// Keeps the piece inside the container, e.g. width 480, piece 160 and a computed
				// left of 350: right 510 is over, so right becomes 480 and left 320.
				if(this.newLeft < 0)
				{
					this.newLeft = 0;
					this.newRight = newLeft + v.getWidth();
				}
				else if(this.newRight > this.relativeLayoutBlocks.getWidth())
				{
					this.newRight = this.relativeLayoutBlocks.getWidth();
					this.newLeft = this.newRight - v.getWidth();
				}

				if(this.newTop < 0)
				{
					this.newTop = 0;
					this.newBottom = newTop + v.getHeight();
				}
				else if(this.newBottom > this.relativeLayoutBlocks.getHeight())
				{
					this.newBottom = this.relativeLayoutBlocks.getHeight();
					this.newTop = this.newBottom - v.getHeight();
				}				
				// Sets the frame directly for live dragging; setBlocks2RelativeLayout later
				// replaces such positions with its layout rules.
				v.layout((int) this.newLeft, (int) this.newTop, (int) this.newRight, (int) this.newBottom);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				Log.d(TAG, "********ACTION_UP********");
				// Drop handling returns true only when the swap left the grid solved; the finish
				// screen is then opened after a delay.
				this.isFinished = this.setMovedBlock2Target(v);
				this.blnBlockMoving = false;
				
				if(this.isFinished)
				{
					new OpenFinishWindow().start();
				}
				break;
			}
		}		
		return true;
	}

	public boolean setMovedBlock2Target(View v)
	{
		boolean blnMoved = false;
		boolean isOrderedBlocks = false;
		
		Log.d(TAG, "this.relativeLayoutBlocks.getChildCount()========"+  this.relativeLayoutBlocks.getChildCount());
		for(int i = 0; i< this.relativeLayoutBlocks.getChildCount(); i++)
		{
			MyPuzzleImageView tempView = (MyPuzzleImageView) this.relativeLayoutBlocks.getChildAt(i);
			// A child counts as the drop target when its right edge and bottom edge are each
			// within half a piece of the dragged piece's, e.g. width 100 and right edges 260 and
			// 300 give 0.4, a match.
			float rateWidth = (float) Math.abs(tempView.getRight() - v.getRight()) / v.getWidth();
			
			if( rateWidth <= 0.5)
			{
				float rateHeight = (float) Math.abs(tempView.getBottom() - v.getBottom()) / v.getHeight();
				
				if( rateHeight <= 0.5)
				{
					// The dragged piece itself also matches near its own spot; stopping on it
					// means no swap and the piece snaps back.
					if(v.getId() != tempView.getId())
					{
						blnMoved = true;
						// The dragged piece takes the target's frame and the target takes the
						// dragged piece's frame from ACTION_DOWN.
						v.layout(tempView.getLeft(), tempView.getTop(), tempView.getRight(), tempView.getBottom());
						tempView.layout(this.srcLeft, this.srcTop, this.srcRight, this.srcBottom);
						
						// The relayout is posted through the handler, so it runs after this touch
						// event is handled and after the array swap below.
						new SetRandomBlocksArray2Layout().start();
						
						isOrderedBlocks = this.sortArrRandomBlocksAfterMoved(v, tempView);
					}
					break;
				}
			}
		}
		// A move is counted only for a real swap; otherwise the piece returns to where the drag
		// began.
		if(blnMoved )
		{
			new AddMovesThread().start();
		}
		else
		{
			v.layout(this.srcLeft, this.srcTop, this.srcRight, this.srcBottom);
		}		
		return isOrderedBlocks;
	}
	
	public boolean sortArrRandomBlocksAfterMoved(View touchedView, View targetView)
	{
		int intTouchedViewIndexRow = 0;		
		int intTouchedViewIndexCol = 0;
		int intTargetViewIndexRow = 0;		
		int intTargetViewIndexCol = 0;
		boolean matchedTouchedView = false;
		boolean matchedTargetView = false;		
		// Finds the cells of both pieces by id; a piece not found leaves its indices at row 0,
		// column 0.
		for(int i = 0; i< this.arrRandomPieces.length; i++)
		{
			for(int j = 0; j< this.arrRandomPieces[i].length; j++)
			{
				if(this.arrRandomPieces[i][j].getId() == targetView.getId())
				{
					intTargetViewIndexRow = i;
					intTargetViewIndexCol = j;
					matchedTargetView = true;
				}
				else if(this.arrRandomPieces[i][j].getId() == touchedView.getId())
				{
					intTouchedViewIndexRow = i;
					intTouchedViewIndexCol = j;
					matchedTouchedView = true;
				}
				if(matchedTouchedView && matchedTargetView)
				{
					break;
				}
			}
		}

		// Swaps the two cells, keeping the array in step with the frames already exchanged on
		// screen.
		this.arrRandomPieces[intTouchedViewIndexRow][intTouchedViewIndexCol] = (MyPuzzleImageView) targetView; 
		this.arrRandomPieces[intTargetViewIndexRow][intTargetViewIndexCol] = (MyPuzzleImageView) touchedView; 
		
		return this.checkPuzzleIsFinshed();
	}

	/**
	 * Checks that piece ids never decrease in row-major order; since every id has the same prefix
	 * and digit count, that order holds only when every piece is home.
	 */
	private boolean checkPuzzleIsFinshed()
	{
		int lastViewId = 0;		
		for(int i = 0; i< this.arrRandomPieces.length; i++)
		{
			for(int j = 0; j< this.arrRandomPieces[i].length; j++)
			{
				if(lastViewId <= this.arrRandomPieces[i][j].getId())
				{
					lastViewId = this.arrRandomPieces[i][j].getId();
				}
				else
				{
					return false;
				}
			}
		}
		
		// Solving stops the clock, so the saved time is the time at the final swap.
		this.startTimer(false);		
		return true;
	}
	
	public void setBlocks2RelativeLayout()
	{
		if (this.relativeLayoutBlocks != null)
		{
			// Clears the container so the pieces can be added back in the array's order with fresh
			// rules.
			this.relativeLayoutBlocks.removeAllViewsInLayout();
		}
		this.relativeLayoutBlocks = null;
		this.relativeLayoutBlocks = (RelativeLayout) this.findViewById(R.id.relativeLayoutPieces);

		RelativeLayout.LayoutParams params;
		for (int i = 0; i < this.arrRandomPieces.length; i++)
		{
			for (int j = 0; j < this.arrRandomPieces[i].length; j++)
			{
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Row 0 aligns to the top, each later row sits below the piece above it and each
				// later column sits right of its left neighbour, so array order becomes screen
				// order.
				if (i == 0)
				{
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					if (j > 0)
					{
						params.addRule(RelativeLayout.RIGHT_OF, this.arrRandomPieces[i][j - 1].getId());
					}
				}
				else if (i > 0)
				{
					params.addRule(RelativeLayout.BELOW, this.arrRandomPieces[i - 1][j].getId());
					if (j > 0)
					{
						params.addRule(RelativeLayout.RIGHT_OF, this.arrRandomPieces[i][j - 1].getId());
					}
				}
				this.relativeLayoutBlocks.addView(this.arrRandomPieces[i][j], params);				
			}			
		}
	}

	public void loadFile()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();		
		
		this.customPropFile = mApp.getCustomPropFile();
		int rows, cols;
		// Narrow screens fall back to 4 rows and 3 columns, others to the app defaults; a saved
		// setting overrides either default.
		if(metrics.widthPixels < MyApp.SCREEN_WIDTH_MID)
		{
			rows = Integer.parseInt(this.mainPropFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(4)));
			cols = Integer.parseInt(this.mainPropFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(3)));
		}
		else
		{
			rows = Integer.parseInt(this.mainPropFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(MyApp.DEFAULT_ROWS)));
			cols = Integer.parseInt(this.mainPropFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(MyApp.DEFAULT_COLS)));
		}
		
		this.musicOn = Boolean.parseBoolean(this.mainPropFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_MUSIC, String.valueOf(MyApp.DEFAULT_MUSIC_ON)));
		this.soundOn = Boolean.parseBoolean(this.mainPropFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_SOUND, String.valueOf(MyApp.DEFAULT_SOUND_ON)));
				
		// Audio setup happens only if music or sound is on, so soundPool and soundPoolMap stay
		// null otherwise and startSound checks soundOn first.
		if(this.musicOn || this.soundOn)
		{
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(this.soundOn)
			{
		        // One stream is enough, since only the single swap sound is played.
		        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		        soundPoolMap = new HashMap<Integer, Integer>(); 
		        soundPoolMap.put(1, soundPool.load(this, R.raw.sound, 1));
			}
		}

		// The number of hints and full views allowed depends on the grid size.
		this.menuHintTimes = mApp.getDefaultHintTimes(rows, cols);
		this.menuViewTimes = mApp.getDefaultViewTimes(rows, cols);
		this.rows = rows;
		this.cols = cols;
		
		// Fields rows and cols are set first, because initArrSeqBlocks divides the bitmap size by
		// them.
		this.fullImageView.setImageFile(this.listCustomFiles.get(this.currentPicPosition).getPath());
		this.arrSeqPieces = this.initArrSeqBlocks();
		this.arrRandomPieces = this.getRandomPieces(this.arrSeqPieces);
	}
	
	public void saveFile()
	{
		// Writes the current game into the custom properties so it can be resumed, then stores
		// them through the application.
		this.customPropFile.put(MyApp.CUSTOM_LASTPLAY_PIC_DATE, this.currentPicDate);
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_ROWS, String.valueOf(this.rows));
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_COLS, String.valueOf(this.cols));
				
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_MOVES, String.valueOf(this.moves));		
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_TIME, String.valueOf(this.elapsedTimeSec));

		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_ISFINISHED, String.valueOf(this.isFinished));
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_MENU_VIEW_TIMES, String.valueOf(this.menuViewTimes));
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_MENU_HINT_TIMES, String.valueOf(this.menuHintTimes));
		// Serializes the arrangement as piece ids in row-major order, separated by commas without
		// a trailing comma.
		StringBuffer sbRandomBlocks = new StringBuffer();
		for(int i = 0; i< this.arrRandomPieces.length; i++)
		{
			for(int j = 0; j< this.arrRandomPieces[i].length; j++)
			{
				if(i == 0 && j == 0)
				{
					sbRandomBlocks.append(this.arrRandomPieces[i][j].getId());
				}
				else
				{
					sbRandomBlocks.append(",").append(this.arrRandomPieces[i][j].getId());
				}
			}
		}
		
		this.customPropFile.put(MyApp.PROP_KEYNAME_LASTPLAY_BLOCKS, sbRandomBlocks.toString());
		
		if(this.isFinished)
		{
			// Best scores are kept per picture and grid size, e.g. a 4 by 3 grid uses a key ending
			// in ".4.3".
			String keyNameBestScoreMoves = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "." + this.currentPicDate + "." + this.rows + "." + this.cols;
			String keyNameBestScoreTime = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME + "." + this.currentPicDate + "." + this.rows + "." + this.cols;
			long lastBestScoreTime = Long.parseLong(this.customPropFile.getProperty(keyNameBestScoreTime, "-1"));
			int lastBestScoreMoves = Integer.parseInt(this.customPropFile.getProperty(keyNameBestScoreMoves, "-1"));
			
			// A new best replaces a missing record or a slower time; with an equal time, only a
			// lower move count replaces the stored moves.
			if(lastBestScoreTime == -1 || lastBestScoreMoves == -1 || lastBestScoreTime > this.elapsedTimeSec)
			{
				this.customPropFile.put(keyNameBestScoreTime, String.valueOf(this.elapsedTimeSec));
				this.customPropFile.put(keyNameBestScoreMoves, String.valueOf(this.moves));
			}
			else if(lastBestScoreTime == this.elapsedTimeSec)
			{
				if(lastBestScoreMoves > this.moves)
				{
					this.customPropFile.put(keyNameBestScoreMoves, String.valueOf(this.moves));
				}
			}

		}
		
		mApp.saveCustomPropFile(customPropFile);
	}

	private MyPuzzleImageView[][] getRandomPieces(MyPuzzleImageView[][] arrBlocks)
	{
		MyPuzzleImageView[][] arrRandomBlocks = new MyPuzzleImageView[arrBlocks.length][arrBlocks[0].length];
		// Each value of the sequence is read as a flat cell index into the solved grid.
		int[] arrRandomSequence = mApp.getRandomSequence(arrRandomBlocks.length * arrRandomBlocks[0].length);
		for(int i=0; i< arrRandomSequence.length; i++)
		{
			// Flat index to cell, e.g. with 3 columns, position 4 is row 1, column 1 and value 7
			// is row 2, column 1.
			arrRandomBlocks[i/arrRandomBlocks[0].length][i%arrRandomBlocks[0].length] = arrBlocks[arrRandomSequence[i]/arrRandomBlocks[0].length][arrRandomSequence[i]%arrRandomBlocks[0].length];
		}
		
		// Small grids of up to 9 pieces are reshuffled while the shuffle equals the solved order;
		// larger grids are not checked.
		if(arrBlocks.length*arrBlocks[0].length <= 9)
		{
			boolean blnSameSequence = true;
			for(int i = 0; i< arrRandomBlocks.length; i++)
			{
				for(int j = 0; j< arrRandomBlocks[i].length; j++)
				{
					if(arrRandomBlocks[i][j].getId() != arrBlocks[i][j].getId())
					{
						blnSameSequence = false;
						break;
					}
				}
				if(!blnSameSequence)
				{
					break;
				}
			}
			if(blnSameSequence)
			{
				arrRandomBlocks = this.getRandomPieces(arrBlocks);
			}
		}
		
		return arrRandomBlocks;
	}
	
	/**
	 * Cancels any running timer first, so at most one timer ticks; passing false leaves the clock
	 * stopped with no timer held.
	 */
	private void startTimer(boolean blnStart)
	{
		if (elapsedTimer != null)
		{
			try
			{
				elapsedTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (blnStart)
		{
			elapsedTimer = new Timer();
			// First tick after one second, then one tick per second, each adding a second in
			// ElapsedTimeTimerTask.
			elapsedTimer.scheduleAtFixedRate(new ElapsedTimeTimerTask(), 1000, 1000);
		}
		else
		{
			elapsedTimer = null;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean blnReturn = true;
		switch (keyCode)
		{
			// Back returns to the picture grid screen and closes this one; onPause then saves the
			// game.
			case KeyEvent.KEYCODE_BACK:
			{
				Intent intent = new Intent();
				intent.setClass(this, ActCusGrid.class);
				this.startActivity(intent);
				
				this.finish();				
				blnReturn = true;
				break;
			}
			default:
			{
				blnReturn = super.onKeyDown(keyCode, event);
			}
		}
		
		return blnReturn;
	}

	/**
	 * Frees the failed player; returning false tells MediaPlayer that the error was not handled
	 * here.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.d(this.getClass().getName(), "--------onError--------");
		try
		{
			mp.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// Timer Tasks
	class ElapsedTimeTimerTask extends TimerTask
	{
		public void run()
		{
			// 24*60*60-1 = 86399 seconds; at the cap the count is held and the timer stopped.
			int maxElaspedTimeSec = 24 * 60 * 60 - 1;
			if (elapsedTimeSec >= maxElaspedTimeSec)
			{
				elapsedTimeSec = maxElaspedTimeSec;
				startTimer(false);
			}
			else
			{
				elapsedTimeSec++;
				// The time text is left alone during a drag; the next tick after the drag shows
				// the current count.
				if(!blnBlockMoving)
				{
					mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_SET_TIME_TEXT));
				}				
			}
		}
	}

	class OpenMenuThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// Opens the menu half a second after the overlay starts to fade.
				Thread.sleep(500);
				mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_OPTIONS_MENU_OPEN));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	class CloseMenuThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// Started at the same moment as OpenMenuThread, so the menu is closed about one
				// second after it opened.
				Thread.sleep(1500);
				mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_OPTIONS_MENU_CLOSE));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	class SetRandomBlocksArray2Layout extends Thread
	{
		@Override
		public void run()
		{
			// Only posts the message; the relayout and sound run in the handler on the main
			// thread.
			mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_SET_BLOCKS_RANDOM));
		}
	}
	
	class AddMovesThread extends Thread
	{
		@Override
		public void run()
		{
			// Counts the move, then posts the message that shows the new count.
			moves++;
			mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_SET_MOVES_TEXT));
		}
	}
	
	class HintAnimationListener implements AnimationListener
	{
		MyPuzzleImageView imageBlockA;
		MyPuzzleImageView imageBlockB;
		int blockAArrayY;
		int blockAArrayX;
		int blockBArrayY;
		int blockBArrayX;
		/**
		 * Holds both pieces of a hint slide so the swap can be finished when the animation ends.
		 */
		HintAnimationListener(MyPuzzleImageView imageBlockA,int blockAArrayY,int blockAArrayX, MyPuzzleImageView imageBlockB,int blockBArrayY,int blockBArrayX)
		{
			this.imageBlockA = imageBlockA;
			this.imageBlockB = imageBlockB;
			this.blockAArrayY = blockAArrayY;
			this.blockAArrayX = blockAArrayX;
			this.blockBArrayY = blockBArrayY;
			this.blockBArrayX = blockBArrayX;
		}

		public void onAnimationEnd(Animation animation)
		{
			// Reads the frames at the end of the slide; the translation only moved A's drawing, so
			// both frames are still the pieces' real positions.
			int intBlockALeft = this.imageBlockA.getLeft();
			int intBlockATop = this.imageBlockA.getTop();
			int intBlockARight = this.imageBlockA.getRight();
			int intBlockABottom = this.imageBlockA.getBottom();
			int intBlockBLeft = this.imageBlockB.getLeft();
			int intBlockBTop = this.imageBlockB.getTop();
			int intBlockBRight = this.imageBlockB.getRight();
			int intBlockBBottom = this.imageBlockB.getBottom();
			
			// Exchanges the frames as a manual drop swap does.
			this.imageBlockA.layout(intBlockBLeft, intBlockBTop, intBlockBRight, intBlockBBottom);
			this.imageBlockB.layout(intBlockALeft, intBlockATop, intBlockARight, intBlockABottom);

			// The cells are looked up now, as a drag during the slide may have moved either piece.
			sortArrRandomBlocksAfterMoved(this.imageBlockA, this.imageBlockB);
			
			new SetRandomBlocksArray2Layout().start();
			// A hint swap counts as a move and posts the same relayout as a drop.
			new AddMovesThread().start();
			
			// Same check as a drop, opening the finish screen if the hint solved the grid.
			isFinished = checkPuzzleIsFinshed();
			
			if(isFinished)
			{
				new OpenFinishWindow().start();
			}
		}

		public void onAnimationRepeat(Animation animation)
		{
		}

		public void onAnimationStart(Animation animation)
		{
		}

	}

	class FullImageAnimationListener implements AnimationListener
	{
		public FullImageAnimationListener()
		{

		}

		public void onAnimationEnd(Animation animation)
		{
			// Removes the overlay once the fade ends and only then starts the clock, so viewing
			// time is not counted.
			relativeLayoutBlocksRoot.removeViewInLayout(fullImageView);
			startTimer(true);
		}

		public void onAnimationRepeat(Animation animation)
		{
			
		}

		public void onAnimationStart(Animation animation)
		{
			// The menu is flashed only on the first fade of a fresh game; the flag is cleared so
			// later views do not repeat it.
			if (isAutoShowMenu)
			{
				try
				{
					new OpenMenuThread().start();
					new CloseMenuThread().start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				isAutoShowMenu = false;
			}
		}
	}
	
	private List<File> listCustomFiles;
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG,"================onStart================");
	}
	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.d(TAG,"================onRestart================");
		isResume = true;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG,"================onResume================");
		// Raises the screen brightness while the puzzle is visible; onPause restores automatic
		// brightness.
		ScreenBrightness.upBrightness2Eighty(this);
		new StartMusicThread().start();
		// If the overlay is still fading, its listener starts the timer when the fade ends
		// instead.
		if(this.fullImageAnimation == null || this.fullImageAnimation.hasEnded())
		{
			this.startTimer(true);
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG,"================onPause================");
		ScreenBrightness.restoreAutoBrightness(this);
		// Stops the clock before saving so the saved time matches the displayed one.
		this.startTimer(false);
		this.stopMusic();
		this.saveFile();
	}
	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG,"================onStop================");
	}
	@Override
	public void onDestroy()
	{		
		super.onDestroy();
		Log.d(TAG,"================onDestroy================");
		if(this.soundPool != null)
		{
			this.soundPool.release();
		}
		// Frees the sound pool loaded when sound is on.
		System.gc();
	}

	private boolean startFullImageAnimation()
	{
		boolean blnReturn = true;
		// Returns false while a fade is running, so callers spend a view allowance only when a new
		// fade starts.
		if (this.fullImageAnimation != null && !this.fullImageAnimation.hasEnded())
		{
			blnReturn = false;
		}
		else
		{			
			// Reloads the picture into the overlay, then adds it below the top bar, centered
			// horizontally, on top of the grid.
			this.fullImageView.setImageFile(this.listCustomFiles.get(this.currentPicPosition).getPath());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, this.topLinearLayout.getId());
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.FILL_PARENT);	

			this.relativeLayoutBlocksRoot.addView(this.fullImageView, params);
			
			this.fullImageView.setOnTouchListener(this);			
			
			this.fullImageView.bringToFront();
			
			// Fades from opaque to 30% over five seconds; the listener removes the overlay at the
			// end.
			this.fullImageAnimation = new AlphaAnimation(1, 0.3f);
			this.fullImageAnimation.setAnimationListener(new FullImageAnimationListener());
			this.fullImageAnimation.setDuration(5000);
			
			this.fullImageView.startAnimation(this.fullImageAnimation);
		}
		return blnReturn;
	}
	
	public void startSound()
	{
		if(this.soundOn )
		{
			try 
			{
				// Plays the stored sound once at the stream volume read in loadFile.
				this.soundPool.play(this.soundPoolMap.get(1), streamVolume, streamVolume, 1, 0, 1f);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}		
	}	
	
	public void stopMusic()
	{
		// Stops and releases the player if one is held.
		if(this.mediaPlayerMusic != null)
		{
			try
			{
				this.mediaPlayerMusic.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			this.mediaPlayerMusic.release();
		}
	}	
	
	class StartMusicThread extends Thread
	{
		@Override
		public void run()
		{
			// Replaces any existing player with a new one that loops the music track until onPause
			// stops it.
			if(musicOn )
			{
				try 
				{
					stopMusic();
					mediaPlayerMusic = MediaPlayer.create(ActCusPieces.this, R.raw.music);
					if(mediaPlayerMusic != null)
					{
						mediaPlayerMusic.stop();
					}
					mediaPlayerMusic.prepare();
					mediaPlayerMusic.setLooping(true);
					mediaPlayerMusic.start();					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}		
		}
	}
	
	class OpenFinishWindow extends Thread
	{
		public void run()
		{
			try
			{
				// Waits one second so the final swap is visible before leaving.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}	
			
			// Saves with isFinished true so the best score is updated, then passes the result to
			// the finish screen and closes this one.
			saveFile();
			Intent intent = new Intent();
			intent.setClass(ActCusPieces.this, ActCusFinished.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("currentPicDate", currentPicDate);
			bundle.putInt("rows", rows);
			bundle.putInt("cols", cols);
			bundle.putInt("moves", moves);
			bundle.putLong("elapsedTimeSec", elapsedTimeSec);
			
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}
}
