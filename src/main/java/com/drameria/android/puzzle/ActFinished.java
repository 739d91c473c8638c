/*
 * Shows the result screen after a puzzle is solved. onCreate reads the picture id, grid size, move
 * count and elapsed seconds from the launching intent's extras, and fills the current and best
 * score labels. It fades the full picture in, and the animation listener reveals the score table
 * only when that fade ends. The best scores come from the application's saved properties, keyed
 * per picture and grid size. Four buttons offer these actions: retry the same picture, go on to
 * the next puzzle, set the picture as wallpaper, and share it through a chooser. The back key
 * returns to the main menu.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.ff.android.puzzle.vehicle.R;

import java.io.InputStream;
import java.util.Properties;

public class ActFinished extends Activity {

	/**
	 * Tag for the log line written in onDestroy.
	 */
	public static final String TAG = ActFinished.class.getName();
	private ImageButton finishRetryButton; // 再玩一次
	private ImageButton finishWallpaperButton; // 设置壁纸
	private ImageButton finishNextButton; // 下一副
	private MyPuzzleImageView finishPicImageView;
	private TableLayout scoresLayout;

	/**
	 * Filled once in onCreate from the intent extras, then read later by the retry, wallpaper and
	 * share click listeners.
	 */
	private String currentPicSeqNo;
	private int rows;
	private int cols;
	private int moves;
	private long elapsedTimeSec;
	private MyApp jigsawApp;
	/**
	 * Its listener switches scoresLayout to visible when the fade finishes.
	 */
	private Animation imageAnimation;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.finished);
		jigsawApp = (MyApp) getApplicationContext();
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				MyApp.FONT_FILE);
		// The launching intent must carry extras; Bundle returns 0 for a missing int or long key,
		// and null for a missing string.
		Bundle b = getIntent().getExtras();
		currentPicSeqNo = b.getString("currentPicSeqNo");
		rows = b.getInt("rows");
		cols = b.getInt("cols");
		moves = b.getInt("moves");
		elapsedTimeSec = b.getLong("elapsedTimeSec");

		finishPicImageView = (MyPuzzleImageView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishPicImageView);
		finishPicImageView.setImageResourceId(jigsawApp
				.getPicResourceId(currentPicSeqNo)); // 显示优雅的大图片

		finishRetryButton = (ImageButton) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedBtnRetry);
		finishNextButton = (ImageButton) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedBtnNext);
		finishWallpaperButton = (ImageButton) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedBtnWallpaper);

		TextView winPieceLabelTextView = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedPiecesLabel); // 完成张数标题
		winPieceLabelTextView.setTypeface(typeFace);
		TextView winPieceValueTextView = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedPiecesValue); // 完成张数数值
		// For example, rows 4 and cols 3 display as "4 x 3".
		winPieceValueTextView.setText(new StringBuilder().append(rows)
				.append(" x ").append(cols).toString());
		winPieceValueTextView.setTypeface(typeFace);

		// 本局得分及时间
		TextView winPlayer = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedPlayer);
		TextView winTime = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedPlayerTime);
		TextView winMoves = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedPlayerMoves);
		// Each score line is the localized label followed by the value, so the label strings carry
		// their own separator.
		winTime.setText(new StringBuilder()
				.append(getResources().getString(com.ff.android.puzzle.vehicle.R.string.finished_time))
				.append(MyApp.formatElapsedTimeSec2String(elapsedTimeSec))
				.toString());
		winMoves.setText(new StringBuilder()
				.append(getResources().getString(com.ff.android.puzzle.vehicle.R.string.finished_moves))
				.append(moves).toString());
		winTime.setTypeface(typeFace);
		winMoves.setTypeface(typeFace);
		winPlayer.setTypeface(typeFace);

		// 最佳得分及时间,没有记录时以本局成绩为准
		Properties prop = jigsawApp.getPropSaveFile();
		// For picture "7" on a 4 by 3 grid, the key is the moves prefix followed by ".7.4.3"; the
		// time key differs only in its prefix.
		String bestMovesKey = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "." + currentPicSeqNo + "." + rows
				+ "." + cols;
		String bestTimeKey = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME + "." + currentPicSeqNo + "." + rows
				+ "." + cols;
		// When no record exists, this round's value is the default, so a first completion shows
		// the current result as the best. A stored value that is not numeric throws
		// NumberFormatException here.
		long bestTime = Long.parseLong(prop.getProperty(bestTimeKey, ""
				+ elapsedTimeSec)); // 单位为秒
		int bestMoves = Integer
				.parseInt(prop.getProperty(bestMovesKey, "" + moves));
		TextView bestScore = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedBest);
		TextView bestTimeTextView = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedBestTime);
		TextView bestMovesTextView = (TextView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedBestMoves);
		Resources res = getResources();
		bestTimeTextView.setText(new StringBuilder()
				.append(res.getString(com.ff.android.puzzle.vehicle.R.string.finished_time))
				.append(MyApp.formatElapsedTimeSec2String(bestTime)).toString());
		bestMovesTextView.setText(new StringBuilder()
				.append(res.getString(com.ff.android.puzzle.vehicle.R.string.finished_moves)).append(
						bestMoves).toString());
		bestScore.setTypeface(typeFace);
		bestTimeTextView.setTypeface(typeFace);
		bestMovesTextView.setTypeface(typeFace);

		ImageButton shareBtr = (ImageButton) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedShareBtn);
		// google广告
		AdView adView = (AdView) findViewById(com.ff.android.puzzle.vehicle.R.id.finishAdView);

		// 背景动画
		imageAnimation = new AlphaAnimation(0.1f, 1f);
		imageAnimation.setAnimationListener(new ImageAnimationListener());
		imageAnimation.setDuration(2000);
		finishPicImageView.startAnimation(imageAnimation);
		scoresLayout = (TableLayout) findViewById(com.ff.android.puzzle.vehicle.R.id.finishedScoresTableLayout);
		// INVISIBLE keeps the table's space in the layout while it waits for onAnimationEnd.
		scoresLayout.setVisibility(View.INVISIBLE); // 不显示得分明细区域

		// 再玩一次
		finishRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry restarts the pieces screen for the same picture, with isResume false.
				Intent i = new Intent();
				i.setClass(ActFinished.this, ActPieces.class);
				Bundle b = new Bundle();
				b.putString("currentPicSeqNo", currentPicSeqNo);
				b.putBoolean("isResume", false);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		});

		// 进入游戏,继续
		finishNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// indexOf plus one equals size only when the current picture is the last in the
				// list, so the grid size is raised before the next round starts.
				if (jigsawApp.getListPicSeqNo().indexOf(currentPicSeqNo) + 1 == jigsawApp
						.getListPicSeqNo().size()) { // 自动增加pieces数量
					jigsawApp.autoIncreaseRowCol();
				}
				Intent i = new Intent();
				i.setClass(ActFinished.this, ActPieces.class);
				Bundle b = new Bundle();
				// Unlike retry, this passes no picture id, only isResume true.
				b.putBoolean("isResume", true);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		});

		// 设置壁纸
		finishWallpaperButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Streams the raw picture resource into the system wallpaper. On any exception
					// the trace is printed, no toast appears, and the stream is not closed.
					InputStream picture = getResources().openRawResource(
							jigsawApp.getPicResourceId(currentPicSeqNo));
					setWallpaper(picture);
					picture.close();
					Toast.makeText(ActFinished.this,
							"Successfully",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 分享
		shareBtr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int resId = jigsawApp.getPicResourceId(currentPicSeqNo);
				// saveResPicture yields a share intent, or null, in which case nothing is shown;
				// the chooser is titled with the app name.
				Intent it = jigsawApp.saveResPicture(resId);
				if (it != null) {
					startActivity(Intent
							.createChooser(
									it,
									ActFinished.this
											.getString(com.ff.android.puzzle.vehicle.R.string.app_name)));
				}
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens the main menu and finishes this screen; the event is still passed on to the
		// superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			i.setClass(this, ActMain.class);
			startActivity(i); // 返回到主菜单.
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "================onDestroy================");
		// Requests a garbage collection after the screen and its large image are torn down.
		System.gc();
	}

	/* 动画在播放完后回显 */
	class ImageAnimationListener implements Animation.AnimationListener {
		/**
		 * Runs once the 2000 ms fade completes, so scores appear only over the fully shown
		 * picture.
		 */
		public void onAnimationEnd(Animation arg0) { // 图片完全显示在后出现得分
			scoresLayout.setVisibility(View.VISIBLE);
		}

		public void onAnimationRepeat(Animation animation) { // 动画重复时执行
		}

		public void onAnimationStart(Animation animation) { // 动画开始时执行
		}
	}

}
