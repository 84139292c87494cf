/*
 * Wraps the adapter the app sets in a MenuAdapter. Its getView puts each row view into a MenuRow,
 * along with a menu freshly built by the SwipeMenuCreator. Which menu is open is held only in
 * openPosition. showOpenMenu applies it to the rows on screen, and getView applies it to each row
 * as it is bound. Both touch methods watch for a sideways move past swipeThreshold: a move to the
 * left opens the pressed row's menu and a move to the right closes the open one. A tap on a button
 * goes to the OnMenuItemClickListener, and its answer decides whether the menu closes.
 */
package com.gallerex.taxiyes.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView whose rows open a menu of buttons at their right edge when swiped to the left.
 * Each row is a {@link MenuRow}: child 0 is the adapter's own row view, child 1 the menu (GONE while closed).
 * At most one row's menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the row's list position; index is the button's place in the menu's item list,
     * counted from 0 from left to right.
     */
    public interface OnMenuItemClickListener {
        /** Returns false to close the menu afterwards. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Moves smoothOpenMenu and smoothCloseMenu onto the main thread, where views may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * The app's adapter, unwrapped. isSwipeEnabled asks it directly, because the list itself holds
     * the MenuAdapter.
     */
    private ListAdapter innerAdapter;
    /**
     * List position of the one open menu, or INVALID_POSITION (-1) when none is open.
     */
    private int openPosition = INVALID_POSITION;

    private final int swipeThreshold;
    private float downX;
    private float downY;
    /**
     * Row under the finger at ACTION_DOWN, and the one a left swipe opens; INVALID_POSITION when
     * the finger landed on no row.
     */
    private int downPosition = INVALID_POSITION;
    /**
     * Reset on each ACTION_DOWN, so one gesture triggers at most one open or close.
     */
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three times the system touch slop, so a small sideways wobble during a tap or a vertical
        // scroll opens nothing. For example, with a slop of 8 px the finger must move more than 24
        // px sideways.
        swipeThreshold = 3 * ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        innerAdapter = adapter;
        // Old positions mean nothing for a new adapter, so any open menu is forgotten.
        openPosition = INVALID_POSITION;
        // A null adapter is passed through unwrapped, because MenuAdapter reads its wrapped
        // adapter in every method.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Opens the menu of the row at position (closing any other); safe to call from any thread. */
    public void smoothOpenMenu(final int position) {
        // The posted call re-enters this method on the main thread, where this check passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    smoothOpenMenu(position);
                }
            });
            return;
        }
        // A position outside the adapter, or one with swipe turned off, leaves the currently open
        // menu as it is.
        if (isSwipeEnabled(position)) {
            openPosition = position;
            showOpenMenu();
        }
    }

    /** Closes the open menu, if any; safe to call from any thread. */
    public void smoothCloseMenu() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    smoothCloseMenu();
                }
            });
            return;
        }
        openPosition = INVALID_POSITION;
        showOpenMenu();
    }

    private boolean isSwipeEnabled(int position) {
        // With 3 items, positions 0 to 2 pass, while 3 and INVALID_POSITION fail.
        if (innerAdapter == null || position < 0 || position >= innerAdapter.getCount())
            return false;
        // Adapters other than BaseSwipListAdapter allow a swipe on every row.
        return !(innerAdapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) innerAdapter).getSwipEnableByPosition(position);
    }

    private void showOpenMenu() {
        // Only rows on screen are children. Rows off screen take their state from openPosition
        // when getView binds them again.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow)
                ((MenuRow) child).setOpen(((MenuRow) child).position == openPosition);
        }
    }

    private void onTouchDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        // INVALID_POSITION when the point hits no row, which isSwipeEnabled then rejects.
        downPosition = pointToPosition((int) downX, (int) downY);
        swiping = false;
    }

    /** Opens (swipe left) or closes (swipe right) a menu once the finger has moved far enough sideways. */
    private boolean handleSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // A move counts as a swipe only when it is longer sideways than both the threshold and the
        // vertical move. With a threshold of 24, dx -30 and dy 10 opens a menu, but dx -30 and dy
        // 40 stays a scroll.
        if (!swiping && Math.abs(dx) > swipeThreshold && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            swiping = true;
            // A negative dx means the finger moved left.
            if (dx < 0)
                smoothOpenMenu(downPosition);
            else
                smoothCloseMenu();
            // a swipe is neither a click nor a scroll of the list
            MotionEvent cancel = MotionEvent.obtain(ev);
            // ListView's own handling gets this cancelled copy, so it drops its pressed row and
            // scroll tracking. The caller's event is left unchanged.
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        // Stays true for the rest of the gesture, so later moves and the UP are consumed and never
        // reach ListView.
        return swiping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // also sees swipes that start on a menu button, so that a swipe to the right there closes the menu
        int action = ev.getActionMasked();
        // When a child such as a menu button takes the down, only this method sees the gesture.
        // Returning true here takes the rest of the gesture from that child.
        if (action == MotionEvent.ACTION_DOWN)
            onTouchDown(ev);
        else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && handleSwipe(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // When no child takes the down, both methods see it, and this second call records the same
        // values.
        if (action == MotionEvent.ACTION_DOWN)
            onTouchDown(ev);
        else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && handleSwipe(ev))
            return true;
        return super.onTouchEvent(ev);
    }

    /** Wraps the app's adapter: same items, each row view put into a MenuRow. */
    private class MenuAdapter extends BaseAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        /**
         * The list recycles MenuRows by these types, so the content inside a reused MenuRow was
         * made for the same item type. The getView call below relies on that.
         */
        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        // the list observes the app's adapter directly, so its notifyDataSetChanged() reaches the list
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a recycled MenuRow is reused; any other convertView is ignored.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            // A fresh MenuRow holds only its menu, so the adapter gets null and makes a new row
            // view. A reused MenuRow hands back its old content as convertView.
            View content = adapter.getView(position, row.getChildCount() > 1 ? row.getChildAt(0) : null, parent);
            // The menu is rebuilt on every getView, so a row's buttons never carry over from its
            // last position. With no creator the menu is empty.
            SwipeMenu menu = new SwipeMenu();
            if (menuCreator != null)
                menuCreator.create(menu);
            row.bind(position, content, menu);
            // Rows scrolled into view take their open state here, because showOpenMenu reaches
            // only the visible rows.
            row.setOpen(position == openPosition);
            return row;
        }
    }

    /** One row: the app's row view with the row's menu over its right edge. */
    private class MenuRow extends FrameLayout {

        /**
         * Child 1 after bind. At WRAP_CONTENT width with Gravity.END, it sits over the content's
         * right edge at the row's full height.
         */
        private final LinearLayout menuView;
        /**
         * List position of the latest bind. showOpenMenu compares it with openPosition, and button
         * clicks read it when tapped.
         */
        private int position;
        private SwipeMenu menu;

        MenuRow(Context context) {
            super(context);
            // Full width, so the menu's END gravity lines up with the list's right edge.
            setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuView.setVisibility(GONE);
            addView(menuView, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void bind(int position, View content, SwipeMenu menu) {
            this.position = position;
            this.menu = menu;
            // Nothing moves when the adapter handed back the same view. Otherwise any old content
            // at index 0 is removed, and the new content goes in front of the menu, so the menu is
            // drawn over it.
            if (getChildAt(0) != content) {
                if (getChildCount() > 1)
                    removeViewAt(0);
                // The view is detached from any other parent first, because addView throws for a
                // view that already has one.
                if (content.getParent() instanceof ViewGroup)
                    ((ViewGroup) content.getParent()).removeView(content);
                addView(content, 0);
            }
            // The buttons are rebuilt on each bind to match the new menu.
            menuView.removeAllViews();
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++)
                menuView.addView(createItemView(items.get(i), i));
        }

        private TextView createItemView(SwipeMenuItem item, final int index) {
            TextView itemView = new TextView(getContext());
            // The width is taken from the item in pixels. An item whose width was never set gets
            // 0, which gives a button with no width.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            itemView.setGravity(Gravity.CENTER);
            itemView.setText(item.getTitle());
            itemView.setTextColor(item.getTitleColor());
            // A size of 0 or less keeps TextView's default text size. A positive size is read as
            // sp.
            if (item.getTitleSize() > 0)
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            if (item.getBackground() != null)
                itemView.setBackground(item.getBackground());
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position and menu are read from the row at tap time, so they belong to its
                    // latest bind. With no listener, every tap closes the menu.
                    if (onMenuItemClickListener == null
                            || !onMenuItemClickListener.onMenuItemClick(position, menu, index))
                        smoothCloseMenu();
                }
            });
            // keep row clicks going to the list's OnItemClickListener
            itemView.setFocusable(false);
            return itemView;
        }

        void setOpen(boolean open) {
            menuView.setVisibility(open ? VISIBLE : GONE);
        }
    }
}
