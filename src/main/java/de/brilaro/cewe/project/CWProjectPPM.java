/*
 * Base for projects whose model is a ProjectDocument saved as XML in "project.ppm". It turns a
 * loaded project into a template-derived copy by clearing editor state, letting a TemplateWorker
 * clear images and fill ${key} placeholders in HTML areas, and then saving under a new name. It
 * gathers the data-source ids of images and videos, and it exports a project into another Project
 * inside one transaction: each referenced resource goes through transferVDO, the returned ids are
 * written back into the model, and the model is saved there. Checks run through ProjectCheck, with
 * issues filtered by isIssueIgnored; subclasses can override that method and the
 * setSpecificationInImportAsTemplate hook.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.ProjectCheck;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSTransactionCreateTag;

public abstract class CWProjectPPM<Type extends ProjectDocument> extends CWProject<Type> {

	/**
	 * File name under which saveModel stores the XML model.
	 */
	static public final String PROJECT_NAME = "project.ppm";

	@Override
	protected Result<None, DSErr> saveModel(Optional<Type> model, DataSourceTransaction t) {
		return saveXMLModel(model, t, PROJECT_NAME);
	}

	/**
	 * Without a loaded model, returns none and saves nothing. Otherwise it clears editor settings,
	 * calls the subclass hook, applies the template, and then saves with SafeKind.Auto, writing
	 * the new project name inside the same save.
	 */
	public final Result<None, DSErr> applyTemplate(final TemplateWorker templateWorker, String newProjectName) {
		Optional<Type> optModel = getModel();
		if (!optModel.isPresent()) {
			return Result.none();
		}
		final Type model = optModel.get();

		// Resets the active group and the file-picker state, so the derived project starts without
		// the source project's editor position.
		model.getEditorSettings().setActiveGroup(null);
		model.getEditorSettings().setFilePickerDirectory(null);
		model.getEditorSettings().setFilePickerSourceId(null);
		model.getEditorSettings().setFilePickerFirstVisibleFile(null);

		setSpecificationInImportAsTemplate(this);

		applyTemplate(this, templateWorker);

		return save(SafeKind.Auto, t -> {
			return Scrapers.writeProjectName(t, newProjectName);
		});
	}

	/**
	 * Applies the template to image and html areas, but not to decorations or group names.
	 */
	private void applyTemplate(final CWProject<Type> project, final TemplateWorker<Type> templateWorker) {

		// Only image and HTML areas are touched; areas with neither abstraction are left as they
		// are.
		for (final Group group : project.getModel().get().getGroups()) {
			for (final Area area : group.getSortedAreas()) {
				if (area.hasAbstraction(AreaImage.class)) {
					final AreaImage areaImage = area.getAbstraction(AreaImage.class);
					if (templateWorker.clearImage(project, areaImage)) {
						areaImage.setImage(null);
					}
				} else if (area.hasAbstraction(AreaHtml.class)) {
					final HtmlTextEditorPPM htmlTextEditor = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
					String text = htmlTextEditor.getText();
					// Example: the text "Hi ${name}" with getValue returning "Ann" becomes "Hi
					// Ann". A key whose value is null stays in the text as the literal ${key}.
					final List<String> placeholders = UtilText.getNamedPlaceholders(text);
					if (placeholders.size() > 0) {
						for (final String key : placeholders) {
							final String value = templateWorker.getValue(project, key);
							if (value == null) {
								continue;
							}

							final String convertedValue = value;

							// Pattern.quote and Matcher.quoteReplacement make the key and the
							// value literal. Without them, a value such as "$5" would be read as a
							// group reference and fail or misplace text.
							text = text.replaceAll(Pattern.quote("${" + key + "}"), Matcher.quoteReplacement(convertedValue));
						}
						// The text is rewritten and invalidated whenever at least one placeholder
						// was found, even if every value was null and nothing changed.
						htmlTextEditor.updateText(text);
						htmlTextEditor.invalidate();
					}
				}
			}
		}
	}

	@Override
	public boolean gatherDataSourceIds(@NotNull Collection<String> imageIds, @Nullable Function<Id, Id> translator) {
		if (!getModel().isPresent()) {
			return false;
		}
		for (final Group nextGroup : getModel().get().getGroups()) {
			for (final Area nextArea : nextGroup.getSortedAreas()) {
				String imageId = null;
				if (nextArea.hasAbstraction(AreaImage.class)) {
					final AreaImage areaImage = nextArea.getAbstraction(AreaImage.class);
					Id id = areaImage.getImage();
					if (id != null) {
						if (translator != null) {
							id = translator.apply(id);
						}
						if (id != null) {
							imageId = id.getDataSourceId();
						}
					}
				}
				if (imageId != null) {
					if (!imageIds.contains(imageId)) {
						imageIds.add(imageId);
					}
				}
			}
		}

		for (PropertiesVideo v : getModel().get().getProperties(PropertiesVideo.class)) {
			Id id = v.getVideoURI();
			if (id != null) {
				if (translator != null) {
					id = translator.apply(id);
				}
				if (id != null && !imageIds.contains(id.getDataSourceId())) {
					imageIds.add(id.getDataSourceId());
				}
			}
		}

		return true;
	}

	@Override
	public Result<None, DSErr> exportProjectDocument(final Project result, final Progress<Float> progress, @Nullable Collection<String> indexIds) {
		final Project proj = getProject();
		Optional<Type> optModel = getModel();
		if (!optModel.isPresent()) {
			return Result.none();
		}
		final Type model = optModel.get();

		// pools to transfer the referenced data from and to
		final DataSourcePool inPool = DataSourcePool.create(getDSPool(), proj.getData());
		final DataSourcePool outPoolSingleProjectExport = DataSourcePool.create(result.getData());
		final DataSourcePool outPoolTempleteExport = getCWResources().getVFSPool();
		final Set<String> exportedAreaSets = new HashSet<>();

		Function<String, Id> mapper = createDefaultIdMapper();

		// All transfers, the model save and the tag are done in one transaction on result's data
		// at the best isolation level.
		return result.getData().execute(DataSource.IsolationLevel.Best, t -> {

			// c counts one step per area and per video property. Example: 3 areas and 1 video give
			// progress 0.25, 0.5, 0.75, 1.0.
			float c = model.getAreaCount() + model.getProperties(PropertiesVideo.class).size();
			float cc = 0f;

			for (final Group nextGroup : model.getGroups()) {
				for (final Area nextArea : nextGroup.getSortedAreas()) {
					// HTML and production-background areas have nothing to transfer here. Any
					// other unlisted type throws NotYetImplementedException, which aborts the
					// whole export.
					switch (nextArea.getType()) {
						case Image: {
							AreaImage areaImage = nextArea.getAbstraction(AreaImage.class);
							Id id = areaImage.getImage();
							id = transferVDO(id, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
							areaImage.setImage(id);
							break;
						}
						case Drawing: {
							AreaDrawing areaDrawing = nextArea.getAbstraction(AreaDrawing.class);
							Id id = areaDrawing.getDrawing();
							id = transferVDO(id, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
							areaDrawing.setDrawing(id);
							break;
						}
						case Html:
						case HtmlWithAddress:
						case ProductionBackground:
							break;
						case SVG: {
							AreaSVG areaSvg = nextArea.getAbstraction(AreaSVG.class);
							Id id = areaSvg.getSVG();
							id = transferVDO(id, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
							areaSvg.setSVG(id);
							break;
						}

						case SVGCalendarium: {
							final AreaSVGCalendarium svg = nextArea.getAbstraction(AreaSVGCalendarium.class);
							Id id = svg.getSVG();
							id = transferVDO(id, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
							svg.setSVG(id);
							break;
						}

						default:
							throw new NotYetImplementedException("fix me: " + nextArea.getType());
					}

					// Masks and overlays are transferred for every area type that carries a
					// decoration, independent of the switch above.
					if (nextArea.hasAbstraction(AreaDecoration.class)) {
						AreaDecoration areaDeco = nextArea.getAbstraction(AreaDecoration.class);

						Id maskId = areaDeco.getMask();
						Id overlayId = areaDeco.getOverlay();

						maskId = transferVDO(maskId, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
						overlayId = transferVDO(overlayId, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);

						areaDeco.setMask(maskId);
						areaDeco.setOverlay(overlayId);
					}

					// memorize the exported area set metas so we can also export it for videos.
					for (String areaSetId : nextArea.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
						exportedAreaSets.add(areaSetId);
					}
					// end of memorizing areaset metas

					if (progress != null) {
						// After each step, an interruption throws InterruptedRuntimeException out
						// of the transaction callback, so the save below is never reached.
						progress.publishProgress(++cc / c);
						if (progress.isInterrupted()) {
							throw new InterruptedRuntimeException();
						}
					}

				} // for area
			} // for group

			// export the referenced videos only if the attached area set is part of this export
			for (PropertiesVideo video : model.getProperties(PropertiesVideo.class)) {
				// A video is transferred only if its area set was seen on an exported area. Other
				// videos keep their URIs but still count toward progress.
				if (exportedAreaSets.contains(video.getAreaSetMeta())) {
					LoggerFactory.getLogger(getClass()).info("Exporting VideoProperties-Uri: " + video.getVideoURI());
					Id id = video.getVideoURI();
					id = transferVDO(id, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
					video.setVideoURI(id);

					Id previewId = video.getPreviewURI();
					previewId = transferVDO(previewId, inPool, outPoolSingleProjectExport, outPoolTempleteExport, t, indexIds, mapper);
					video.setPreviewURI(previewId);
					LoggerFactory.getLogger(getClass()).info("New VideoProperties-Uri: " + id);
				}

				if (progress != null) {
					progress.publishProgress(++cc / c);
					if (progress.isInterrupted()) {
						throw new InterruptedRuntimeException();
					}
				}
			} // export video

			// The save writes the model with the rewritten ids into the export transaction t, not
			// into this project's own data source.
			final Result<None, DSErr> saveResult = saveModel(getModel(), t);

			JSONObject info = new JSONObject();
			info.put("type", "export");
			info.put("time", System.currentTimeMillis());
			info.put("desc", new JSONObject());

			// The tag is set only if the transaction offers DSTransactionCreateTag, and it is
			// keyed by a random UUID. The save result is returned whether or not tagging happened.
			t.getAbstraction(DSTransactionCreateTag.class).ifOk(dsTransactionCreateTag -> dsTransactionCreateTag.setTag(UUID.randomUUID().toString(), info.toString()));

			return saveResult;
		});
	}

	/**
	 * Drops every issue for which isIssueIgnored returns true.
	 */
	protected List<Issue> getValidIssues(final List<Issue> list) {
		return Collections.filter(list, v -> !isIssueIgnored(v));
	}

	/**
	 * A null callback stays null. Otherwise both the full list and the delta are filtered before
	 * being forwarded, so listeners never see ignored issues.
	 */
	protected CollectorCallback<Issue> wrapCollectorCallback(@Nullable final CollectorCallback<Issue> collectorCallback) {
		if (collectorCallback == null) {
			return null;
		}

		return (all, delta) -> collectorCallback.onSupplied(getValidIssues(all), getValidIssues(delta));
	}

	@Override
	public List<Issue> check(@Nullable ProgressCallback<Float> progressCallback, @Nullable CollectorCallback<Issue> collectorCallback) throws InterruptedException {
		// Requires a loaded model, since getModel().get() is called without a presence check. The
		// final list is filtered the same way as the streamed ones.
		return getValidIssues(ProjectCheck.check(CheckContext.of(this), getModel().get(), progressCallback,
				wrapCollectorCallback(collectorCallback)));
	}

	/**
	 * By default no issue is ignored.
	 */
	protected boolean isIssueIgnored(final Issue issue) {
		return false;
	}

	@Override
	public List<Issue> repair(final List<Issue> issues) throws InterruptedException {
		return issues;
	}

	/**
	 * Called by applyTemplate after editor settings are cleared and before images and placeholders
	 * are processed.
	 */
	protected void setSpecificationInImportAsTemplate(CWProject<Type> project) {
		// hook for subclasses
	}
}
