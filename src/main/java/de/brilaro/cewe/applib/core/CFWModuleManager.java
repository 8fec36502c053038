/*
 * A module manager that sorts module failures into three outcomes and reports each to a startup
 * fail service looked up on the standard message bus. Network-related failures are reported as
 * internet failures, and the module is recreated. An XTCI error with code 1 is reported as a
 * disabled client, and everything else is reported as a critical error. A static helper also asks
 * the system media scanner to index a file.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.app.IModule;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.core.mbus.meta.BufferedInvocation;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

public class CFWModuleManager extends CWModuleManager {
    /**
     * The name under which handleModuleFailure looks up the CWStartupFailService on the standard
     * bus.
     */
    public static final String STARTUPFAIL_SERVICE = "STARTUPFAIL_SERVICE";

    public CFWModuleManager(ExecutorService executor, List<CWModule> modules) {
        super(executor, modules);
    }

    @Override
    protected void handleModuleFailure(IModule<CWModuleManager> module, Throwable e) {
        CWStartupFailService singleton = MessageBusFactory.getStandardBus().getService(STARTUPFAIL_SERVICE, CWStartupFailService.class);
        // Walks the cause chain down to the innermost throwable. Only the XTCI checks use it; the
        // traceContains checks receive the original exception.
        Throwable unwrapped = e;
        while (unwrapped.getCause() != null) {
            unwrapped = unwrapped.getCause();
        } // get root cause of exception
        // Order matters: the network test runs first. An exception that matches both a network
        // case and code 1 therefore leads to a retry, not to the disabled-client path.
        if (  Objects.traceContains(e, UnknownHostException.class) ||
              Objects.traceContains(e, TimeoutException.class) ||
              Objects.traceContains(e, ProtocolException.class) ||
              Objects.traceContains(e, SSLHandshakeException.class) ||
              Objects.traceContains(e, SocketException.class) ||
              Objects.traceContains(e, SocketTimeoutException.class) ||
                XTCIException.isException(e, 1005) ||
                XTCIException.isException(unwrapped, 1005) ||
                XTCIException.isNetworkException(unwrapped)
        ) {
            // network failure at startup, retry later
            singleton.onInternetFailed(e);
            // Recreating the module after the report is what makes the retry happen; the other two
            // branches only report.
            recreateModule(module);
        } else if (XTCIException.isException(e, 1)) {
            // the client was disabled, hard exit
            singleton.onClientDisabled(e);
        } else {
            // other critical errors
            singleton.onCriticalError(e);
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file: URI built from the path, so the
     * system media scanner indexes that file.
     */
    public static void notifyFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * The service registered under STARTUPFAIL_SERVICE. handleModuleFailure calls exactly one of
     * these methods per failure.
     */
    public interface CWStartupFailService {
        @BufferedInvocation
        void onClientDisabled(Throwable throwable);

        @BufferedInvocation
        void onCriticalError(Throwable throwable);

        @BufferedInvocation
        void onInternetFailed(Throwable throwable);
    }
}
