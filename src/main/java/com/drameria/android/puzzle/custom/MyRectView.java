package com.drameria.android.puzzle.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The crop frame drawn over the picture in ActCusEditPic: the outline of its own bounds.
 */
public class MyRectView extends View {

	private Paint paint = new Paint();

	public MyRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.YELLOW);
	}

	// the size goes to the layout params, so getWidth/getHeight follow on the next layout
	public void setSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	// moveImage and zoomImage place the frame by layout(); the margins keep that place for later layout passes
	@Override
	public void layout(int l, int t, int r, int b) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.leftMargin = l;
		params.topMargin = t;
		super.layout(l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(1, 1, getWidth() - 2, getHeight() - 2, paint);
	}
}
