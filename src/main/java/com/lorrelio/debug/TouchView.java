/*
 * Turns a single-finger drag into a stream of normalized positions for a MoveCallback. On each
 * ACTION_DOWN a new PathSmoother is built with the current step distance. Move events are fed to
 * it, and it calls back onPoint, which converts pixels to 0..1 coordinates with y flipped before
 * calling onMove. Lifting the tracked finger sends a fixed far-negative onMove pair and then
 * onRelease with the lift position. After that the view ignores events until the next down.
 */
package com.lorrelio.debug;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.beltevo.slamtexture.render.PathSmoother;

import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.weight.ZoomRelativeLayout;

public class TouchView extends View implements PathSmoother.PointListener {

	private PathSmoother tracker;

	private MoveCallback moveCallback;
	private float distance;

	{
		// A no-op default lets the callbacks be called before setMoveCallback. The initializer
		// runs before every constructor body.
		moveCallback = new MoveCallback() {
			@Override
			public void onMove(float x, float y) {

			}

			@Override
			public void onRelease(float x, float y) {

			}
		};
		distance = 15;
		pointerIndex = MotionEvent.INVALID_POINTER_ID;
		downPoint = new PointF();
	}

	public TouchView(Context context) {
		super(context);
		init();
	}

	public TouchView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TouchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TouchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private float scale;

	private void init() {
		scale = ScreenUtils.getScale();
	}

	@Override
	public void onPoint(float xInPixels, float yInPixels) {
		// For example, in a 1000x2000 view, pixel (250, 500) becomes (0.25, 0.75).
		float x = xInPixels / getWidth();
		float y = 1f - (yInPixels / getHeight());
		moveCallback.onMove(x, y);
	}

	public interface MoveCallback {
		void onMove(float x, float y);

		void onRelease(float x, float y);

	}

	public void setMoveCallback(MoveCallback moveCallback) {
		this.moveCallback = moveCallback;
	}

	public void setDistance(float distance) {
		// Values below 1, including zero and negatives, throw. A valid value also updates the
		// tracker of a gesture in progress.
		if (distance < 1) {
			throw new RuntimeException("no zero distance");
		}
		this.distance = distance;
		if (tracker != null) {
			tracker.setStepSize(this.distance);
		}
	}

	private int pointerIndex;
	private PointF downPoint;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			tracker = new PathSmoother(distance);
			// Stores the action index, which is later used both to read coordinates and to match
			// the releasing pointer.
			pointerIndex = event.getActionIndex();
			downPoint.set(event.getX(), event.getY());
		}
		if (pointerIndex < 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Points are added only when both x and y differ from the down position.
			if (downPoint.x != event.getX() && downPoint.y != event.getY()) {
				if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
					tracker.addPoint(this, adjustX(event.getX(pointerIndex)),
							adjustY(event.getY(pointerIndex)));
				}
			}
		}
		// Returns false after a release. Every other event that reaches this point returns true,
		// so the view keeps receiving the gesture.
		if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
				&& event.getActionIndex() == pointerIndex) {
			pointerIndex = MotionEvent.INVALID_POINTER_ID;
			moveCallback.onMove(-700000F, -700000F);
			moveCallback.onRelease(event.getX() / getWidth(), 1 - event.getY() / getHeight());
			invalidate();
		} else {
			invalidate();
			return true;
		}

		return false;
	}

	private float adjustX(float x) {
		return x;
	}

	private float adjustY(float y) {
		return y;
	}

	/**
	 * Returns the grandparent ZoomRelativeLayout's current scale, or 1 when there is no parent or
	 * the grandparent is another type.
	 */
	public float getParentScale() {
		if (getParent() == null) {
			return 1;
		}
		if (getParent().getParent() instanceof ZoomRelativeLayout) {
			return  ((ZoomRelativeLayout) (getParent().getParent())).getCurrentScale();
		}
		return 1;
	}
}
