/*
 * Shows a title bar above a stack of five overlapping message cards, where tapping a card slides
 * it up a fixed distance and tapping it again slides it back. createLayout builds the cards and
 * must run before initData, which fills them from a news list and wires the button and item
 * callbacks. Each card's touch listener records the touched card's tag and passes events to a
 * gesture detector, whose tap handler starts doAnimation. That method first lowers any previously
 * raised card, then toggles the touched one in doNextAnim. Closed positions are kept in ps, and
 * isAnimEnd blocks new taps while a chain runs.
 */
package com.cydetra.v5game.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydetra.v5game.R;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Mlog;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageView extends LinearLayout {
	protected static final String TAG = "MessageView";
	View mview;
	private LayoutInflater mInflater;
	private Context mContext;
	private TextView leftText;
	private TextView rightBtn;
	private FrameLayout mContainer;
	private List<NewsDataVo> newsList;
	/**
	 * Distance in pixels a card rises when opened. The constructor scales 40 by densityDpi/160,
	 * which gives 60 at 240 dpi.
	 */
	private int dragMaxLength = 40;// 拖动的最大距离
	
	private int height = 100;
	private View preDragView;// 上次拖动view
	private View currentDragView;// 当前拖动view
	/**
	 * Tags are card indexes as strings, "0" to "4", set in createLayout. preOpenIndex stays null
	 * until the first open finishes.
	 */
	private String preOpenIndex;// 上次打开页面标签
	private String currentTag;// 当前页面标签
	private Display display;
	/**
	 * Maps a tag to the card top recorded at its first touch. All move distances are measured from
	 * this closed position, so an entry is never replaced.
	 */
	private Map<String, Integer> ps;
	private ViewGroup sv;

	/**
	 * Cards in index order. createLayout fills this list and initLayout reads from it.
	 */
	private List<View> childs = new ArrayList();

	/**
	 * Set false at the start of each animation chain and back to true when its last step ends.
	 * While it is false, taps start nothing and onInterceptTouchEvent takes all touches.
	 */
	private boolean isAnimEnd = true;// 动画是否结束
	private OnClickButtonListener onClickButtonListener;
	private OnMessageItemClickListener onMessageItemClickListener;
	private boolean isScrollOperation = false;
	private TranslateAnimation animaiton;
	/**
	 * Tag that doPreAnim copies into preOpenIndex once the previous card has been lowered.
	 */
	private String tempOpenIndex;
	private int densityDpi;

	private int[] backgrounds = {
			R.drawable.user_manager_news_content1_bg_pressed,
			R.drawable.user_manager_news_content2_bg_pressed,
			R.drawable.user_manager_news_content3_bg_pressed,
			R.drawable.user_manager_news_content4_bg_pressed,
			R.drawable.user_manager_news_content5_bg_pressed };

	private int[] heads = { R.drawable.message_title_head_1,
			R.drawable.message_title_head_2, R.drawable.message_title_head_3,
			R.drawable.message_title_head_4, R.drawable.message_title_head_5 };

	/**
	 * 需要移动的距离
	 */
	private int move = 0;
	/**
	 * 是否向上移动超过一半
	 */
	private boolean isMoreThanHalf = false;
	/**
	 * Shared by all cards. It works only because each card's touch listener sets currentTag before
	 * forwarding the event.
	 */
	private GestureDetector gestrueDetector;// 手势识别,简单的手势识别功能
	private int type=0;
	private int mbottom = 70;
	/**
	 * Vertical step between stacked cards. It is scaled like dragMaxLength, so 40 at 240 dpi.
	 */
	private int gapDistance = 27;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mview = mInflater.inflate(R.layout.custom_message, null);

		leftText = (TextView) mview.findViewById(R.id.left_text);
		rightBtn = (TextView) mview.findViewById(R.id.right_btn);
		addView(mview);

		mContainer = (FrameLayout) mview.findViewById(R.id.mContainer);
		gestrueDetector = new GestureDetector(
				new MessageOnGestureListener());

		densityDpi=context.getResources().getDisplayMetrics().densityDpi;
		// Integer math truncates the result: 27*240/160 = 40, and mbottom becomes 70*240/160 =
		// 105.
		dragMaxLength=dragMaxLength*densityDpi/DisplayMetrics.DENSITY_DEFAULT;
		gapDistance=gapDistance*densityDpi/DisplayMetrics.DENSITY_DEFAULT;
		mbottom=mbottom*densityDpi/DisplayMetrics.DENSITY_DEFAULT;
	}

	public void initData(List<NewsDataVo> list, int type, Display display) {
		// A null or empty list returns before anything is set, so type and display keep their
		// previous values.
		if(list==null||list.size()==0) return;

		this.type=type;
		this.display = display;
		initLayout(list);
	}

	
	/**
	 * Rebuilds every card from scratch and must run before initData, because initLayout reads its
	 * cards from childs.
	 */
	public void createLayout(){

		mContainer.removeAllViews();
		childs.clear();

		// Always 5, the number of background drawables. This number sets the card count and every
		// size below.
		int c = backgrounds.length;
		for (int i = 0; i < c; i++) {
			View vChild = mInflater.inflate(R.layout.custom_message_list,
					null);
			childs.add(vChild);
			ImageView imageView = (ImageView) vChild
					.findViewById(R.id.content_background);
			imageView.setBackgroundResource(backgrounds[i]);

			// Card height scales from 133 px at 240 dpi, so it is 88 px at 160 dpi (133*160/240,
			// truncated).
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
	                densityDpi*133/DisplayMetrics.DENSITY_HIGH,
	                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			
			// 各项按间距层叠，再整体下移 mbottom
			params.bottomMargin=gapDistance*(c-i)-mbottom;

			// Later cards are added on top of earlier ones. Example at 160 dpi (gap 27, mbottom
			// 70): card 0 gets a bottom margin of 27*5-70 = 65 and card 4 gets 27-70 = -43, so
			// card 0 sits highest and is mostly covered.
			mContainer.addView(vChild, params);
			vChild.setTag(i + "");
			vChild.setFocusable(true);
			vChild.setClickable(true);
			vChild.setLongClickable(true);
			vChild.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The tag must be stored before the detector runs, because onDown looks up the
					// card by currentTag.
					currentTag = (String) v.getTag();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A new press first snaps a pending partial drag to its resting place,
						// then clears the flag.
						if (isScrollOperation)
							doScrollAnim();
						isScrollOperation = false;
						break;// 有滑动操作时让上一次滑动动画执行完成
					}
					// onDown returns true, so the detector keeps receiving the rest of the gesture
					// for this card.
					return gestrueDetector.onTouchEvent(event);
				}
			});
		}
		
		int h = 0;
		int h2 = 0;

		Mlog.d(TAG, "MessageView c: "+c );
		// With c fixed at 5, only this branch applies. At 240 dpi it gives h = 325 and h2 = 300.
		if (c >=4) {
			h = c *65* densityDpi/DisplayMetrics.DENSITY_HIGH;
			h2 = c * 60* densityDpi/DisplayMetrics.DENSITY_HIGH;
		}
		if (c == 3) {
			h = c *75* densityDpi/DisplayMetrics.DENSITY_HIGH;
			h2 = c * 70* densityDpi/DisplayMetrics.DENSITY_HIGH;
		}
		if (c == 2) {
			h = c *90* densityDpi/DisplayMetrics.DENSITY_HIGH;
			h2 = c * 85* densityDpi/DisplayMetrics.DENSITY_HIGH;
		}
		if (c == 1) {
			h = c *130* densityDpi/DisplayMetrics.DENSITY_HIGH;
			h2 = c * 125* densityDpi/DisplayMetrics.DENSITY_HIGH;
		}
		
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        		android.view.ViewGroup.LayoutParams.FILL_PARENT,
                h);
        // The outer view gets the larger height h. The card frame inside it gets h2.
        mview.setLayoutParams(layoutParams);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		android.view.ViewGroup.LayoutParams.FILL_PARENT,
                h2);
        mContainer.setLayoutParams(lp);
        
        Mlog.d(TAG, "height: "+(c+2)*gapDistance);

        mview.invalidate();
		mContainer.invalidate();
		
	}
	
	/**
	 * newsList must hold at least five items, because item i fills card i.
	 */
	private void initLayout(List<NewsDataVo> newsList) {

		// Only types 2 and 0 change the header texts. Type 2 hides the right button, and any other
		// type keeps the texts from the layout.
		if (type == 2) {
			leftText.setText(mContext
					.getString(R.string.message_news_title_left));
			rightBtn.setVisibility(View.GONE);
		} else if (type == 0) {
			leftText.setText(mContext
					.getString(R.string.message_news_title_left_anment));
			
			rightBtn.setText(mContext
					.getString(R.string.message_news_title_left_games_msg));
		}
		// The listener is checked at click time, so it may be set before or after initData.
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickButtonListener != null)
					onClickButtonListener.onButtonClick(v);
			}
		});

		int c = backgrounds.length;
		for (int i = 0; i < c; i++) {
			View vChild=childs.get(i);
			final NewsDataVo news = newsList.get(i);

			TextView title = (TextView) vChild.findViewById(R.id.m_title);
			title.setText(news.title);

			TextView tips = (TextView) vChild.findViewById(R.id.m_tips);
			ImageView head = (ImageView) vChild
					.findViewById(R.id.icon_header);
			tips.setText(news.tips);

			// Copied to a final local so the anonymous listener can pass this card's index.
			final int position = i;

			tips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onMessageItemClickListener != null) {
						// The item's childTypeCn is passed in the title parameter, together with
						// the full list.
						onMessageItemClickListener.onMessageItemClick(v,
								news.childTypeCn, position, newsList);
					}
				}
			});

			String icon = news.icons;
			AsyncBitmapLoader loader = new AsyncBitmapLoader(mContext);
			// A null icon leaves the header image exactly as the layout inflated it.
			if (icon != null) {
				final View fvChild = vChild;
				// A bitmap returned at once is shown directly. A null result gets the placeholder,
				// which the callback replaces if a bitmap arrives later.
				Bitmap bmp = loader.loadBitmap(icon,
						new AsyncBitmapLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {

								ImageView imageViewByTag = (ImageView) fvChild
										.findViewById(R.id.icon_header);
								if (imageViewByTag != null
										&& imageBitmap != null) {
									imageViewByTag
											.setImageBitmap(imageBitmap);
								}
							}
						});
				if (bmp == null) {
					head.setImageResource(R.drawable.icon_no);
				} else {
					head.setImageBitmap(bmp);
				}
			}
		}
	}

	/**
	 * index must be between 0 and 4, because it selects one of the five heads drawables.
	 */
	private void setNewsVelues(View child, NewsDataVo vo, int index) {
		TextView title = (TextView) child.findViewById(R.id.m_title);
		title.setText(vo.title);
		ImageView head = (ImageView) child
				.findViewById(R.id.message_title_head);
		head.setBackgroundResource(heads[index]);

		TextView tips = (TextView) child.findViewById(R.id.m_tips);
		tips.setText(vo.tips);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// If sv is set, it is told not to intercept, so the whole gesture reaches this view and
		// its cards.
		if (sv != null)
			sv.requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (sv != null)
			sv.requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (sv != null)
			sv.requestDisallowInterceptTouchEvent(true);
		// Returning true during an animation takes the events here, so cards get no touches until
		// isAnimEnd is restored.
		if (super.onInterceptTouchEvent(ev) || !isAnimEnd)
			return true;
		else
			return false;
	}

	/**
	 * Only onDown and onSingleTapUp change state. The other callbacks log and either consume the
	 * event or do nothing.
	 */
	class MessageOnGestureListener implements GestureDetector.OnGestureListener {
		private static final String TAG = "MessageOnGestureListener";
		private int distance;
		private int width;
		private int height;
		private int index;
		private int y;

		@Override
		public boolean onDown(MotionEvent e) {
			Log.e(TAG, "onDown");
			// Resolves the card from the tag set by the touch listener. Width, height, index and y
			// are recorded for this gesture.
			currentDragView = findViewWithTag(currentTag);

			width = currentDragView.getWidth();
			height = currentDragView.getHeight();
			index = Integer.parseInt(currentTag);
			y = 0;
			if (ps == null) {
				ps = new HashMap<String, Integer>();
			}
			// The top is stored only on a card's first touch, which becomes its closed position
			// for all later moves.
			if (!ps.containsKey(currentTag)) {
				ps.put(currentTag, currentDragView.getTop());
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.e(TAG, "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isScrollOperation = false;
			Log.e(TAG, "onSingleTapUp");
			// A tap during a running animation is dropped, not queued.
			if (isAnimEnd)
				doAnimation();// 上一次动画结束后才执行新的动画

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.e(TAG, "onScroll");
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Log.e(TAG, "onFling");
			return true;
		}

		/**
		 * Accepts a position between the closed top r and r - dragMaxLength. Example: r = 200 and
		 * dragMaxLength 60 accept 140 through 200.
		 */
		private boolean isCanMove(int distance) {
			int r = ps.get(currentTag);
			Log.e(TAG, "r-->" + r);
			Log.e(TAG, "bottomY-->" + (distance));
			if (distance <= r && distance >= r - dragMaxLength)
				return true;
			else {
				return false;
			}
		}
	}

	/**
	 * 进行上下滑动动画,先还原上次打开的项,再打开当前项
	 */
	private void doAnimation() {
		isAnimEnd = false;
		// A previously opened card, other than the current one, is lowered first. Otherwise the
		// current card toggles at once.
		if (preOpenIndex != null && preOpenIndex != currentTag) {
			preDragView = findViewWithTag(preOpenIndex);

			// This value is positive while the previous card is raised. Example: closed top 200
			// and current top 140 give 60, which moves it down 60.
			int preMoveY = ps.get(preOpenIndex) - preDragView.getTop();
			if (preMoveY > 0) {
				move = preMoveY;
				final TranslateAnimation preAnimaiton = new TranslateAnimation(
						0, 0, 0, preMoveY);
				// fillAfter is off, so the end callback clears the animation and then calls
				// layout() to place the card where the animation finished.
				preAnimaiton.setFillAfter(false);
				preAnimaiton.setDuration(500);
				preDragView.startAnimation(preAnimaiton);
				preAnimaiton.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						preDragView.clearAnimation();
						preDragView.layout(preDragView.getLeft(),
								preDragView.getTop() + move,
								preDragView.getLeft()
										+ preDragView.getWidth(),
								preDragView.getTop() + move
										+ preDragView.getHeight());
						preDragView.postInvalidate();
						// The current card starts moving only after the previous one has settled.
						// move is read above before doNextAnim overwrites it.
						doNextAnim();
					}
				});
			} else {
				doNextAnim();
			}
		} else {
			doNextAnim();
		}
	}

	/**
	 * 后面动画进行
	 */
	private void doNextAnim() {
		// Toggles the card. Example with dragMaxLength 60: a closed card has moveY 0, so move =
		// -60 and it rises. A raised card has moveY 60, so move = 60 and it drops back.
		final int moveY = ps.get(currentTag) - currentDragView.getTop();
		if (moveY == dragMaxLength) {
			Log.e("MessageView", "1111");
			move = moveY;
		} else {
			Log.e("MessageView", "2222");
			move = moveY - dragMaxLength;
		}
		animaiton = new TranslateAnimation(0, 0, 0, move);
		animaiton.setFillAfter(false);
		animaiton.setDuration(500);
		currentDragView.startAnimation(animaiton);
		animaiton.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				currentDragView.clearAnimation();
				currentDragView.layout(currentDragView.getLeft(),
						currentDragView.getTop() + move,
						currentDragView.getLeft()
								+ currentDragView.getWidth(),
						currentDragView.getTop() + move
								+ currentDragView.getHeight());
				currentDragView.postInvalidate();
				// The current card is recorded as open whether this step raised it or lowered it.
				preOpenIndex = currentTag;
				isAnimEnd = true;
			}
		});
	}

	/**
	 * 进行上下滑动动画,回复位置
	 */
	private void doScrollAnim() {
		isAnimEnd = false;
		final int moveY = ps.get(currentTag) - currentDragView.getTop();
		System.out.println("doScrollAnim:" + preOpenIndex + "currentTab:"
				+ currentTag);
		// A card already at rest needs no motion. A fully raised card only has the previous open
		// card lowered and becomes the open one.
		if (moveY == dragMaxLength || moveY == 0) {
			if (moveY == 0) {
				isAnimEnd = true;
			} else if (moveY == dragMaxLength) {
				isAnimEnd = true;
				tempOpenIndex = currentTag;
				doPreAnim();
			}
		} else {
			// Snaps to the nearer rest position. Example with dragMaxLength 60: moveY 40 is at
			// least 30, so move = -20 and the card ends 60 up and counts as opened. moveY 20 gives
			// move 20, which returns it to closed.
			if (Math.abs(moveY) < dragMaxLength / 2) {
				move = moveY;
				isMoreThanHalf = false;
			} else {
				move = moveY - dragMaxLength;
				isMoreThanHalf = true;
			}
			System.out.println("move:" + move);
			animaiton = new TranslateAnimation(0, 0, 0, move);
			animaiton.setFillAfter(false);
			animaiton.setDuration(500);
			currentDragView.startAnimation(animaiton);
			animaiton.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					currentDragView.clearAnimation();
					currentDragView.layout(currentDragView.getLeft(),
							currentDragView.getTop() + move,
							currentDragView.getLeft()
									+ currentDragView.getWidth(),
							currentDragView.getTop() + move
									+ currentDragView.getHeight());
					currentDragView.postInvalidate();
					// Only a card that snapped open lowers the previous card and takes over
					// preOpenIndex.
					if (isMoreThanHalf) {
						tempOpenIndex = currentTag;
						doPreAnim();
					} else {
						isAnimEnd = true;
					}

				}
			});
		}
	}

	/**
	 * 使上一次页面回复原样
	 */
	private void doPreAnim() {
		isAnimEnd = false;
		// Each branch ends by storing tempOpenIndex and restoring isAnimEnd. In the animated
		// branch this happens only after the previous card has been lowered.
		if (preOpenIndex != null && preOpenIndex != currentTag) {
			preDragView = findViewWithTag(preOpenIndex);
			int preMoveY = ps.get(preOpenIndex) - preDragView.getTop();

			if (preMoveY > 0) {
				move = preMoveY;
				final TranslateAnimation preAnimaiton = new TranslateAnimation(
						0, 0, 0, preMoveY);
				preAnimaiton.setFillAfter(false);
				preAnimaiton.setDuration(500);
				preDragView.startAnimation(preAnimaiton);
				preAnimaiton.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						preDragView.clearAnimation();
						preDragView.layout(preDragView.getLeft(),
								preDragView.getTop() + move,
								preDragView.getLeft()
										+ preDragView.getWidth(),
								preDragView.getTop() + move
										+ preDragView.getHeight());
						preDragView.postInvalidate();
						preOpenIndex = tempOpenIndex;
						isAnimEnd = true;
					}
				});
			} else {
				preOpenIndex = tempOpenIndex;
				isAnimEnd = true;
			}

		} else {
			preOpenIndex = tempOpenIndex;
			isAnimEnd = true;
		}
	}

	/**
	 * Depth-first search that returns the first ScrollView found among the descendants, or null if
	 * there is none or view is not a ViewGroup.
	 */
	private ScrollView getScrollView(View view) {
		ScrollView v = null;
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				if (vg.getChildAt(i) instanceof ScrollView) {
					v = (ScrollView) vg.getChildAt(i);
					break;
				} else {
					if (getScrollView(vg.getChildAt(i)) != null) {
						v = getScrollView(vg.getChildAt(i));
						break;
					}
				}

			}
		}
		return v;
	}

	public void setOnClickButtonListener(
			OnClickButtonListener onClickButtonListener) {
		this.onClickButtonListener = onClickButtonListener;
	}

	public OnClickButtonListener getOnClickButtonListener() {
		return onClickButtonListener;
	}

	public interface OnClickButtonListener {
		public void onButtonClick(View v);
	}

	public void setOnMessageItemClickListener(
			OnMessageItemClickListener onMessageItemClickListener) {
		this.onMessageItemClickListener = onMessageItemClickListener;
	}

	public interface OnMessageItemClickListener {
		public void onMessageItemClick(View v, String title, int position,
				List<NewsDataVo> list);
	}
}
