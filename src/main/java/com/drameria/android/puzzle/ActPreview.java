/*
 * Shows the puzzle pictures in a swipeable gallery, starting at the picture whose sequence number
 * arrives in the intent extras. Each selection change rewrites the shared position and
 * sequence-number fields and hides the left or right arrow at the ends of the list. It also locks
 * any picture whose sequence number is above the saved allowed-last value: the puzzle button is
 * disabled, the ad is shown and share is hidden. The share, puzzle and scores buttons all act on
 * the sequence number the gallery last reported.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.google.ads.AdView;

import java.util.Properties;

public class ActPreview extends Activity {
	public static final String TAG = ActPreview.class.getName();
	public static final int ARROW_ALPHA = 255;
	private MyApp jigsawApp;
	private ImageView previousImgView;
	private ImageView nextImgView;
	private ImageButton shareBtn;
	private ImageButton puzzleButton;
	private AdView adView;

	/**
	 * Index into the application's sequence-number list; -1 until onCreate looks up the starting
	 * picture, and indexOf also gives -1 if that number is not in the list.
	 */
	private int currentPicPostion = -1;
	private String currentPicSeqNo;
	/**
	 * Highest sequence number the player may puzzle, read from the save file only in onCreate, so
	 * later changes to the file are not seen by this activity instance.
	 */
	private String allowedLastPuzzlePicSeqNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		jigsawApp = (MyApp) getApplicationContext();

		Bundle bundle = getIntent().getExtras();
		// Requires the launching intent to carry extras with this key.
		currentPicSeqNo = bundle.getString("currentPicSeqNo");

		Properties propSaveFile = jigsawApp.getPropSaveFile();
		allowedLastPuzzlePicSeqNo = jigsawApp
				.getAllowedLastPuzzlePicSeqNo(propSaveFile);

		//当前位置
		currentPicPostion = jigsawApp.getListPicSeqNo()
				.indexOf(currentPicSeqNo);

		//加载动画效果
		Animation arrowLeftAnimation = AnimationUtils.loadAnimation(this,
				R.anim.arrowleft_anim);
		Animation arrowRightAnimation = AnimationUtils.loadAnimation(this,
				R.anim.arrowright_anim);

		//控件对象
		puzzleButton = (ImageButton) findViewById(R.id.previewBtnPuzzle);
		ImageButton scoresButton = (ImageButton) findViewById(R.id.previewBtnScores);

		previousImgView = (ImageView) findViewById(R.id.previewPreviousImgView);
		previousImgView.setAlpha(ARROW_ALPHA);
		previousImgView.startAnimation(arrowLeftAnimation);

		nextImgView = (ImageView) findViewById(R.id.previewNextImgView);
		nextImgView.setAlpha(ARROW_ALPHA);
		nextImgView.startAnimation(arrowRightAnimation);

		shareBtn = (ImageButton) findViewById(R.id.previewShareBtn);
		adView = (AdView) findViewById(R.id.previewAdView);

		Gallery picGallery = (Gallery) findViewById(R.id.previewPicGallery);
		//初始化adapter
		picGallery.setAdapter(new PreviewAdapter(this));
		//设置当前位置
		picGallery.setSelection(currentPicPostion);

		picGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v, int position,
					long id) { //如果当前的位置到达第一个或者最后一个，则把左指或者右指透明度为0
				// Both fields are rewritten here so the button handlers below act on the picture
				// now in view.
				currentPicPostion = position;
				currentPicSeqNo = jigsawApp.getListPicSeqNo().get(
						currentPicPostion);
				// The first branch wins at position 0, so with a single picture the next arrow
				// stays visible; the last position hides the next arrow instead.
				if (currentPicPostion <= 0) {
					previousImgView.setAlpha(0);
					nextImgView.setAlpha(ARROW_ALPHA);
				} else if (currentPicPostion >= jigsawApp.getListPicSeqNo()
						.size() - 1) {
					previousImgView.setAlpha(ARROW_ALPHA);
					nextImgView.setAlpha(0);
				} else {
					previousImgView.setAlpha(ARROW_ALPHA);
					nextImgView.setAlpha(ARROW_ALPHA);
				}

				// Sequence numbers are compared as integers, not strings: with allowed "5",
				// picture "7" is locked and "5" is not. Both strings must parse or this throws
				// NumberFormatException.
				if (Integer.parseInt(currentPicSeqNo) > Integer
						.parseInt(allowedLastPuzzlePicSeqNo)) {
					puzzleButton.setEnabled(false);
					puzzleButton.setAlpha(80);
					//显示广告界面，并且把广告界面显示到最前面
					adView.setVisibility(View.VISIBLE);
					// The ad and the share button swap visibility, so only one of them shows for a
					// given picture.
					adView.bringToFront();
					//隐藏分享按钮
					shareBtn.setVisibility(View.GONE);
				} else {
					puzzleButton.setEnabled(true);
					puzzleButton.setAlpha(255);
					//隐藏广告界面
					adView.setVisibility(View.INVISIBLE);
					//显示分享按钮
					shareBtn.setVisibility(View.VISIBLE);
					shareBtn.bringToFront();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//分享图片的按钮事件
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回图片
				int resId = jigsawApp.getPicResourceId(currentPicSeqNo);
				//保存并发送到其他应用
				Intent it = jigsawApp.saveResPicture(resId);
				// When saveResPicture returns null, no chooser is started.
				if (it != null) {
					//弹出对话框
					startActivity(Intent.createChooser(it,
							getString(R.string.app_name)));
				}
			}
		});

		//拼图的按钮事件
		puzzleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActPreview.this, ActPieces.class);
				Bundle bundle = new Bundle();
				// The pieces screen gets the selected sequence number with isResume false; finish
				// removes this screen from the back stack.
				bundle.putString("currentPicSeqNo", currentPicSeqNo);
				bundle.putBoolean("isResume", false);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();

			}

		});

		//积分事件
		scoresButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//得到拼图的难度、步数、用时、分数
				String scores = jigsawApp
						.getInnerResScores(currentPicSeqNo);
				//弹出对话框，里面是难度、步数、用时、分数
				new AlertDialog.Builder(ActPreview.this)
						.setTitle("Scores")
						.setMessage(scores)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});

	}

	//Adapter类
	private class PreviewAdapter extends BaseAdapter {
		/**
		 * Built once from the activity context and reused for every inflated item view.
		 */
		private LayoutInflater mInflater;
		private Context context;

		public PreviewAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(this.context);
		}

		//图片的数量
		@Override
		public int getCount() {
			// The count follows the same sequence-number list that onItemSelected indexes, so
			// gallery positions and list indices line up.
			return ((MyApp) context.getApplicationContext()).getListPicSeqNo()
					.size();
		}

		//得到当前的图片
		@Override
		public Object getItem(int position) {
			// getItem and getItemId both return the resource id looked up by position.
			return ((MyApp) context.getApplicationContext())
					.getPicResourceId(position);
		}

		//得到当前图片的ID
		@Override
		public long getItemId(int position) {
			return ((MyApp) context.getApplicationContext())
					.getPicResourceId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new item view is inflated only when the gallery offers none to recycle; the holder
			// kept in its tag lets recycled views skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.preview_item, null);
				holder.picImage = (ImageView) convertView
						.findViewById(R.id.previewItemPicImageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int resId = ((MyApp) context.getApplicationContext())
					.getPicResourceId(position);
			holder.picImage.setImageResource(resId);

			//设置禁止的透明度
			if (Integer.parseInt(jigsawApp
					.getListPicSeqNo().get(position)) > Integer
					.parseInt(allowedLastPuzzlePicSeqNo)) {
				holder.picImage.setAlpha(100);
			} else {
				holder.picImage.setAlpha(255);
			}

			return convertView;
		}
	}

	/**
	 * Keeps the item's ImageView on the row view so recycled views reach it through getTag.
	 */
	final class ViewHolder {
		public ImageView picImage;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back returns to the picture grid and finishes this screen, then still passes the key on
		// to the default handling.
		case KeyEvent.KEYCODE_BACK:
			//返回到图片界面
			Intent intent = new Intent();
			intent.setClass(ActPreview.this, ActPicsGrid.class);
			startActivity(intent);
			finish();

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "================onDestroy================");
		// Asks the VM for a collection after the screen is torn down; this is only a hint.
		System.gc();
	}

}
