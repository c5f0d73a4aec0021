/*
 * Feeds every touch event to a GestureDetector. Its fling callback compares the start and end
 * points and calls one of four overridable swipe hooks. The minimum distance is fixed at
 * construction as 60 dp in pixels, so it follows the density of the context given.
 */
package app.db;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports left, right, up and down swipes. It never consumes the touch, so
 * the view keeps its taps, long presses and scrolling. Subclasses override the swipes they need.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final float minDistance;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        // On a density of 3.0 this is 180 px.
        minDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            // The down event can be null when the detector never saw the gesture's start, and such
            // flings are ignored.
            if (start == null) return false;
            float diffX = end.getX() - start.getX();
            float diffY = end.getY() - start.getY();
            // The longer axis decides the direction; a short move is no swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Example on density 3.0: dx -200 with dy 50 passes 180 px and calls onSwipeLeft.
                // dx 100 with dy 20 returns false.
                if (Math.abs(diffX) < minDistance) return false;
                if (diffX > 0) onSwipeRight();
                else onSwipeLeft();
            } else {
                if (Math.abs(diffY) < minDistance) return false;
                if (diffY > 0) onSwipeDown();
                else onSwipeUp();
            }
            return true;
        }
    }
}
