package com.raldedex.ag.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch-zoom (up to 4x) and panning of the zoomed image. The image is fitted and
 * centered whenever it or the view size changes; a tap still reaches the OnClickListener.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix;
	private float mSaveScale = 1f;
	private float mLastX;
	private float mLastY;
	private boolean mResetLast;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(1f, Math.min(MAX_SCALE, mSaveScale * detector.getScaleFactor()));
				float factor = newScale / mSaveScale;
				mSaveScale = newScale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mResetLast = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans with one finger only; after a pinch the remaining finger starts a new drag.
			if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
				mResetLast = true;
			} else if (mResetLast) {
				mLastX = event.getX();
				mLastY = event.getY();
				mResetLast = false;
			} else if (mSaveScale > 1f) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				fixTranslation();
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}
		return true;
	}

	/** Fits the whole image into the view, centered, at zoom 1. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// Also called from the super constructor, before mMatrix exists.
		if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		float scale = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - scale * dw) / 2, (getHeight() - scale * dh) / 2);
		mSaveScale = 1f;
		setImageMatrix(mMatrix);
	}

	/** Keeps the image over the view: centered along a side where it is smaller, else edge to edge. */
	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(getFix(rect.left, rect.right, getWidth()), getFix(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private float getFix(float min, float max, float viewSize) {
		if (max - min <= viewSize) {
			return (viewSize - (max - min)) / 2 - min;
		} else if (min > 0) {
			return -min;
		} else if (max < viewSize) {
			return viewSize - max;
		}
		return 0;
	}
}
