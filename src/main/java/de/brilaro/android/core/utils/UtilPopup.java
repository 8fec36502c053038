/*
 * Shows a view in a PopupWindow placed relative to an anchor view, and dismisses it when the user
 * touches outside that view. An anchor point is worked out in screen coordinates from the anchor's
 * location, its gravity and the offsets. An anonymous ViewGroup then measures the content within
 * the room left on the side it grows toward. It lays the content out so that the side chosen by
 * contentAnchor sits on that point. Layout subtracts the container's own screen position, turning
 * the screen coordinates into local ones. The window is shown at 0,0 with wrap-content size and no
 * background, so the container's layout does all of the placement.
 */
package de.brilaro.android.core.utils;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class UtilPopup {

    public static PopupWindow showCancelablePopup(final View anchor, final int anchorGravity,
                                                  final View content, final int contentAnchor) {
        // Same as the full variant with zero offsets.
        return showCancelablePopup(anchor, anchorGravity, content, contentAnchor, 0, 0);
    }

    public static PopupWindow showCancelablePopup(final View anchor, final int anchorGravity,
                                                  final View content, final int contentAnchor,
                                                  int[] offset) {

        // The offset array must hold exactly two values, x then y; any other length throws.
        if (offset.length != 2) {
            throw new NullPointerException("Tried to open a popup with invalid offset");
        }

        return showCancelablePopup(anchor, anchorGravity, content, contentAnchor, offset[0],
                offset[1]);
    }

    public static PopupWindow showCancelablePopup(final View anchor, final int anchorGravity,
                                                  final View content, final int contentAnchor,
                                                  final int xOffset, final int yOffset) {
        final PopupWindow win = new PopupWindow(anchor.getContext());

        int[] anchorPoint = new int[2];
        anchor.getLocationOnScreen(anchorPoint);

        // Masking with 7 keeps the horizontal gravity bits. For example, an anchor at x=100 with
        // width 40 gives x=120 for CENTER_HORIZONTAL and 140 for RIGHT. Left or unset gravity
        // keeps 100.
        switch (anchorGravity & 7) {
            case Gravity.CENTER_HORIZONTAL:
                anchorPoint[0] += anchor.getWidth() / 2;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                anchorPoint[0] += anchor.getWidth();
                break;
        }

        anchorPoint[0] += xOffset;

        // Masking with 0x70 keeps the vertical bits. TOP keeps the anchor's top edge. Any value
        // other than TOP or CENTER_VERTICAL, including no vertical gravity at all, uses the bottom
        // edge, so the popup hangs below the anchor by default.
        switch (anchorGravity & 0x70) {
            case Gravity.TOP:
                break;
            case Gravity.CENTER_VERTICAL:
                anchorPoint[1] += anchor.getHeight() / 2;
                break;
            default:
                anchorPoint[1] += anchor.getHeight();
        }
        anchorPoint[1] += yOffset;


        // With outside touches delivered, the interceptor dismisses on an ACTION_DOWN outside the
        // content and consumes that touch. Touches inside the content pass through.
        win.setOutsideTouchable(true);
        win.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Rect r = new Rect();
                    content.getHitRect(r);
                    if (!r.contains((int) event.getX(), (int) event.getY())) {
                        win.dismiss();

                        return true;
                    }
                }
                return false;
            }
        });

        ViewGroup cont = new ViewGroup(anchor.getContext()) {
            // Places the content so its contentAnchor side meets the anchor point. For example,
            // point (120, 300), RIGHT|BOTTOM, content 80x50 gives top-left (40, 250). Left/top or
            // unset gravity puts the content's top-left at the point.
            void computeChildXY(View v, int[] coord) {
                coord[0] = anchorPoint[0];
                coord[1] = anchorPoint[1];
                switch (contentAnchor & 7) {
                    case Gravity.END:
                    case Gravity.RIGHT:
                        coord[0] -= v.getMeasuredWidth();
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        coord[0] -= v.getMeasuredWidth() / 2;
                        break;
                }

                switch (contentAnchor & 0x70) {
                    case Gravity.CENTER_VERTICAL:
                        coord[1] -= v.getMeasuredHeight() / 2;
                        break;
                    case Gravity.BOTTOM:
                        coord[1] -= v.getMeasuredHeight();
                        break;
                }
            }

            // Room on the side the content grows toward. Right-anchored content gets the space
            // left of the point, centered content the smaller side, and the default the space to
            // the right of or below it. Margins are indexed left, top, right, bottom.
            void computeChildMaxSize(View v, int[] size, int width, int height, int[] margins) {
                switch (contentAnchor & 7) {
                    case Gravity.END:
                    case Gravity.RIGHT:
                        size[0] = anchorPoint[0] - margins[0];
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        size[0] = Math.min(anchorPoint[0] - margins[0], width - anchorPoint[0] -
                                margins[2]);
                        break;
                    default:
                        size[0] = width - anchorPoint[0] - margins[2];
                }

                switch (contentAnchor & 0x70) {
                    case Gravity.CENTER_VERTICAL:
                        size[1] = Math.min(anchorPoint[1] - margins[1], height - anchorPoint[1] -
                                margins[3]);
                        break;
                    case Gravity.BOTTOM:
                        size[1] = anchorPoint[1] - margins[1];
                        break;
                    default:
                        size[1] = height - anchorPoint[1] - margins[3];
                }
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Releasing the content on detach lets the same content view be added to another
                // parent later, since a view can have only one parent.
                removeAllViews();
            }


            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Rect r = new Rect();
                    content.getHitRect(r);
                    if (!r.contains((int) event.getX(), (int) event.getY())) {
                        win.dismiss();

                        return true;
                    }
                }
                return false;
            }

            // FILL_PARENT becomes exactly the available room, and WRAP_CONTENT at most that room.
            // An explicit size is used exactly, even when it exceeds the room.
            protected int computeChildMeasureSpec(int paramSize, int max) {
                int spec;
                switch (paramSize) {
                    case ViewGroup.LayoutParams.FILL_PARENT:
                        spec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
                        break;
                    case ViewGroup.LayoutParams.WRAP_CONTENT:
                        spec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
                        break;
                    default:
                        spec = MeasureSpec.makeMeasureSpec(paramSize, MeasureSpec.EXACTLY);
                }
                return spec;
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The superclass call fixes the container's own measured size, which then bounds
                // the room each child gets.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(0);
                    LayoutParams params = child.getLayoutParams();
                    if (params == null) {
                        // Content without layout params is measured as wrap content in both
                        // directions.
                        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                                .WRAP_CONTENT);
                    }

                    int[] size = new int[2];
                    computeChildMaxSize(child, size, getMeasuredWidth(), getMeasuredHeight(), new
                            int[4]);

                    child.measure(computeChildMeasureSpec(params.width, size[0]),
                            computeChildMeasureSpec(params.height, size[1]));
                }
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                int[] coord = new int[2];

                // Get coordinates of ourself on screen, we'll offset our layout with those
                getLocationOnScreen(coord);
                l += coord[0];
                int x = coord[0];
                t += coord[1];
                int y = coord[1];


                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    int[] pos = new int[2];

                    LayoutParams params = v.getLayoutParams();
                    int width = v.getMeasuredWidth();
                    int height = v.getMeasuredHeight();
                    if (params == null) {
                        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                                .WRAP_CONTENT);
                    }
                    computeChildXY(v, pos);
                    // Converts screen coordinates to local ones. For example, with the container
                    // on screen at (0, 24) and t originally 0, a child at screen y 250 gets a
                    // local top of 226.
                    v.layout(pos[0] - l, pos[1] - t, pos[0] + width - l, pos[1] + height - t);
                }
            }
        };
        cont.addView(content);

        win.setContentView(cont);
        win.setAnimationStyle(android.R.style.Animation_Dialog);
        win.setBackgroundDrawable(null);
        win.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // No gravity and zero offsets put the window at the top-left; the container's layout does
        // the positioning.
        win.showAtLocation(anchor, 0, 0, 0);

        return win;
    }


}
