package de.brilaro.core.concurrent;

/**
 * Liefert ein RDO für den aktuellen Fortschritt an der
 * UI und gibt ggf. den Stage der Operation an, bei der Importdatei
 * 1 = Downloading, 2 = Indexing, 3 = Unpacking.. Weitere Konstanten
 * in der Klasse.
 *
 */
public class FutureProgress
    {
    public static final int STAGE_UNKOWN = 0;
    public static final int STAGE_DOWNLOADING = 1;
    public static final int STAGE_INDEXING = 2;
    public static final int STAGE_UNPACKING = 3;
    public static final int STAGE_LOADING = 5;
    public static final int STAGE_SAVING = 6;
    public static final int STAGE_DECODING = 7;
    public static final int STAGE_ENCODING = 8;

    public static final int STAGE_COMPLETE = 9;
    /**
     * Keine genauen Aussage über den Fortschritt möglich, zeige Undefinierten
     * Indikator analog zu {@link ListenableProgressFuture}
     */
    public static final float PROCESS_INDETERMINATE = -1f;
    public static final float PROCESS_FAILED = -2f;

    private int stage = 0;
    private float progress;
    private int max = 100;


    private float mCumulatedProgress;
    private float mCumulatedProgressMaxima = 1;

    private Throwable throwable;

    public FutureProgress()
        {

        }

    public FutureProgress(float progress, int stage)
        {
        this.progress = progress;
        this.stage = stage;
        }

    /**
     * Aktuelle Stage
     *
     * @return Stage
     */
    public int getStage()
        {
        return stage;
        }

    /**
     * Setzen der aktuellen Stage
     *
     * @param stage Stage
     */
    public void setStage(int stage)
        {
        this.stage = stage;
        }
    
    /**
     * Aktueller Fortschritt in max werten. Default 0..100
     *
     * @return Fortschritt
     */
    public float getProgress()
        {
        return progress;
        }

    /**
     * Default ist 100 für Prozent angaben
     *
     * @return Maximalwert für den Fortschritt
     */
    public int getMax()
        {
        return max;
        }

    /**
     * Default ist 100 für Prozent, für andere Maßeinheiten muss max gesetzt werden
     *
     * @param max Max setzen
     */
    public void setMax(int max)
        {
        // A zero max would make the scaling below meaningless, so it is rejected.
        if (max <= 0)
            throw new IllegalArgumentException("max cannot be <=0");
        this.max = max;
        /**
         * Default is 100, be sure that previeous call to cumolatedProgressIncrease with a different 
         * scale have the same values
         */
        this.mCumulatedProgressMaxima = mCumulatedProgressMaxima * max / 100;
        }

    /**
     * Fortschritt in Prozent (0..100) oder
     * {@link #PROCESS_FAILED} wenn die Aktion fehlgeschalgen ist,
     * oder {@link #PROCESS_INDETERMINATE} wenn keine genaue Aussage über den aktuellen Fortschritt getroffen werden kann.
     *
     * @param progress Fortschritt in Prozent
     */
    public FutureProgress setProgress(float progress)
        {
        // Input is a percentage scaled into max units; e.g. 50 with max 200 stores 100. The
        // sentinel values -1 and -2 are stored unscaled.
        if (progress == PROCESS_INDETERMINATE || progress == PROCESS_FAILED)
            this.progress = progress;
        else
            this.progress = progress * max / 100;
        mTimeExtrapolator.publishProgress(this.progress / max);
        return this;
        }

    /**
     * -1 solange noch kein Messintervall abgeschlossen ist
     */
    public long getEstimatedRemainingTime()
        {
        return mTimeExtrapolator.getEstimation();
        }

    /**
     * Fehler, wenn {@link #getProgress()} entweder
     * {@link #PROCESS_FAILED} oder {@link #PROCESS_INDETERMINATE} ist
     * und {@link #getStage()} bestimmte
     * Informationen abliefert, um den Fehler genauer einzusehen
     *
     * @return Fehler
     */
    public Throwable getThrowable()
        {
        return throwable;
        }

    public void setThrowable(Throwable throwable)
        {
        this.throwable = throwable;
        // Failure is recorded by replacing progress with PROCESS_FAILED.
        progress = PROCESS_FAILED;
        }

    public void cumulatedProgressMaxima(float max)
        {
        if (max <= 0)
            throw new IllegalArgumentException("max cannot be <=0");
        this.mCumulatedProgressMaxima = max;
        }

    public FutureProgress cumulatedProgressIncrease(float increse)
        {
        mCumulatedProgress += increse;
        // The cumulated share is passed to setProgress, which treats it as a percentage.
        setProgress(mCumulatedProgress / mCumulatedProgressMaxima);

        return this;


        }

    private static class TimeExtrapolator
        {
        private float mProgressInLastInterval = -1;
        private long mProgressInLastIntervalDuration;

        private long mLastMeasuredTime = 0; // init step
        private float mLastMeasuredProgress;

        private long mMinIntervalDuration = 10000L; // 10sec
        private float mProgress;

        public void publishProgress(float progressTmp)
            {
            long currentTime = System.currentTimeMillis();
            this.mProgress = progressTmp;

            // First init step
            if (mLastMeasuredTime == 0)
                {
                mLastMeasuredTime = currentTime;
                mLastMeasuredProgress = this.mProgress;
                } // Schritt 2 . +10s
            else if (currentTime - mLastMeasuredTime >= mMinIntervalDuration)
                {
                float currentProgress = this.mProgress;
                // change can be negative
                mProgressInLastInterval = currentProgress
                        - mLastMeasuredProgress;
                mProgressInLastIntervalDuration =
                        currentTime - mLastMeasuredTime;


                // setup third step
                mLastMeasuredTime = currentTime;
                mLastMeasuredProgress = this.mProgress;
                }
            }

        /**
         *
         * @return expected time in ms
         */
        public long getEstimation()
            {
            // no interval has been measured yet
            if (mProgressInLastInterval == -1f)
                return -1L;

            // Remaining time is duration per progress unit times what is left; e.g. 0.25 in 10000
            // ms with progress 0.5 gives 20000 ms.
            final long estimatedRemainingTime = (long) (mProgressInLastIntervalDuration
                    / mProgressInLastInterval * (1 - mProgress));
            return estimatedRemainingTime;
            }

        }

    private TimeExtrapolator mTimeExtrapolator = new TimeExtrapolator();


    }
