package de.brilaro.cewe.applib.core.ui.task.workspace;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that forwards its twelve captured values to a method on ViewProjectDetails.Options, so
 * the call can run later on another thread or queue.
 */
public final /* synthetic */ class _$$Lambda$ViewProjectDetails$Options$ZdIS2oLsCGGjA8Y_Gu3PjFm0ezo implements Runnable {
    private final /* synthetic */ ViewProjectDetails.Options f$0;
    private final /* synthetic */ AtomicBoolean f$1;
    private final /* synthetic */ int f$10;
    private final /* synthetic */ int f$11;
    private final /* synthetic */ String f$2;
    private final /* synthetic */ String f$3;
    private final /* synthetic */ int f$4;
    private final /* synthetic */ int f$5;
    private final /* synthetic */ int f$6;
    private final /* synthetic */ int f$7;
    private final /* synthetic */ int f$8;
    private final /* synthetic */ int f$9;

    public /* synthetic */ _$$Lambda$ViewProjectDetails$Options$ZdIS2oLsCGGjA8Y_Gu3PjFm0ezo(ViewProjectDetails.Options options, AtomicBoolean atomicBoolean, String str, String str2, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.f$0 = options;
        this.f$1 = atomicBoolean;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = i3;
        this.f$7 = i4;
        this.f$8 = i5;
        this.f$9 = i6;
        this.f$10 = i7;
        this.f$11 = i8;
    }

    /**
     * The argument order differs from field numbering: f$10 and f$11 are passed last, after f$9,
     * matching the constructor's i7 and i8.
     */
    public final void run() {
        this.f$0._lambda$setProject$1$ViewProjectDetails$Options(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
