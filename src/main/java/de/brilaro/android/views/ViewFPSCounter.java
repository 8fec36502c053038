/*
 * Overlay that shows how often tick() is called per second, refreshed once a second by a
 * self-reposting runnable, plus averages over the last completed windows of 5 and 10 updates. Each
 * run turns the ticks since the previous run into a per-second rate, feeds two accumulators and
 * writes the result into a green TextView child. AddAndShow places it over an activity's whole
 * content area.
 */
package de.brilaro.android.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

public class ViewFPSCounter extends ViewGroup
{
  private static final int PADDING_TOP_DIP = 50;
  private static final int PADDING_LEFT_DIP = 20;
  private static final int PADDING_TEXT_TEXT_DIP = 20;
  private static final int UPDATE_DELAY = 1000;
  private final int PADDING_TEXT_TEXT = UIProperties.dipToPix(PADDING_TEXT_TEXT_DIP);
  private final int PADDING_TOP = UIProperties.dipToPix(PADDING_TOP_DIP);
  private final int PADDING_LEFT = UIProperties.dipToPix(PADDING_LEFT_DIP);
  private TextView mInfo;
  private StringBuilder mSb;
  private long mMeasureTime;
  private int mTickCounter;
  /**
   * Cleared on detach so the runnable stops reposting after its next run.
   */
  boolean isOn = true;

  private float counter5;
  private float counter10;
  private int secondsCounter5;
  private int secondsCounter10;
  private float elapsedTicks5;
  private float elapsedTicks10;


  /**
   * Each call adds one to the count that the next update converts to a rate and then resets.
   */
  public void tick()
  {
    mTickCounter++;
  }

  public ViewFPSCounter(Context context)
  {
    super(context);
    mInfo = new TextView(context);
    mInfo.setTextColor(0xff00ff00);
    addView(mInfo);
    mSb = new StringBuilder();
    // Start of the first measuring interval; the first update fires about one second later.
    mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
    postDelayed(m_runUpdateText, UPDATE_DELAY);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int x = PADDING_LEFT;
    int y = PADDING_TOP;

    final int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      View child = getChildAt(i);
      child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
      // Children are stepped down by a fixed amount rather than by their heights; with the single
      // TextView only the first position is used.
      y += PADDING_TEXT_TEXT;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    final int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      View child = getChildAt(i);
      // Children get this view's specs unchanged, and super.onMeasure then sizes this view from
      // the same specs.
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }


  private Runnable m_runUpdateText = new Runnable()
  {
    @Override
    public void run()
    {
      long currentTime = AnimationUtils.currentAnimationTimeMillis();
      long elapsedMillis = currentTime - mMeasureTime;

      // Scales the count by the real elapsed time to a one-second rate, e.g. 57 ticks over 950 ms
      // give 60.
      float currentTicks = mTickCounter * (1000f / elapsedMillis);
      mTickCounter = 0;
      mMeasureTime = currentTime;

      counter5 += currentTicks;
      secondsCounter5++;
      // After five updates the summed rates are averaged and the window restarts; until then the
      // previous average stays on screen, and the bracketed number counts the updates left.
      if (secondsCounter5 > 4)
      {
        secondsCounter5 = 0;
        elapsedTicks5 = counter5 / 5f;
        counter5 = 0;
      }
      counter10 += currentTicks;
      secondsCounter10++;
      if (secondsCounter10 > 9)
      {
        secondsCounter10 = 0;
        elapsedTicks10 = counter10 / 10f;
        counter10 = 0;
      }
      mSb.setLength(0);
      mSb.append("FPS: ").append(currentTicks);
      mSb.append("\nFP5S: ").append(elapsedTicks5).append("   ("+(5-secondsCounter5)+")");
      mSb.append("\nFP10S: ").append(elapsedTicks10).append("   ("+(10-secondsCounter10)+")");
      mInfo.setText(mSb);
      if (isOn)
      {
        // Posting again from inside run keeps the one-second cycle going.
        postDelayed(m_runUpdateText, UPDATE_DELAY);
      }
    }
  };


  @Override
  protected void onDetachedFromWindow()
  {
    isOn = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow()
  {
    isOn = true;
    super.onAttachedToWindow();
  }

  public static void AddAndShow(Activity act)
  {
    // Added at fill-parent size on top of the activity's current content.
    act.addContentView(new ViewFPSCounter(act), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
  }
}
