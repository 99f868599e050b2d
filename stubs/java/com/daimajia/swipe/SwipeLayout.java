// Stand-in for the com.daimajia.swipe:library (not served here): a row whose last child (the surface)
// can be swiped sideways to reveal the view given to addDrag. A swipe to the right counts as a
// left-edge swipe. While open, a swipe back or a tap on the surface closes the row. The show mode is
// kept, but both modes end with the view in the same place.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handling picks a direction once a sideways move passes the touch slop, and the lift then
 * snaps the row wholly open or shut by translation, with no animation and whatever the distance or
 * speed, unlike the library, which moves the surface with the finger and settles it by how far and
 * how fast it went.
 */
public class SwipeLayout extends FrameLayout {
    public enum ShowMode { PullOut, LayDown }

    public enum DragEdge { Left, Right, Top, Bottom }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean leftSwipeEnabled = true;
    private ShowMode showMode = ShowMode.PullOut;
    private View dragView;
    private boolean open;
    private int openDirection;
    private int dragDirection;
    private float downX;
    private float downY;
    private long downTime;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    /** The view stays hidden until the row opens; it then shows on the side the surface left. */
    public void addDrag(DragEdge edge, View view) {
        // Only one drag view is kept and the edge argument is ignored, unlike the library, which
        // keeps a view for each edge.
        dragView = view;
        if (!open) {
            view.setVisibility(INVISIBLE);
        }
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            return open && !onDragView(ev);
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (action == MotionEvent.ACTION_MOVE) {
            checkDrag(ev);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragDirection != 0) {
                float seconds = Math.max(1, ev.getEventTime() - downTime) / 1000f;
                for (SwipeListener l : listeners) {
                    l.onHandRelease(this, (ev.getX() - downX) / seconds, (ev.getY() - downY) / seconds);
                }
                if (open) {
                    close();
                } else {
                    open(dragDirection);
                }
            } else if (open && action == MotionEvent.ACTION_UP) {
                for (SwipeListener l : listeners) {
                    l.onStartClose(this);
                }
                close();
            }
            dragDirection = 0;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTime = ev.getEventTime();
        dragDirection = 0;
    }

    /** Starts a drag once the finger has gone sideways past the touch slop in an allowed direction. */
    private boolean checkDrag(MotionEvent ev) {
        if (dragDirection != 0) {
            return true;
        }
        float dx = ev.getX() - downX;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) < Math.abs(ev.getY() - downY)) {
            return false;
        }
        int direction = dx < 0 ? -1 : 1;
        if (open ? direction == openDirection : direction > 0 && !leftSwipeEnabled) {
            return false;
        }
        dragDirection = direction;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        for (SwipeListener l : listeners) {
            if (open) {
                l.onStartClose(this);
            } else {
                l.onStartOpen(this);
            }
        }
        return true;
    }

    private boolean onDragView(MotionEvent ev) {
        if (dragView == null) {
            return false;
        }
        float x = ev.getX() - dragView.getLeft() - dragView.getTranslationX();
        float y = ev.getY() - dragView.getTop();
        return x >= 0 && y >= 0 && x < dragView.getWidth() && y < dragView.getHeight();
    }

    private void open(int direction) {
        View surface = getChildAt(getChildCount() - 1);
        open = true;
        openDirection = direction;
        if (dragView != null) {
            dragView.setTranslationX(direction < 0 ? getWidth() - dragView.getRight() : -dragView.getLeft());
            dragView.setVisibility(VISIBLE);
            surface.setTranslationX(direction * dragView.getWidth());
        }
        for (SwipeListener l : listeners) {
            // Listeners get onUpdate only once for each open or close here, while the library
            // reports it on every move of the surface.
            l.onUpdate(this, surface.getLeft() + (int) surface.getTranslationX(), surface.getTop());
            l.onOpen(this);
        }
    }

    private void close() {
        View surface = getChildAt(getChildCount() - 1);
        open = false;
        surface.setTranslationX(0);
        if (dragView != null) {
            dragView.setVisibility(INVISIBLE);
        }
        for (SwipeListener l : listeners) {
            l.onUpdate(this, surface.getLeft(), surface.getTop());
            l.onClose(this);
        }
    }
}
