/*
 * Stand-in for the AdMob SDK's AdView, which can't be had here; ad services are not rebuilt.
 * A plain view that the layouts place (they give it the bg_admob ground); it loads no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
