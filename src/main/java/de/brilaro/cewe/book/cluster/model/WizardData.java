/*
 * Mutable, serializable state of one photobook wizard session: the chosen style, album, algorithm,
 * photo order and mode, the texts the user enters, display messages and the ids of the selected
 * photos. Fields are set one by one through the setters, and clear() resets most of them to their
 * start values before a new run. Photo ids survive a clear only when keepPhotoIds was set
 * beforehand, and clear() turns that flag off again. Messages, selectedAlgo, orderType and
 * stepConfirmed are not touched by clear().
 */
package de.brilaro.cewe.book.cluster.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WizardData implements Serializable {
	/**
	 * Known modus values; modus starts as, and clear() resets it to, the normal one, while
	 * setModus stores any string without checking it.
	 */
	public static final String WIZARD_MODUS_NORMAL = "normal";

	public static final String WIZARD_MODUS_PREMIUM_DEFAULT = "premiumDefault";

	public static final String WIZARD_MODUS_PREMIUM_NAMEBOOK = "premiumNameBook";
	public static final String WIZARD_MODUS_PREMIUM_COOKBOOK = "premiumCookBook";

	/**
	 * Returned by getNameBookMaxCharacters; nothing in this class checks names or titles against
	 * it.
	 */
	private static final int NAME_BOOK_MAX_CHARACTERS = 26;

	/**
	 * Read once by clear(): when true, that clear keeps photoIds, and clear() then sets it back to
	 * false, so it must be set again before each clear that should keep them.
	 */
	private boolean keepPhotoIds = false;

	private String imagePath = null;

	private String selectedStyleId;

	/**
	 * Default algorithm name and order type; clear() leaves both as they are.
	 */
	private String selectedAlgo = "platt";

	private OrderType orderType = OrderType.DATE;

	private String selectedAlbumId = "";

	private String noneStyleSelectionMessage;
	private String nonePhotosSelectionMessage;
	private String insufficientPhotosMessage;
	private String countOfPhotosOkMessage;

	private String desc = "";

	/**
	 * Starts as "0.00", but clear() sets it to an empty string instead.
	 */
	private String pricePreview = "0.00";

	private String title = "";
	/**
	 * Null until the first clear(), which sets both to empty strings.
	 */
	private String firstName;
	private String lastName;
	private float photoAverage;

    /** List of ids form selected photos to assign to the photobook */
	private ArrayList<String> photoIds = new ArrayList<String>();

	/**
	 * Neither this message nor stepConfirmed is reset by clear().
	 */
	private String deletePhotoMessage;

	private boolean stepConfirmed;

	private String modus = WIZARD_MODUS_NORMAL;

	/**
	 * These three ids stay null until set, and clear() sets them back to null.
	 */
	private Long premiumCategoryId = null;

	private Long createdPhotobookId;

	private Integer selectedGroupId = null;

	public enum OrderType {
		DATE, FILENAME;
	}

	public WizardData() {
	}

	/**
	 * The keepPhotoIds check must come before the flag is reset below, or the ids would never be
	 * kept.
	 */
	public void clear() {
		imagePath = null;
		selectedAlbumId = "";
		selectedStyleId = null;
		pricePreview = "";
		title = "";
		firstName = "";
		lastName = "";
		desc = "";
		photoAverage = 0;

		if (!keepPhotoIds) {
			// A new list replaces the old one, so a list taken earlier from getPhotoIds keeps its
			// contents.
			photoIds = new ArrayList<String>();
		}
		keepPhotoIds = false;
		createdPhotobookId = null;
		modus = WIZARD_MODUS_NORMAL;
		selectedGroupId = null;
		premiumCategoryId = null;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getSelectedStyleId() {
		return selectedStyleId;
	}

	public void setSelectedStyleId(String selectedStyleId) {
		this.selectedStyleId = selectedStyleId;
	}

	public String getSelectedAlgo() {
		return selectedAlgo;
	}

	public void setSelectedAlgo(String selectedAlgo) {
		this.selectedAlgo = selectedAlgo;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public String getNoneStyleSelectionMessage() {
		return noneStyleSelectionMessage;
	}

	public void setNoneStyleSelectionMessage(String msg) {
		this.noneStyleSelectionMessage = msg;
	}

	public String getNonePhotosSelectionMessage() {
		return nonePhotosSelectionMessage;
	}

	public void setNonePhotosSelectionMessage(String msg) {
		this.nonePhotosSelectionMessage = msg;
	}

	public String getInsufficientPhotosMessage() {
		return insufficientPhotosMessage;
	}

	public void setInsufficientPhotosMessage(String msg) {
		this.insufficientPhotosMessage = msg;
	}

	public String getCountOfPhotosOkMessage() {
		return countOfPhotosOkMessage;
	}

	public void setCountOfPhotosOkMessage(String msg) {
		this.countOfPhotosOkMessage = msg;
	}

	public String getSelectedAlbumId() {
		return selectedAlbumId;
	}

	public void setSelectedAlbumId(String selectedAlbumId) {
		this.selectedAlbumId = selectedAlbumId;
	}

	public String getDeletePhotoMessage() {
		return deletePhotoMessage;
	}

	public void setDeletePhotoMessage(String deletePhotoMessage) {
		this.deletePhotoMessage = deletePhotoMessage;
	}

	/**
	 * @return the id of a photobook that was created by this wizard
	 */
	public Long getCreatedPhotobookId() {
		return createdPhotobookId;
	}

	/**
	 * @param id
	 *            the id of a photobook that was created by this wizard
	 */
	public void setCreatedPhotobookId(Long id) {
		this.createdPhotobookId = id;
	}

	public void setPricePreview(String price) {
		pricePreview = price;
	}

	public String getPricePreview() {
		return pricePreview;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName( final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName( final String lastName) {
		this.lastName = lastName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc( final String desc) {
		this.desc = desc;
	}

	public int getNameBookMaxCharacters() {
		return NAME_BOOK_MAX_CHARACTERS;
	}

	public float getPhotoAverage() {
		return photoAverage;
	}

	public void setPhotoAverage(float photoAverage) {
		this.photoAverage = photoAverage;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public ArrayList<String> getPhotoIds() {
		return photoIds;
	}

	/**
	 * Stores the given list as it is, without copying it.
	 */
	public void setPhotoIds(ArrayList<String> ids) {
		this.photoIds = ids;
	}

	public boolean isStepConfirmed() {
		return stepConfirmed;
	}

	public void setStepConfirmed(boolean stepConfirmed) {
		this.stepConfirmed = stepConfirmed;
	}

	public String getModus() {
		return modus;
	}

	public void setModus(String modus) {
		this.modus = modus;
	}

	public Long getPremiumCategoryId() {
		return premiumCategoryId;
	}

	public void setPremiumCategoryId(Long id) {
		this.premiumCategoryId = id;
	}

	public Integer getSelectedGroupId() {
		return selectedGroupId;
	}

	public void setSelectedGroupId(Integer selectedGroupId) {
		this.selectedGroupId = selectedGroupId;
	}

	public void setKeepPhotoIds(boolean keepPhotoIds) {
		this.keepPhotoIds = keepPhotoIds;
	}
}
