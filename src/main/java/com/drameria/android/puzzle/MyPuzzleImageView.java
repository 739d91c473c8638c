package com.drameria.android.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * ImageView that keeps the picture it shows as a bitmap, scaled to the puzzle area: the screen
 * width by the height MyApp leaves for pictures (screen less the ad and the status bar).
 */
public class MyPuzzleImageView extends ImageView {

	private Bitmap bitmap;

	public MyPuzzleImageView(Context context) {
		super(context);
	}

	public MyPuzzleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResourceId(int resourceId) {
		setPuzzleBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
	}

	// own pictures are files on the sdcard
	public void setImageFile(String filePath) {
		setPuzzleBitmap(BitmapFactory.decodeFile(filePath));
	}

	private void setPuzzleBitmap(Bitmap source) {
		MyApp jigsawApp = (MyApp) getContext().getApplicationContext();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int viablePicHeight = displayMetrics.heightPixels
				- jigsawApp.getAdViewMeasureHeight(displayMetrics.widthPixels)
				- jigsawApp.getStatusBarHeight();
		bitmap = Bitmap.createScaledBitmap(source, displayMetrics.widthPixels, viablePicHeight, true);
		setImageBitmap(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getBitmapWidth() {
		return bitmap.getWidth();
	}

	public int getBitmapHeight() {
		return bitmap.getHeight();
	}
}
