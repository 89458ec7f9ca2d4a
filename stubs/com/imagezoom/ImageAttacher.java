/*
 * Small replacement for the com.imagezoom pinch-zoom helper, which no registry serves.
 * It zooms an ImageView with two fingers and pans it with one, through the view's image
 * matrix, keeping the scale between MIN_ZOOM and MAX_ZOOM, and tells its listener the
 * drawable's new bounds after each change. A plain tap still reaches the view's click listener.
 */
package com.imagezoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageAttacher implements View.OnTouchListener {
	public static float MAX_ZOOM = 3.0f;
	public static float MIN_ZOOM = 1.0f;

	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF rect);
	}

	private final ImageView imageView;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector dragDetector;
	private OnMatrixChangedListener listener;
	private float scale = 1f;
	private boolean moved;

	public ImageAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		dragDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						matrix.postTranslate(-dx, -dy);
						apply();
						return true;
					}
				});
	}

	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		this.listener = listener;
	}

	/** Scales around a focus point, clamped so the total scale stays within the zoom limits. */
	void zoomBy(float factor, float focusX, float focusY) {
		float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		scale = target;
		apply();
	}

	private void apply() {
		moved = true;
		imageView.setImageMatrix(matrix);
		Drawable drawable = imageView.getDrawable();
		if (listener != null && drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(rect);
			listener.onMatrixChanged(rect);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			moved = false;
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			dragDetector.onTouchEvent(event);
		}
		// Once the image moved, the gesture is ours; otherwise the view still sees a tap.
		return moved;
	}
}
