/*
 * A developer dialog that runs a WizCheck over one project file and streams the check's messages
 * into a scrolling log. show builds the view with a listener and opens it in a dialog. The start
 * button clears the log and runs the check on a low-priority task, taking the verbose checkbox
 * state at that moment. The PrintOut callbacks fill each message's {} placeholders and post it to
 * the UI thread. There, appendMessage colors warnings and errors, trims the log to about 2000
 * lines and scrolls to the bottom.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.fsck.Verifier;
import com.brilaro.wiz.fsck.WizCheck;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;

import java.io.File;
import java.util.regex.Pattern;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class DialogProjectFSCHK extends RelativeLayout {
	private ScrollView mContentScrollView;
	private TextView mLogView;
	private DialogProjectFSCHK(Context context, final FSCHKListener l) {
		super(context);

		final int padding = UIProperties.dipToPix(8);
		setPadding(padding, padding, padding, padding);

		final LinearLayout navBar = new LinearLayout(context);
		// Fixed ids let the scroll view's ABOVE rule refer to the nav bar, which is pinned to the
		// parent's bottom.
		navBar.setId(4212);

		mContentScrollView = new ScrollView(context);
		mContentScrollView.setId(2412);
		mContentScrollView.setPadding(padding,padding,padding,padding);
		final RelativeLayout.LayoutParams scParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scParams.addRule(RelativeLayout.ABOVE, navBar.getId());
		addView(mContentScrollView, scParams);

		mLogView = new TextView(context);
		final RelativeLayout.LayoutParams logLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mContentScrollView.addView(mLogView, logLayout);

		navBar.setOrientation(LinearLayout.HORIZONTAL);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			navBar.setGravity(Gravity.RIGHT);
		}
		final RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(navBar, relParams);

		Button startBtn = new Button(context, null, android.R.attr.buttonBarButtonStyle);
		startBtn.setHeight(UIProperties.dipToPix(36));
		startBtn.setText(R.string.pm_project_fs_check_start);
		startBtn.setPadding(padding, padding, padding, padding);
		startBtn.setOnClickListener(v -> {
			if(l != null) {
				// mCheckVerbose is assigned further down in this constructor and is only read when
				// the button is clicked.
				l.onStart(mCheckVerbose.isChecked(), this);
			}
		});
		final RelativeLayout.LayoutParams bLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		navBar.addView(startBtn, bLayout);

		Button sendBtn = new Button(context, null, android.R.attr.buttonBarButtonStyle);
		sendBtn.setHeight(UIProperties.dipToPix(36));
		sendBtn.setPadding(padding, padding, padding, padding);
		sendBtn.setText(R.string.pm_project_fs_check_send);
		sendBtn.setOnClickListener(v -> {
			if(l != null) {
				l.onSendReport();
			}
		});
		navBar.addView(sendBtn, bLayout);

		mCheckVerbose = new AppCompatCheckBox(context);
		mCheckVerbose.setText(R.string.pm_project_fs_check_verbose);
		mCheckVerbose.setPadding(padding, padding, padding, padding);
		navBar.addView(mCheckVerbose, bLayout);
	}

	/**
	 * Empties the log so that each run starts from a blank view.
	 */
	void clear() {
		mLogView.setText("");
	}

	public static void show(Context context, final File file) {
		DialogProjectFSCHK swapView = new DialogProjectFSCHK(context, new FSCHKListener() {
			@Override
			public void onStart(final boolean verbose, final DialogProjectFSCHK fschk) {
				fschk.clear();
				// The check runs off the UI thread; each message returns to the view through
				// fschk.post.
				Task.create(Exec.inLowPriority(), () -> {
					WizCheck check = new WizCheck(Options.OptionsBuilder.createDefaultV1().create(), file);
					check.setPrintOut(new Verifier.PrintOut() {
						@Override
						public void verbose(Object pattern, Object... args) {
							// verbose was captured when start was pressed, so toggling the
							// checkbox during a run has no effect on it.
							if(verbose) {
								// super ugly logging :(
								if(pattern == null) {
									return;
								}
								// Each non-null argument replaces the first remaining {} in order
								// and nulls are skipped, so "a {} b {}" with ("x", null, "y")
								// becomes "a x b y".
								for(Object o : args) {
									if(o != null) {
										pattern = pattern.toString()
												.replaceFirst(Pattern.quote("{}"), o.toString());
									}
								}
								// Copied into a final local so that the posted lambda can capture
								// it.
								final Object finalPattern = pattern;
								fschk.post(() -> {
									fschk.appendMessage(finalPattern.toString(), LogLevel.VERBOSE);
								});
							}
						}

						@Override
						public void warn(Object pattern, Object... args) {
							// super ugly logging :(
							if(pattern == null) {
								return;
							}
							for(Object o : args) {
								if(o != null) {
									pattern = pattern.toString()
											.replaceFirst(Pattern.quote("{}"), o.toString());
								}
							}
							final Object finalPattern = pattern;
							fschk.post(() -> {
								fschk.appendMessage(finalPattern.toString(), LogLevel.WARN);
							});
						}

						@Override
						public void err(Object pattern, Object... args) {
							// super ugly logging :(
							if(pattern == null) {
								return;
							}
							for(Object o : args) {
								if(o != null) {
									pattern = pattern.toString()
											.replaceFirst(Pattern.quote("{}"), o.toString());
								}
							}
							final Object finalPattern = pattern;
							fschk.post(() -> {
								fschk.appendMessage(finalPattern.toString(), LogLevel.ERR);
							});
						}
					});
					check.check();

					return Result.none();
				});
			}

			@Override
			public void onSendReport() {
				throw new RuntimeException("send report for project file fs check");
			}
		});

		Dlg.buildContent(context)
				.setContent(swapView)
				.disableScrollView()
				.create()
				.show();
	}

	/**
	 * Set in the constructor; its state becomes the verbose flag passed to onStart.
	 */
	private CheckBox mCheckVerbose;

	/**
	 * Called on the UI thread through post; warnings and errors are wrapped in a colored font tag,
	 * and every message is parsed with Html.fromHtml and followed by a newline.
	 */
	void appendMessage(String msg, LogLevel level) {
		switch (level) {
			case VERBOSE:
				break;

			case WARN:
				msg = "<font color='#ffdc00'>" + msg + "</font>";
				break;

			case ERR:
				msg = "<font color='#b40000'>" + msg + "</font>";
				break;
		}

		mLogView.append(Html.fromHtml(msg));
		mLogView.append("\n");

		// Drops the oldest lines once the log passes 2000; with 2003 lines, ignore is 3, pos stops
		// on the third newline and the first three lines are deleted, and if the newlines run out
		// first the log is cleared.
		int ignore = mLogView.getLineCount() - 2000;
		if(ignore > 0) {
			CharSequence curText = mLogView.getText();
			int pos = -1;
			for(int i = 0; i < ignore; ++i) {
				do {
					pos++;
				} while (pos < curText.length() && curText.charAt(pos) != '\n');
			}

			if(pos < curText.length()) {
				mLogView.getEditableText().delete(0, pos + 1);
			} else {
				mLogView.setText("");
			}
		}

		// Scrolls to the view's bottom 100 ms later, after the appended text has been handed to
		// layout.
		mContentScrollView.postDelayed(() -> {
			mContentScrollView.scrollTo(0, mContentScrollView.getBottom());
		}, 100);
	}

	enum LogLevel {
		VERBOSE,
		WARN,
		ERR
	}

	/**
	 * Receives the nav bar's start and send actions; show supplies the implementation used by the
	 * dialog.
	 */
	interface FSCHKListener {
		void onStart(boolean verbose, DialogProjectFSCHK fschk);
		void onSendReport();
	}
}
