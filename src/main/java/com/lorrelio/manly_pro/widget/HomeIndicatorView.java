/*
 * Draws a row of indicatorCount short horizontal bars centred in the view, with the bar at
 * selectedIndex in the selected paint and the rest in a translucent one. Callers set the count and
 * the selection, and each setter triggers a redraw. Nothing is measured here, so the view's size
 * comes from its layout.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelio.manly_pro.utils.DensityUtils;

public class HomeIndicatorView extends View {
	private float smallRadius;// 小圆半径
	private float dotSpacing;// 圆点间距
	private int width;
	private int height;
	private float dotWidth;
	private float strokeWidth;
	private float largeRadius;// 大圆半径
	private int selectedIndex;
	private Paint selectedPaint;
	private Paint normalPaint;
	private int indicatorCount;

	public HomeIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVariable();
		initPaints();
	}

	private void initVariable() {
		dotWidth = DensityUtils.dpToPx(30f);
		strokeWidth = DensityUtils.dpToPx(2f);
		// Bars are 30dp long with a 10dp gap between them, so dotSpacing is the centre-to-centre
		// step.
		dotSpacing = dotWidth + DensityUtils.dpToPx(10f);
		largeRadius = DensityUtils.dpToPx(3.5f);
		smallRadius = DensityUtils.dpToPx(3f);
	}

	public HomeIndicatorView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initVariable();
		initPaints();
	}

	public HomeIndicatorView(Context context) {
		super(context);
		initVariable();
		initPaints();
	}

	@TargetApi(21)
	public HomeIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initVariable();
		initPaints();
	}

	private void initPaints() {
		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStrokeWidth(strokeWidth);
		// Round caps extend each bar by half the 2dp stroke at both ends.
		selectedPaint.setStrokeCap(Paint.Cap.ROUND);
		selectedPaint.setColor(Color.parseColor("#ff009eff"));
		selectedPaint.setStyle(Paint.Style.FILL);

		normalPaint = new Paint();
		normalPaint.setAntiAlias(true);
		normalPaint.setStrokeWidth(strokeWidth);
		normalPaint.setStrokeCap(Paint.Cap.ROUND);
		normalPaint.setColor(Color.parseColor("#33000000")); // 都是8位透明色值
		normalPaint.setStyle(Paint.Style.FILL);
	}

	public void setSelectedNum(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// An index past the end wraps to 0; a negative index is stored as given and then matches
		// no bar.
		if (selectedIndex > indicatorCount - 1) {
			this.selectedIndex = 0;
		}
		invalidate();
	}

	public float getIndicatorCount() {
		return indicatorCount;
	}

	public void setIndicatorCount(int indicatorCount) {
		this.indicatorCount = indicatorCount;
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		width = getWidth();
		height = getHeight();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (indicatorCount >= 1) {
			float centerX = getWidth() / 2;
			float centerY = getHeight() / 2;
			int diff = indicatorCount / 2;
			// With an even count no bar sits on the centre: pair i is placed i and a half steps to
			// each side, index diff-1-i on the left and diff+i on the right. For 4 bars diff is 2,
			// and indices 0, 1, 2, 3 lie at -1.5, -0.5, +0.5 and +1.5 steps.
			if (indicatorCount % 2 == 0) {
				for (int i = 0; i < diff; i++) {
					boolean isSelected = (diff - 1 - i) == selectedIndex;
					canvas.drawLine(centerX - dotSpacing * (i + 0.5f) - dotWidth / 2, centerY,
							centerX - dotSpacing * (i + 0.5f) + dotWidth / 2, centerY,
							isSelected ? selectedPaint : normalPaint);

					isSelected = (diff + i) == selectedIndex;
					canvas.drawLine(centerX + dotSpacing * (i + 0.5f) - dotWidth / 2, centerY,
							centerX + dotSpacing * (i + 0.5f) + dotWidth / 2, centerY,
							isSelected ? selectedPaint : normalPaint);
				}
			} else {
				// A single bar is always drawn in the selected paint, whatever selectedIndex
				// holds.
				if (diff == 0) {
					canvas.drawLine(centerX - dotWidth / 2, centerY, centerX + dotWidth / 2, centerY, selectedPaint);
				} else {
					// With an odd count the middle bar, index diff, sits on the centre and is
					// drawn by both calls when i is 0; for 3 bars, indices 0, 1, 2 lie at -1, 0
					// and +1 steps.
					for (int i = 0; i <= diff; i++) {
						boolean isSelected = (diff - i) == selectedIndex;
						canvas.drawLine(centerX - dotSpacing * i - dotWidth / 2, centerY, centerX - dotSpacing * i + dotWidth / 2, centerY,
								isSelected ? selectedPaint : normalPaint);

						isSelected = (diff + i) == selectedIndex;
						canvas.drawLine(centerX + dotSpacing * i - dotWidth / 2, centerY, centerX + dotSpacing * i + dotWidth / 2, centerY,
								isSelected ? selectedPaint : normalPaint);
					}
				}
			}

		}
	}
}
