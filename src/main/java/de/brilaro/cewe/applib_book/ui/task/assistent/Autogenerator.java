/*
 * Builds photo book projects from assistant settings on Globals.UIExecutor and can render a small
 * preview bitmap of one. generatePreview trims a copy of the settings to about five pages of
 * photos. It calls autoGenerateProject with full set to false, draws the resulting hidden book
 * into a bitmap, and then removes that book from the workspace. In full mode, autoGenerateProject
 * caps the photos at the book's capacity and loads the design style and its dependencies. It then
 * creates the workspace book, builds image previews on a fixed thread pool, computes wizard items,
 * may ask the user about photos that could not be placed, and finally lays out the book. Each
 * stage reports into a sub-interval of the returned future's 0..1 progress, and a failure after
 * the book is created removes the book again.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.book.BookAssistent;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Holds only static methods; each one submits its work to Globals.UIExecutor and hands back a
 * progress-capable future instead of a result.
 */
public class Autogenerator
{

	/**
	 * Generates a book model and creates an Android bitmap which represents a preview image of the book.
	 * 
	 * @param width
	 *            the width of the resulting image
	 * @param height
	 *            the height of the resulting image
	 * @return a truly callback capable future which yields a valid bitmap or an error
	 */
	public static ListenableProgressFuture<Float, Bitmap> generatePreview(final UIController uiController, final InfoAssistent assistent, final int width,
														   final int height)
	{
		// Works on a new InfoAssistent built from the caller's; its photo list is replaced below
		// by a fresh list rather than edited in place.
		final InfoAssistent settings=new InfoAssistent(assistent);
		return Globals.UIExecutor.submit(new ProgressCallable<Float, Bitmap>()
		{
			@Override
			public Bitmap call() throws Exception
			{
				// limit the photos to roughly what the five preview pages can hold

				float photosPerPage = Math.max(1, (settings.getSelectedPhotos().size() * 1.f) / (settings.getNumTotalPages()));
				// Example: 200 photos over 20 pages give 10 per page; with at most 4 per page this
				// is min(4,10)*5+1 = 21 photos. With 3 photos over 20 pages, the ratio 0.15 is
				// raised to 1, giving 6, which is then clipped to the 3 available.
				int photosUsed = Math.min((int) (Math.min(settings.getMaxPhotosPerPage(), photosPerPage) * 5 + 1), settings.getSelectedPhotos().size());

				// Keeps the first photosUsed ids in selection order.
				List<Id> tmp = new ArrayList<Id>(photosUsed);
				for (int i = 0; i < photosUsed; i++)
				{
					tmp.add(settings.getSelectedPhotos().get(i));
				}

				settings.setSelectedPhotos(tmp);
				// Five pages, matching the factor 5 used for the photo limit above.
				settings.setNumTotalPages(5);

				// An interrupted task yields a null bitmap instead of throwing.
				if (Thread.currentThread().isInterrupted())
				{
					return null;
				}

				ListenableFuture<CWProjectBook> future = null;
				CWProjectBook bk = null;
				try
				{
					// Generation fills 0..0.7 of this future's progress; rendering fills the rest,
					// as set on the render call.
					ProgressCallback generatorProgress = ComposedProgress.interval(this, 0.f, 0.7f);
					// With full false, the book is created hidden, no image previews are built and
					// no missing-items dialog is shown.
					future = autoGenerateProject(uiController, settings, false);

					// forward the generator progress if the future supports progress callbacks
					if (future instanceof ListenableFutureTask)
					{
						((ListenableFutureTask<Float, CWProjectBook>) future).addCallbackProgress(new FutureProgressCallback<Float, CWProjectBook>()
						{
							// Relays the generator's own 0..1 progress, scaled into 0..0.7.
							@Override
							public void onProgressUpdate(Float progress)
							{
								generatorProgress.notifyProgress(progress);
							}

							// Success and failure are taken from future.get() below, so these
							// callbacks stay empty.
							@Override
							public void onSuccess(CWProjectBook result)
							{

							}

							@Override
							public void onFailure(Throwable e)
							{

							}
						});
					}

					// Blocks this task until the generated book is available or the generator
					// throws.
					bk = future.get();
				}
				catch (Throwable e)
				{
					// On failure, including an interrupted wait, a callback removes the book once
					// the generator finishes or is cancelled, and then the generator is cancelled.
					if (future != null) {
						future.addCallback(new PostFutureCallback<CWProjectBook>() {
							@Override
							protected void onCompleted(CWProjectBook bk) {
								super.onCompleted(bk);
								uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(bk.getId());
							}

							@Override
							protected void onCancelled(CWProjectBook bk) {
								super.onCancelled(bk);
								// A cancelled future may deliver no book, so removal is guarded
								// here.
								if (bk != null) {
									uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(bk.getId());
								}
							}
						});
						future.cancel(true);
					}
					// Rethrows so that the preview future fails with the generator's error.
					throw e;
				}

				Log.d(Autogenerator.class, "Rendering preview");
				PPE_Cewe eng = null;
				AndroidBitmap bmp = null;
				try
				{
					// The book exists only to be drawn, so the finally block removes it from the
					// workspace whether rendering succeeds or throws.
					eng = ProjectSpecifics.createProductPreviewEngine(uiController, null, bk);
					bmp = AndroidBitmap.create(width, height);
					eng.render(AndroidGraphics.getInstance().createCanvas(bmp), width, height, ComposedProgress.interval(this, 0.7f, 1.f));
				} finally
				{
					uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(bk.getId());
				}

				// If interrupted during rendering, the drawn bitmap is discarded and null is
				// returned.
				if (Thread.currentThread().isInterrupted())
				{
					return null;
				}

				notifyProgress(1.f);
				return bmp != null ? bmp.unwrap() : null;
			}
		});
	}
	
	/**
	 * Convenience overload for a full, visible project with image previews and user prompts.
	 */
	public static ListenableProgressFuture<Float,CWProjectBook> autoGenerateProject(UIController uiController, InfoAssistent settings) throws EntityNotFoundException
	{
		return autoGenerateProject(uiController,settings,true);
	}

	/**
	 * Generates a {@link CWProjectBook} created by the auto generator rules. It is a good start for further editing.
	 * 
	 * @param uiController
	 *            UI Controller which provides the global application state
	 * @param settings
	 *            Data object which holds implicit and explicit user choices
	 * @return A truely callback capable future
	 * @throws EntityNotFoundException
	 */
	public static ListenableProgressFuture<Float,CWProjectBook> autoGenerateProject(final UIController uiController, final InfoAssistent settings,final boolean full) throws EntityNotFoundException
	{
		// face detection is disabled for the auto generator
		BookAssistent.AutoGeneratorConfig cfg=new BookAssistent.AutoGeneratorConfig();
		// Face detection is switched off through a static setter before the task is submitted.
		cfg.bUseFaceDetection=false;
		BookAssistent.setAutoGeneratorConfig(cfg);
		
		// These values are read only for the debug log; the task reads the settings again after
		// trimming.
		final int numTotalPhotos=settings.getSelectedPhotos().size();
		final int numTotalPages=settings.getNumTotalPages();
		final int numPhotosOnSpread=settings.getMaxPhotosPerPage();
		
		Log.d(Autogenerator.class, "Generating book: "+numTotalPhotos+"/"+numTotalPages+" <"+numPhotosOnSpread);

		return Globals.UIExecutor.submit(new ProgressCallable<Float, CWProjectBook>()
		{
			@Override
			public CWProjectBook call() throws Exception
			{
				CWProjectBook bk = null;

				try
				{
					// drop the photos which exceed the capacity of the book
					{
						// Example: 4 photos per page over 20 pages give 80; with 100 selected, the
						// last 20 are removed from the list returned by getSelectedPhotos.
						final int maxNumPhotos = settings.getMaxPhotosPerPage() * settings.getNumTotalPages();

						while (settings.getSelectedPhotos().size() > maxNumPhotos)
						{
							settings.getSelectedPhotos().remove(settings.getSelectedPhotos().size() - 1);
						}
					}
					final CWMResources resModule = uiController.getCEWE().getModule(CWMResources.class);
					final DLCManager dlcManager = resModule.getFactory().getDlcManager();
					final DesignStyleV2 rawDesignStyle = dlcManager.getDesignStyle(settings.getStyle());
					
					try
					{
						// A failure to fetch style previews is only logged, and generation goes
						// on.
						dlcManager.ensureDesignStylePreviews(settings.getStyle());
					} catch (DLCManager.DLCManagerException | InterruptedException e1)
					{
						LoggerFactory.getLogger(Autogenerator.class).error("Could not ensure previews", e1);
					}
					// Download errors are passed to ErrorCallback, which shows a message when an
					// error's cause chain mentions 404.
					UtilDownload.downloadStyleDependencies(dlcManager, rawDesignStyle, 4, false,new ErrorCallback(uiController.getContext()));

					final TreeMap<String, BookAssistent.PhotoEntry> metaMap;
					final int concurrentThreads = UtilCheck.NUM_CHECK_THREADS;
					// Starts empty; getWizardItems fills it, and it is then handed to the layout
					// params.
					metaMap = new TreeMap<>();

					// Full mode creates a Normal project, otherwise a Hidden one; get() waits
					// until the workspace has created it.
					bk = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
							.create(CWProjectBook.class, settings.getTitle(),full ? DTProjectStatus.ProjectStatus.Normal : DTProjectStatus.ProjectStatus.Hidden).get();

					// Progress plan: in full mode, preview building takes 0..0.7 and offset moves
					// to 0.7, which leaves the wizard-item interval offset..0.7 empty. Otherwise
					// wizard items take 0..0.7.
					ProgressCallback propBarFull = null;
					float offset = 0f;
					float step=0.7f;

					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}


					// Shared flag that lets the catch block below stop preview loops that are
					// still running.
					final AtomicBoolean pareAbortAll = new AtomicBoolean(false);
					if (full)
					{
						propBarFull = ComposedProgress.interval(this, offset, offset+step);

						// The pool has UtilCheck.NUM_CHECK_THREADS threads and is shut down in the
						// finally block, whatever the outcome.
						final ExecutorService threadPool = Exec.newFixedThreadPool(
								concurrentThreads,
								new ThreadFactory()
								{
									// Worker threads go into a group named "autogen" under the
									// main looper thread's group.
									private ThreadGroup group = new ThreadGroup(Looper.getMainLooper().getThread().getThreadGroup(), "autogen");

									@Override
									public Thread newThread(Runnable r)
									{
										return new Thread(group, r, "book-autogenerator");
									}
								});

						final AtomicInteger completedCount = new AtomicInteger(0);

						final CWProjectBook book = bk;
						final ImagePreviews previews = ImagePreviews.create(book.getData(),
								Path.create("previews"));
						// The generator's own thread; workers poll its interrupt flag, so
						// interrupting the generator also stops the preview loops.
						final Thread mainThread = Thread.currentThread();
						final ProgressCallback futureProgressNotifier = propBarFull;

						List<Task<std.None>> compositeTasks = new ArrayList<>(128);

						// be aware, that the cap of 50 images per task may create more tasks than the concurrent thread count
						int passNumImages = Math.min(50, (settings.getSelectedPhotos().size() + (concurrentThreads - 1)) / concurrentThreads);
						// Example with 4 threads: 200 photos give (200+3)/4 = 50, so 4 tasks; 1000
						// photos give 250, capped to 50, so 20 tasks queue on 4 threads. With no
						// photos the step is 0, but the loop never runs.
						for (int p = 0; p < settings.getSelectedPhotos().size(); p += passNumImages)
						{
							final int from = p;
							// The last slice is clipped to the list size.
							final int to = Math.min(p + passNumImages, settings.getSelectedPhotos().size());
							compositeTasks.add(
									Task.create(threadPool, () -> {
										// Each slice runs its previews inside a single data source
										// transaction.
										previews.getPreviewSource().execute(DataSource.IsolationLevel.Default, (tx) -> {
											for (int q = from; q < to; q++)
											{
												if (mainThread.isInterrupted() || pareAbortAll.get())
												{
													return std.Result.none();
												}
												previews.addOrUpdatePreviewOf(tx, book.getDSPool(), settings.getSelectedPhotos().get(q));

												// The lock keeps each count and its progress report
												// in order; for example, 25 of 200 done reports
												// 0.125 of the 0..0.7 interval.
												synchronized (completedCount)
												{
													futureProgressNotifier.notifyProgress(completedCount.incrementAndGet() * 1f / settings.getSelectedPhotos().size());
												}
											}
											return std.Result.none();
										});

										return std.Result.none();
									})

							);
						}

						// An already completed task keeps the list given to withAll non-empty even
						// when there are no photos.
						compositeTasks.add(Task.create(std.Result.none()));
						try
						{
							// Waits for every task; only an Interrupted error becomes an
							// exception, and other task errors do not stop generation.
							Task<std.None> all = Task.withAll(Exec.inBackground(), ts -> std.Result.none(), compositeTasks.toArray(new Task[compositeTasks.size()]));
							final std.Result<?, AsyncErr> r = all.await();
							if (r.hasErr())
							{
								if (r.getErr().getType() == AsyncErr.AsyncErrType.Interrupted)
								{
									throw new InterruptedException();
								}
							}
						}
						catch (Throwable t)
						{
							// stop all preview tasks which are still running
							pareAbortAll.set(true);
							// Sets the abort flag and interrupts every task before rethrowing.
							for (Task<std.None> task : compositeTasks)
							{
								task.interrupt();
							}
							throw t;
						}
						finally
						{
							threadPool.shutdown();
						}

						offset = step;
					}
					List<WizardImageItem> wizardItems;

					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

					Log.d(Autogenerator.class, "Generating wizard items");

					// The interval offset..0.7 is 0..0.7 in preview mode and empty in full mode.
					final ProgressCallback<Float> wizardItemsProgress = ComposedProgress.interval(this, offset, 0.7f);
					wizardItemsProgress.notifyProgress(0f);

					long t0=PerfCtr.startMeasure();
					try
					{
						// Uses the trimmed photo list and fills metaMap with per-photo entries for
						// the layout step.
						wizardItems=bk.getWizardItems(settings.getIdArticle(), settings.getTitle(), settings.getNumTotalPages(), rawDesignStyle,
								uiController.getGlobalVFSPool(),
								settings.getSelectedPhotos(), settings.getNumTotalPages(), settings.getMaxPhotosPerPage(), wizardItemsProgress, metaMap);
					}
					finally 
					{
						// The time is recorded under "pc_items" even when item creation throws.
						PerfCtr.stopMeasure("pc_items",t0);	
					}
					

					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

					// Photos that got no wizard item; for example, 80 selected and 77 items give
					// 3.
					final int missingItems = settings.getSelectedPhotos().size() - wizardItems.size();
					if (full && missingItems > 0)
					{

						Log.d(Autogenerator.class, "User choice for " + missingItems + " missing items");
						final RefBoolean generateBook = new RefBoolean(false);
						// The generator holds the lock while posting the dialog, and wait()
						// releases it. Because both buttons must take the same lock, neither can
						// notify before the wait has begun.
						synchronized (generateBook)
						{
							uiController.post(() -> {
								// The format string receives the count of missing photos.
								String msg = uiController.getContext().getString(R.string.book_x_images_failed);
								msg = String.format(msg, missingItems);
								Dlg.buildMessage(uiController.getContext())
										.setMessage(TextRes.from(msg))
										.addButtonOk(dialog -> {
											synchronized (generateBook)
											{
												generateBook.set(true);
												generateBook.notify();
												dialog.dismiss();
											}
										})
										.addButtonCancel(dialog -> {
											synchronized (generateBook)
											{
												generateBook.set(false);
												generateBook.notify();
												dialog.dismiss();
											}
										})
										.setCancelable(false)
										.create()
										.show();
							});
							// The dialog is not cancelable, so only the OK or Cancel button ends
							// this wait.
							generateBook.wait();
						}

						// Choosing Cancel makes the future yield null instead of a book.
						if (!generateBook.get())
						{
							Log.d(Autogenerator.class, "Aborting due to user choice");
							return null;
						}
					}

					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

					// If no photos remain, full mode tells the user on the main thread, and both
					// modes yield null.
					if (settings.getSelectedPhotos().size() < 1)
					{
						if (full)
						{
							main.run(() -> Dlg.buildMessage(uiController.getContext()).setMessage(R.string.check_empty_project).create().show());
						}
						return null;
					}

					Log.d(Autogenerator.class, "Layouting book");

					// Layout takes the final 0.7..1 of progress.
					final ProgressCallback<Float> bookGeneratorProgress = ComposedProgress.interval(this, 0.7f, 1.f);
					
					// The photo lists are copied into new ArrayLists, so the params do not share
					// the settings' lists; a null cover list stays null.
					final CWProjectBook.AutoGeneratorParams params = new CWProjectBook.AutoGeneratorParams()
							.setTitle(settings.getTitle())
							.setName(settings.getName())
							.setCategory(settings.getMetaGroup())
							.setIdArticle(settings.getIdArticle())
							.setMaxPhotosPerPage(settings.getMaxPhotosPerPage())
							.setPageClaim(settings.getNumTotalPages())
							.setSinglePages(settings.getNumTotalPages())
							.setUsersPhotos(new ArrayList<>(settings.getSelectedPhotos()))
							.setPotentialCoverPhotos((settings.getCoverPhotos() != null) ? new ArrayList<>(settings.getCoverPhotos()) : null)
							.setMetaMap(metaMap)
							.setWizardImageItems(wizardItems)
							.setProgress(bookGeneratorProgress)
							.setDesignStyle(rawDesignStyle);

					// Lays out the whole book from the params on this thread.
					bk.autoGenerateProduct(params);
					

					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

					Log.d(Autogenerator.class, "Generated book");
				}
				catch (Throwable e)
				{
					// Any failure, including interruption, removes the partly built book and sets
					// this thread's interrupt flag before the error is rethrown to the future.
					final String name = e.toString();
					Log.e(Autogenerator.class, "Caught " + name);

					if (bk!=null)
					{
						uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(bk.getId());
					}

					Thread.currentThread().interrupt();
					
					e.printStackTrace();
					throw e;
				}

				return bk;
			}
		});
	}
	
	/**
	 * Download error handler that tells the user about resources the server reported as missing.
	 */
	public static class ErrorCallback implements UtilDownload.ErrorCallback
	{
		Context context;
		public ErrorCallback(Context context)
		{
			this.context=context;
		}
		@Override
		public void onError(String type, String id, Throwable throwable)
		{
			Throwable old=null;
			Throwable cur=throwable;
			// Walks the cause chain; the old guard stops when a throwable is its own cause.
			// Example: a wrapper without "404" whose cause mentions 404 leads to "Missing <type>
			// <id>".
			while (cur!=null && cur!=old)
			{
				if (cur.getMessage() != null && cur.getMessage().contains("404"))
				{
					// Posted to the main looper, so the dialog is shown on the UI thread whatever
					// thread reports the error.
					new Handler(Looper.getMainLooper()).post(()-> Dlg.showMessage(context,String.format("Missing %s %s",type,id)));
					// At most one message is shown per reported error.
					break;
				}
				old=cur;
				cur=cur.getCause();
			}
		}
	}
}
