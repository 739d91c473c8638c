/*
 * Shows the result screen after a custom picture puzzle is solved. It reads the picture date, grid
 * size, move count and elapsed seconds from the launching intent, finds the matching picture file
 * and fades it in. It shows the current result next to the best scores stored under keys built
 * from date, rows and cols, and keeps the scores table hidden until the fade ends. Retry and Next
 * both start ActCusPieces and close this screen, and Back returns to ActCusGrid.
 */
package com.drameria.android.puzzle.custom;

import android.app.Activity;
import android.content.Intent;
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

import com.ff.android.puzzle.vehicle.R;
import com.google.ads.AdView;
import com.drameria.android.puzzle.MyApp;
import com.drameria.android.puzzle.MyPuzzleImageView;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ActCusFinished extends Activity {
	public static final String TAG = ActCusFinished.class.getName();

	private MyApp mApp;

	private String currentPicDate;
	private int rows;
	private int cols;
	private int moves;
	private long elapsedTimeSec;
	private Animation imageAnimation;
	private TableLayout scoresLayout;

	private List<File> listCustomFiles;
	/**
	 * Index in listCustomFiles of the solved picture; it stays -1 until onCreate finds a file
	 * whose name contains currentPicDate.
	 */
	private int currentPicPosition = -1;
	private MyPuzzleImageView finishPicImageView;
	private ImageButton finishRetryButton;
	private ImageButton finishNextButton;
	private ImageButton finishWallpaperButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finished);

		mApp = (MyApp) this.getApplicationContext();
		listCustomFiles = mApp.getCustomFiles(MyApp.CUSTOM_PICTURE_NAME_PREFIX);

		Typeface tf = Typeface.createFromAsset(getAssets(), MyApp.FONT_FILE);

		// Read data from bundle
		Bundle bundle = this.getIntent().getExtras();
		this.currentPicDate = bundle.getString("currentPicDate");
		// Takes the first file whose name contains the date as a substring, so the list order
		// decides between several matches.
		for (int i = 0; i < listCustomFiles.size(); i++) {
			if (listCustomFiles.get(i).getName().indexOf(this.currentPicDate) > -1) {
				this.currentPicPosition = i;
				break;
			}
		}
		this.rows = bundle.getInt("rows");
		this.cols = bundle.getInt("cols");
		this.moves = bundle.getInt("moves");
		this.elapsedTimeSec = bundle.getLong("elapsedTimeSec");

		finishPicImageView = (MyPuzzleImageView) findViewById(R.id.finishPicImageView);
		finishPicImageView.setImageFile(listCustomFiles.get(this.currentPicPosition).getPath());

		finishRetryButton = (ImageButton) findViewById(R.id.finishedBtnRetry);
		finishNextButton = (ImageButton) findViewById(R.id.finishedBtnNext);
		finishWallpaperButton = (ImageButton) findViewById(R.id.finishedBtnWallpaper);
		finishWallpaperButton.setVisibility(View.INVISIBLE);

		TextView finishPiecesLabel = (TextView) findViewById(R.id.finishedPiecesLabel);
		finishPiecesLabel.setTypeface(tf);

		TextView finishPiecesValue = (TextView) findViewById(R.id.finishedPiecesValue);
		finishPiecesValue.setText(rows + " x " + cols);
		finishPiecesValue.setTypeface(tf);

		TextView finishPlayer = (TextView) findViewById(R.id.finishedPlayer);

		TextView finishPlayerTime = (TextView) findViewById(R.id.finishedPlayerTime);
		TextView finishPlayerMoves = (TextView) findViewById(R.id.finishedPlayerMoves);

		finishPlayerTime.setText(getResources().getString(R.string.finished_time)
				+ MyApp.formatElapsedTimeSec2String(elapsedTimeSec));
		finishPlayerMoves.setText(getResources().getString(R.string.finished_moves) + this.moves);
		finishPlayerTime.setTypeface(tf);
		finishPlayerMoves.setTypeface(tf);
		finishPlayer.setTypeface(tf);

		// Read best scores from the custom file, where ActCusPieces writes them
		Properties propSaveFile = mApp.getCustomPropFile();
		// Keys take the form prefix.date.rows.cols, so each grid size of one picture has its own
		// best scores; a 3 x 4 game reads the keys ending in .3.4.
		String keyNameBestScoreMoves = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "." + currentPicDate + "." + rows + "." + cols;
		String keyNameBestScoreTime = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME + "." + currentPicDate + "." + rows + "." + cols;

		// When no best score is stored yet, the current result is the default, so a first finish
		// shows the same values in both the current and best rows.
		long bestScoreTimeSec = Long.parseLong(
				propSaveFile.getProperty(keyNameBestScoreTime, elapsedTimeSec + ""));
		int bestScoreMoves = Integer.parseInt(propSaveFile.getProperty(keyNameBestScoreMoves, this.moves + ""));

		TextView finishBest = (TextView) findViewById(R.id.finishedBest);

		TextView finishBestTime = (TextView) findViewById(R.id.finishedBestTime);
		TextView finishBestMoves = (TextView) findViewById(R.id.finishedBestMoves);

		finishBestTime.setText(getResources().getString(R.string.finished_time)
				+ MyApp.formatElapsedTimeSec2String(bestScoreTimeSec));
		finishBestMoves.setText(getResources().getString(R.string.finished_moves) + bestScoreMoves);
		finishBest.setTypeface(tf);
		finishBestTime.setTypeface(tf);
		finishBestMoves.setTypeface(tf);

		ImageButton finishedShareBtn = (ImageButton) findViewById(R.id.finishedShareBtn);
		finishedShareBtn.setVisibility(View.INVISIBLE);

		AdView adView = (AdView) this.findViewById(R.id.finishAdView);

		// image animation
		imageAnimation = new AlphaAnimation(0.1f, 1f);
		imageAnimation.setAnimationListener(new ImageAnimationListener());
		imageAnimation.setDuration(2000);

		finishPicImageView.startAnimation(imageAnimation);

		scoresLayout = (TableLayout) findViewById(R.id.finishedScoresTableLayout);
		scoresLayout.setVisibility(View.INVISIBLE);

		finishRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActCusFinished.this, ActCusPieces.class);

				Bundle bundle = new Bundle();
				bundle.putString("currentPicDate", currentPicDate);
				bundle.putBoolean("isResume", false);
				intent.putExtras(bundle);
				ActCusFinished.this.startActivity(intent);
				ActCusFinished.this.finish();
			}
		});

		finishNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving past the last picture calls autoIncreaseRowCol before wrapping to the
				// first; with 5 files and the current one at index 4, 4 + 1 equals 5, so the grid
				// grows and position becomes 0.
				if (currentPicPosition + 1 == listCustomFiles.size()) {
					mApp.autoIncreaseRowCol();
				}

				int position = currentPicPosition + 1;
				if (position == listCustomFiles.size()) {
					position = 0;
				}
				// The date is recovered by stripping the picture prefix and the file extension;
				// replaceAll treats both constants as regular expressions.
				String strPicDate = listCustomFiles.get(position).getName().replaceAll(MyApp.CUSTOM_PICTURE_NAME_PREFIX, "")
						.replaceAll(MyApp.CUSTOM_FILE_EXTENTION, "");

				Intent intent = new Intent();
				intent.setClass(ActCusFinished.this, ActCusPieces.class);
				Bundle bundle = new Bundle();
				bundle.putString("currentPicDate", strPicDate);
				bundle.putBoolean("isResume", false);
				intent.putExtras(bundle);
				ActCusFinished.this.startActivity(intent);
				ActCusFinished.this.finish();
			}
		});
	}

	/**
	 * Back opens ActCusGrid and finishes this activity before the key is passed on to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK: {
				Intent intent = new Intent();
				intent.setClass(ActCusFinished.this, ActCusGrid.class);
				ActCusFinished.this.startActivity(intent);
				ActCusFinished.this.finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	class ImageAnimationListener implements Animation.AnimationListener {
		/**
		 * Runs once the fade-in ends and makes visible the scores table that onCreate hid.
		 */
		public void onAnimationEnd(Animation animation) {
			scoresLayout.setVisibility(View.VISIBLE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "================onDestroy================");

		System.gc();
	}

}
