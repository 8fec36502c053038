package de.brilaro.cewe.applib.core.ui.task.developercfg;

import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import std.services.ServiceDSL;
import std.services.services.ServiceCrashDataCollector;

/**
 * Class to check main-thread status
 */
public class ThreadObserver {

    private static final int WATCHDOG_TIMER_SECONDS = 15;
    ExecutorService threadPoolExecutor;
    Callable observerRunnable;

    // observation starts with creating a Single thread in a threadPool
    // and run the observationRunnable every second
    public void startObserving(UIController controller) {
        // A second call while observing does nothing. stopObserving must come before a restart.
        if(threadPoolExecutor != null) { return; }
        threadPoolExecutor = Executors.newSingleThreadExecutor();
        observerRunnable = new Callable<Void>() {
            // consecutive seconds the main-thread stayed in the same method
            int consecutiveSecondsInWaitState = 0;
            StackTraceElement lastTrace = null;

             @Override
             public Void call() throws Exception {
                // Samples the top frame of the thread named "main" once per round; the rounds are
                // about one second apart.
                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
                for(Thread t : map.keySet()){
                    // we just want to check the main thread
                    if(t.getName().equals("main")) {
                        // a main-thread in nativePoll is not counted
                        if(!map.get(t)[0].getMethodName().contains("nativePoll")){
                            // If the last Trace was the same method
                            // -> add one second to the amount of consecutive seconds in the wait state
                            if (lastTrace != null && lastTrace.getMethodName().equals(map.get(t)[0].getMethodName())) {
                                consecutiveSecondsInWaitState++;
                            } else {
                                consecutiveSecondsInWaitState = 0;
                            }
                        } else {
                            consecutiveSecondsInWaitState = 0;
                        }
                        lastTrace = map.get(t)[0];
                    }
                }

                 // when WATCHDOG_TIMER_SECONDS are reached, report a deadlock and exit
                if(consecutiveSecondsInWaitState == WATCHDOG_TIMER_SECONDS){

                    controller.getServiceContainer().declare(new ServiceDSL.Module() {
                        ServiceDSL.require<ServiceCrashDataCollector> rMod;
                        ServiceDSL.run once = () -> {

                            rMod.require().notifyCrash(Thread.currentThread(), new RuntimeException("deadlock in main-thread!"));
                            controller.getActivity().finish();
                            // After the crash is reported, the process is killed so it does not
                            // stay hung.
                            System.exit(-1);
                        };
                    }).start();
                }
                //sleep a second and resubmit the runnable to the single-threaded executor
                Thread.sleep(1000);
                // The task re-submits itself to the single thread, so rounds never overlap;
                // shutdownNow ends the loop.
                threadPoolExecutor.submit(this);
                return null;
            }
        };
        threadPoolExecutor.submit(observerRunnable);
    }

    /**
     * Throws NullPointerException if startObserving was never called or observing has already
     * stopped.
     */
    public void stopObserving(){
        threadPoolExecutor.shutdownNow();
        observerRunnable = null;
        threadPoolExecutor = null;
    }
}
