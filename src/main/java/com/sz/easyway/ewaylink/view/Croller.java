package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary knob. The scale runs clockwise over 300 degrees from the lower left to the lower right,
 * leaving a gap at the bottom; a touch or drag sets the progress at its angle around the centre.
 */
public class Croller extends View {

	public interface OnProgressChangedListener {
		void onProgressChanged(View view, int progress);
	}

	// Canvas angles: 0 is three o'clock and they grow clockwise.
	private static final float START_ANGLE = 120f;
	private static final float SWEEP_ANGLE = 300f;

	private int max = 100;
	private int progress = 0;
	private boolean isContinuous = false;
	private Drawable backCircle;
	private String label = "";
	private OnProgressChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public Croller(Context context) {
		super(context);
	}

	public void setMax(int max) {
		this.max = Math.max(0, max);
		setProgress(progress);
	}

	/**
	 * Clamped to 0..max and redrawn; the listener is not called.
	 */
	public void setProgress(int value) {
		progress = Math.max(0, Math.min(max, value));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * True draws the progress as an arc from the start, false as a mark at its angle.
	 */
	public void setIsContinuous(boolean continuous) {
		isContinuous = continuous;
		invalidate();
	}

	public void setBackCircle_src(Drawable drawable) {
		backCircle = drawable;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
		invalidate();
	}

	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float stroke = size / 12f;
		float radius = size / 2f - stroke;
		if (backCircle != null) {
			int face = (int) (radius - stroke);
			backCircle.setBounds((int) cx - face, (int) cy - face, (int) cx + face, (int) cy + face);
			backCircle.draw(canvas);
		}
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.DKGRAY);
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
		// Amber while it can be turned, grey while disabled.
		paint.setColor(isEnabled() ? 0xFFFFA000 : 0xFF9E9E9E);
		float sweep = max == 0 ? 0 : SWEEP_ANGLE * progress / max;
		if (isContinuous) {
			canvas.drawArc(oval, START_ANGLE, sweep, false, paint);
		} else {
			canvas.drawArc(oval, START_ANGLE + sweep - 4, 8, false, paint);
		}
		if (label.length() > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(size / 8f);
			canvas.drawText(label, cx, cy + radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		double fromStart = (angle - START_ANGLE + 720) % 360;
		if (fromStart > SWEEP_ANGLE) {
			// In the gap at the bottom: the nearer end of the scale.
			fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
		}
		int value = (int) Math.round(fromStart / SWEEP_ANGLE * max);
		if (value != progress) {
			setProgress(value);
			if (listener != null) {
				listener.onProgressChanged(this, progress);
			}
		}
		return true;
	}
}
