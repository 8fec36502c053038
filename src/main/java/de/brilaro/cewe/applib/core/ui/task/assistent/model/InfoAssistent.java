/*
 * Mutable state of a product assistant, filled by the assistant screens through setters and
 * written to and read from XML through the attribute annotations. Callers see the photo selections
 * as Id lists, but the XML holds them as string lists. beforeMarshal must therefore run before
 * writing, and unmarshalComplete after reading, to keep both forms in step. The copy constructor
 * lets a screen branch off its own instance without sharing the photo lists. The finish listener
 * is carried over by that copy but carries no XML annotation.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;
import std.datasource.abstractions.dao.Id;

/**
 * What the product assistants (photobook, calendar, ...) collect step by step before the project
 * is created: the article, title, style, photos and page count. Screens pass it on (also through
 * a saved bundle, as XML), so every value is a plain field.
 */
@Root(name = "infoAssistent")
public class InfoAssistent implements MarshalledObject, UnmarshalledObject {

	/**
	 * Called when the assistant is done (e.g. to leave a flow started elsewhere).
	 */
	public interface ListenerOnFinishedAssistant {
		void onFinish(Context context);
	}

	@Attribute
	private int idArticle;
	@Attribute
	private ArticleCategory category;
	@Attribute
	private ArticleCategory metaGroup;
	@Attribute
	private ArticlePaper paper;
	@Attribute
	private ArticleCover cover;
	@Attribute
	private String title;
	@Attribute
	private String name;
	@Attribute
	private String style;
	@Attribute
	private String customDefaultStyle;
	@Attribute
	private int numTotalPages;
	@Attribute
	private int maxPhotosPerPage;
	/**
	 * Starts at 1 instead of the float default of 0 in every new instance; the copy constructor
	 * then overwrites it with the source's value.
	 */
	@Attribute
	private float defaultPhotosPerPage = 1;
	@Attribute
	private CalendariumSettings.Month startMonth;
	@Attribute
	private int startYear;
	/**
	 * Starts empty, and unmarshalComplete turns a missing id list back into an empty one, so it is
	 * not null after construction or reading; setSelectedPhotos can still store null.
	 */
	private List<Id> selectedPhotos = new ArrayList<>();
	/**
	 * Unlike selectedPhotos, this starts null and stays null after reading when coverPhotoIds was
	 * not filled, so callers must check it.
	 */
	private List<Id> coverPhotos;
	/**
	 * The photos' ids in the XML, as their JSON form (an Id has no XML mapping of its own).
	 */
	@TextList(entry = "photo")
	private List<String> selectedPhotoIds;
	/**
	 * Same string form for the cover photos; a null here becomes a null coverPhotos when reading.
	 */
	@TextList(entry = "coverPhoto")
	private List<String> coverPhotoIds;

	/**
	 * transient keeps it out of Java serialization. The copy constructor passes on the very same
	 * listener object.
	 */
	private transient ListenerOnFinishedAssistant listenerOnFinishedAssistant;

	public InfoAssistent() {
	}

	/**
	 * Snapshots the current Id lists into their string form. Photo changes made after this call
	 * reach the string lists only when it runs again. A null list stays null.
	 */
	@Override
	public void beforeMarshal() {
		selectedPhotoIds = toStrings(selectedPhotos);
		coverPhotoIds = toStrings(coverPhotos);
	}

	@Override
	public void unmarshalComplete() {
		List<Id> selected = toIds(selectedPhotoIds);
		selectedPhotos = selected == null ? new ArrayList<>() : selected;
		coverPhotos = toIds(coverPhotoIds);
	}

	/**
	 * One Id.toString per id, keeping order and size; null in gives null out.
	 */
	private static List<String> toStrings(List<Id> ids) {
		if (ids == null) {
			return null;
		}
		List<String> l = new ArrayList<>(ids.size());
		for (Id id : ids) {
			l.add(id.toString());
		}
		return l;
	}

	/**
	 * Parses each string with Id.parse and skips entries whose asNullable result is null. The
	 * result can be shorter than the input; e.g. three strings with one unreadable give two ids.
	 * Null in gives null out.
	 */
	private static List<Id> toIds(List<String> strings) {
		if (strings == null) {
			return null;
		}
		List<Id> l = new ArrayList<>(strings.size());
		for (String s : strings) {
			Id id = Id.parse(s).asNullable();
			if (id != null) {
				l.add(id);
			}
		}
		return l;
	}

	/**
	 * Starts an assistant for a known article; every other value keeps its default.
	 */
	public InfoAssistent(int idArticle) {
		this.idArticle = idArticle;
	}

	/**
	 * Starts an assistant from a category and its meta group, leaving the article id at 0.
	 */
	public InfoAssistent(ArticleCategory category, ArticleCategory metaGroup) {
		this.category = category;
		this.metaGroup = metaGroup;
	}

	/**
	 * Field-by-field copy. The photo lists go into new lists, so adding or removing photos on the
	 * copy leaves the source unchanged, but the Id objects are shared. The XML string lists are
	 * not copied; beforeMarshal rebuilds them from the photo lists.
	 */
	public InfoAssistent(InfoAssistent copy) {
		idArticle = copy.idArticle;
		category = copy.category;
		metaGroup = copy.metaGroup;
		paper = copy.paper;
		cover = copy.cover;
		title = copy.title;
		name = copy.name;
		style = copy.style;
		customDefaultStyle = copy.customDefaultStyle;
		numTotalPages = copy.numTotalPages;
		maxPhotosPerPage = copy.maxPhotosPerPage;
		defaultPhotosPerPage = copy.defaultPhotosPerPage;
		startMonth = copy.startMonth;
		startYear = copy.startYear;
		selectedPhotos = copy.selectedPhotos == null ? null : new ArrayList<>(copy.selectedPhotos);
		coverPhotos = copy.coverPhotos == null ? null : new ArrayList<>(copy.coverPhotos);
		listenerOnFinishedAssistant = copy.listenerOnFinishedAssistant;
	}

	public int getIdArticle() {
		return idArticle;
	}

	public void setIdArticle(int idArticle) {
		this.idArticle = idArticle;
	}

	public ArticleCategory getCategory() {
		return category;
	}

	public ArticleCategory getMetaGroup() {
		return metaGroup;
	}

	public ArticlePaper getPaper() {
		return paper;
	}

	public void setPaper(ArticlePaper paper) {
		this.paper = paper;
	}

	public ArticleCover getCover() {
		return cover;
	}

	public void setCover(ArticleCover cover) {
		this.cover = cover;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getCustomDefaultStyle() {
		return customDefaultStyle;
	}

	public void setCustomDefaultStyle(String customDefaultStyle) {
		this.customDefaultStyle = customDefaultStyle;
	}

	public int getNumTotalPages() {
		return numTotalPages;
	}

	public void setNumTotalPages(int numTotalPages) {
		this.numTotalPages = numTotalPages;
	}

	public int getMaxPhotosPerPage() {
		return maxPhotosPerPage;
	}

	public void setMaxPhotosPerPage(int maxPhotosPerPage) {
		this.maxPhotosPerPage = maxPhotosPerPage;
	}

	public float getDefaultPhotosPerPage() {
		return defaultPhotosPerPage;
	}

	public void setDefaultPhotosPerPage(float defaultPhotosPerPage) {
		this.defaultPhotosPerPage = defaultPhotosPerPage;
	}

	public CalendariumSettings.Month getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(CalendariumSettings.Month startMonth) {
		this.startMonth = startMonth;
	}

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	/**
	 * Returns the list itself, not a copy; changes made through it are what beforeMarshal writes.
	 */
	public List<Id> getSelectedPhotos() {
		return selectedPhotos;
	}

	public void setSelectedPhotos(List<Id> selectedPhotos) {
		this.selectedPhotos = selectedPhotos;
	}

	public List<Id> getCoverPhotos() {
		return coverPhotos;
	}

	public void setCoverPhotos(List<Id> coverPhotos) {
		this.coverPhotos = coverPhotos;
	}

	public ListenerOnFinishedAssistant getListenerOnFinishedAssistant() {
		return listenerOnFinishedAssistant;
	}

	public void setListenerOnFinishedAssistant(ListenerOnFinishedAssistant listener) {
		this.listenerOnFinishedAssistant = listener;
	}
}
