/*
 * Display and order model for one project item in the shopping cart. It holds the item's identity,
 * title, preview bitmap, quantity and its limits, price and shipping strings, shipping group,
 * project type, the Order it belongs to, an article-to-count map and a summary DTO. Callers fill
 * it through setters. The copy constructor makes a second instance that shares the same referenced
 * objects. isQuantityAllowed is worked out from the type, while quantityShouldBeShown is a
 * separate flag set from outside.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Bitmap;

import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.Order;

import java.util.Map;

import std.datasource.DTO;

/**
 * Model Class for project Items.
 */

public class ModelProject {

	private String projectId;
	private String title;
	private Bitmap preview;

	private String description;
	public static final boolean DEACTIVATE_DESCRIPTION = false;

	/**
	 * Defaults are quantity 0, minimum 1 and maximum 999. No setter checks quantity against these
	 * bounds, so a caller that needs them kept must clamp the value itself.
	 */
	private int quantity, minimumQuantity = 1, maximumQuantity = 999;
	private String totalPrice;
	private Money totalPriceMoney;

	/**
	 * Defaults to true. It is not tied to isQuantityAllowed, so a postcard still reports true here
	 * unless it is set otherwise.
	 */
	private boolean quantityShouldBeShown = true;

	/**
	 * the total shipping cost of the shopping cart item
	 */
	private String totalShippingCost;

	/**
	 * the shipping group the shopping cart item is bundled in
	 */
	private String shippingGroup;

	//photoworldProjectType
	private PhotoworldProjectType type;

	//sub model for the order information
	private Order cartOrder;
	/**
	 * Integer keys and values, stored by reference and only replaced through the setter.
	 */
	private Map<Integer,Integer> articleQuantityMap;

	private DTO projectSummary;

	public ModelProject() {
	}

	/**
	 * Shallow copy of every instance field. The preview bitmap, the order, the summary DTO and the
	 * article map are shared with the source, so changing one of them through the copy also
	 * changes it for the original.
	 */
	public ModelProject(ModelProject p) {
		projectId = p.projectId;

		title = p.title;
		preview = p.preview;

		quantity = p.quantity;

		quantityShouldBeShown = p.quantityShouldBeShown;

		type = p.type;

		totalPrice = p.totalPrice;
		totalPriceMoney = p.totalPriceMoney;
		totalShippingCost = p.totalShippingCost;

		cartOrder = p.cartOrder;

		shippingGroup = p.shippingGroup;

		maximumQuantity = p.maximumQuantity;
		minimumQuantity = p.minimumQuantity;

		projectSummary = p.projectSummary;
		description = p.description;

		articleQuantityMap = p.articleQuantityMap;
	}


	public String getProjectId() {
		return projectId;
	}

	public String getTitle() {
		return title;
	}

	public Bitmap getPreview() {
		return preview;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * A null type allows quantity, POSTCARD is the one type that forbids it, and every other type
	 * falls through to true.
	 */
	public boolean isQuantityAllowed() {
		if (type == null) return true;
		switch (type) {
			case POSTCARD:
				return false;
		}
		return true;
	}

	public PhotoworldProjectType getType() {
		return type;
	}

	public Order getCartOrder() {
		return cartOrder;
	}

	public String getDescription() {
		return description;
	}


	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setType(PhotoworldProjectType type) {
		this.type = type;
	}

	public void setCartOrder(Order cartOrder) {
		this.cartOrder = cartOrder;
	}

	public int getMaximumQuantity() {
		return maximumQuantity;
	}

	public void setMaximumQuantity(int maximumQuantity) {
		this.maximumQuantity = maximumQuantity;
	}

	public int getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public DTO getProjectSummary() {
		return projectSummary;
	}

	public void setProjectSummary(DTO projectSummary) {
		this.projectSummary = projectSummary;
	}

	public String getShippingGroup() {
		return shippingGroup;
	}

	public void setShippingGroup(String shippingGroup) {
		this.shippingGroup = shippingGroup;
	}

	public String getTotalShippingCost() {
		return totalShippingCost;
	}

	public void setTotalShippingCost(String totalShippingCost) {
		this.totalShippingCost = totalShippingCost;
	}

	public Money getTotalPriceMoney() {
		return totalPriceMoney;
	}

	public void setTotalPriceMoney(Money totalPriceMoney) {
		this.totalPriceMoney = totalPriceMoney;
	}

	public void setArticleQuantityMap(Map<Integer,Integer> articleQuantityMap) {
		this.articleQuantityMap = articleQuantityMap;
	}

	public Map<Integer,Integer> getArticleQuantityMap() {
		return this.articleQuantityMap;
	}

	/**
	 * Returns the stored flag only; the project type plays no part in it.
	 */
	public boolean quantityShouldBeShown() {
		return quantityShouldBeShown;
	}

	public void setQuantityShouldBeShown(boolean quantityShouldBeShown) {
		this.quantityShouldBeShown = quantityShouldBeShown;
	}
}
