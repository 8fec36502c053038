/*
 * A fragment that checks, on each resume, for a signal.log marker file in the app's files
 * directory. If the file exists, its first lines are turned into an exception shown in an error
 * dialog. Nothing in this class removes the file on resume, so the dialog appears on every resume
 * until deleteCheckerFile is called. The dialog runs inside a service module that first requires
 * ServiceCrashDataCollector. Its stack starts with frames read from the file, followed by the
 * stack of the new exception.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.brilaro.android.core.app2.WDYAppCompatActivity;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.services.ServiceCrashDataCollector;

public class NativeCrashChecker extends Fragment {
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoggerFactory.getLogger(getClass()).info("Hello from NativeCrashChecker!");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getContext() == null){
			LoggerFactory.getLogger(getClass()).error("Context is null!");
			return;
		}
		// Same file name and directory as in deleteCheckerFile; the two must stay in step.
		File signal = new File(getContext().getFilesDir(), "signal.log");
		if(signal.exists()){
			LoggerFactory.getLogger(NativeCrashChecker.class).error("Checker-file already present!, Crashing now!");
			sendCrashReport(signal.getAbsolutePath());
		}
	}

	public static void deleteCheckerFile(Context context){
		File signal = new File(context.getFilesDir(), "signal.log");
		if(signal.exists()){
			signal.delete();
			LoggerFactory.getLogger(NativeCrashChecker.class).info("Deleted checker-file");
		}else{
			LoggerFactory.getLogger(NativeCrashChecker.class).error("Checker-file not present?");
		}
	}

	private void sendCrashReport(String crashFile) {
		Activity activity = getActivity();

		if(activity == null){
			LoggerFactory.getLogger(getClass()).error("Activity is null!");
			return;
		}

		// Precondition: the host activity is a WDYAppCompatActivity.
		ServiceContainer serviceContainer = ((WDYAppCompatActivity)getActivity()).getServiceContainer();
		if(serviceContainer == null) {
			LoggerFactory.getLogger(getClass()).error("ServiceContainer is null!");
			return;
		}

		serviceContainer.declare(new ServiceDSL.Module() {

			ServiceDSL.require<ServiceCrashDataCollector> rMod;
			ServiceDSL.require<UIController> rCon;
			Executor mayRunHere = Exec.inBackground();

			ServiceDSL.run once = () -> {
				rMod.require();//syncwaiting for other service to finish

				List<StackTraceElement> list = null;
				try {
					list = getStackElementsFromFile(crashFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Fallback message when the file could not be read. Once lines are read, the first
				// line's text becomes the message, for example a file starting with line X yields
				// message X.
				RuntimeException e = new RuntimeException("A native crash seems to have happened before!");
				// An empty file gives an empty, non-null list: the default message stays, and the
				// stack is just the exception's own frames.
				if(list != null){
					if(list.size()>0){
						e = new RuntimeException(list.get(0).getMethodName());
					}
					list.addAll(Arrays.asList(e.getStackTrace()));
					StackTraceElement[] st = list.toArray(new StackTraceElement[list.size()]);
					e.setStackTrace(st);
				}
				DefaultFutureManager.showExceptionDialog(activity, e, null, null, null);

			};

		}).start();

	}

	public static List<StackTraceElement> convertStreamToStack(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;

		List<StackTraceElement> els = new ArrayList<>();
		int i =2;
		while ((line = reader.readLine()) != null && i>0) {
			els.add(new StackTraceElement(NativeCrashChecker.class.getName(), line, "", 0));
			i--;
		}

		reader.close();

		return els;
	}

	public static List<StackTraceElement> getStackElementsFromFile(String s) throws Exception {
		File file = new File(s);
		InputStream f = new FileInputStream(file);
		List<StackTraceElement> list = convertStreamToStack(f);
		f.close();
		return list;
	}
}
