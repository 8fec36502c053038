/*
 * Turns the horizontal ViewPager into one that pages vertically. Touch coordinates are swapped
 * around the superclass's horizontal drag handling, and a page transformer moves pages along Y
 * instead of X. From the second page on, the pager intercepts every touch. dispatchTouchEvent
 * therefore forwards events by hand to the page under the initial touch, and cancels that page
 * once the pager has scrolled past the touch slop. With fewer than two pages the pager neither
 * pages nor intercepts.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import de.brilaro.core.log.Log;

public class ViewPagerVer extends ViewPager
{
  /**
   * When true, coordinates are plainly swapped; otherwise they are swapped and rescaled to the
   * size of the other axis.
   */
  private boolean mUseLegacyScrollingBehaviour = false;

  public ViewPagerVer(Context context)
  {
    super(context);
    init();
  }

  public void setUseLegacyScrollingBehaviour(boolean useLegacyScrollingBehaviour)
  {
    mUseLegacyScrollingBehaviour = useLegacyScrollingBehaviour;
  }

  private void init()
  {
    // The true argument makes the pager draw its pages in reverse order.
    setPageTransformer(true, new VerticalPageTransformer());
    setOverScrollMode(View.OVER_SCROLL_NEVER);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    if (getAdapter().getCount() < 2)
    {
      return false;
    }

    // swap X and Y
    boolean consumed;
    if (mUseLegacyScrollingBehaviour)
    {
      ev.setLocation(ev.getY(), ev.getX());
    }
    else
    {
      // Example on a view 1000 wide and 2000 high: a touch at (300, 1000) becomes (500, 600), so a
      // full vertical drag maps onto a full horizontal one.
      ev.setLocation(ev.getY() / getMeasuredHeight() * getMeasuredWidth(), ev.getX() / getMeasuredWidth() * getMeasuredHeight());
    }
    try
    {
      consumed = super.onTouchEvent(ev); //might lead to Android-internal exception
    }
    catch (Throwable throwable)
    {
      consumed = false;
      // Any throwable from the superclass is logged and reported as not consumed, so touch
      // handling carries on.
      Log.e(this.getClass(), "Android Bug: " + throwable.getMessage());
    }

    // The caller still holds this event, so its coordinates are restored; each formula is its own
    // inverse, turning (500, 600) back into (300, 1000) in the example above.
    if (mUseLegacyScrollingBehaviour)
    {
      ev.setLocation(ev.getY(), ev.getX());
    }
    else
    {
      // swap X and Y back
      ev.setLocation(ev.getY() / getMeasuredHeight() * getMeasuredWidth(), ev.getX() / getMeasuredWidth() * getMeasuredHeight());
    }
    return consumed;
  }

  protected View getHitChild(float x, float y)
  {
    Rect hitRect = new Rect();
    View child;
    final int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      child = getChildAt(i);
      if (child.getVisibility() == VISIBLE)
      {
        child.getHitRect(hitRect);
        // Hit rects are in content coordinates, so the touch point is shifted by the current
        // scroll.
        if (hitRect.contains((int) x + getScrollX(), (int) y + getScrollY()))
        {
          return child;
        }
      }
    }
    return null;
  }


  protected View mChildDispatchTouchEvent;
  private   float mTouchDownY;
  /**
   * Field initializers run after super(context) returns, so getContext() is already valid here.
   */
  private final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
  private boolean   mSendCancel;


  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {

    int action = ev.getAction();
    if (action == MotionEvent.ACTION_DOWN)
    {
      // Forwarding is only needed where onInterceptTouchEvent takes the events, that is from page
      // 1 on with at least two pages.
      if (getAdapter().getCount() > 1 && getCurrentItem() > 0)
      {
        mChildDispatchTouchEvent = getHitChild(ev.getX(), ev.getY());
      }
      else
      {
        mChildDispatchTouchEvent = null;
      }
      // Records the horizontal scroll offset at touch down; the superclass scrolls along X even
      // though pages appear to move vertically.
      mTouchDownY = getScrollX();
      mSendCancel = false;
    }

    if (mChildDispatchTouchEvent != null)
    {
      float scrollV = Math.abs(mTouchDownY - getScrollX());
      float y = getScrollX() - mChildDispatchTouchEvent.getLeft();
      float x = getScrollY() - mChildDispatchTouchEvent.getTop();

      // Moves the event into the child's coordinates for the forwarded call; the offset is undone
      // below before the pager handles the event.
      ev.offsetLocation(x, y);
      // Once the pager has moved more than the touch slop, the child gets a single ACTION_CANCEL
      // and forwarding stops until the next ACTION_DOWN.
      if (scrollV > mTouchSlop && !mSendCancel)
      {
        mSendCancel = true;
        int orignAction = ev.getAction();
        ev.setAction(MotionEvent.ACTION_CANCEL);
        mChildDispatchTouchEvent.dispatchTouchEvent(ev);
        ev.setAction(orignAction);
        mChildDispatchTouchEvent = null;
      }
      else
      {
        mChildDispatchTouchEvent.dispatchTouchEvent(ev);
      }

      ev.offsetLocation(-x, -y);
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    if (getAdapter().getCount() < 2 || getCurrentItem() < 1)
    {
      return false;
    }

    // Because every event is intercepted here, dispatchTouchEvent forwards events to the page
    // child by hand.
    return true;
  }

  private class VerticalPageTransformer implements ViewPager.PageTransformer
  {


    @Override
    public void transformPage(View view, float position)
    {
      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();

      if (position < -1)
      {
        // Pages more than one page away from the current one are hidden.
        view.setAlpha(0);
      }
      else if (position <= 1)
      {
        view.setAlpha(1);
        // Example: at position 0.5 on a page 1080 by 1920, translationX of -540 cancels the
        // pager's sideways offset and translationY of 960 moves the page down by half its height.
        view.setTranslationX(pageWidth * -position);
        view.setTranslationY(position * pageHeight);
      }
      else
      { // [1,+Infinity]
        view.setAlpha(0);
      }
    }
  }
}
