/*
 * Holds one article line of an order: the order it belongs to, its project type, the article id
 * and the quantity, set once in the constructor and read through getters.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.shoppingcart.Order;

public class OrderPart {
	private final Order order;
	private final int articleId;
	private final int quantity;
	private ProjectType projectType;

	/**
	 * Only classes in this package can create parts. Project type comes before article id and
	 * quantity, and no argument is checked, so a null order or type is kept as given.
	 */
	OrderPart(Order order, ProjectType projectType, int articleId, int quantity) {
		this.order = order;
		this.articleId = articleId;
		this.quantity = quantity;
		this.projectType = projectType;
	}

	public Order getOrder() {
		return order;
	}

	public int getArticleId() {
		return articleId;
	}

	public int getQuantity() {
		return quantity;
	}

	public ProjectType getProjectType() {
		return projectType;
	}

	@Override
	public String toString() {
		return "OrderPart{" + "order=" + order + ", articleId=" + articleId + ", quantity=" + quantity + ", projectType=" + projectType + '}';
	}
}
