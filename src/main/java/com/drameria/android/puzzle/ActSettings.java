/*
 * Edits the puzzle grid size and the music and sound switches stored in the application's shared
 * Properties. onCreate reads the stored values into fields, using a smaller default grid on narrow
 * screens. The seek bar listeners and toggle buttons then change those fields in memory only. Seek
 * bar changes post a message to a main-thread Handler that redraws the rows x cols label. Only the
 * Save button writes the fields back and persists them; the Back button and the back key return to
 * the main screen and drop the edits.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ff.android.puzzle.vehicle.R;

import java.util.Properties;

public class ActSettings extends Activity {
	private static final String TAG = ActSettings.class.getName();
	/**
	 * Static, so the values outlive one instance of this activity until the next onCreate reloads
	 * them.
	 */
	private static int rows;
	private static int cols;
	private boolean musicOn;
	private ImageButton musicBtn;
	private boolean soundOn;
	private ImageButton soundBtn;
	private TextView piecesValueTextView;
	private Properties propSaveFile;
	//发送消息
	private Handler mHandler = new Handler();
	private static final int HANDLER_MSG_SET_DIFFICULTY_TEXT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		Typeface textFont = Typeface.createFromAsset(getAssets(),
				MyApp.FONT_FILE);
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		propSaveFile = ((MyApp) getApplicationContext()).getPropSaveFile();
		// Screens narrower than SCREEN_WIDTH_MID default to 4 rows by 3 columns, and wider ones
		// use the app defaults. Stored values win in both cases and must parse as integers.
		if (displayMetrics.widthPixels < MyApp.SCREEN_WIDTH_MID) {
			rows = Integer.parseInt(propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(4)));
			cols = Integer.parseInt(propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(3)));
		} else {
			rows = Integer.parseInt(propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(MyApp.DEFAULT_ROWS)));
			cols = Integer.parseInt(propSaveFile.getProperty(
					MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(MyApp.DEFAULT_COLS)));
		}

		// parseBoolean maps anything other than a case-insensitive "true" to false.
		musicOn = Boolean.parseBoolean(propSaveFile.getProperty(
				MyApp.PROP_KEYNAME_SETTINGS_MUSIC, String.valueOf(MyApp.DEFAULT_MUSIC_ON)));
		soundOn = Boolean.parseBoolean(propSaveFile.getProperty(
				MyApp.PROP_KEYNAME_SETTINGS_SOUND, String.valueOf(MyApp.DEFAULT_SOUND_ON)));
		TextView piecesLabelTextView = (TextView) findViewById(R.id.piecesLabelTextView);
		piecesLabelTextView.setTypeface(textFont);
		piecesValueTextView = (TextView) findViewById(R.id.piecesValueTextView);
		piecesValueTextView.setTypeface(textFont);
		TextView rowsTextView = (TextView) findViewById(R.id.rowsTextView);
		rowsTextView.setTypeface(textFont);
		TextView colsTextView = (TextView) findViewById(R.id.colsTextView);
		colsTextView.setTypeface(textFont);
		ImageButton buttonSave = (ImageButton) findViewById(R.id.settingsSave);
		ImageButton buttonBack = (ImageButton) findViewById(R.id.settingsBack);
		SeekBar colsSeekBar = (SeekBar) findViewById(R.id.colsSeekBar);
		SeekBar rowsSeekBar = (SeekBar) findViewById(R.id.rowsSeekBar);
		musicBtn = (ImageButton) findViewById(R.id.settingsBtnMusic);
		soundBtn = (ImageButton) findViewById(R.id.settingsBtnSound);
		if (musicOn == true) {
			musicBtn.setImageResource(R.drawable.btn_music_on);
		} else {
			musicBtn.setImageResource(R.drawable.btn_music_off);
		}

		if (soundOn == true) {
			soundBtn.setImageResource(R.drawable.btn_sound_on);
		} else {
			soundBtn.setImageResource(R.drawable.btn_sound_off);
		}

		// Seek bars start at zero, so each range is shifted by its minimum: progress 0 means
		// SEEK_BAR_COL_MIN columns and full progress means SEEK_BAR_COL_MAX.
		colsSeekBar.setMax(MyApp.SEEK_BAR_COL_MAX - MyApp.SEEK_BAR_COL_MIN);
		rowsSeekBar.setMax(MyApp.SEEK_BAR_ROW_MAX - MyApp.SEEK_BAR_ROW_MIN);
		// Progress is set before the listeners are attached, so loading the stored values posts no
		// label message; the label is filled directly below instead.
		colsSeekBar.setProgress(cols - MyApp.SEEK_BAR_COL_MIN);
		rowsSeekBar.setProgress(rows - MyApp.SEEK_BAR_ROW_MIN);
		colsSeekBar.setOnSeekBarChangeListener(new ColsSeekBarChangeListener());
		rowsSeekBar.setOnSeekBarChangeListener(new RowsSeekBarChangeListener());
		piecesValueTextView.setText(String.valueOf(rows) + " x "
				+ String.valueOf(cols));
		// Persists the edits and returns to the main screen, finishing this one so it does not
		// stay on the back stack.
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//保存属性文件
				saveFile();

				//跳转到主界面
				Intent intent = new Intent();
				intent.setClass(ActSettings.this, ActMain.class);
				startActivity(intent);
				finish();

			}

		});

		// Leaves without calling saveFile, so seek bar and toggle changes are lost.
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//跳转到主界面
				Intent intent = new Intent();
				intent.setClass(ActSettings.this, ActMain.class);
				startActivity(intent);
				finish();

			}

		});

		musicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips only the in-memory flag and its icon; nothing is stored until Save.
				musicOn = !musicOn;
				if (musicOn == true) {
					musicBtn.setImageResource(R.drawable.btn_music_on);

				} else {
					musicBtn.setImageResource(R.drawable.btn_music_off);

				}
			}
		});

		soundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundOn = !soundOn;
				if (soundOn == true) {
					soundBtn.setImageResource(R.drawable.btn_sound_on);

				} else {
					soundBtn.setImageResource(R.drawable.btn_sound_off);
				}
			}
		});

		// Runs on the main thread and reads rows and cols when the message is handled, so quick
		// successive changes each show the latest pair.
		mHandler = new Handler() { //消息处理
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case HANDLER_MSG_SET_DIFFICULTY_TEXT: //显示新数值
					piecesValueTextView.setText(String.valueOf(rows) + " x "
							+ String.valueOf(cols));
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Same as the Back button: goes to the main screen without saving, then runs the default
		// key handling.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.setClass(ActSettings.this, ActMain.class);
			startActivity(intent);
			finish();

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Fetches the Properties from the application again when this screen comes back, so
		// saveFile updates the object the application returns now rather than the one from
		// onCreate.
		propSaveFile = ((MyApp) getApplicationContext()).getPropSaveFile();
	}

	/**
	 * Stores all four settings as strings under their keys, then hands the Properties to the
	 * application to persist.
	 */
	private void saveFile() {
		propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(cols));
		propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(rows));
		propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_MUSIC, String.valueOf(musicOn));
		propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_SOUND, String.valueOf(soundOn));
		((MyApp) getApplicationContext()).saveFile(propSaveFile);
	}

	//列的seek滑动条事件监听器
	class ColsSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Undoes the offset applied in onCreate: progress 0 gives SEEK_BAR_COL_MIN columns.
			cols = progress + MyApp.SEEK_BAR_COL_MIN;
			//发送消息
			mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_SET_DIFFICULTY_TEXT));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	//行的seek滑动条事件监听器
	class RowsSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same offset for rows: progress 0 gives SEEK_BAR_ROW_MIN rows.
			rows = progress + MyApp.SEEK_BAR_ROW_MIN;
			//发送消息
			mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_SET_DIFFICULTY_TEXT));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

}
