/*
 * Draws a centred row of indicatorCount dots, with the dot at selectedIndex larger and white and
 * the rest smaller and translucent. setIndicatorCount and setSelectedNum store their value and
 * redraw. onDraw derives each dot's position from the count alone, so index order is the same at
 * any width.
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

public class IndicatorView extends View {
	private float selectedRadius;// 圆半径
	private float normalRadius;// 圆半径
	private float dotSpacing;// 圆点间距
	private Paint selectedPaint;
	private Paint normalPaint;
	private int width;
	private int height;

	private int selectedIndex;
	private int indicatorCount;

	public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initVariable();
		initPaints();
	}

	private void initVariable() {
		// Centre-to-centre distance between neighbouring dots; the selected dot has a 3.5dp
		// radius, the others 3dp.
		dotSpacing = DensityUtils.dpToPx(13f);
		selectedRadius = DensityUtils.dpToPx(3.5f);
		normalRadius = DensityUtils.dpToPx(3f);
	}

	public IndicatorView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initVariable();
		initPaints();
	}

	public IndicatorView(Context context) {
		super(context);
		initVariable();
		initPaints();
	}

	@TargetApi(21)
	public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initVariable();
		initPaints();
	}

	private void initPaints() {
		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setStyle(Paint.Style.FILL);

		normalPaint = new Paint();
		normalPaint.setAntiAlias(true);
		normalPaint.setColor(Color.parseColor("#cccccccc")); // 都是8位透明色值
		normalPaint.setStyle(Paint.Style.FILL);
	}

	public void setSelectedNum(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// An index past the end wraps to 0; a negative index is kept and then matches no dot.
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
			int centerX = getWidth() / 2;
			int centerY = getHeight() / 2;
			int diff = indicatorCount / 2;
			// With an even count the two middle dots sit half a step to either side of centre;
			// pair i holds index diff-1-i on the left and diff+i on the right, so 2 dots give
			// indices 0 and 1 at -0.5 and +0.5 steps.
			if (indicatorCount % 2 == 0) {
				for (int i = 0; i < diff; i++) {
					boolean isSelected = (diff - 1 - i) == selectedIndex;
					canvas.drawCircle(centerX - dotSpacing * (i + 0.5f), centerY, isSelected ? selectedRadius : normalRadius,
							isSelected ? selectedPaint : normalPaint);

					isSelected = (diff + i) == selectedIndex;
					canvas.drawCircle(centerX + dotSpacing * (i + 0.5f), centerY, isSelected ? selectedRadius : normalRadius,
							isSelected ? selectedPaint : normalPaint);
				}
			} else {
				// A lone dot is drawn as selected whatever selectedIndex holds.
				if (diff == 0) {
					canvas.drawCircle(centerX, centerY, selectedRadius, selectedPaint);
				} else {
					// With an odd count, index diff sits on the centre and is drawn twice when i
					// is 0; for 5 dots diff is 2, and indices 0 to 4 lie at -2 to +2 steps.
					for (int i = 0; i <= diff; i++) {
						boolean isSelected = (diff - i) == selectedIndex;
						canvas.drawCircle(centerX - dotSpacing * i, centerY, isSelected ? selectedRadius : normalRadius,
								isSelected ? selectedPaint : normalPaint);

						isSelected = (diff + i) == selectedIndex;
						canvas.drawCircle(centerX + dotSpacing * i, centerY, isSelected ? selectedRadius : normalRadius,
								isSelected ? selectedPaint : normalPaint);
					}
				}
			}

		}
	}
}
