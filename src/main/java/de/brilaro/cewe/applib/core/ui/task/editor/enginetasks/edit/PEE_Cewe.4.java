package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RefListenableFuture;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidBitmap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Optional;
import std.Panic;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {

	public static final AddonCategory[] ADDONS_VIDEO_STORAGE = new AddonCategory[] {AddonCategory.VideoStorage1Year, AddonCategory.VideoStorage3Years,
			AddonCategory.VideoStorage5Years, AddonCategory.VideoStorage10Years, AddonCategory.VideoStorage30Years};

	protected final UIController mController;
	protected final AreaHelper mAreaHelper;
	protected final ImageController mImageController;

	private ListenerOnFile mListenerOnImage;
	private ListenerOnVideo mListenerOnVideo;
	private Area mObjSelected;
	protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
	private int mSizeOfNewAreaImage;
	private int mSizeOfNewAreaText;
	private VideoCreatorQueue<?> mVideoCreatorQueue;

	/**
	 * Restores the position captured before the safe-rect move and applies the new width, then
	 * runs the safe-rect correction again, so the wider area ends up back inside. Locks are taken
	 * document, then group, then area; keep that order everywhere to avoid deadlock with code that
	 * locks the document first.
	 */
	private void setCorrectAreaWidth(final Area area, final float areaLeftBefore, final float areaTopBefore, final float widthAfterImageLoad) {

		synchronized (area.getParentDocument()) {
			synchronized (area.getParentGroup()) {
				synchronized (area) {
					area.setLeft(areaLeftBefore);
					area.setTop(areaTopBefore);
					area.setWidth(widthAfterImageLoad);
				}
				moveAreaIntoSafeRectIfNeeded(area);
			}
		}
	}

	/**
	 * New image areas get a side length in document units derived from the pixel setting divided
	 * by the view scale, never smaller than 360. Example: 720 px at a scale of 4 gives 180, so 360
	 * is used.
	 */
	private float getSizeOfNewArea() {
		return Math.max((float) mSizeOfNewAreaImage / mViewMatrixS, 360);
	}

	/**
	 * Same rule as for image areas, based on the text size setting.
	 */
	private float getSizeOfNewAreaText() {
		return Math.max((float) mSizeOfNewAreaText / mViewMatrixS, 360);
	}

	private Area createAreaImage(final Id uri, final Vec2f position, final boolean wantCenter, final RefListenableFuture futureSetImage, final boolean removeLoadingFlagAtEnd) {
		return createAreaImage(uri, position, wantCenter, futureSetImage, removeLoadingFlagAtEnd, null);
	}

	/**
	 * Creates an image area at the given position and loads its content on a background task.
	 * Returns null when the document rejects the new area. When overrideSizeMM is given it fixes
	 * the size, and the width is not corrected to the image aspect.
	 */
	private Area createAreaImage(final Id uri, final Vec2f position, final boolean wantCenter, final RefListenableFuture futureSetImage,
	                             final boolean removeLoadingFlagAtEnd, final Vec2f overrideSizeMM) {

		try {
			final Area area = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Image);

			final float sizeMM = getSizeOfNewArea();
			final Vec2f sizeMM2 = overrideSizeMM == null ? new Vec2f(sizeMM, sizeMM) : overrideSizeMM;

			// set the left top corner of the new area, depending where the user clicked
			if (wantCenter) {
				area.setLeft(position.getX() - sizeMM2.getX() / 2f);
				area.setTop(position.getY() - sizeMM2.getY() / 2f);
			} else {
				area.setLeft(position.getX());
				area.setTop(position.getY());
			}
			area.setWidth(sizeMM2.getX());
			area.setHeight(sizeMM2.getY());
			// these values may change when the area is moved into the safe rect
			// we will reset it later
			final float areaLeftBefore = area.getLeft();
			final float areaTopBefore = area.getTop();

			moveAreaIntoSafeRectIfNeeded(area);

			area.setRotation(-getProjectRotation());

			final AreaImage img = area.getAbstraction(AreaImage.class);

			if (mListenerOnImage != null) {
				mListenerOnImage.onFileAdd(uri);
			}

			// The LOADING flag stays set until the background task ends, and is removed then only
			// if removeLoadingFlagAtEnd is true. Callers passing false must clear the flag
			// themselves.
			area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);
			img.setImage(uri);
			final ListenableFuture<Void> future = GCD.submit("setting effect", new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The height is kept, and the width is recomputed from the image aspect ratio.
					// Example: height 360 with a 4000x3000 image gives width 480.
					final float imageHeight = area.getHeight();

					// lock the document first, then the area
					synchronized (getData()) {
						synchronized (area) {
							setAreaPropertiesForNewArea(area);

							mImagePreviewsCallbacks.queueUpdate(getVFSPool(), uri);
							if (overrideSizeMM == null) {
								try {
									final Dimension size = mImageController.getRotImageSize(uri);
									// A null size leaves the square placeholder width in place.
									// Errors here are only logged, so the image still gets its
									// matrix reset and its issue flags cleared.
									if (size != null) {
										final float realImageWidth = imageHeight * ((float) size.getWidth() / (float) size.getHeight());
										setCorrectAreaWidth(area, areaLeftBefore, areaTopBefore, realImageWidth);
									}
								} catch (Throwable t) {
									Log.e(getClass(), t);
								}
							}
							resetMatrixIntrinsic(img);

							mAreaHelper.clearAllIssueFlags(area);
						}
					}
					return null;
				}
			});
			future.addCallback(new PostFutureCallback<Void>() {
				@Override
				protected void onFailed(Throwable t) {
					Log.e(getClass(), t);

					// On failure the area stays in the document, marked with a missing-resource
					// issue.
					AreaHelper.setIssueResMissing(img, t);
					if (removeLoadingFlagAtEnd) {
						area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
					}
					dispatchOnRedraw();
				}

				@Override
				protected void onCompleted(Void aVoid) {
					if (removeLoadingFlagAtEnd) {
						area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
					}
					dispatchOnRedraw();
				}
			});
			// Hands the load future to the caller, so a video fill can wait for the image setup
			// before touching the area.
			if (futureSetImage != null) {
				futureSetImage.set(future);
			}
			return area;
		} catch (ProjectDocument.ValidationException e) {
			LoggerFactory.getLogger(getClass()).error("failed to createAreaImage", e);
			return null;
		}
	}

	/**
	 * Creates a new area at pos (when existingArea is null) or reuses existingArea, then decodes
	 * one video frame in the background. Two callbacks follow: one for the video info (length
	 * checks, video properties) and one for the decoded frame (preview image, width). Returns the
	 * area right away, or null when area creation fails.
	 */
	private Area createOrFillAreaVideo(Vec2f pos, final IProjectEditEngine.OnSetContentListener listener,
	                                   final Area existingArea, final IProjectEditEngine.VirtualDataObjectWithType dataItem, final boolean needCret) {

		Area area = existingArea;
		boolean createArea;
		PropertiesVideo properties = null;
		final ProjectDocument data;
		try {
			data = getData();

			final RefListenableFuture setImageFuture = new RefListenableFuture();

			if (area == null) // existingArea == null => create new area, because there is no existing area, but we want to add an video
			{
				createArea = true;
				// Created with a null image and removeLoadingFlagAtEnd false, so LOADING stays
				// until the frame callbacks clear it.
				area = createAreaImage(null, pos, true, setImageFuture, false);
			} else // existingArea != null => fill existing area with a new video and remove old one
			{
				createArea = false;
				properties = getVideoFromQR(area);
			}

			area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);

			final CWResourcesFactory cewe = ((CWMResources) mController.getCEWE().getModule(CWMResources.class)).getFactory();
			// Only one frame is requested, at the fraction the data item asks to show.
			final VideoCreatorQueue.VideoFrameIndex index = VideoCreatorQueue.VideoFrameIndex.fromFraction(dataItem.getFrameToShow());
			final List<VideoCreatorQueue.VideoFrameIndex> requests = new ArrayList<>();
			requests.add(index);

			final RefObject<PropertiesVideo> mClonedProperties = new RefObject<>();

			final PropertiesVideo finalProperties = properties;
			final Area finalArea = area;
			final Procedure<Result> procedure = (Procedure<Result>) result -> {
				try {
					// Waits for the new area's image setup to finish, so its results cannot
					// overwrite the video changes.
					if (setImageFuture.get() != null) {
						setImageFuture.get().get();
					}

					if (!result.hasErr()) {
						final VideoInfo videoInfo = (VideoInfo) result.get();
						// Videos longer than 5 minutes, and the stamp user area, still get video
						// properties, but with no storage addon, and the user gets a hint dialog.
						// The "5" in the message must match this limit.
						if (videoInfo.getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue() > 5.0) {
							final PropertiesVideo clonedProperties = getPropertiesVideo(cewe, data, finalProperties, dataItem, finalArea, true);
							mClonedProperties.set(clonedProperties);
							UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), clonedProperties, null);
							mController.post(() -> {
								final String msg = mController.getResources().getString(R.string.assetloader_error_video_length_exceeded, "5");
								DialogBuilderFactory.showMessageDialog(mController.getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(msg));
							});

						} else if (finalArea.getId().equals(UID.STAMP_USERAREA)) {
							final PropertiesVideo clonedProperties = getPropertiesVideo(cewe, data, finalProperties, dataItem, finalArea, true);
							mClonedProperties.set(clonedProperties);
							UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), clonedProperties, null);

							mController.post(() -> {
								final String msg = mController.getResources().getString(R.string.video_not_available_on_stamp);
								DialogBuilderFactory.showMessageDialog(mController.getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(msg));
							});
						} else {
							final PropertiesVideo clonedProperties = getPropertiesVideo(cewe, data, finalProperties, dataItem, finalArea, false);
							mClonedProperties.set(clonedProperties);
						}


					} else {
						mController.post(() -> Dlg.buildMessage(mController.getContext()).setTitle(R.string.say_error)
						                                                                  .setMessage(String.format(mController.getResources().getString(R.string.error_player),
								                                                                  mController.getResources().getString(R.string.error_decoding_image)))
						                                                                  .addButtonOk(dialog -> dialog.dismiss())
						                                                                  .create()
						                                                                  .show());
					}
				} catch (Exception | Panic e) {
					// Any failure in the info callback reports empty content to the listener.
					LoggerFactory.getLogger(getClass()).warn("todo: fixme i was used wrong: ", e);
					if (listener != null) {
						listener.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
					}
				}
			};


			final boolean createNew = createArea;
			final Area finalArea1 = area;

			final Procedure<Result> procedure1 = (Procedure<Result>) result ->
					result.match((Function<Result, VideoCreatorQueue.VideoFrame>) videoCreator ->
							{
								final RunnableOnce afterMetaUpdate = new RunnableOnce() {
									@Override
									protected void once() {
										if (listener != null) {
											final Optional<Id> uri = finalArea1.getAbstraction(AreaImage.class).getImageId();
											listener.onSetContent(uri, HistoryAction.SET_CONTENT);
											finalArea1.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
										}
									}
								};
								Log.d(getClass(), "### onResultCallback, is VideoInfo null: " +
										(videoCreator.getInfo() == null));

								boolean isMetaNeeded = false;
								// With needCret and a video listener, the listener is called only
								// through onVideoAreaAdd when the video is within limits.
								// Otherwise runnableOnce is set to null, so the content callback
								// is not passed to setImageToArea on the fallback path.
								RunnableOnce runnableOnce = afterMetaUpdate;
								if (needCret && mListenerOnVideo != null) {
									if (videoCreator.getInfo().getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue()
											<= 5.0 && !finalArea1.getId().equals(UID.STAMP_USERAREA)) {
										isMetaNeeded = true;
									} else {
										runnableOnce = null;
									}
								}

								// store the decoded frame as jpeg preview
								Path bgedit = Path.create("videopreviews", UUID.randomUUID().toString() + ".jpg");
								try {
									Result res = DS.write(getProject().getData(), bgedit, it -> {
										final AndroidBitmap buffer = (AndroidBitmap) videoCreator.getBuffer();
										buffer.getDelegate().compress(Bitmap.CompressFormat.JPEG, 100, it);
										return Result.none();
									});
									if (res.hasErr()) {
										throw new Exception(((DSErr) res.getErr()).asException());
									}
									// get the id of the stored preview
									Id blobId = (Id) ((DTO) DS.get(getProject().getData(), bgedit).get()).get(DTId.class).get();
									// Only newly created areas take the frame's aspect ratio;
									// existing areas keep the size the user gave them.
									if (createNew) { // set new width of the area if it was created, so aspect matches the original image

										final float realImageWidth = finalArea1.getHeight() * ((float) videoCreator.getBuffer().getWidth() / (float) videoCreator.getBuffer().getHeight());
										setCorrectAreaWidth(finalArea1, finalArea1.getLeft(), finalArea1.getTop(), realImageWidth);
									}
									setImageToArea(finalArea1, null,
											finalArea1.getAbstraction(AreaImage.class), blobId);
									if (mClonedProperties.get() != null) {
										mClonedProperties.get().setPreviewURI(blobId);
									}
								} catch (Exception e) {
									if (createNew) { // set new width of the area if it was created, so aspect matches the original image

										final float realImageWidth = finalArea1.getHeight() * ((float) videoCreator.getBuffer().getWidth() / (float) videoCreator.getBuffer().getHeight());
										setCorrectAreaWidth(finalArea1, finalArea1.getLeft(), finalArea1.getTop(), realImageWidth);
									}
									// if the preview can't be stored, the video item itself is used as image
									setImageToArea(finalArea1, runnableOnce, finalArea1.getAbstraction(AreaImage.class), dataItem.getId());
									if (mClonedProperties.get() != null) {
										mClonedProperties.get().setPreviewURI(dataItem.getId());
									}
									e.printStackTrace();
								}


								Log.d(getClass(), "### onResultCallback, is PropertiesVideo null: " +
										(mClonedProperties.get() == null));

								// Relies on the info callback having set the properties before
								// this point; a null here throws.
								if (isMetaNeeded) {
									final PropertiesVideo props = mClonedProperties.get();
									if (props == null) {
										throw new NullPointerException("video can't be null here!");
									}
									final RunnableOnce run = runnableOnce;
									mController.post(() -> mListenerOnVideo.onVideoAreaAdd(finalArea1.getAbstraction(AreaImage.class), props, run));
								}


								return Result.noValue();
							}
							, (Function<Result, DecErr>) err -> {
								LoggerFactory.getLogger(getClass()).warn("failed to decode videoframe: {}", err);
								// Calls setCorrectAreaWidth with the current bounds, so the area
								// is only clamped back into the safe rect.
								if (createNew) { // restore the area bounds if it was created
									setCorrectAreaWidth(finalArea1, finalArea1.getLeft(), finalArea1.getTop(), finalArea1.getWidth());
								}

								finalArea1.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
								dispatchOnRedraw();
								return Result.noValue();
							});

			// Not cancelable, so the frame callbacks always run once started; the progress display
			// shows only after a 100 ms delay.
			mController.getFutureManager().prepare(GCD.submit("load video", () -> {

				DTO dto = (DTO) DS.get(mController.getGlobalVFSPool(), dataItem.getId()).get();
				DataSourcePool dsPool = DataSourcePool.merge(getProject().getDSPool());
				dsPool.setCache(VFS.getCache());
				DS.provideLocalFile(dsPool, (Id) dto.get(DTId.class).get());
				mVideoCreatorQueue.getFrames(dsPool, dto, requests, Scale.none(), procedure, procedure1);
				return Result.none();
			}))
					.setCancelable(false)
					.setProgressDelay(100)
					.attach();

			// Runs right away, before the video has loaded; the frame callbacks later redraw the
			// area.
			dispatchOnDirtyObjectsAll();

			return area;
		} catch (ProjectDocument.ValidationException e) {
			LoggerFactory.getLogger(getClass()).error("failed to createAreaImage", e);
			if (listener != null) {
				listener.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
			}
			return null;
		}

	}

	/**
	 * Swaps the video storage addons between two areas' groups. Each video's storage is cleared in
	 * its own group, then set in the other group with the addon id read from the other video's QR
	 * area. The variable names are crossed: existingVideo belongs to newVideoArea and newVideo to
	 * existingArea.
	 */
	private void reInitializeQRCodeInNewArea(final Area existingArea, final Area newVideoArea) {

		final PropertiesVideo existingVideo = getVideoFromQR(newVideoArea);
		final PropertiesVideo newVideo = getVideoFromQR(existingArea);

		final ProjectDocument data = getData();
		final Group existingGroup = data.getGroup(existingArea.getParentGroup().getId());
		final Group newVideoGroup = data.getGroup(newVideoArea.getParentGroup().getId());

		final CWResourcesFactory cewe = ((CWMResources) mController.getCEWE().getModule(CWMResources.class)).getFactory();

		final String newQRAddonId = existingVideo != null ? getVideoAddonIdFromArea(existingGroup.collectAreasByMarker(Markers.Namespace.AREA_SET_META,
				existingVideo.getAreaSetMeta())) : null;
		final String newVideoAddonId = newVideo != null ? getVideoAddonIdFromArea(newVideoGroup.collectAreasByMarker(Markers.Namespace.AREA_SET_META,
				newVideo.getAreaSetMeta())) : null;

		try {
			if (newVideo != null) {
				UtilArea.setVideoStorage(cewe, newVideoGroup, newVideo, null);
				UtilArea.setVideoStorageWithId(cewe, existingGroup, newVideo, newVideoAddonId);
			}

			if (existingVideo != null) {
				UtilArea.setVideoStorage(cewe, existingGroup, existingVideo, null);
				UtilArea.setVideoStorageWithId(cewe, newVideoGroup, existingVideo, newQRAddonId);
			}
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Nullable
	private String getVideoAddonIdFromArea(final List<Area> videoQrAreas) {
		String addonId = null;

		Area qrArea = null;
		for (Area area : videoQrAreas) {
			final AreaSubType areaSubType = area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
			if (areaSubType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
				qrArea = area;
			}
		}

		if (qrArea != null) {
			final Set<String> addonIds = qrArea.getMarkers().get(Markers.Namespace.ADDONS);
			addonId = addonIds.iterator().next();
		}
		return addonId;
	}

	@NonNull
	private PropertiesVideo getPropertiesVideo(CWResourcesFactory cewe, ProjectDocument data, final PropertiesVideo existingProperties, final IProjectEditEngine.VirtualDataObjectWithType dataItem,
	                                           final Area vArea, final boolean warning) throws EntityNotFoundException {

		PropertiesVideo clonedProperties = null;
		boolean needCreate = true;

		AddonCategory category = null;
		try {
			category = null;
			final Set<AddonCategory> categories = cewe.getArticleProvider().getAddonCategories(data.getArticleIdAsInt(), ADDONS_VIDEO_STORAGE);
			if (categories.contains(AddonCategory.VideoStorage1Year)) {
				category = AddonCategory.VideoStorage1Year;
			} else if (categories.contains(AddonCategory.VideoStorage3Years)) {
				category = AddonCategory.VideoStorage3Years;
			} else {
				final Iterator<AddonCategory> it = categories.iterator();
				if (it.hasNext()) {
					category = it.next();
				}
			}
		} catch (EntityNotFoundException e) {
			category = null;
		}
		if (existingProperties != null) // existing properties => the area gets a new video, the old one is removed
		{
			if (mListenerOnImage != null) {
				// onFileRemove is called once for each area sharing the tag, always with the same
				// video id.
				for (Area a : vArea.getParentGroup().collectAreasByMarker(Markers.Namespace.AREA_SET_META, existingProperties.getAreaSetMeta())) {
					mListenerOnImage.onFileRemove(existingProperties.getVideoURI());
				}
			}
			if (dataItem.getId().equals(existingProperties.getVideoURI())) { //same video: reuse props
				clonedProperties = existingProperties;
				needCreate = false;
			} else { //new video: drop the old props
				UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), existingProperties, null);
				clonedProperties = null;
			}

			// The old tag is removed before the new one is added, so the area holds at most one
			// video tag from this path.
			vArea.getMarkers().get(Markers.Namespace.AREA_SET_META).remove(existingProperties.getAreaSetMeta());
		}
		if (needCreate) {
			clonedProperties = data.createProperties(PropertiesVideo.class);
			clonedProperties.setAreaSetMeta("qr_" + data.nextUUID());
		}

		clonedProperties.setVideoURI(dataItem.getId());

		vArea.getMarkers().get(Markers.Namespace.AREA_SET_META).put(clonedProperties.getAreaSetMeta());

		if (vArea.getId().equals(UID.STAMP_USERAREA)) {
			category = null;
		}
		UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), clonedProperties, category);

		if (mListenerOnImage != null && !warning) {
			mListenerOnImage.onFileAdd(dataItem.getId());
			if (category != null) {
				mListenerOnImage.onFileAdd(dataItem.getId());
			}
		}
		return clonedProperties;
	}

	/**
	 * Returns the first tag on the area that matches some video properties in the document, or
	 * null.
	 */
	private String getVideoMetaTag(final Area vArea) {
		final Set<String> areaSetMetas = vArea.getMarkers().get(Markers.Namespace.AREA_SET_META);

		for (String areaSetMeta : areaSetMetas) {
			for (PropertiesVideo videoProps : vArea.getParentDocument().getProperties(PropertiesVideo.class)) {
				if (videoProps.getAreaSetMeta().equals(areaSetMeta)) {
					return areaSetMeta;
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as getVideoMetaTag, but returns the matching properties.
	 */
	private PropertiesVideo getVideoFromQR(final Area vArea) {
		final Set<String> areaSetMetas = vArea.getMarkers().get(Markers.Namespace.AREA_SET_META);

		for (String areaSetMeta : areaSetMetas) {
			for (PropertiesVideo videoProps : vArea.getParentDocument().getProperties(PropertiesVideo.class)) {
				if (videoProps.getAreaSetMeta().equals(areaSetMeta)) {
					return videoProps;
				}
			}
		}
		return null;
	}

	@Override
	public RectF getBoundsWnd() {
		return getBoundsWnd(mObjSelected);
	}

	public interface ListenerOnFile {

		void onFileAdd(Id file);

		void onFileRemove(Id file);
	}
}
