/*
 * Supplies grid cells for the picture list, each showing a thumbnail that is dimmed under a lock
 * overlay when its resource id is above the allowed limit. Each position's cell is built once and
 * kept in two parallel lists that act as a first-in, first-out cache, and convertView is never
 * reused. Thumbnails are read from JPEG files in app-private storage; on a miss they are made from
 * the full resource and saved there.
 */
package com.drameria.android.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ff.android.puzzle.vehicle.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CacheAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Resource id of the last unlocked picture; picture ids are compared numerically against it.
	 */
	private int allowedLastPuzzlePicId;

	/**
	 * Sets the count and backs getItem only; getView looks pictures up in the application by
	 * position.
	 */
	private ArrayList<Item> mItems = new ArrayList<Item>();
	/**
	 * Parallel to lstView: index i in both lists refers to the same cached cell.
	 */
	List<Integer> lstPosition = new ArrayList<Integer>();//将位置存入集合里
	List<View> lstView = new ArrayList<View>();//每个视图放到集合的对象的位置里面
	private LayoutInflater inflater;

	public CacheAdapter(Context c, int allowedLastPuzzlePicId) {
		mContext = c;
		this.allowedLastPuzzlePicId = allowedLastPuzzlePicId;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//图片
	public void addItem(int picId, int forbiddenId) {
		mItems.add(new Item(picId, forbiddenId));
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Item getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null; //视图对象
		Bitmap bmp;//图片处理
		MyApp jigsawApp = (MyApp) mContext.getApplicationContext();
		// Cache miss: convertView is ignored and a fresh cell is built.
		if (!lstPosition.contains(position)) { //集合不包含位置
			
			//清除缓冲区的对象
			if (lstPosition.size() > 30) {
				lstPosition.remove(0);
				lstView.remove(0);
			}
			vi = inflater.inflate(R.layout.griditem, null);
			vi.setPadding(1, 1, 1, 0);

			ViewGroup.LayoutParams wrapContentLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			vi.setLayoutParams(wrapContentLayoutParams);

			ImageView forbiddenImageView = (ImageView) vi
					.findViewById(com.ff.android.puzzle.vehicle.R.id.gridItemForbiddenImageView);
			ImageView picImageView = (ImageView) vi
					.findViewById(com.ff.android.puzzle.vehicle.R.id.gridItemPicImageView);// 图片

			if (jigsawApp.getPicResourceId(position) <= allowedLastPuzzlePicId) {
				picImageView.setAlpha(255);
				forbiddenImageView.setVisibility(View.INVISIBLE);
			} else {
				picImageView.setAlpha(125);
				forbiddenImageView.setVisibility(View.VISIBLE);
			}

			bmp = getThumbnailPic(jigsawApp.getPicResourceId(position));

			// Null means no stored thumbnail could be decoded, so the picture is decoded at half
			// resolution to save memory.
			if (null == bmp) {
				DisplayMetrics displayMetrics = mContext.getResources()
						.getDisplayMetrics();
				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				bitmapFactoryOptions.inSampleSize = 2;
				bmp = BitmapFactory.decodeResource(mContext.getResources(),
						jigsawApp.getPicResourceId(position),
						bitmapFactoryOptions);
				// Width is a third of the screen and height keeps the aspect ratio: a 720-pixel
				// screen and a 400x300 decoded bitmap give 240x180. The integer division happens
				// before the float cast.
				bmp = Bitmap
						.createScaledBitmap(
								bmp,
								displayMetrics.widthPixels / 3,
								(int) (((float) (displayMetrics.widthPixels / 3)) / bmp
										.getWidth() * bmp.getHeight()), true);
				// Stored under the resource id so later calls skip the full decode.
				saveThumbnailPic(bmp, jigsawApp.getPicResourceId(position));

			}
			picImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			picImageView.setImageBitmap(bmp);
			lstPosition.add(position);
			lstView.add(vi);
		} else {

			// Cache hit: returns the same View built earlier, with its alpha and overlay fixed
			// when it was created.
			vi = lstView.get(lstPosition.indexOf(position));

		}
		return vi;

	}

	// 返回Bitmap对象
	private Bitmap getThumbnailPic(int picResourceId) {
		Bitmap thumbnailPic = null;
		FileInputStream fis = null;
		try {
			// A missing file raises FileNotFoundException, which is caught, so the method returns
			// null.
			fis = mContext.openFileInput("thumbnail_" + picResourceId + ".jpg");
			thumbnailPic = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return thumbnailPic;
	}

	//保存图片
	private void saveThumbnailPic(Bitmap thumbnailPic, int picResourceId) {
		FileOutputStream fos = null;
		try {
			fos = mContext.openFileOutput("thumbnail_" + picResourceId + ".jpg",
							Context.MODE_WORLD_READABLE);
			// Written as JPEG at quality 80 under the name getThumbnailPic reads.
			thumbnailPic.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Pairs a picture id with its forbidden-overlay id as passed to addItem.
	 */
	public static class Item {
		public Integer picId;
		public Integer forbiddenId;

		public Item(Integer picId, Integer forbiddenId) {
			this.picId = picId;
			this.forbiddenId = forbiddenId;
		}
	}
}
