/*
 * Sets up a non-opaque TextureView that listens to its own SurfaceTexture events; the available,
 * size-changed and updated callbacks do nothing. The constructor creates an anti-aliased, dithered
 * Paint and two empty Rects and keeps them as fields.
 */
package com.lorrelio.debug;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class TestTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private Paint paint;

	public TestTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TestTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setOpaque(false);
		setSurfaceTextureListener(this);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		srcRect = new Rect();
		dstRect = new Rect();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself once it is
		// destroyed.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	private Rect srcRect;
	private Rect dstRect;

}
