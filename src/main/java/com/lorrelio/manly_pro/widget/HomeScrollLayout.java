/*
 * Lets the user drag the whole layout up and down by changing its translationY between a resting
 * position, defaultTranslationY, and an expanded top at -extraTopOffset, then snaps it to one of
 * them with an animator on release. dispatchTouchEvent sees each event before the children, and
 * once a move passes touchSlop, onInterceptTouchEvent takes the gesture from them. Drag, progress,
 * overscroll and release are reported through OnScrollListener. After a snap to the top, dragging
 * stays off until setCanScroll(true), and touches are swallowed while a snap runs.
 */
package com.lorrelio.manly_pro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.GeometryUtils;

public class HomeScrollLayout extends RelativeLayout {
	public static final float extraTopOffset = AppContext.getDimension2(R.dimen.home_scroll_extra_top);
	private ValueAnimator animator;
	private OnScrollListener scrollListener;
	private float touchDownY;
	private float touchDownX;
	private float lastRawY;
	private float defaultTranslationY;// 非展开状态下的偏移量
	private float lastTranslationY;
	private boolean touching;
	private boolean dragging;
	private final String logTag = "HomeScrollLayout";
	private final float touchSlop = DensityUtils.dpToPx(5f);
	private boolean canScroll = true; // 默认可以全屏滚动
	private boolean settled = true; // 作用：专门处理touch事件未分发情况

	public HomeScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAnimator();
	}

	public HomeScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimator();
	}

	@TargetApi(21)
	public HomeScrollLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAnimator();
	}

	private void initAnimator() {
		animator = new ValueAnimator();
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();

				// Only values at or below the resting position, meaning translationY of at least
				// defaultTranslationY, are reported, as overscroll easing back.
				if (value >= defaultTranslationY && scrollListener != null) {
					float scrollY = value - defaultTranslationY;
					scrollListener.onScrolled(scrollY, scrollY);
				}

				setTranslationY(value);

			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				settled = true;
				// Ending within 1px of the expanded top turns dragging off and leaves touches to
				// the children.
				if (getTranslationY() + extraTopOffset < 1) {
					canScroll = false;
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean res = true;
		// While a snap runs, events are consumed without reaching the children, and a new down
		// only clears dragging.
		if (!settled) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				dragging = false;
			}
		} else if (!canScroll) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				dragging = false;
			}
			res = super.dispatchTouchEvent(ev);
		} else {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a real drag starts a snap; a tap passes on to the children unchanged.
				if (touching && dragging) {
					onTouchUp(ev);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touching) {
					// 判断有无拖动事件
					if (!dragging) {
						// Slop is measured in raw screen coordinates, 5dp in any direction from
						// the down point.
						float distance = GeometryUtils.distance(ev.getRawX(), ev.getRawY(), touchDownX, touchDownY);
						if (distance > touchSlop) {
							dragging = true;
						}
					}

					if (dragging) {
						onTouchMove(ev);
					}
				}
				break;
			}

			res = super.dispatchTouchEvent(ev);
		}
		return res;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true once dragging makes the children get a cancel, so the rest of the gesture
		// stays with this layout.
		return dragging;
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	private void onTouchDown(MotionEvent ev) {
		touchDownX = ev.getRawX();
		touchDownY = ev.getRawY();
		lastRawY = ev.getRawY();
		touching = true;
	}

	private void onTouchUp(MotionEvent ev) {
		touching = false;
		settled = false;
		dragging = false;
		float originalY = getTranslationY();
		float toValue;
		boolean extended = false;
		// A release less than 50dp above rest snaps back, and anything higher expands: with rest
		// at 600 and a 150px threshold, 500 returns to 600 and 400 expands.
		if (originalY - defaultTranslationY > -DensityUtils.dpToPx(50f)) {
			toValue = defaultTranslationY;
		} else {
			toValue = -extraTopOffset;
			extended = true;
		}

		animator.setDuration(200);
		animator.setFloatValues(originalY, toValue);
		animator.start();

		if (scrollListener != null) {
			// The listener hears the outcome as the animation starts, not when it ends.
			scrollListener.onScrollEnd(extended);
		}
	}

	private void onTouchMove(MotionEvent ev) {
		if (scrollListener != null) {
			scrollListener.onDragStart();
		}
		float deltaY = ev.getRawY() - lastRawY;
		float translationY = getTranslationY() + deltaY;

		if (translationY > defaultTranslationY) {
			// Below rest the move is damped to a third: from 600 at rest, a delta of +30 gives 630
			// and then 610.
			translationY -= deltaY / 3f * 2;
			if (scrollListener != null) {
				float scrollY = translationY - defaultTranslationY;
				scrollListener.onScrolled(scrollY, scrollY > deltaY ? deltaY : scrollY);
			}
		} else if (lastTranslationY > defaultTranslationY) {
			if (scrollListener != null) {
				scrollListener.onScrolled(0, defaultTranslationY - lastTranslationY);
			}
		} else {
			if (scrollListener != null) {
				// Fraction of the way from rest to the expanded top: with rest 600, extraTopOffset
				// 100 and translation 250 this is 350/700 = 0.5, capped at 1.
				float proc = (defaultTranslationY - translationY) / (defaultTranslationY + extraTopOffset);
				if (proc > 1) {
					proc = 1;
				}

				scrollListener.onProgress(proc);
			}
		}

		setTranslationY(translationY);
		lastTranslationY = translationY;
		lastRawY = ev.getRawY();

		// The top is clamped after the move, so lastTranslationY never passes -extraTopOffset.
		if (translationY <= -extraTopOffset) {
			setTranslationY(-extraTopOffset);
			lastTranslationY = -extraTopOffset;
		}
	}

	public void setDefaultTranslationY(float y) {
		// Non-positive positions are ignored; otherwise rest is y moved up by extraTopOffset, e.g.
		// y 700 with an offset of 100 rests at 600.
		if (y <= 0) {
			return;
		}

		defaultTranslationY = y - extraTopOffset;
		lastTranslationY = defaultTranslationY;
		setTranslationY(defaultTranslationY);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public interface OnScrollListener {
		void onScrolled(float scrollY, float deltaY);

		void onProgress(float proc);

		void onScrollEnd(boolean extended);

		void onDragStart();
	}
}
