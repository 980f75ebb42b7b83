/*
 * Draws a white stroked dot with a fixed 20-pixel radius at a fractional position inside a white
 * rounded frame inset 4 pixels from the edges. Each setter stores its fraction and calls
 * invalidate, so onDraw repaints with the new value.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class CleanerPointView extends View{


    private Paint paint;

    private float radioX = 0.5f;


    /**
     * Fraction of the height measured up from the bottom, because onDraw uses 1-radioY. With a
     * height of 200 and radioY 0.25, the dot sits at y 150.
     */
    private float radioY = 0.5f;

    public CleanerPointView(Context context) {
        super(context);
        initPaint();
    }

    public CleanerPointView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CleanerPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint(){
        paint =new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(8);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 20;
        canvas.drawCircle(getWidth()*radioX,getHeight()*(1-radioY),radius,paint);
        // The float-coordinate drawRoundRect overload needs Lollipop. Older versions get a RectF
        // allocated on each draw, which the DrawAllocation suppression covers.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            canvas.drawRoundRect(4,4,getWidth()-4,getHeight()-4,30,30,paint);
        }
        else{
            canvas.drawRoundRect(new RectF(4,4,getWidth()-4,getHeight()-4),30,30,paint);
        }
    }

    public void setRadioX(float radioX) {
        this.radioX = radioX;
        invalidate();
    }

    public void setRadioY(float radioY) {
        this.radioY = radioY;
        invalidate();
    }
}
