/*
 * Shows the user's custom puzzle pictures in a swipeable gallery, starting at the picture whose
 * file name contains the "currentPicDate" extra from the launching intent. Each selection change
 * updates the shared currentPicPosition and currentPicDate fields and shows or hides the left and
 * right arrow images. The puzzle and scores buttons and the back key all read that shared state or
 * leave this screen. The puzzle button opens ActCusPieces for the selected date and finishes this
 * screen, and back returns to ActCusGrid. The inner adapter builds gallery items from the same
 * file list, so a gallery position is an index into that list.
 */
package com.drameria.android.puzzle.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ff.android.puzzle.vehicle.R;
import com.drameria.android.puzzle.ComparatorScore;
import com.drameria.android.puzzle.JigsawScore;
import com.drameria.android.puzzle.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class ActCusPreview extends Activity {
	public static final String TAG = ActCusPreview.class.getName();
	/**
	 * Fetched once in onCreate and never refreshed; the adapter and the selection listener both
	 * index into it by gallery position.
	 */
	private List<File> listCustomFiles = null;
	private ImageButton puzzleButton = null, shareBtn = null;
	private MyApp mApp = null;
	/**
	 * Remains -1 when no file name contains the requested date.
	 */
	private int currentPicPosition = -1;
	private String currentPicDate = null;
	private ImageView previousImgView, nextImgView;
	private com.google.ads.AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		mApp = (MyApp) getApplicationContext();
		listCustomFiles = mApp.getCustomFiles(MyApp.CUSTOM_PICTURE_NAME_PREFIX);

		// The launching intent must carry extras, since getExtras() returns null otherwise; the
		// loop below picks the first file whose name contains the date as a substring.
		currentPicDate = this.getIntent().getExtras().getString("currentPicDate");
		for (int i = 0; i < listCustomFiles.size(); i++) {
			if (listCustomFiles.get(i).getName().indexOf(currentPicDate) > -1) {
				currentPicPosition = i;
				break;
			}
		}

		Animation arrowLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.arrowleft_anim);
		Animation arrowRightAnimation = AnimationUtils.loadAnimation(this, R.anim.arrowright_anim);

		puzzleButton = (ImageButton) findViewById(R.id.previewBtnPuzzle);
		ImageButton scoresButton = (ImageButton) findViewById(R.id.previewBtnScores);

		previousImgView = (ImageView) findViewById(R.id.previewPreviousImgView);
		previousImgView.startAnimation(arrowLeftAnimation);

		nextImgView = (ImageView) findViewById(R.id.previewNextImgView);
		nextImgView.startAnimation(arrowRightAnimation);

		shareBtn = (ImageButton) findViewById(R.id.previewShareBtn);
		shareBtn.setVisibility(View.GONE);
		adView = (com.google.ads.AdView) findViewById(R.id.previewAdView);

		Gallery picGallery = (Gallery) findViewById(R.id.previewPicGallery);
		picGallery.setAdapter(new PreviewAdapter(this));
		// 使用setSelection来定位到当前图片
		picGallery.setSelection(currentPicPosition);
		picGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				currentPicPosition = position;
				// The date is recovered by deleting the prefix and extension from the file name;
				// replaceAll treats both constants as regular expressions, so a "." in either one
				// matches any character.
				currentPicDate = listCustomFiles.get(position).getName().replaceAll(MyApp.CUSTOM_PICTURE_NAME_PREFIX, "")
						.replaceAll(MyApp.CUSTOM_FILE_EXTENTION, "");

				// Arrow rules: with zero or one file both arrows are hidden, on the first item
				// only "next" shows, and on the last only "previous" shows. For example, with 3
				// files at position 2 the previous arrow is opaque (255) and the next arrow is
				// transparent (0).
				if (listCustomFiles.size() <= 1) {
					previousImgView.setAlpha(0);
					nextImgView.setAlpha(0);
				} else {
					if (currentPicPosition <= 0) { // 第一张
						previousImgView.setAlpha(0);
						nextImgView.setAlpha(255);
					} else if (currentPicPosition >= listCustomFiles.size() - 1) { // 最后一张
						previousImgView.setAlpha(255);
						nextImgView.setAlpha(0);
					} else {
						previousImgView.setAlpha(255);
						nextImgView.setAlpha(255);
					}
				}
				// Re-raises the ad view in its parent's drawing order after each selection.
				adView.bringToFront();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// 点击进入图形拼图操作
		puzzleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActCusPreview.this, ActCusPieces.class);
				Bundle bundle = new Bundle();
				// 加载新的地图块，需要把此块地图的刚进入游戏，状态重置为初始状态
				bundle.putString("currentPicDate", currentPicDate);
				// false makes the pieces screen start this picture from its initial state rather
				// than resume a saved game.
				bundle.putBoolean("isResume", false);
				intent.putExtras(bundle);
				ActCusPreview.this.startActivity(intent);
				// Finishing here drops the preview from the back stack, so backing out of the
				// puzzle does not return to it.
				ActCusPreview.this.finish();
			}
		});

		// 点击显示成绩
		scoresButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the date of the most recently selected picture, not the one the screen was
				// opened with.
				String scores = mApp.getCustomScores(currentPicDate);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActCusPreview.this);
				dialogBuilder.setTitle("Scores");
				dialogBuilder.setMessage(scores);
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialogBuilder.show();
			}
		});
	}

	/**
	 * Back opens the grid screen and finishes this one, but still passes the event to the
	 * superclass and returns its result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.setClass(ActCusPreview.this, ActCusGrid.class);
			startActivity(intent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private List<JigsawScore> getScores() {
		Properties prop = mApp.getCustomPropFile();
		String keyNameBestScoreMovesPrefix = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "." + currentPicDate;

		List<JigsawScore> listScores = new ArrayList<JigsawScore>();

		if (prop != null) {
			Enumeration<Object> emunKeys = prop.keys();
			String strKey = null;
			int moves = -1;
			long time = -1;

			while (emunKeys.hasMoreElements()) {
				strKey = (String) emunKeys.nextElement();
				// 排除非本块拼图的分数记录
				if (!strKey.startsWith(keyNameBestScoreMovesPrefix)) {
					continue;
				}

				moves = Integer.parseInt(prop.getProperty(strKey, "-1"));
				time = Long.parseLong(prop.getProperty(strKey.replaceAll(MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES,
						MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME), "-1"));
				if (moves == -1 || time == -1) {
					break;
				}

				try {
					JigsawScore score = new JigsawScore(Integer.parseInt(strKey.split("[.]")[3]),
							Integer.parseInt(strKey.split("[.]")[4]), moves, time);
					listScores.add(score);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ComparatorScore comparator = new ComparatorScore();
			Collections.sort(listScores, comparator);
			return listScores;
		}
		return null;
	}

	/**
	 * Item count and bitmaps come straight from listCustomFiles, so the list's order is the
	 * gallery's order.
	 */
	private class PreviewAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public PreviewAdapter(Context c) {
			context = c;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listCustomFiles.size();
		}

		/**
		 * Returns the position itself rather than a file, and getItemId does the same.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view keeps its ViewHolder in the tag, which avoids repeating the
			// findViewById lookup.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.preview_item, null);
				holder.picImage = (ImageView) convertView.findViewById(R.id.previewItemPicImageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Decodes the full image file every time an item is bound, with no caching or
			// downscaling.
			holder.picImage.setImageBitmap(BitmapFactory.decodeFile(listCustomFiles.get(position).getPath()));

			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "================onDestroy================");
		System.gc(); // Force GC
	}

	/**
	 * Holds the single ImageView of an inflated preview item, so getView can reuse it for a
	 * recycled view.
	 */
	final class ViewHolder {
		public ImageView picImage;
	}
}
