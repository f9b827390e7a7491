/*
 * A LinearLayout that takes a handle child and a content child named by attributes, reorders them
 * in onFinishInflate and shows or hides the content on handle taps. setOpen flips mOpen at once.
 * It then either runs mDone directly or starts a slide and posts mDone for when the slide ends, so
 * visibility, handle drawable and listener always end up matching mOpen. While open, onMeasure can
 * size the panel to a fraction of its parent.
 */
package com.cydetra.v5game.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.cydetra.v5game.R;

/** Sliding panel: tapping its handle shows or hides its content, and the listener hears when that is done. */
public class Panel extends LinearLayout {

	public static interface OnPanelListener {
		public void onPanelOpened(Panel panel);

		public void onPanelClosed(Panel panel);
	}

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private int mDuration;
	private int mPosition;
	private int mHandleId;
	private int mContentId;
	private boolean mLinearFlying;
	private float mWeight;
	private Drawable mOpenedHandle;
	private Drawable mClosedHandle;
	private View mHandle;
	private View mContent;
	private boolean mOpen;
	private OnPanelListener mListener;

	/** Ends an open or close: the content's final visibility, the handle's drawable, then the listener. */
	private final Runnable mDone = new Runnable() {
		@Override
		public void run() {
			// Clearing the animation drops the fill-after last frame, so the final visibility
			// takes over.
			mContent.clearAnimation();
			mContent.setVisibility(mOpen ? VISIBLE : GONE);
			setHandleDrawable();
			if (mListener != null) {
				if (mOpen) {
					mListener.onPanelOpened(Panel.this);
				} else {
					mListener.onPanelClosed(Panel.this);
				}
			}
		}
	};

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.Panel_position, BOTTOM);
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		mLinearFlying = a.getBoolean(R.styleable.Panel_linearFlying, false);
		// weight is a fraction ("75%") or a float ("0.75"); unset means the panel keeps its own size.
		TypedValue weight = a.peekValue(R.styleable.Panel_weight);
		// "75%" is a fraction type, so getFraction(1, 1) scales it to 0.75; a result of 0 turns
		// off the sizing in onMeasure.
		mWeight = weight == null ? 0f : weight.type == TypedValue.TYPE_FLOAT ? weight.getFloat() : weight.getFraction(1, 1);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		// Top and bottom panels stack handle and content vertically, left and right panels side by
		// side; slide takes its axis from this orientation.
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		// A top or left panel opens away from its edge, so its content comes before the handle.
		removeView(mHandle);
		removeView(mContent);
		if (mPosition == TOP || mPosition == LEFT) {
			addView(mContent);
			addView(mHandle);
		} else {
			addView(mHandle);
			addView(mContent);
		}
		// Starting GONE matches mOpen's initial false, so the first tap opens the panel.
		mContent.setVisibility(GONE);
		setHandleDrawable();
		// Children of the handle with their own click listeners keep their taps.
		mHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!mOpen, true);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View parent = (View) getParent();
		// Only an open panel is forced to a size. Example: a parent height of 800 and a weight of
		// 0.75 give an exact height of 600 for a vertical panel.
		if (mWeight > 0 && mOpen && parent != null) {
			if (getOrientation() == VERTICAL) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (parent.getHeight() * mWeight), MeasureSpec.EXACTLY);
			} else {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (parent.getWidth() * mWeight), MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Returns false when the panel is already open (or opening) as asked. Without animation the change and the
	 * listener call happen at once; with it, when the slide ends.
	 */
	public boolean setOpen(boolean open, boolean animate) {
		// Asking for the current state again neither restarts the slide nor calls the listener a
		// second time.
		if (open == mOpen) {
			return false;
		}
		mOpen = open;
		// Dropping a pending mDone keeps an earlier slide's end from running after a reversal
		// mid-slide.
		removeCallbacks(mDone);
		if (animate && mDuration > 0) {
			// The content must be visible during the slide, even when closing; mDone hides it
			// afterwards.
			mContent.setVisibility(VISIBLE);
			mContent.startAnimation(slide(open));
			// mDone is timed by the same duration as the animation, not by an animation listener.
			postDelayed(mDone, mDuration);
		} else {
			mDone.run();
		}
		return true;
	}

	private Animation slide(boolean open) {
		// Offsets are in content sizes: for BOTTOM, opening moves from y = 1 (one height below) to
		// 0 and closing from 0 to 1; TOP and LEFT use -1.
		float edge = mPosition == TOP || mPosition == LEFT ? -1f : 1f;
		float x = getOrientation() == VERTICAL ? 0f : edge;
		float y = getOrientation() == VERTICAL ? edge : 0f;
		int self = Animation.RELATIVE_TO_SELF;
		Animation a = open ? new TranslateAnimation(self, x, self, 0f, self, y, self, 0f)
				: new TranslateAnimation(self, 0f, self, x, self, 0f, self, y);
		a.setDuration(mDuration);
		// Fill-after holds the closed position until mDone hides the content.
		a.setFillAfter(true);
		a.setInterpolator(mLinearFlying ? new LinearInterpolator() : new DecelerateInterpolator());
		return a;
	}

	private void setHandleDrawable() {
		Drawable d = mOpen ? mOpenedHandle : mClosedHandle;
		// A missing drawable leaves the handle's current background in place.
		if (d != null) {
			mHandle.setBackgroundDrawable(d);
		}
	}
}
