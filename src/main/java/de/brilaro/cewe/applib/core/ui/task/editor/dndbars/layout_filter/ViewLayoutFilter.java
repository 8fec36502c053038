/*
 * A frame view that lets the user pick a layout style and a photos-per-page count, loading the
 * count choices in the background. The constructor inflates the layout and signals mLoaded, and
 * every view accessor first waits on that signal. setup fills the style spinner from a
 * LayoutFilterDataProvider, then updatePhotocounts forks a worker in mThreads that loads filter
 * references (cached per option), builds the count list and swaps the count adapter on the main
 * looper. Changes to either spinner or the radio pair go through callSelector, which reports the
 * chosen option and count to OnSelection on a forked thread.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import std.annotations.NotInMain;

/**
 * UI changes are posted to the main looper, while the style lookup and count loading run on
 * threads forked into mThreads.
 */
public class ViewLayoutFilter extends FrameLayout {
  /**
   * Signalled once the bound views exist; getters and loading toggles await it so they never touch
   * unbound fields.
   */
  protected final SimpleCondition mLoaded = new SimpleCondition();
  protected       ViewGroup       mMainLayout;
  @BindView( R.id.style_spinner ) protected AppCompatSpinner mStyleSpinner;
  @BindView( R.id.style_progress ) protected ProgressBar mStyleProgress;
  @BindView( R.id.style_content ) protected ViewGroup mStyleContent;
  @BindView( R.id.style_frame ) protected ViewGroup mStyleFrame;


  @BindView( R.id.photo_count_spinner ) protected AppCompatSpinner mPhotoCountSpinner;
  @BindView( R.id.photo_count_progress ) protected ProgressBar mPhotoCountProgress;
  @BindView( R.id.photo_count_content ) protected ViewGroup mPhotoCountContent;
  @BindView( R.id.photo_count_frame ) protected ViewGroup mPhotoCountFrame;

  @BindView( R.id.info_title ) protected TextView mInfoText;

  @BindView( R.id.image_count_enable_group ) protected ViewGroup mImageCountEnableGroup;
  //use selected count
  @BindView( R.id.use_count_spinner_switch ) protected RadioButton mUseCountSpinnerSwitch;
  @BindView( R.id.use_count_spinner_switch_label ) protected View  mUseCountSpinnerSwitchLabel;

  //use next bigger
  @BindView( R.id.use_next_bigger_switch ) protected RadioButton mUseMatchingCountSwitch;
  @BindView( R.id.use_next_bigger_switch_label ) protected View  mUseMatchingCountSwitchLabel;


  protected SpinnerAdapterPhotocounts mPhotocountAdapter;
  protected SpinnerAdapterDesignStyles           mStylesAdapter;
  protected LayoutFilterDataProvider             mLayoutFilterDataProvider;
  protected LayoutProvider                       mLayoutProvider;
  protected List<LayoutProvider.Filter>          mBaseFilters;
  protected OnSelection                          mOnSelection;

  /**
   * Keys are compared by identity hash code, not by FilterOption equality, so only the very option
   * objects put in during setup hit the cache. A null value means the filter reference has not
   * been loaded yet.
   */
  protected final Map<FilterOption, LayoutProvider.LayoutFilterRef> mReferenceCache = new TreeMap<>(new Comparator<FilterOption>() {
    @Override
    public int compare(FilterOption filterOption, FilterOption t1) {
      // The subtraction is done in long so it cannot overflow: for hashes 2147483647 and -1 an int
      // difference would wrap negative, while the long difference is 2147483648 and gives 1.
      long delta=(long) System.identityHashCode(filterOption)-System.identityHashCode(t1);
      if(delta<0){
        return -1;
      }
      if(delta>0){
        return 1;
      }
      return 0;
    }
  });
  /**
   * Latest callSelector thread; each new one hands this previous one to Interrupt.killThread
   * first.
   */
  Thread                            mSelector;
  protected Thread                  mPhotocountUpdater;
  /**
   * Holds the selector and photocount threads so finalize can interrupt every one still running.
   */
  protected ThreadGroup             mThreads                  = new ThreadGroup(getClass().getName());

  /**
   * The photoCount value -2 is produced by getSelectedPhotocount when nothing is selected, and -1
   * by dispatchSelection and setUseCountSpinner when the count spinner is switched off.
   */
  public interface OnSelection {
    /**
     * @param filterOption The filteroption
     * @param photoCount   The requested photocount. If <code>-1</code> the dialog seems to request "all"
     *                     (which is up to the implementation what this means) If <code>-2</code> no filter is selected/null
     */
    @NotInMain
    void onSelection(FilterOption filterOption, int photoCount);


  }

  public ViewLayoutFilter(@NonNull Context context) {
    super(context);
    try {
      // If main.ran throws InterruptedException, the constructor returns early and mLoaded is not
      // signalled by this path, so later awaits keep waiting.
      main.ran(() -> {
        mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_layout_filter, null);
        ButterKnife.bind(this, mMainLayout);
        Handler uiH = new Handler(Looper.getMainLooper());
        // The inflated tree is attached in a separate post; mLoaded is signalled right after
        // binding, so awaiting callers may see bound views before they are added to this frame.
        uiH.post(() -> {
          addView(mMainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        });
        mLoaded.signal();
      }
      );
    } catch (InterruptedException e) {
      return;
    }

  }

  /**
   * Blocks until the layout is bound; null hides the title, any other text shows it.
   */
  public void setInfoText(String text) throws InterruptedException {
    mLoaded.await();
    main.ran(() -> {
      if (text != null) {
        mInfoText.setVisibility(VISIBLE);
        mInfoText.setText(text);
      } else {
        mInfoText.setVisibility(GONE);
        mInfoText.setText(null);
      }
    });

  }

  public ViewGroup getStyleFrame() throws InterruptedException {
    mLoaded.await();
    return mStyleFrame;
  }

  public Spinner getStyleSpinner() throws InterruptedException {
    mLoaded.await();
    return mStyleSpinner;
  }

  public ViewGroup getPhotoCountFrame() throws InterruptedException {
    mLoaded.await();
    return mPhotoCountFrame;
  }

  public Spinner getPhotoCount() throws InterruptedException {
    mLoaded.await();
    return mPhotoCountSpinner;
  }


  public void showStyleFrame(boolean show) throws InterruptedException {
    mLoaded.await();
    if (show) {
      mStyleFrame.setVisibility(VISIBLE);
    } else {
      mStyleFrame.setVisibility(GONE);
    }
  }

  /**
   * The dataProvider field is stored before waiting, so the inner setup can read the info string
   * from it. preSelectedIndex becomes -2 for no preselected option and -1 if the option is not in
   * the list, and both values are then left unselected.
   */
  public void setup(final LayoutFilterDataProvider dataProvider, int selectedCount) throws InterruptedException {
    mLayoutFilterDataProvider = dataProvider;
    mLoaded.await();
    // Both areas show their progress bars until the later posted steps finish.
    post(() -> {
      try {
        setStylesLoading(true);
        setPhotocountsLoading(true);
      } catch (InterruptedException e) {
        return;
      }
    });

    List<FilterOption> options = dataProvider.getOptions();
    FilterOption preSelectedOption = dataProvider.getPreSelectedOption(options);
    int preSelectedIndex = preSelectedOption == null ? -2 : options.indexOf(preSelectedOption);

    setup(
            dataProvider.getLayoutProvider(),
            dataProvider.createBaseFilter(),
            options,
            preSelectedIndex, selectedCount);
  }

  /**
   * The posted runnables run in order on the main looper: first the style adapter and info text,
   * then the count mode and the first count load. intitialLimit of -1 selects the matching-count
   * mode; any other value selects the count spinner and is the count that updatePhotocounts starts
   * from.
   */
  protected void setup(final LayoutProvider layoutProvider,
                       final List<LayoutProvider.Filter> baseFilters,
                       @Nullable final List<FilterOption> options, final int preSelectedIndex,
                       final int intitialLimit) throws InterruptedException {
    mLayoutProvider = layoutProvider;
    setBaseFilters(baseFilters);
    String infoText = null;
    if (mLayoutFilterDataProvider != null) {
      infoText = mLayoutFilterDataProvider.getDialogInfoString();
    }
    mLoaded.await();
    if (options != null) {
      for (FilterOption o : options) {
        // Seeding with null marks each option as known but not loaded; updatePhotocounts fills the
        // reference on first use.
        mReferenceCache.put(o, null);
      }
      mStylesAdapter = new SpinnerAdapterDesignStyles(options.toArray(new FilterOption[options.size()]));
      String finalInfoText = infoText;
      post(() -> {
        mStyleSpinner.setAdapter(mStylesAdapter);
        // Negative indexes (-1 or -2) leave the spinner on its default position.
        if(preSelectedIndex >= 0) {
          mStyleSpinner.setSelection(preSelectedIndex);
        }

        try {
          setInfoText(finalInfoText);
          setStylesLoading(false);
          showStyleFrame(false);
        } catch (InterruptedException e) {
        }
      });
    } else {
      mStylesAdapter = null;
      String finalInfoText = infoText;
      post(() -> {
        try {
          setInfoText(finalInfoText);
          mStyleSpinner.setAdapter(mStylesAdapter);
          if(preSelectedIndex >= 0) {
            mStyleSpinner.setSelection(preSelectedIndex);
          }
          showStyleFrame(false);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      });
    }
    // Posted after the adapter has been set, so getSelectedFilterOption sees the new adapter when
    // setUseCountSpinner reports the selection.
    post(() -> {
      setUseCountSpinner(intitialLimit != -1);
      updatePhotocounts(intitialLimit);
    });
  }

  /**
   * Goes straight to the main looper instead of View.post, so work also runs while this view is
   * not attached to a window.
   */
  @Override
  public boolean post(Runnable runnable) {
    return new Handler(Looper.getMainLooper()).post(runnable);
  }


  public void setBaseFilters(List<LayoutProvider.Filter> baseFilters) {
    mBaseFilters = baseFilters;
  }

  public void setOnSelection(OnSelection onSelection) {
    mOnSelection = onSelection;
  }

  //main
  protected void setStylesLoading(boolean isLoading) throws InterruptedException {
    // Must run on the main thread, as it changes view visibility directly; callers post it.
    mLoaded.await();
    if (isLoading) {
      mStyleContent.setVisibility(INVISIBLE);
      mStyleProgress.setVisibility(VISIBLE);
    } else {
      mStyleContent.setVisibility(VISIBLE);
      mStyleProgress.setVisibility(INVISIBLE);
    }
  }

  protected void setPhotocountsLoading(boolean isLoading) throws InterruptedException {
    mLoaded.await();
    if (isLoading) {
      mPhotoCountContent.setVisibility(INVISIBLE);
      mPhotoCountProgress.setVisibility(VISIBLE);
    } else {
      mPhotoCountContent.setVisibility(VISIBLE);
      mPhotoCountProgress.setVisibility(INVISIBLE);
    }
  }

  //main
  protected FilterOption getSelectedFilterOption() {
    // Returns null with no adapter or no selection, so callers must handle a null option.
    int filterStyleIndex = mStyleSpinner.getSelectedItemPosition();
    if (mStylesAdapter == null || filterStyleIndex < 0) {
      return null;
    }
    return mStylesAdapter.getItem(filterStyleIndex);
  }

  //main
  protected int getSelectedPhotocount() {
    // Maps the spinner position to the count value, e.g. position 1 over counts [1, 2, 4] gives 2.
    int photocountIndex = mPhotoCountSpinner.getSelectedItemPosition();
    if (mPhotocountAdapter == null || photocountIndex < 0) {
      return -2;
    }
    return mPhotocountAdapter.getCounts().get(photocountIndex);
  }

  /**
   * Synchronized so concurrent calls swap mSelector one at a time. The new thread passes the
   * previous selector to Interrupt.killThread before calling the listener; if that is interrupted,
   * the callback is skipped.
   */
  public synchronized void callSelector(final FilterOption o, final int photocount) {
    Thread t = mSelector;
    mSelector = Forked.forkInto(mThreads, () -> {
      try {
        Interrupt.killThread(t);
        mOnSelection.onSelection(o, photocount);
      } catch (InterruptedException e) {
        return;
      }
    });
  }

  //main picker ui
  protected synchronized void dispatchSelection(final int selectedStyleIndex, final int selectedCountIndex) {
    // Without a listener nothing is forked.
    if (mOnSelection == null) {
      return;
    }
    // Example: style index 2, count index 1, counts [1, 2, 4] and the spinner switch checked
    // report item 2 with count 2; with the switch unchecked the count is -1.
    callSelector(
      /*filter*/
            mStylesAdapter != null && selectedStyleIndex >= 0 ? mStylesAdapter.getItem(selectedStyleIndex) : null,
            /*photocount*/
            mPhotocountAdapter != null && selectedCountIndex >= 0 && mUseCountSpinnerSwitch.isChecked() ? mPhotocountAdapter.getCounts().get(selectedCountIndex) : -1
    );

  }

  /**
   * Keeps the two radio buttons mutually exclusive by hand and reports the new state at once, with
   * the spinner's count or -1.
   */
  protected void setUseCountSpinner(boolean use) {
    if (use) {
      mPhotoCountSpinner.setEnabled(true);
      mUseCountSpinnerSwitch.setChecked(true);
      mUseMatchingCountSwitch.setChecked(false);

      callSelector(getSelectedFilterOption(), getSelectedPhotocount());
    } else {
      mPhotoCountSpinner.setEnabled(false);
      mUseCountSpinnerSwitch.setChecked(false);
      mUseMatchingCountSwitch.setChecked(true);
      callSelector(getSelectedFilterOption(), -1);
    }
  }

  @OnClick( {R.id.use_next_bigger_switch, R.id.use_count_spinner_switch, R.id.use_next_bigger_switch_label,
          R.id.use_count_spinner_switch_label} )
  protected void onCountEnableClicked(View view) {
    // Either button or its label can be clicked; only the count-spinner button or its label turns
    // the spinner mode on.
    setUseCountSpinner(view == mUseCountSpinnerSwitch || view == mUseCountSpinnerSwitchLabel);
  }

  @OnItemSelected( R.id.style_spinner )
  protected void onStyleSelected(int idx) {
    // The current count is passed so the rebuilt list keeps the nearest count not above it; then
    // the selection is reported with the spinner's current position.
    updatePhotocounts(getSelectedPhotocount());
    dispatchSelection(idx, mPhotoCountSpinner.getSelectedItemPosition());
  }

  @OnItemSelected( R.id.photo_count_spinner )
  protected void onPhotoCountSelected(int idx) {
    dispatchSelection(mStyleSpinner.getSelectedItemPosition(), idx);
  }

  protected synchronized void updatePhotocounts(final int currentSelectedCount) {
    // A newer request replaces any running load; the previous thread is also passed to killThread
    // inside the new worker.
    if (mPhotocountUpdater != null) {
      mPhotocountUpdater.interrupt();
    }

    // Option and count are read here on the calling thread, since the worker thread must not read
    // the spinners.
    final FilterOption o = mStylesAdapter == null || mStyleSpinner.getSelectedItemPosition() < 0 ? null : mStylesAdapter.getItem(mStyleSpinner.getSelectedItemPosition());
    // Prefers the count shown by the current adapter; the argument is used only before the first
    // adapter exists or with no selection.
    final int selectedCount = mPhotocountAdapter == null || mPhotoCountSpinner.getSelectedItemPosition() < 0 ? currentSelectedCount : mPhotocountAdapter.getCounts().get(mPhotoCountSpinner.getSelectedItemPosition());

    post(() -> {
      try {
        setPhotocountsLoading(true);
      } catch (InterruptedException e) {
        return;
      }
    });
    Thread t = mPhotocountUpdater;
    mPhotocountUpdater = Forked.forkInto(mThreads, () -> {
      try {
        Interrupt.killThread(t);

        LayoutProvider.LayoutFilterRef ref;
        if (o != null) {
          // Cache access is locked on the map, because several workers can run at once while
          // earlier ones are being stopped.
          synchronized (mReferenceCache) {
            ref = mReferenceCache.get(o);
          }
          if (ref==null) {
            ref = mLayoutProvider.loadLayoutFilters(o.getLayoutCollections());
            synchronized (mReferenceCache) {
              mReferenceCache.put(o, ref);
            }
          }
        } else {
          // Without an option the unfiltered reference is loaded each time and not cached.
          ref = mLayoutProvider.loadLayoutFilters();
        }
        Interrupt.check();
        List<Integer> data;
        try {
          data = mLayoutProvider.getLayoutPhotosPerPageCombinations(mBaseFilters, ref);
          // indexOf boxes 0 to an Integer, and remove takes the int index, so the zero entry is
          // removed by position rather than by value.
          int zeroPos = data.indexOf(0);
          if (zeroPos >= 0) {
            data.remove(zeroPos); //never propose zero
          }
          // The provider may add its own counts to data for this option.
          mLayoutFilterDataProvider.addSpecialPhotocounts(o, data);
        } catch (EntityNotFoundException e) {
          // A failure caused by an interrupt is dropped silently; others are logged. Either way
          // the worker stops, and the count progress bar is not hidden by this run.
          if (Interrupt.traceContainsInterrupt(e)) {
            return;
          }
          Log.e(getClass(), e);
          return;
        }


        Interrupt.check();
        if (mPhotocountAdapter == null || !mPhotocountAdapter.getCounts().equals(data)) {
          //select the largest count not above the current one
          int startSelIdx = 0;
          // The loop assumes data is in ascending order and stops at the first larger count.
          // Example: data [1, 2, 4, 6] with selectedCount 5 gives index 2 (count 4); a
          // selectedCount of -2 or -1 keeps index 0.
          for (int i = 0; i < data.size(); i++) {
            if (data.get(i) <= selectedCount) {
              startSelIdx = i;
            } else {
              break;
            }
          }
          // mPhotocountAdapter is replaced on the main thread together with the posted setAdapter,
          // so the UI never reads the new count list against an old spinner position.
          SpinnerAdapterPhotocounts newAdapter = new SpinnerAdapterPhotocounts(getContext(), data);
          int finalStartSelIdx = startSelIdx;
          post(() -> {
            mPhotocountAdapter = newAdapter;
            mPhotoCountSpinner.setAdapter(mPhotocountAdapter);
            mPhotoCountSpinner.setSelection(finalStartSelIdx);
          });

        }
        // Runs even when the list was unchanged, so the progress bar started above is always
        // hidden on success.
        post(() -> {
          try {
            setPhotocountsLoading(false);
          } catch (InterruptedException e) {
            return;
          }
        });
      } catch (InterruptedException e) {
        //may happen
      }
    });

  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Interrupts the group and waits 20 ms on its monitor, repeating until no thread in it is
      // active.
      synchronized (mThreads) {
        while (mThreads.activeCount() > 0) {
          mThreads.interrupt();
          mThreads.wait(20);
        }

      }
    } finally {
      super.finalize();
    }
  }

  /**
   * OnSelection implementation that loads the layout filters for the chosen option in the
   * background and then publishes the option and count as a CurrentFilter.
   */
  public static class DefaultOnSelectionHandler implements OnSelection {
    LayoutFilterDataProvider    layoutFilterDataProvider;
    /**
     * Also used as the monitor that setCurrentFilter notifies, so threads waiting on it wake on
     * each new filter.
     */
    AtomicReference<CurrentFilter> mCurrentFilter = new AtomicReference<>();
    OnCurrentFilter             mOnCurrentFilter;
    //interruptable mit just the thread itself
    Thread updater;
    AdapterLayouts adapterLayouts;

    public DefaultOnSelectionHandler(LayoutFilterDataProvider layoutFilterDataProvider, AdapterLayouts adapterLayouts) {
      this.layoutFilterDataProvider = layoutFilterDataProvider;
      this.adapterLayouts = adapterLayouts;
    }

    boolean post(Runnable r) {
      return new Handler(Looper.getMainLooper()).post(r);
    }

    public interface CurrentFilter {
      FilterOption getOption();

      int getPhotoCount();
    }

    public interface OnCurrentFilter {
      void onCurrentFilterSet(CurrentFilter currentFilter);
    }

    //main
    public void setCurrentFilter(CurrentFilter currentFilter) {
      // Set and notifyAll happen under the reference's own monitor, as Object.notifyAll requires.
      synchronized (mCurrentFilter) {
        mCurrentFilter.set(currentFilter);
        mCurrentFilter.notifyAll();
      }
      // The listener runs on whichever thread called this method, after the new value has been
      // published.
      if (mOnCurrentFilter != null) {
        mOnCurrentFilter.onCurrentFilterSet(currentFilter);
      }

    }

    public void setOnCurrentFilter(OnCurrentFilter ocf) {
      mOnCurrentFilter = ocf;
    }

    @Override
    public synchronized void onSelection(final FilterOption option, final int photoCount) {
      // Synchronized so only one updater is swapped in at a time; the old one is interrupted here
      // and also passed to killThread inside the new thread.
      Thread t = updater;
      if (t != null) {
        t.interrupt();
      }

      updater = Forked.fork(() -> {
        try {
          Interrupt.killThread(t);
          Interrupt.check();
          layoutFilterDataProvider.getLayoutProvider().loadLayoutFilters(option != null ? option.getLayoutCollections() : null);//hint this can take a lot of time, hence why we are forked
          // A fresh base filter list is built, and the option may append its own filters to it.
          List<LayoutProvider.Filter> filter = layoutFilterDataProvider.createBaseFilter();
          if (option != null) {
            option.addAdditionalFilters(filter);
          }
          // The anonymous CurrentFilter captures the option and count passed to this call, so
          // later selections cannot change it.
          setCurrentFilter(
                  new CurrentFilter() {

                    @Override
                    public FilterOption getOption() {
                      return option;
                    }

                    @Override
                    public int getPhotoCount() {
                      return photoCount;
                    }

                  }
          );
        } catch (InterruptedException e) {
          return;
        }

      });
    }

  }
}
