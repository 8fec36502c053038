/*
 * Estimates how much time is left for work that reports progress as a fraction, and passes every
 * reported value on to a delegate Progress. Each forward step seen by publishProgress becomes a
 * sample of milliseconds per whole unit of progress, kept in a bounded list. getTimeLeft sorts a
 * copy of the samples, averages those around the median and scales the result by the remaining
 * fraction. The string methods show elapsed and remaining time as mm:ss and share one buffer and
 * one DecimalFormat, so each of them locks on the buffer.
 */
package std.concurrent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ProgressEstimation implements Progress<Float>
{
  private final Progress<Float>       mDelegate;
  private final StringBuilder         mBuffer;
  private final DecimalFormat         mPercent;

  /**
   * Milliseconds per whole unit of progress, oldest first; the oldest is dropped before an add
   * once the size exceeds mMaxTimes, so at most mMaxTimes+1 are kept.
   */
  private List<Double>                mNormalizedDurations;
  private float                       mLastProgress;
  /**
   * Zero until the first report; publishProgress uses this to tell the first report from later
   * ones.
   */
  private long                        mLastProgressTime;
  private long                        mPointsMeasured;
  private long                        mStarted;
  /**
   * Scratch list that getTimeLeft sorts, so the order of the samples in mNormalizedDurations is
   * left unchanged.
   */
  private List<Double>                mDistribution;
  /**
   * Sample cap, and also the number of reports that isReasonable requires.
   */
  private int                         mMaxTimes=100;
  private double                      mLastTimeLeft;

  private ProgressEstimation(Progress<Float> delegate)
  {
    mDelegate=delegate;

    mBuffer=new StringBuilder();
    mPercent=new DecimalFormat("##0.00");

    mNormalizedDurations=new ArrayList<>();
    mDistribution=new ArrayList<>();
  }

  public static ProgressEstimation wrap(Progress<Float>delegate)
  {
    return new ProgressEstimation(delegate);
  }

  /**
   * The delegate ignores every value and never reports interruption, so the estimator serves only
   * its own readings.
   */
  public static ProgressEstimation createStandalone()
  {
    return new ProgressEstimation(new Progress<Float>()
    {

      @Override
      public void publishProgress(Float progress)
      {
        // do nothing
      }

      @Override
      public boolean isInterrupted()
      {
        return false;
      }
    });
  }

  public float getProgress()
  {
    return mLastProgress;
  }

  @Override
  public void publishProgress(Float progress)
  {
    mPointsMeasured++;
    if(mLastProgressTime>0)
    {
      long now=System.currentTimeMillis();

      double deltaProgress=progress-mLastProgress;
      double deltaTimeMS=now-mLastProgressTime;
      // A repeated value keeps the old time, so the next forward step is measured over the wait.
      if(deltaProgress!=0)
        mLastProgressTime=now;

      // Time per whole unit: 500 ms for a 0.05 step gives 10000 ms. Only forward steps are
      // sampled.
      double measured=deltaTimeMS/deltaProgress;
      if(deltaProgress>0)
      {
        if(mNormalizedDurations.size()>mMaxTimes)
          mNormalizedDurations.remove(0);

        mNormalizedDurations.add(measured);
      }
    }
    else
    {
      // On the first report there is no earlier time to measure from, so it only starts the clock.
      mLastProgressTime=System.currentTimeMillis();
      mStarted=mLastProgressTime;
    }
    mLastProgress=progress;
    mDelegate.publishProgress(progress);
  }

  @Override
  public boolean isInterrupted()
  {
    return mDelegate.isInterrupted();
  }

  public long getStartedAt()
  {
    return mStarted;
  }

  public long getDuration()
  {
    if(getStartedAt()==0)
      return 0;
    else
      return System.currentTimeMillis()-getStartedAt();
  }

  public long getTimeLeft()
  {
    // -1 means there is no estimate yet: the progress is negative or no forward step has been
    // measured.
    if(mLastProgress<0||mNormalizedDurations.size()==0)
      return -1;

    mDistribution.clear();
    mDistribution.addAll(mNormalizedDurations);

    Collections.sort(mDistribution);

    int center=mDistribution.size()/2;

    double value=0;

    // average the measured durations around the median
    double div=0;
    // With more than ten samples, the eleven from center-5 to center+5 are averaged, which cuts
    // outliers at both ends; with 20 samples, indices 5 to 15 are used.
    if(mDistribution.size()> 10)
    {
      for(int i=center-5;i<=center+5;i++)
        value+=mDistribution.get(i);
      div=11;
    }
    else
    {
      for(int i=0;i<mDistribution.size();i++)
        value+=mDistribution.get(i);
      div=mDistribution.size();
    }
    value/=div;

    // With progress 0.75 and a mean of 8000 ms per unit, this gives round(0.25 * 8000) = 2000 ms.
    return Math.round((1- mLastProgress) * value);
  }

  public long getTimeLeft(TimeUnit unit)
  {
    return unit.convert(getTimeLeft(),TimeUnit.MILLISECONDS);
  }

  public boolean isReasonable()
  {
    return mPointsMeasured>mMaxTimes&&getDuration()>10000;
  }

  /**
   * Without an estimate, -1 ms truncates to 0 minutes and 0 seconds, so the result is "00:00".
   */
  public String toStringTimeLeft()
  {
    synchronized(mBuffer)
    {
      mBuffer.setLength(0);
      long timeLeftInMS=getTimeLeft();
      long minutes=getMinutes(timeLeftInMS);
      if(minutes<10)
        mBuffer.append('0');

      mBuffer.append(minutes);
      mBuffer.append(':');
	
      long seconds=getSecondsRest(timeLeftInMS);
      if(seconds<10)
        mBuffer.append('0');
      mBuffer.append(seconds);
	
      return mBuffer.toString();
    }
  }


  public String toStringDuration()
  {
    synchronized(mBuffer)
    {
      mBuffer.setLength(0);
      long duration=getDuration();
      long minutes=getMinutes(duration);
      if(minutes<10)
        mBuffer.append('0');

      mBuffer.append(minutes);
      mBuffer.append(':');

      long seconds=getSecondsRest(duration);
      if(seconds<10)
        mBuffer.append('0');
      mBuffer.append(seconds);

      return mBuffer.toString();
    }
  }
  public String toStringPercent()
  {
    synchronized(mBuffer)
    {
      // Locked because the DecimalFormat is shared with toString and DecimalFormat is not safe for
      // concurrent use.
      return mPercent.format(mLastProgress*100);
    }
  }

  @Override
  public String toString()
  {
    synchronized(mBuffer)
    {
      mBuffer.setLength(0);
  
      // Produces text such as "12.50% 01:05/00:30" (elapsed, then remaining) once isReasonable
      // holds, and only percent and elapsed time before that; the result is empty before the first
      // report.
      if(mPointsMeasured>0&&mLastProgress>=0)
      {
        mBuffer.append(mPercent.format(mLastProgress*100));
        mBuffer.append("% ");
        if(isReasonable())
        {
          putTotal();
          mBuffer.append('/');
	
          long timeLeftInMS=getTimeLeft();
          long minutes=getMinutes(timeLeftInMS);
	
          if(minutes<10)
            mBuffer.append('0');
	
          mBuffer.append(minutes);
          mBuffer.append(':');
	
          long seconds=getSecondsRest(timeLeftInMS);
          if(seconds<10)
            mBuffer.append('0');
          mBuffer.append(seconds);
        }
        else
          putTotal();
      }
      
      return mBuffer.toString();
    }
  }

  /**
   * Appends elapsed time to mBuffer; the caller holds the lock and has already reset the buffer.
   */
  private void putTotal()
  {
    long duration=getDuration();
    long minutes=getMinutes(duration);
    if(minutes<10)
      mBuffer.append('0');

    mBuffer.append(minutes);
    mBuffer.append(':');

    long seconds=getSecondsRest(duration);
    if(seconds<10)
      mBuffer.append('0');
    mBuffer.append(seconds);
  }

  /**
   * 125000 ms gives 2; minutes are not capped at 59, so 4500000 ms shows as "75:00".
   */
  private long getMinutes(long timeInMS)
  {
    return (long)(((float)timeInMS/1000f)/60f);
  }

  /**
   * Seconds past the whole minute: 125000 ms gives 125 % 60 = 5.
   */
  private long getSecondsRest(long timeInMS)
  {
    return (long)(((float)timeInMS/1000f)%60f);
  }
}
