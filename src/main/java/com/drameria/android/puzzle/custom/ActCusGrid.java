/*
 * Lists the thumbnails of the user's custom pictures in a grid and sends each action from it to
 * another screen. A tap opens ActCusPreview for that picture. A long press stores the position and
 * offers these choices: show scores, play the puzzle, delete the picture, or rebuild thumbnails.
 * The rebuild runs on a worker thread that matches the thumbnail folder against the picture folder
 * and reloads listCustomFiles, then messages mHandler so the grid refreshes and the progress bar
 * hides on the main thread. Picture dates come from thumbnail file names with the thumbnail prefix
 * and file extension stripped.
 */
package com.drameria.android.puzzle.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ff.android.puzzle.vehicle.R;
import com.drameria.android.puzzle.ActMain;
import com.drameria.android.puzzle.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActCusGrid extends Activity {
	private MyApp mApp;
	private CustomGridThumbnailBaseAdapter adapter;
	/**
	 * Position from the last long press; the scores, puzzle and delete actions all read it later,
	 * so it must be set before showAlertDialog runs.
	 */
	private int gridItemLongClickPosition;
	/**
	 * Thumbnail files behind the grid; the adapter reads this list directly, so any change to it
	 * needs notifyDataSetChanged.
	 */
	private List<File> listCustomFiles = new ArrayList<File>();
	private ProgressBar progressRebuilding;
	private Handler mHandler = new Handler();

	private final static int HANDLER_MSG_REBUILD_THUMBNAIL = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_grid);

		mApp = (MyApp) this.getApplicationContext();
		listCustomFiles = mApp.getCustomFiles(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX);

		GridView grid = (GridView) findViewById(R.id.customGridView);
		ImageButton btnGallery = (ImageButton) findViewById(R.id.customGridBtnGallery);
		ImageButton btnCamera = (ImageButton) findViewById(R.id.customGridBtnCamera);
		TextView textAddPicture = (TextView) findViewById(R.id.customGridAddPictureText);
		this.progressRebuilding = (ProgressBar) findViewById(R.id.customGridProgressBar);
		this.progressRebuilding.setIndeterminate(true);
		this.progressRebuilding.setVisibility(View.GONE);

		// The adapter is created only when thumbnails exist; setSelection scrolls to the last
		// thumbnail.
		if (listCustomFiles.size() > 0) {
			adapter = new CustomGridThumbnailBaseAdapter(this);
			grid.setAdapter(adapter);
			grid.setSelection(listCustomFiles.size() - 1);
		}

		btnGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActCusEditPic(MyApp.ADD_PICTURE_FROM_GALLERY);
			}

		});

		btnCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActCusEditPic(MyApp.ADD_PICTURE_FROM_CAMERA);
			}

		});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				gridItemLongClickPosition = position;
				showAlertDialog();
				return true;
			}
		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String strPicDate = listCustomFiles.get(position).getName().replaceAll(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX, "")
						.replaceAll(MyApp.CUSTOM_FILE_EXTENTION, "");

				Intent intent = new Intent();
				intent.setClass(ActCusGrid.this, ActCusPreview.class);
				Bundle bundle = new Bundle();
				bundle.putString("currentPicDate", strPicDate);
				intent.putExtras(bundle);
				ActCusGrid.this.startActivity(intent);
				ActCusGrid.this.finish();

			}

		});

		if (listCustomFiles.size() > 0) {
			textAddPicture.setVisibility(View.GONE);
			// The hint toast is limited by a static counter in MyApp that drops by one each time
			// the toast shows, so it appears only for the first few grid openings in the process.
			if (MyApp.CUSTOM_GRID_LONG_CLICK_TOAST_TIMES > 0) {
				Toast.makeText(this, getString(R.string.CUSTOM_GRID_LONG_CLICK_TOAST), Toast.LENGTH_LONG).show();
				MyApp.CUSTOM_GRID_LONG_CLICK_TOAST_TIMES--;
			}
		}

		// Replaces the field's initial Handler. Because it is created on the main thread in
		// onCreate, the rebuild-finished message is handled there, where views may be changed.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
					case HANDLER_MSG_REBUILD_THUMBNAIL:
						adapter.notifyDataSetChanged();
						progressRebuilding.setVisibility(View.GONE);
						break;

					default:
						break;
				}
			};
		};
	}

	private void showAlertDialog() {
		final CharSequence[] items = new CharSequence[] {
				getString(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_SCORES),
				this.getString(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_PUZZLE),
				getString(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_DELETE),
				getString(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_REBUILD)
		};
		AlertDialog.Builder dialogOptions = new AlertDialog.Builder(this);
		dialogOptions.setTitle(getString(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_TITLE));
		dialogOptions.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into items, so the case numbers must follow the order of that
				// array.
				switch (which) {
					case 0:
						showScoresDialog();
						break;
					case 1:
						puzzle();
						break;
					case 2:
						showDeleteDialog();
						break;
					case 3:
						// The spinner is shown on the main thread before the worker starts; the
						// handler hides it again when the rebuild reports back.
						progressRebuilding.setVisibility(View.VISIBLE);
						progressRebuilding.bringToFront();
						RebuildThumbnailThread rebuildThumbnailThread = new RebuildThumbnailThread();
						rebuildThumbnailThread.start();
						break;
					default:
						break;
				}
			}
		});
		dialogOptions.setPositiveButton(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_CLOSE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}

				});
		dialogOptions.show();
	}

	private void showScoresDialog() {
		String strPicDate = listCustomFiles.get(this.gridItemLongClickPosition).getName().replaceAll(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX, "")
				.replaceAll(MyApp.CUSTOM_FILE_EXTENTION, "");
		String scores = mApp.getCustomScores(strPicDate);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Scores");
		dialogBuilder.setMessage(scores);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}

		});
		dialogBuilder.show();
	}

	private void puzzle() {
		String strPicDate = listCustomFiles.get(this.gridItemLongClickPosition).getName().replaceAll(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX, "")
				.replaceAll(MyApp.CUSTOM_FILE_EXTENTION, "");

		Intent intent = new Intent();
		intent.setClass(ActCusGrid.this, ActCusPieces.class);
		Bundle bundle = new Bundle();
		bundle.putString("currentPicDate", strPicDate);
		bundle.putBoolean("isResume", false);
		intent.putExtras(bundle);
		ActCusGrid.this.startActivity(intent);
		ActCusGrid.this.finish();
	}

	private void showDeleteDialog() {
		AlertDialog.Builder dialogDelete = new AlertDialog.Builder(this);
		dialogDelete.setTitle(R.string.CUSTOM_GRID_ALERTDIALOG_OPTIONS_DELETE);
		dialogDelete.setMessage(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_MSG);
		dialogDelete.setPositiveButton(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_YES,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							File f = listCustomFiles.get(gridItemLongClickPosition);
							// The full picture is found by swapping the thumbnail prefix for the
							// picture prefix in the file name and looking in the picture folder.
							File picFile = new File(mApp.getCustomPictureFolder() + "/" + f.getName()
									.replaceAll(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX, MyApp.CUSTOM_PICTURE_NAME_PREFIX));
							f.delete();
							picFile.delete();
						} catch (Exception e) {
						}
						// The entry leaves the list even when a delete throws, because the
						// exception is swallowed above.
						listCustomFiles.remove(gridItemLongClickPosition);
						adapter.notifyDataSetChanged();
					}
				});
		dialogDelete.setNegativeButton(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_NO,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}

				});
		dialogDelete.show();
	}

	/**
	 * Runs on the worker thread. Names are compared with the prefix removed but the extension
	 * kept, so a picture and a thumbnail match when the rest of their names is equal.
	 */
	private void rebuildThumbnails() {
		List<File> listThumbnail = mApp.getCustomFiles(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX);
		List<File> listPicture = mApp.getCustomFiles(MyApp.CUSTOM_PICTURE_NAME_PREFIX);

		List<String> listThumbnailName = new ArrayList<>();
		List<String> listPictureName = new ArrayList<>();

		while (listThumbnail.size() > 0) {
			listThumbnailName.add(listThumbnail.remove(0).getName().replaceAll(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX, ""));
		}
		while (listPicture.size() > 0) {
			listPictureName.add(listPicture.remove(0).getName().replaceAll(MyApp.CUSTOM_PICTURE_NAME_PREFIX, ""));
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int adHeight = mApp.getAdViewMeasureHeight(dm.widthPixels);
		// Screen height left after the ad and status bar; on a 1080 x 1920 screen with a 150-pixel
		// ad and a 75-pixel status bar this is 1695.
		int viablePicHeight = dm.heightPixels - adHeight - mApp.getStatusBarHeight();

		// Each picture either gets a new thumbnail or removes its match from listThumbnailName, so
		// any names left in that list afterwards have no picture.
		while (listPictureName.size() > 0) {
			String halfName = listPictureName.remove(0);

			int iThumb = listThumbnailName.indexOf(halfName);

			if (iThumb < 0) {
				// No thumbnail for this picture.
				if (mApp.getExternalStoragePath() == null) {
					// Can't write to external storage.
					continue;
				}

				String strPic = mApp.getCustomPictureFolder() + "/" + MyApp.CUSTOM_PICTURE_NAME_PREFIX + halfName;

				// Get Bitmap
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
				bmpFactoryOptions.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(strPic, bmpFactoryOptions);

				// A file that cannot be decoded gives null or -1 dimensions; it is deleted so it
				// drops out of later listings.
				if (bm == null || bmpFactoryOptions.outWidth == -1 || bmpFactoryOptions.outHeight == -1) {
					// Invalid picture.
					try {
						File f = new File(strPic);
						f.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}

				File tumbnailFile = new File(mApp.getCustomThumbnailFolder() + "/" + MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX + halfName);

				// Thumbnails are a third of the screen width by a third of the viable height; the
				// example above gives 360 x 565.
				bm = Bitmap.createScaledBitmap(bm, dm.widthPixels / 3, viablePicHeight / 3, true);

				// Save Bitmap to file
				try {
					FileOutputStream out = new FileOutputStream(tumbnailFile);
					// Saved as JPEG at quality 70; the stream is flushed and closed only when
					// compress reports success.
					if (bm.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
						out.flush();
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				listThumbnailName.remove(iThumb);
			}
		}

		// Thumbnails whose picture no longer exists are deleted.
		while (listThumbnailName.size() > 0) {
			String halfName = listThumbnailName.remove(0);

			File thumbnailFile = new File(mApp.getCustomThumbnailFolder() + "/" + MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX + halfName);
			thumbnailFile.delete();
		}

		// Reloads the list after the folders change; the handler then refreshes the grid from it.
		listCustomFiles = mApp.getCustomFiles(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX);
	}

	/**
	 * FROM tells ActCusEditPic whether to take the picture from the gallery or the camera.
	 */
	private void openActCusEditPic(String FROM) {
		Intent intent = new Intent();
		intent.setClass(ActCusGrid.this, ActCusEditPic.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", FROM);
		intent.putExtras(bundle);
		ActCusGrid.this.startActivity(intent);
		ActCusGrid.this.finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

			// Back returns to ActMain and finishes this activity.
			case KeyEvent.KEYCODE_BACK: {
				Intent intent = new Intent();
				intent.setClass(this, ActMain.class);
				this.startActivity(intent);
				this.finish();
			}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	class CustomGridThumbnailBaseAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		private DisplayMetrics displayMetrics;

		public CustomGridThumbnailBaseAdapter(Context c) {
			this.context = c;
			mInflater = LayoutInflater.from(c);
			this.displayMetrics = this.context.getResources().getDisplayMetrics();
		}

		@Override
		public int getCount() {
			return listCustomFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view reuses the ViewHolder stored in its tag, which avoids inflating the
			// layout and calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.custom_griditem, null);
				holder.picImgView = (ImageView) convertView.findViewById(R.id.customGridItemPicImageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// Each call decodes the thumbnail file from disk; the width is capped at a third
				// of the screen and adjusted bounds keep the aspect ratio.
				holder.picImgView.setImageBitmap(BitmapFactory.decodeFile(listCustomFiles.get(position).getPath()));
				holder.picImgView.setMaxWidth(this.displayMetrics.widthPixels / 3);
				holder.picImgView.setAdjustViewBounds(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	class RebuildThumbnailThread extends Thread {
		@Override
		public void run() {
			rebuildThumbnails();
			// The message is sent only after rebuildThumbnails returns, so the grid refreshes from
			// the reloaded list.
			ActCusGrid.this.mHandler.sendMessage(ActCusGrid.this.mHandler.obtainMessage(HANDLER_MSG_REBUILD_THUMBNAIL));
		}
	}

	static final class ViewHolder {
		public ImageView picImgView;
	}
}
