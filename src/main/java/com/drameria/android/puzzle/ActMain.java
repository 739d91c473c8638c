/*
 * Main menu whose five buttons each lead elsewhere. New game, resume, own pictures and settings go
 * through openScreen, which starts the target and finishes the menu. More games opens a market
 * link and keeps the menu open. onCreate may ask for a rating, at most once per process, using
 * state kept in MyApp. Each focus gain stores the status bar height there, and MyPuzzleImageView
 * subtracts it when it sizes pictures.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ff.android.puzzle.vehicle.R;
import com.drameria.android.puzzle.custom.ActCusGrid;

/**
 * Main menu: new game, resume, own pictures, settings and more games. Every other screen's back
 * key returns here; back here asks before leaving.
 */
public class ActMain extends Activity {

	private MyApp jigsawApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The application object holds the shared state this screen reads and writes: the run
		// count, the rated flag, the first-start flag and the status bar height.
		jigsawApp = (MyApp) getApplicationContext();

		((ImageButton) findViewById(R.id.mainBtnMoreGames)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMoreGames();
			}
		});
		((ImageButton) findViewById(R.id.mainBtnNewGame)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openScreen(ActPicsGrid.class, false);
			}
		});
		((ImageButton) findViewById(R.id.mainBtnResume)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only Resume passes true, so only ActPieces receives the isResume extra; every
				// other target gets a plain explicit intent.
				openScreen(ActPieces.class, true);
			}
		});
		((ImageButton) findViewById(R.id.mainBtnCustom)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openScreen(ActCusGrid.class, false);
			}
		});
		((ImageButton) findViewById(R.id.mainBtnSettings)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openScreen(ActSettings.class, false);
			}
		});

		// 每次进程启动只提示一次评分,第三次运行起且尚未评分
		if (jigsawApp.isFirstStartActivityMain()) {
			// The flag is cleared before the rated and run-count check. Runs that don't qualify
			// still use up this process's one chance, so a menu recreated later in the same
			// process never asks.
			jigsawApp.setFirstStartActivityMain(false);
			// With 2 recorded runs nothing shows; with 3 or more the prompt appears on every
			// process start until it is rated.
			if (!jigsawApp.isApplicationIsRated() && jigsawApp.getApplicationRunTimes() >= 3) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.RATE_TEXT)
						.setPositiveButton(R.string.RATE_NOW, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Rated is stored before the view intent starts. Later has no
								// listener, leaves the flag false and so lets the next process ask
								// again.
								jigsawApp.setApplicationIsRated(true);
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + getPackageName())));
							}
						})
						.setNegativeButton(R.string.RATE_LATER, null).show();
			}
		}
	}

	private void openScreen(Class<?> screen, boolean isResume) {
		Intent i = new Intent();
		i.setClass(this, screen);
		if (isResume) {
			Bundle b = new Bundle();
			b.putBoolean("isResume", true);
			i.putExtras(b);
		}
		startActivity(i);
		// Finishing keeps the menu from staying under the screen it opened.
		finish();
	}

	/**
	 * Unlike openScreen this does not finish, so leaving the market view returns to the menu.
	 */
	private void openMoreGames() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyApp.MARKET_MORE_GAMES)));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus gain, so the stored height is rewritten each time the menu
		// window regains focus.
		if (hasFocus) {
			// 状态栏高度 = 可见区域的顶部,自定义图片的尺寸要用到
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			jigsawApp.setStatusBarHeight(frame.top);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back, so only Yes finishes. More opens the market link and keeps
		// the menu, and No just dismisses.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.EXIT_MENU_TEXT)
					.setPositiveButton(R.string.EXIT_MENU_YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setNeutralButton(R.string.EXIT_MENU_MORE, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							openMoreGames();
						}
					})
					.setNegativeButton(R.string.EXIT_MENU_NO, null).show();
			return true;
		}
		// All other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
