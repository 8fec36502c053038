/*
 * Builds two RecyclerView touch helpers. The first is an ItemTouchHelper that lets rows be swiped
 * away to the left or right, drawing a grey strip with a delete icon behind the moving row. The
 * second is a one-shot listener that runs an action on the next finger release or cancel. The
 * swipe helper passes the swiped row's adapter position to the given callback and does nothing
 * until it is attached to a RecyclerView. The release listener removes itself after its first
 * match.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.print.R;

import std.Procedure;

public class UtilRecyclerView {
    public static ItemTouchHelper createSwipeToDismissItemHandler(final Context context,
                                                                  final Procedure<Integer> onItemDismiss) {
        // Drag flags 0 and swipe flags LEFT|RIGHT, so rows can be swiped both ways but never
        // dragged.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means no move is ever accepted, so the list order never changes
                // through this helper.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (onItemDismiss != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) if the holder's position
                    // is not currently known. A null callback just skips notification.
                    onItemDismiss.apply(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                switch (actionState) {
                    case ItemTouchHelper.ACTION_STATE_IDLE:
                        break;
                    case ItemTouchHelper.ACTION_STATE_SWIPE:
                        // Holds 16 dp in pixels, used as the gap between the icon and the row's
                        // outer edge.
                        final int px24dp = UIProperties.dipToPix(16f);
                        final Drawable background = new ColorDrawable(0xFFcccccc);
                        final Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);
                        // A positive dX is a right swipe. The grey strip covers x from 0 to
                        // itemLeft + dX, so with left 0 and dX 120 it spans 0..120.
                        if (dX > 0) {
                            //right
                            background.setBounds(0, viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) dX, viewHolder.itemView.getBottom());
                            background.draw(c);
                            int iconHeight = icon.getIntrinsicHeight()/2;
                            // Centres the icon vertically. For a row from 300 to 500 and an icon
                            // 48 px high: 300 + (100 - 24) = 376, so the icon spans 376..424.
                            int iconTop = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop())/2 - iconHeight);
                            icon.setBounds(px24dp, iconTop, px24dp + icon.getIntrinsicWidth(), iconTop + icon.getIntrinsicHeight());
                            icon.draw(c);
                        } else if (dX < 0) {
                            //left
                            background.setBounds(viewHolder.itemView.getRight() + (int) dX, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
                            background.draw(c);
                            int iconHeight = icon.getIntrinsicHeight()/2;
                            int iconTop = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop())/2 - iconHeight);
                            // The icon's right edge sits 16 dp inside the row's right edge. Its
                            // width is taken as twice half the intrinsic height, which assumes a
                            // square icon.
                            icon.setBounds(viewHolder.itemView.getRight() - px24dp - 2*iconHeight, iconTop, viewHolder.itemView.getRight() - px24dp, iconTop + icon.getIntrinsicHeight());
                            icon.draw(c);
                        }
                        break;
                }

                // Called after the background is drawn so that the default translation draws the
                // row sliding over the grey strip.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        return new ItemTouchHelper(simpleItemTouchCallback);
    }

    public static void interceptNextTouchUpEvent(final RecyclerView r, final Runnable action) {
        r.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Only a release or a cancel triggers the action, so the action runs once the
                // current gesture ends.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    action.run();
                    recyclerView.removeOnItemTouchListener(this);
                    // Intercepting makes RecyclerView take the event from its children, so the row
                    // under the finger does not treat this release as a click.
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });
    }
}
