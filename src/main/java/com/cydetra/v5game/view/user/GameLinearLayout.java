/*
 * Draws a 3-pixel frame along all four edges of an ImageView after its image is drawn. The frame
 * uses the user_sub_select_game_frame color when the view is not checked, and is transparent when
 * it is checked. Views start checked, so no frame is visible until setChecked(false) is called.
 */
package com.cydetra.v5game.view.user;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cydetra.v5game.R;

public class GameLinearLayout extends ImageView {

	/**
	 * Read on every onDraw, so a change takes effect the next time the view is drawn.
	 */
	private boolean isChecked = true;

	public GameLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameLinearLayout(Context context) {
		super(context);
	}
	
	public void setChecked(boolean checked) {
		this.isChecked = checked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		// Inverted on purpose relative to the name: the colored frame shows only in the unchecked
		// state.
		if (!isChecked) {
			paint.setColor(getResources().getColor(R.color.user_sub_select_game_frame));
		} else {
			paint.setColor(android.graphics.Color.TRANSPARENT);
		}
		// Width and height minus one keep each line on the last pixel row or column that lies
		// inside the view, e.g. a 100x50 view draws its right edge at x=99 and its bottom at y=49.
		canvas.drawLine(0, 0, getWidth() - 1, 0, paint);
		canvas.drawLine(0, 0, 0, getHeight() - 1, paint);
		canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paint);
		canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paint);
	}

}
