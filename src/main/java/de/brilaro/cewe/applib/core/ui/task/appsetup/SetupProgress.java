/*
 * Tracks app-setup progress through static state: the module manager, the progress callback, the
 * setup kind, a measuring listener and the active interpolator. startOperation first stores six
 * fake module states, then starts timing every module still UNKOWN, then builds the interpolator
 * for the setup kind. It registers that interpolator as a module listener and schedules a task
 * that polls it every 500 ms and posts the fraction to the callback on the main thread. Real
 * completions from the manager, and fake ones reported through setFakeModuleState, add their
 * expected cost to the work done. stopOperation logs the measured durations as a ModuleCost array
 * and cancels the timer.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

@Deprecated
public class SetupProgress {

	/**
	 * Must be called before startOperation, because getCEWE is used without a null check by the
	 * measurement, by the interpolator constructors and by listener registration.
	 */
	public static void setModuleManager(final CWModuleManager moduleManager) {
		sModuleManager = moduleManager;
	}

	public static CWModuleManager getCEWE() {
		return sModuleManager;
	}

	/**
	 * Read on the timer thread and again on the main thread; volatile so that a callback set or
	 * cleared from another thread is seen there.
	 */
	private static volatile ProgressCallback mProgressCallback;

	static CWModuleManager sModuleManager;

	/**
	 * Passing null silences updates: the update task skips its work while this is null, and the
	 * posted runnable checks it again.
	 */
	public static void setSetupProgressCallback(final ProgressCallback callback) {
		mProgressCallback = callback;
	}

	public interface ProgressCallback {
		void setupProgress(float progress);
	}

	/**
	 * Selects the cost table in startProgressTracking: CHANGED_PARTNER uses AppResetInterpolator,
	 * NORMAL_START uses NormalStartInterpolator and FIRST_START uses
	 * FirstStartProgressInterpolator.
	 */
	public enum SetupKind {
		NORMAL_START,
		CHANGED_PARTNER,
		FIRST_START
	}

	/**
	 * Module listener that guesses progress by measured module costs
	 */
	protected static class ModuleCostProgressInterpolator implements ProgressInterpolator {
		// empiric approximation values in ms
		ModuleCost[] myMeasuredCosts = new ModuleCost[0];

		/**
		 * Average of every accepted ratio in myWorkTimeFactors; it is recomputed in
		 * onModuleInitComplete.
		 */
		float myWorktimeFactor = 1f;
		/**
		 * Start time per pending module, stored negated and negated back on completion. An entry
		 * is removed once it is measured, so each module adds its cost to myWorkDone at most once.
		 */
		Map<String, Long> myMeasureMap = new TreeMap<>();
		/**
		 * Sum of the expected costs of pending modules that have completed; this is the numerator
		 * of the progress fraction.
		 */
		long myWorkDone = 0L;
		/**
		 * Sum of the expected costs of the modules that were UNKOWN at construction; this is the
		 * denominator, and it stays 0 if none were pending.
		 */
		long myWorkToDo = 0L;
		long myLastGuess = 0L;
		/**
		 * Starts with a single 1.0 entry, so the average also weighs that initial guess.
		 */
		private List<Float> myWorkTimeFactors = new ArrayList<Float>();

		/**
		 * @param expectedModuleCosts expected costs for modules in ms
		 */
		protected ModuleCostProgressInterpolator(ModuleCost[] expectedModuleCosts) {
			// Only modules still UNKOWN are kept. When the manager reports a null state, the fake
			// state map is consulted instead. A name unknown to both is skipped, so a later
			// completion for it finds cost 0 and is ignored.
			List<ModuleCost> moduleCostsToProcess = new ArrayList<>();

			// calculate expected costs for not already initialized modules
			for (ModuleCost moduleCost : expectedModuleCosts) {
				AbsModuleManager.ModuleState ms = getCEWE().getModuleState(moduleCost.module);
				if (ms == null) {
					ms = fakeModuleStates.get(moduleCost.module);
				}
				if (ms == null)
					continue;

				switch (ms) {
				case UNKOWN:
					// module that needs to be processed
					myWorkToDo += moduleCost.cost;
					moduleCostsToProcess.add(moduleCost);
					// start measuring this module
					myMeasureMap.put(moduleCost.module, -System.currentTimeMillis());
					break;
				default:
					// nothing to do, module already processed
				}
			}
			// store module costs that need to be processed
			this.myMeasuredCosts = moduleCostsToProcess.toArray(new ModuleCost[moduleCostsToProcess.size()]);

			// initial worktime factor
			myWorkTimeFactors.add(Float.valueOf(1.0f));
		}

		/**
		 * Fake completions arrive with a null manager and are keyed by getId, which matches the
		 * fake names in the tables. Real modules are keyed by class name, which matches the
		 * qualified names there.
		 */
		String getModuleKey(AbsModuleManager<?> moduleManager, IModule module) {
			if ((moduleManager == null) && (module != null))
				return module.getId();
			else
				return module.getClass().getName();
		}

		/**
		 * Linear search over the pending costs; 0 means the module was not pending at
		 * construction, and the caller then counts nothing.
		 */
		long getMeasuredCost(String moduleKey) {
			for (ModuleCost moduleCost : myMeasuredCosts)
				if (moduleCost.module.equals(moduleKey)) {
					return moduleCost.cost;
				}
			return 0L;
		}

		@Override
		public void onModuleInitComplete(AbsModuleManager<?> moduleManager, final IModule module) {
			String moduleKey = getModuleKey(moduleManager, module);
			long expectedCost = getMeasuredCost(moduleKey);
			if (expectedCost > 0L) {
				boolean isMeasured = false;
				long startTime = 0L;
				long endTime = 0L;
				// The check, the read and the removal happen under one lock, so only one
				// completion per key finds the entry and counts its work.
				synchronized (myMeasureMap) {
					if (myMeasureMap.containsKey(moduleKey)) {
						startTime = (-myMeasureMap.get(moduleKey));
						endTime = System.currentTimeMillis();
						myMeasureMap.remove(moduleKey);
						isMeasured = true;
					}
				}
				// Example: expected 1000 ms and measured 1500 ms give a factor of 1.5, and the
				// list [1.0, 1.5] averages to 1.25. A factor of 12 is kept out of the average, but
				// the module's expected cost is still added to myWorkDone.
				if (isMeasured) {
					// calc execution time in ms
					long timeSpent = (endTime - startTime);
					// calc actual worktime factor
					float workTimeFactor = (float) (1.0D * timeSpent / expectedCost);

					// debug measured factor
					LoggerFactory.getLogger(SetupProgress.class)
							.debug("Mod: " + moduleKey + " spent:" + timeSpent + " fac:" + workTimeFactor);

					// keep old work time factor if current worktime factor is extraordinary high
					if (workTimeFactor <= 10f) {
						// add time factor to list
						myWorkTimeFactors.add(Float.valueOf(workTimeFactor));

						// calculate new worktime factor as average
						myWorktimeFactor = 0.0f;
						for (float wf : myWorkTimeFactors) {
							myWorktimeFactor += wf;
						}
						myWorktimeFactor = (myWorktimeFactor / myWorkTimeFactors.size());
					}
					myWorkDone += expectedCost;
				}
			}
		}

		/**
		 * Example: on a normal start with all twelve listed modules pending, myWorkToDo is 4169,
		 * and once CWMFonts (1095) completes the result is about 0.26. When nothing was pending,
		 * myWorkToDo is 0 and the float division yields NaN.
		 */
		@Override
		public float approximateProgress(long elapsedTimeSinceStart) {
			// elapsed time is ignored, progress is the share of work done
			return (1f * myWorkDone / myWorkToDo);
		}

		/**
		 * Start events are not needed, because start times are taken in the constructor.
		 */
		@Override
		public void onModuleInitStarted(AbsModuleManager<?> moduleManager, IModule module) {
		}
	}

	/**
	 * Expected milliseconds for one module, keyed either by class name or by fake module id.
	 */
	protected static class ModuleCost {
		String module;
		long cost;

		public ModuleCost(String name, long c) {
			this.module = name;
			this.cost = c;
		}
	}

	/**
	 * Used for FIRST_START; it includes the image and category fake modules stored by
	 * prepareFakeModules.
	 */
	private static class FirstStartProgressInterpolator extends ModuleCostProgressInterpolator {
		// empiric approximation values in ms
		public FirstStartProgressInterpolator() {
			super(new ModuleCost[] { //
							new ModuleCost("ServiceCreateImages100", 2779L), //
							new ModuleCost("ServiceCreateImages25", 5245L), //
							new ModuleCost("ServiceCreateImages50", 6769L), //
							new ModuleCost("ServiceCreateImages75", 5199L), //
							new ModuleCost("ServiceCreateImages85", 8727L), //
							new ModuleCost("ServiceStartScreenCategories", 1841L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCart", 29L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCustomization", 91L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFinish", 668L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFonts", 982L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFulfillment", 12L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMSetup", 5635L), //
							new ModuleCost("de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt$1", 33L), //
							new ModuleCost("de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace", 48L), //
							new ModuleCost("de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData", 4248L) //
			});
		}
	}

	/**
	 * Used for NORMAL_START; of the fake modules only ServiceStartScreenCategories is listed, so
	 * the image fakes don't move this progress.
	 */
	private static class NormalStartInterpolator extends ModuleCostProgressInterpolator {
		// empiric approximation values in ms
		public NormalStartInterpolator() {
			super(new ModuleCost[] { //
							new ModuleCost("ServiceStartScreenCategories", 1512L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCache", 32L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCart", 82L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCustomization", 48L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFinish", 565L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFonts", 1095L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFulfillment", 100L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMResources", 418L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMSetup", 4L), //
							new ModuleCost("de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt$1", 54L), //
							new ModuleCost("de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace", 158L), //
							new ModuleCost("de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData", 101L) //
			});
		}
	}

	/**
	 * Used for CHANGED_PARTNER; it lists no fake modules, so only real module completions move
	 * this progress.
	 */
	private static class AppResetInterpolator extends ModuleCostProgressInterpolator {
		// empiric approximation values in ms
		public AppResetInterpolator() {
			super(new ModuleCost[] { //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCache", 15L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCart", 22L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMCustomization", 5106L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFinish", 834L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFonts", 1086L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMFulfillment", 6L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMResources", 903L), //
							new ModuleCost("de.brilaro.cewe.applib.core.modules.CWMSetup", 3430L), //
							new ModuleCost("de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt$1", 16L), //
							new ModuleCost("de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace", 35L), //
							new ModuleCost("de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData", 4195L) //
			});
		}
	}

	/**
	 * Module listener that approximates progress
	 */
	private interface ProgressInterpolator extends AbsModuleManager.ModuleListener {
		/**
		 * Returns the fraction of expected work done; ProgressUpdateTask supplies the elapsed
		 * time.
		 */
		float approximateProgress(long elapsedTimeSinceStart);
	}

	/**
	 * TimerTask that retrieves progress from Interpolator and updates the progress callback
	 */
	protected static class ProgressUpdateTask extends TimerTask {
		ProgressInterpolator progressInterpolator;

		/**
		 * Stays 0 until the first run, which records its own time, so elapsed time counts from the
		 * first tick rather than from scheduling.
		 */
		long startTime = 0L;

		public ProgressUpdateTask(final ProgressInterpolator interpolator) {
			this.progressInterpolator = interpolator;
		}

		/**
		 * Runs on the Timer thread and posts the value to the main looper, so the callback is only
		 * invoked on the main thread. The callback is read again there because it may be cleared
		 * between posting and running.
		 */
		@Override
		public synchronized void run() {
			if ((mProgressCallback != null) && (progressInterpolator != null)) {
				long now = System.currentTimeMillis();
				if (startTime == 0L)
					startTime = now;
				final long elapsedMillis = (now - startTime);
				final float approx = progressInterpolator.approximateProgress(elapsedMillis);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ProgressCallback callback = mProgressCallback;
						if (callback != null) {
							callback.setupProgress(approx);
						}
					}
				});
			}
		}
	}

	protected static Timer mProgressUpdateTimer = new Timer();
	/**
	 * Also used by the static setFakeModuleState, so fake completions only count while tracking is
	 * active.
	 */
	protected static ProgressInterpolator mProgressInterpolator = null;
	/**
	 * Read only in startProgressTracking, so it must be set before startOperation to take effect.
	 */
	protected static SetupKind mSetupKind = SetupKind.NORMAL_START;

	public static void setSetupKind(SetupKind setupKind) {
		mSetupKind = setupKind;
	}

	/**
	 * Measures real module init durations to produce new cost tables. A negative value is a start
	 * time while the module runs, and a positive value is its duration after completion.
	 */
	public static class EmpiricTimelineGenerator implements AbsModuleManager.ModuleListener {
		Map<String, Long> empiricTimeline = null;

		/**
		 * Only modules that are UNKOWN at this moment get a start entry, keyed by class name;
		 * onModuleInitStarted later overwrites it with a fresher start time.
		 */
		public synchronized void startMeasure() {
			getCEWE().registerModuleListener(this);
			// start measurement
			empiricTimeline = new TreeMap<>();
			final long now = System.currentTimeMillis();
			for (IModule module : getCEWE().getModulesByState(AbsModuleManager.ModuleState.UNKOWN)) {
				empiricTimeline.put(module.getClass().getName(), -now);
			}
		}

		/**
		 * The output is Java source for a ModuleCost array, matching the tables above. It also
		 * drops the static fakeModuleStates map, and the next setFakeModuleState call creates a
		 * new one.
		 */
		public synchronized void stopMeasure() {
			getCEWE().unregisterModuleListener(this);

			if (empiricTimeline == null)
				return;

			synchronized (empiricTimeline) {
				String timeline = "new ModuleCost[]{\n";

				for (final Map.Entry<String, Long> entry : empiricTimeline.entrySet()) {
					// Entries that are still negative belong to modules that never completed, so
					// they are left out.
					if (entry.getValue().longValue() > 0L) {
						timeline += "\tnew ModuleCost(\"" + entry.getKey() + "\", " + entry.getValue() + "),\n";
					}
				}
				empiricTimeline = null;
				fakeModuleStates = null;
				timeline += "};\n";
				LoggerFactory.getLogger(getClass()).debug(timeline);
			}
		}

		/**
		 * Stores the state in the shared map that interpolator constructors read, then starts or
		 * stops its timeline entry. Before startMeasure, as in prepareFakeModules, the timeline is
		 * null and only the state is stored.
		 */
		public synchronized void setFakeModuleState(String module, AbsModuleManager.ModuleState moduleState) {
			if (fakeModuleStates == null)
				fakeModuleStates = new HashMap<>();
			fakeModuleStates.put(module, moduleState);

			// start or stop the fake module, too
			switch (moduleState) {
			case UNKOWN:
				startMeasureForFakeModule(module);
				break;
			default:
				stopMeasureForFakeModule(module);
			}
		}

		synchronized void startMeasureForFakeModule(String module) {
			if (empiricTimeline == null)
				return;
			synchronized (empiricTimeline) {
				final long now = System.currentTimeMillis();
				empiricTimeline.put(module, -now);
			}
		}

		/**
		 * Converts only an existing entry; a stop without a matching start records nothing.
		 */
		synchronized void stopMeasureForFakeModule(String module) {
			if (empiricTimeline == null)
				return;
			synchronized (empiricTimeline) {
				if (empiricTimeline.containsKey(module)) {
					final long now = System.currentTimeMillis();
					long started = -empiricTimeline.get(module);
					empiricTimeline.put(module, now - started);
				}
			}
		}

		/**
		 * Overwrites any earlier start for the class, so the stored duration covers the last init
		 * only.
		 */
		@Override
		public synchronized void onModuleInitStarted(
						AbsModuleManager<?> moduleManager, IModule module) {
			if (empiricTimeline == null)
				return;

			synchronized (empiricTimeline) {
				final String className = module.getClass().getName();
				final long now = System.currentTimeMillis();
				empiricTimeline.put(className, -now);
			}
		}

		@Override
		public synchronized void onModuleInitComplete(AbsModuleManager<?> moduleManager, final IModule module) {
			if (empiricTimeline == null)
				return;
			synchronized (empiricTimeline) {
				final String className = module.getClass().getName();
				if (empiricTimeline.containsKey(className)) {
					final long now = System.currentTimeMillis();
					long started = -empiricTimeline.get(className);
					empiricTimeline.put(className, now - started);
				}
			}
		}
	}

	/**
	 * States for named fake modules, consulted by the interpolator constructor when the manager
	 * reports no state.
	 */
	static Map<String, AbsModuleManager.ModuleState> fakeModuleStates;
	public static EmpiricTimelineGenerator empiricTimelineGenerator = new EmpiricTimelineGenerator();

	/**
	 * Start setup operation
	 */
	public static void startOperation(boolean finishRequiredModulesOnly) {
		// Fake states must be stored before startProgressTracking builds the interpolator, because
		// its constructor looks them up.
		prepareFakeModules();
		empiricTimelineGenerator.startMeasure();
		startProgressTracking();
	}

	private static void prepareFakeModules() {
		// Marked UNKOWN so the interpolator counts them as pending; a later call with any other
		// state marks them finished.
		setFakeModuleState("ServiceCreateImages25", AbsModuleManager.ModuleState.UNKOWN);
		setFakeModuleState("ServiceCreateImages50", AbsModuleManager.ModuleState.UNKOWN);
		setFakeModuleState("ServiceCreateImages75", AbsModuleManager.ModuleState.UNKOWN);
		setFakeModuleState("ServiceCreateImages85", AbsModuleManager.ModuleState.UNKOWN);
		setFakeModuleState("ServiceCreateImages100", AbsModuleManager.ModuleState.UNKOWN);
		setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.UNKOWN);
	}

	/**
	 * Any state other than UNKOWN counts as completion. The interpolator receives a null manager,
	 * so getModuleKey uses the anonymous module's getId, which returns the fake name. The module's
	 * other methods return null, 0 or nothing, because only the id is read.
	 */
	public static void setFakeModuleState(final String module, final AbsModuleManager.ModuleState moduleState) {
		empiricTimelineGenerator.setFakeModuleState(module, moduleState);
		// if we just stopped
		if (moduleState != AbsModuleManager.ModuleState.UNKOWN) {
			// notify the interpolator for correct progress update
			ProgressInterpolator interpolator = mProgressInterpolator;
			if (interpolator != null) {
				interpolator.onModuleInitComplete(null, new IModule() {
					@Override
					public String getId() {
						return module;
					}

					@Override
					public List<ModuleDependency> getDependencies() {
						return null;
					}

					@Override
					public int getPriority() {
						return 0;
					}

					@Override
					public ModuleLifecycle onModuleCreate(Object moduleSessionValues) {
						return null;
					}

					@Override
					public void onModuleReady(Object moduleSessionValues) {
					}

					@Override
					public void reset(Object lastModuleSessionValues) {
					}
				});
			}
		}
	}

	/**
	 * Stop setup operation
	 */
	public static void stopOperation() {
		// stop measuring
		empiricTimelineGenerator.stopMeasure();
		stopProgressTracking();
	}

	/**
	 * begin tracking (and approximating) of progress
	 */
	public static void startProgressTracking() {
		// choose interpolator
		if (mSetupKind == SetupKind.CHANGED_PARTNER) {
			// Each call builds a new interpolator, whose constructor captures which listed modules
			// are pending at this moment.
			mProgressInterpolator = new AppResetInterpolator();
		} else if (mSetupKind == SetupKind.NORMAL_START) {
			mProgressInterpolator = new NormalStartInterpolator();
		} else if (mSetupKind == SetupKind.FIRST_START) {
			mProgressInterpolator = new FirstStartProgressInterpolator();
		}

		// register interpolator as module listener
		getCEWE().registerModuleListener(mProgressInterpolator);
		// begin regular progress updates
		mProgressUpdateTimer.schedule(new ProgressUpdateTask(mProgressInterpolator), 0, 500);
	}

	/**
	 * end tracking/approximating of progress
	 */
	public static void stopProgressTracking() {
		// stop regular progress updates
		mProgressUpdateTimer.cancel();
		// A cancelled Timer can't schedule again, so a new one is created for the next
		// startProgressTracking.
		mProgressUpdateTimer = new Timer();
		// unregister interpolator as module listener
		if (mProgressInterpolator != null) {
			getCEWE().unregisterModuleListener(mProgressInterpolator);
			// Cleared so that later fake completions from setFakeModuleState no longer reach it.
			mProgressInterpolator = null;
		}
	}
}
