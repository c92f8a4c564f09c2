/*
 * Turns a view's touch stream into three callbacks by feeding every event to a GestureDetector,
 * whose listener decides which gesture happened. Subclasses supply the callbacks.
 */
package app.traffic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into next (towards the left) and previous (towards the right), and a
 * single tap into a tap.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener {
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private final GestureDetector detector;

	public SwipeGestureListener(Context context) {
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onSingleTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
				if (start == null)
					return false;
				float dx = end.getX() - start.getX();
				// A fling counts only when it is mostly horizontal, covers at least 100 px and
				// moves at least 100 px/s sideways. For example, a drag from x 400 to x 50 has dx
				// -350 and calls onSwipeNext.
				if (Math.abs(dx) < Math.abs(end.getY() - start.getY()) || Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
					return false;
				if (dx < 0) {
					onSwipeNext();
				} else {
					onSwipePrevious();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public abstract void onSwipePrevious();

	public abstract void onSwipeNext();

	public abstract void onSingleTap();
}
