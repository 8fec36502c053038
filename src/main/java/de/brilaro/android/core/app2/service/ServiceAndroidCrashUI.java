/*
 * Shows and submits crash reports that a ServiceCrashDataCollector has stored. The constructor
 * wraps the supplied submission engine so that each submission first publishes onSendError and,
 * when it succeeds, notifies registered listeners on the main thread. It then checks at once for
 * Active incidents. The calling thread waits until the crash dialog, which is shown on the main
 * thread, is dismissed. The public entry points record a crash and then either show the dialog,
 * submit straight away, submit behind a waiting dialog, or only store the crash. In the dialog,
 * Close moves the incidents to Ignored. Send attaches the entered e-mail and any subclass data,
 * submits with progress, and deletes the incidents once the submission succeeds.
 */
package de.brilaro.android.core.app2.service;

import static std.Lang.println;
import static std.Lang.sleep;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.dsError.UtilDSError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.services.services.ServiceCrashDataCollector;
import std.services.services.ServiceCrashDataCollector.CollectorContext;
import std.services.services.ServiceCrashDataCollector.CrashData;
import std.services.services.ServiceCrashDataCollector.CrashDataCategory;
import std.services.services.ServiceCrashDataCollector.CrashIncident;
import std.services.services.ServiceCrashDataCollector.DataCollector;

public class ServiceAndroidCrashUI {
  /**
   * 7 × 24 × 60 × 60 × 1000 = 604,800,000 milliseconds.
   */
  private static final long EXPIRE_DURATION = 7L * 24 * 60 * 60 * 1000; // 1 week

  private final Executor mExecutor;
  private final ServiceCrashDataCollector mCollector;
  /**
   * A copy-on-write list lets listeners be added or removed while the main thread is iterating
   * over it to notify them.
   */
  private final List<CrashSubmissionListener> mListener;
  /**
   * The wrapped engine; every submission path in this class goes through it, so the broadcast and
   * listener notification always happen.
   */
  private final CrashSubmissionEngine mEngine;
  private final Activity mContext;


  public static interface ContentView {
    View getView();

    void attachCrashData(ServiceCrashDataCollector collector, CrashIncident incident);
  }


  public static interface CrashSubmissionEngine {

    TaskWithProgress<List<Submission>, Float> submit(ServiceCrashDataCollector collector, List<CrashIncident> incidents);
  }

  public static interface CrashSubmissionListener {
    void onCrashSubmitted();

    void onShownException();
  }


  public ServiceAndroidCrashUI(Activity context,
                               Executor executor,
                               CrashSubmissionEngine engine,
                               ServiceCrashDataCollector collector) {
    mContext = context;
    mExecutor = executor;
    mCollector = collector;
    mListener = new CopyOnWriteArrayList<>();
    // Publishes onSendError(null) before delegating, and notifies listeners only when the result
    // is ok. It returns the delegate's own task, so callers keep its result and its progress.
    mEngine = (c, list) -> {

      MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onSendError(null);
      TaskWithProgress task = engine.submit(c, list);
      task.whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
        if (result.isOk()) {
          for (CrashSubmissionListener l : mListener) {
            l.onCrashSubmitted();
          }
        }
        return Result.none();
      });
      return task;
    };
    // Construction does not return until any pending crash dialog has been dismissed.
    blockUntilSubmissionComplete();
    cleanupCrashes();
  }

  /**
   * Searches for unsent crashes and asks the user about what to do.
   */
  public Task<None> checkForCrashes() {

    // Runs the check on a background thread, so the wait for the dialog holds that thread and not
    // the caller's.
    return Task.create(Exec.inBackground(), () -> {
      blockUntilSubmissionComplete();
      return Result.none();
    });

  }

  private void blockUntilSubmissionComplete() {

    // filter crashes by category
    List<CrashIncident> activeCrashes = mCollector.getCrashIncidents(ServiceCrashDataCollector.CrashDataCategory.Active);

    if (activeCrashes.size() > 0) {
      for (CrashIncident a : activeCrashes) {
        println("should submit {}", a);
      }
      // A single dialog covers all active incidents at once.
      showDialog(activeCrashes);
    }
  }

  protected final Activity getContext() {
    return mContext;
  }

  /**
   * Records the crash behind a dimmed overlay and then asks the user what to do with the active crashes.
   */
  public Task<None> submit(Context application, Thread t, Throwable ex) {

    return Task.create(Exec.inMain(), () -> {
      // A non-cancelable translucent fullscreen overlay whose black view pulses from alpha 0 to
      // 0.5 over one second, reversing endlessly while the crash is being recorded.
      Dialog dlg = new Dialog(application, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      View v = new View(application);
      v.setBackgroundColor(Color.BLACK);
      AlphaAnimation anim = new AlphaAnimation(0f, 0.5f);
      anim.setDuration(1000);
      anim.setRepeatCount(AlphaAnimation.INFINITE);
      anim.setRepeatMode(AlphaAnimation.REVERSE);
      v.startAnimation(anim);
      dlg.setContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      dlg.setCancelable(false);
      dlg.show();
      return Result.ok(dlg);
    }).whenDone(Exec.inBackground(), (r) -> {
      mCollector.notifyCrash(t, ex);
      blockUntilSubmissionComplete();
      return r;
    }).whenDone(Exec.inMain(), (r) -> {
      // The overlay is dismissed only if the first stage produced it; on success the task's result
      // becomes None.
      if (r.isOk()) {
        r.get().dismiss();
      }
      return r.ifOk((d) -> {
        return Result.none();
      });

    });


  }

  /**
   * Stores the current exception and directly tries to submit all active crashes.
   */
  public Task<List<Submission>> submitSilently(Thread thread, Throwable ex) {
    // Active incidents include earlier unsent ones, so they are all submitted together. On failure
    // the error result is returned before any deletion, which leaves every incident Active for the
    // next check.
    return Task.create(Exec.inBackground(), () -> {
      mCollector.notifyCrash(thread, ex);
      List<CrashIncident> incidents = mCollector.getCrashIncidents(ServiceCrashDataCollector.CrashDataCategory.Active);

      Result<List<Submission>, AsyncErr> submissionRes = mEngine.submit(mCollector, incidents).await();
      if (!submissionRes.isOk()) {
        return submissionRes;
      }

      List<Submission> submisions = submissionRes.get();
      for (CrashIncident a : incidents) {
        onIncidentSent(a);
      }

      println("silently submitted");
      return Result.ok(submisions);
    }).printOnError();
  }

  public void submitWithTicketAndProgressOnly(Context context, Thread thread, Throwable ex) {

    ProgressDialog progressDialog = createProgressDialog(R.string.libwdy1_CrashHandler_pleaseWait);
    progressDialog.setIndeterminate(false);

    WaitingDialog.forProgressRunnable(
        context,
        false,
        TextRes.from(R.string.libwdy1_CrashHandler_pleaseWait).getText(context),
        new WaitingDialog.ProgressRunnable() {
          @Override
          public void run(ProgressWithTextCallback progressCallback) {
            mCollector.notifyCrash(thread, ex);
            List<CrashIncident> incidents = mCollector.getCrashIncidents(ServiceCrashDataCollector.CrashDataCategory.Active);

            List<Submission> submisions = new ArrayList<Submission>();
            Interrupt.ExceptionalRunnable exceptionalRunnable = () -> {

              // Incidents are deleted only after the submission ids have been collected.
              Result<List<Submission>, AsyncErr> f = mEngine.submit(mCollector, incidents).await();

              submisions.addAll(f.get());

              for (CrashIncident a : incidents) {
                onIncidentSent(a);
              }
            };
            try {
              // The success message is posted only if handleErrors returns normally; an
              // InterruptedException skips it and is only logged.
              UtilDSError.handleErrors(context, false, exceptionalRunnable);
              println("silently submitted");

              main.run(() -> {
                DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
                // Only the id of the first submission is shown after the success text.
                dlg.setMessage(TextRes.from(R.string.libwdy1_CrashHandler_sendProjectSuccess).getText(context) + submisions.get(0).getId());
                dlg.addButtonOk((d) -> {
                  d.dismiss();
                });
                dlg.create().show();
              });
            } catch (InterruptedException e) {
              LoggerFactory.getLogger(ServiceAndroidCrashUI.class).error("" + e);
            }
          }
        }
    );

  }

  public Task<None> collectWithoutSubmission(Thread thread, Throwable ex) {
    return Task.create(Exec.inBackground(), () -> {
      // The crash is stored but stays Active, so the next constructor run or checkForCrashes
      // offers it in the dialog.
      mCollector.notifyCrash(thread, ex);
      return Result.none();
    }).printOnError();
  }

  public void register(CrashSubmissionListener listener) {
    mListener.add(listener);
  }

  public void unregister(CrashSubmissionListener listener) {
    mListener.remove(listener);
  }

  // shows the dialog on the main thread and blocks the caller until it is dismissed
  private void showDialog(List<CrashIncident> incidents) {
    // Completed by the dialog's dismiss listener; await blocks the calling thread until that
    // happens.
    Task.SettableTask<None> waitTask = Task.SettableTask.create();
    Exec.inMain().submit(() -> {
      ContentView view = buildView(incidents);
      de.brilaro.android.core.ui.dialogs.Dialog dlg = buildDialog(view, incidents);
      dlg.setOnDismissListener((d, c) -> {
        waitTask.set(Result.none());
      });
      dlg.show();
      println("showDialog");
      // Listeners are notified on the main thread right after the dialog is shown.
      for (CrashSubmissionListener l : mListener) {
        l.onShownException();
      }
    });
    waitTask.await();
  }

  private void onIncidentSent(CrashIncident a) {
    // Sent incidents are removed from the collector. Ignored ones are only moved to another
    // category, which takes them out of the Active list.
    mCollector.deleteCrash(a.getId());
  }

  private void onIncidentIgnored(CrashIncident a) {
    mCollector.changeCategory(a.getId(), CrashDataCategory.Ignored);
  }


  /**
   * Returns "type: msg" from the first throwable.json found across all incidents. For example,
   * {"type":"IOException","msg":"x"} gives "IOException: x", and a missing msg gives "IOException:
   * ". A read or parse failure returns "" at once, and no matching file also gives "".
   */
  private String getErrorMessage(List<CrashIncident> incidents) {
    for (CrashIncident a : incidents) {
      for (CrashData d : a.getCrashData()) {
        for (File file : d.getData()) {
          if (file.getName().equals("throwable.json")) {

            try {
              FileInputStream in = new FileInputStream(file);
              try {
                JSONObject json = JSONObject.read(in);
                String typ = json.getString("type");
                String msg = json.optString("msg", "");
                return typ + ": " + msg;
              } finally {
                in.close();
              }
            } catch (IOException | JSONException e) {
              e.printStackTrace();
              return "";
            }
          }
        }
      }


    }
    return "";
  }

  protected ContentView buildView(List<CrashIncident> incidents) {
    int padding = UIProperties.GetPadding();
    LinearLayout v = new LinearLayout(mContext);
    v.setOrientation(LinearLayout.VERTICAL);

    TextView hint = new TextView(mContext);
    hint.setText(R.string.libwdy1_CrashHandler_yourReport);
    hint.setPadding(padding, 0, padding, 0);
    v.addView(hint);

    String errMsg = getErrorMessage(incidents);
    // The error line is added only when a message was found.
    if (errMsg.length() > 0) {
      TextView errView = new TextView(mContext);
      errView.setText(TextRes.from(R.string.say_error).getText(mContext) + ": \"" + errMsg + "\"");
      errView.setPadding(padding, 0, padding, 0);
      v.addView(errView);
    }


    final EditText mEmail = new EditText(mContext);
    mEmail.setHint(TextRes.from(R.string.libwdy1_CrashHandler_hint_email).getText(mContext));

    v.addView(mEmail);

    final LayoutFrame frame = new LayoutFrame(mContext);
    // The content width is capped at 400 dp, converted to pixels.
    frame.setMaximumWidth(UIProperties.dipToPix(400f));
    frame.addView(v);


    return new ContentView() {

      @Override
      public View getView() {
        return frame;
      }

      @Override
      public void attachCrashData(ServiceCrashDataCollector collector, CrashIncident incident) {

        // attach the entered e-mail address to the incident
        collector.attach(incident, new CollectorUserMessage(mEmail.getText().toString(), ""));
      }
    };
  }

  protected de.brilaro.android.core.ui.dialogs.Dialog buildDialog(final ContentView view, final List<CrashIncident> incidents) {

    // onShowError(null) is published each time a crash dialog is built.
    ErrorBroadcast p = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
    p.onShowError(null);

    final DialogBuilderContent dialogB = Dlg.buildContent(mContext);
    String title = TextRes.from(R.string.libwdy1_CrashHandler_exception_occured).getText(mContext).trim();
    // Puts each sentence of the title on its own line. "A. B" splits into "A" and " B" and becomes
    // "A.\nB.". A trailing period gives the same result, because split drops the trailing empty
    // piece.
    if (title.contains(".")) {
      String[] str = title.split("\\.");
      title = "";
      for (String i : str) {
        if (!title.equals("")) {
          title += "\n";
        }
        title += i.trim() + ".";
      }
    }
    dialogB.setTitle(title);
    dialogB.setContent(view.getView());


    // Close dismisses the dialog, which releases the waiting caller, and marks every shown
    // incident Ignored.
    dialogB.addButton(TextRes.from(R.string.libwdy1_btn_close), (OnClickListener) (dlg) -> {

      dlg.dismiss();

      for (CrashIncident a : incidents) {
        onIncidentIgnored(a);
      }
    });

    dialogB.addButton(TextRes.from(R.string.libwdy1_btn_send), (OnClickListener) (dlg) -> {

      final ProgressDialog progressDialog = createProgressDialog(R.string.libwdy1_CrashHandler_pleaseWait);
      progressDialog.setIndeterminate(false);
      progressDialog.show();
      // On a background thread, attaches the e-mail and the subclass data to each shown incident.
      // It then replaces the list's contents with the current Active incidents, so crashes
      // recorded in the meantime are submitted too.
      Task.create(Exec.inBackground(), () -> {
        for (CrashIncident a : incidents) {
          view.attachCrashData(mCollector, a);
          attachOnSubmission(mCollector, a);
        }

        List<CrashIncident> next = mCollector.getCrashIncidents(CrashDataCategory.Active);
        incidents.clear();
        incidents.addAll(next);


        return Result.none();
      }).whenDone(Exec.inMain(), (r) -> {

        // Progress runs from 0 to 1 and is scaled to a percentage; for example, 0.25 sets the bar
        // to 25.
        mEngine
            .submit(mCollector, incidents)
            .withProgress(Exec.inMain(), (interruptible, progress) -> {
              progressDialog.setIndeterminate(false);
              progressDialog.setProgress((int) (progress * 100));

            })
            .whenDone(Exec.inMain(), (r2) -> {
              progressDialog.dismiss();
              // Joins the ids with newlines and removes the final one. Ids "17" and "18" give
              // "17\n18".
              return r2.match((submissions) -> {
                StringBuilder sb = new StringBuilder();

                for (Submission s : submissions) {
                  sb.append(s.getId());
                  sb.append('\n');
                }

                if (sb.length() > 0) {
                  sb.deleteCharAt(sb.length() - 1);
                }

                DialogBuilderMessage dialogBuilder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
                String txt = mContext.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, sb.toString());
                LoggerFactory.getLogger(getClass()).info(txt);
                dialogBuilder.setMessage(txt);
                // Dismissing the success message also dismisses the crash dialog, which completes
                // the wait in showDialog.
                dialogBuilder.setOnDismissListener((d, b) -> {
                  dlg.dismiss();
                });
                dialogBuilder.addButtonOk((d) -> {
                  d.dismiss();
                });
                dialogBuilder.create().show();

                // delete the submitted incidents
                for (CrashIncident a : incidents) {
                  onIncidentSent(a);
                }

                return Result.none();
              }, (err) -> {
                err.print();

                DialogBuilderMessage dialogBuilder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
                dialogBuilder.setMessage(mContext.getString(R.string.libwdy1_CrashHandler_sendUnsuccesful));

                dialogBuilder.addButtonOk((d) -> {

                  d.dismiss();
                });
                dialogBuilder.create().show();

                return Result.none();
              });
            });
        return Result.none();
      });

    });

    // Back cannot close the dialog; in the shown code it closes through Close or through
    // dismissing the success message.
    dialogB.setCancelable(false);

    return dialogB.create();


  }

  /**
   * The horizontal style shows the percentage set during submission; the caller decides when to
   * show the dialog.
   */
  protected ProgressDialog createProgressDialog(int stringRes) {
    ProgressDialog progressDialog = new ProgressDialog(mContext);
    progressDialog.setMessage(mContext.getText(stringRes));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    return progressDialog;

  }

  // hook for subclasses to attach additional data before submission
  protected void attachOnSubmission(ServiceCrashDataCollector collector, CrashIncident a) {

  }

  private void cleanupCrashes() {
  }

  /**
   * Writes message.json with "email" and "msg" keys into the incident's data when the collector
   * attaches it.
   */
  public class CollectorUserMessage implements DataCollector {
    private final String mEMail;
    private final String mMessage;

    public CollectorUserMessage(String email, String message) {
      mEMail = email;
      mMessage = message;
    }

    @Override
    public void collect(CollectorContext ctx) {
      JSONObject o = new JSONObject();
      o.put("email", mEMail);
      o.put("msg", mMessage);

      ctx.write("message.json", o);
    }
  }

  public static class Submission {
    private final String mId;

    public Submission(String id) {
      mId = id;
    }

    public String getId() {
      return mId;
    }
  }

  /**
   * Sleeps 200 ms per incident and publishes i/size before incrementing, so 4 incidents publish 0,
   * 0.25, 0.5 and 0.75. It returns one Submission whose id is the current time in milliseconds; an
   * empty list publishes nothing but still returns one Submission.
   */
  public static class MockSubmissionEngine implements CrashSubmissionEngine {
    @Override
    public TaskWithProgress<List<Submission>, Float> submit(ServiceCrashDataCollector collector, List<CrashIncident> incidents) {

      return TaskWithProgress.create(Exec.inBackground(), Float.class, (ctx) -> {
        int i = 0;
        for (CrashIncident a : incidents) {
          println("submitting fake {}", a);
          sleep(200, TimeUnit.MILLISECONDS);
          ctx.publishProgress((float) i / incidents.size());
          i++;
        }

        List<Submission> res = new ArrayList<>();
        res.add(new Submission("" + System.currentTimeMillis()));

        return Result.ok(res);
      });
    }
  }

}
