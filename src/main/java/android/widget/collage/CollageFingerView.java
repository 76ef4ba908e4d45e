/*
 * Draws one bitmap through a single Matrix that both gestures edit. The scale detector post-scales
 * it around the pinch focus, single-finger moves post-translate it, and onDraw renders the bitmap
 * through it. A newly loaded bitmap is first fitted and centred by fitBitmap, which waits for the
 * first draw because the view has no size before layout. Locking the view, or having no bitmap,
 * turns all touch handling off.
 */
package android.widget.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture that is moved with one finger and pinched (scaled) with two. Touch mode bit 1
 * enables moving, bit 2 enables pinching; a locked view ignores touches.
 */
public class CollageFingerView extends View
{
	private static final int MODE_MOVE = 1;
	private static final int MODE_PINCH = 2;

	/**
	 * Accumulates every fit, pinch and move. Each gesture adds to it with post operations, so a
	 * change applies in screen space on top of the earlier ones.
	 */
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private Bitmap bitmap;
	private boolean locked;
	/**
	 * Cleared by loadBitmap so the next draw refits; set by fitBitmap once the view has a nonzero
	 * size.
	 */
	private boolean fitted;
	private int touchMode = MODE_MOVE | MODE_PINCH;
	private float lastX;
	private float lastY;

	public CollageFingerView(Context context)
	{
		this(context, null);
	}

	public CollageFingerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Scaling around the focus point keeps the spot between the fingers fixed on
				// screen.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}
		});
	}

	public void loadBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		fitted = false;
		invalidate();
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public void setTouchMode(int mode)
	{
		touchMode = mode;
	}

	public void clear()
	{
		bitmap = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (bitmap != null)
		{
			fitBitmap();
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (locked || bitmap == null)
		{
			// Returning false on the down event means this view gets no further events of that
			// gesture.
			return false;
		}
		if ((touchMode & MODE_PINCH) != 0)
		{
			// The detector is fed every event before the switch below, so it can track the
			// pointers whether or not moving is enabled.
			scaleDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only with one finger down, so a pinch does not also drag the picture.
				if ((touchMode & MODE_MOVE) != 0 && event.getPointerCount() == 1)
				{
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					invalidate();
				}
				// Updated even when nothing moved, so a later move starts from the current finger
				// position.
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Continue from the finger that stays down, so the picture does not jump.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				lastY = event.getY(remaining);
				break;
		}
		return true;
	}

	/** Centres the bitmap scaled to fit inside the view, at the first draw after loadBitmap. */
	private void fitBitmap()
	{
		// Skipped until the view is laid out, because a zero size would give a zero scale.
		if (fitted || bitmap == null || getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		// The smaller ratio makes the whole bitmap fit. A 2000x1000 bitmap in a 1080x1920 view
		// gives min(0.54, 1.92) = 0.54, so it draws at 1080x540 and is moved down by (1920 - 540)
		// / 2 = 690.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		// setScale replaces whatever earlier pinches and moves left in the matrix.
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2F, (getHeight() - bitmap.getHeight() * scale) / 2F);
		fitted = true;
	}
}
