/*
 * Shows every puzzle picture as a thumbnail grid, in the order of the application's picture list.
 * At creation it reads, from the saved properties, the last picture the player may open. Cells up
 * to that picture's index show at full opacity and open the preview screen when tapped. Later
 * cells are dimmed, carry a lock overlay, and ignore taps. The adapter reuses cell views through
 * ViewHolder, and two helpers read and write thumbnail JPEG files in the app's private storage
 * under matching names.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ff.android.puzzle.vehicle.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ActPicsGrid extends Activity implements AdapterView.OnItemClickListener {

	private MyApp jigsawApp;
	/**
	 * Resolved once in onCreate; both the tap handler and the adapter compare positions against
	 * this id's index in the list.
	 */
	private String allowedLastPuzzlePicSeqNo;
	private static final String TAG = ActPicsGrid.class.getName();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.picgrid);

		jigsawApp = (MyApp) getApplicationContext();
		GridView gridView = (GridView) findViewById(R.id.picGridView);
		Properties propSave = jigsawApp.getPropSaveFile();
		allowedLastPuzzlePicSeqNo = jigsawApp
				.getAllowedLastPuzzlePicSeqNo(propSave);
		gridView.setAdapter(new PicturesBaseAdapter(this));
		gridView.setOnItemClickListener(this); // 监听grid单击事件,进入预览界面
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 只有已解锁的图片才能进入预览
		if (position <= jigsawApp.getListPicSeqNo().indexOf(
				allowedLastPuzzlePicSeqNo)) {
			Intent i = new Intent();
			i.setClass(this, ActPreview.class);
			Bundle b = new Bundle();
			// Adapter positions match list indices because getCount is the list size.
			b.putString("currentPicSeqNo", jigsawApp.getListPicSeqNo().get(
					position)); // grid单击位置
			b.putBoolean("isResume", false);
			i.putExtras(b);
			startActivity(i);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			i.setClass(this, ActMain.class);
			startActivity(i); // 返回到主菜单
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "********onPause********");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "********onStop********");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "********onDestroy********");
		System.gc();
	}

	// ====================================================BaseAdapter类
	class PicturesBaseAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		private DisplayMetrics displayMetrics;

		public PicturesBaseAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			displayMetrics = this.context.getResources().getDisplayMetrics();
		}

		public int getCount() {
			return jigsawApp.getListPicSeqNo().size();
		}

		public Object getItem(int position) {
			// The item is the position itself; nothing else in this class calls getItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled cell reuses the child views cached in its tag, which avoids repeated
			// findViewById.
			if (convertView == null) { // 原始getView,convertView当为空时,重建
				// 初始化单格局部变量 把所有的单格属性设置都移动到此处
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.griditem,
						null);
				holder.picImgView = (ImageView) convertView
						.findViewById(R.id.gridItemPicImageView);
				holder.lockImgView = (ImageView) convertView
						.findViewById(R.id.gridItemForbiddenImageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Same test as onItemClick, so the lock display always matches which taps work; both
			// branches reset the state because the cell may be recycled.
			if (position <= jigsawApp.getListPicSeqNo().indexOf(
					allowedLastPuzzlePicSeqNo)) {
				holder.picImgView.setAlpha(255);
				holder.lockImgView.setVisibility(View.GONE);
			} else {
				// An alpha of 100 out of 255 dims the locked thumbnail under its lock icon.
				holder.picImgView.setAlpha(100);
				holder.lockImgView.setVisibility(View.VISIBLE);
			}
			holder.picImgView.setImageResource(jigsawApp
					.getPicThumbnailResourceId(position));
			// Caps each thumbnail at a third of the screen width, for example 240 px on a 720 px
			// screen; adjustViewBounds keeps the aspect ratio.
			holder.picImgView.setMaxWidth(displayMetrics.widthPixels / 3);
			holder.picImgView.setAdjustViewBounds(true);
			return convertView;
		}

		// ====================================Bitmap相关===================================================
		/**
		 * 从应用程序的私有数据文件中读取图片,该图片为缩略图
		 * 
		 * @param thumbnailResourceId
		 *            缩略图所对应的源资源图片id
		 * @return 读取到的缩略图
		 */
		private Bitmap getThumbnailPic(int thumbnailResourceId) {
			// Reads "thumbnail_<id>.jpg" from private files and returns null when the file is
			// missing or cannot be decoded.
			Bitmap bm = null;
			FileInputStream fis = null;
			try {
				fis = context
						.openFileInput("thumbnail_" + thumbnailResourceId
								+ ".jpg");
				bm = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bm;
		}
	}// End
		// PicturesBaseAdapter

	// ===========================内部类==========================
	// 优化listView等，封装每个条目中的视图，省略每次都要从布局文件中查找的步骤
	static final class ViewHolder {
		public ImageView picImgView;
		public ImageView lockImgView;
	}

	// 自定义thread,将原始图片缩略化后的bitmap保存在私有文件中;
	class SaveThumbnailThread extends Thread {
		/**
		 * Writes the given bitmap as a JPEG at quality 80, under the same name getThumbnailPic
		 * reads.
		 */
		private Bitmap thumbnailBitmap;
		private int resourceId;

		public SaveThumbnailThread(Bitmap bitmap, int resourceId) {
			this.thumbnailBitmap = bitmap;
			this.resourceId = resourceId;
		}

		public void run() {
			FileOutputStream fos = null;
			try {
				fos = openFileOutput("thumbnail_" + resourceId + ".jpg",
						Context.MODE_WORLD_READABLE);
				thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				// The bitmap is recycled after writing, so the caller must not draw it once the
				// thread has been started.
				thumbnailBitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
