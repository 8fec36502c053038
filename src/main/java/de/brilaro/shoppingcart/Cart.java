/*
 * Holds a list of orders and a TypedMap of extra properties and stores them as XML: a cart root
 * with an orders child, to which each order exports itself, and a properties child. load and
 * loadOrCreate remember the file they read, and commit writes back to it; carts built any other
 * way have no file. The orders list is always a CopyOnWriteArrayList, so it can be iterated while
 * it changes.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public final class Cart {
	/**
	 * Set only by load and loadOrCreate; the copy constructor does not carry it over.
	 */
	private File commitFile;
	/**
	 * A list of orders
	 */
	private List<Order> orders;

	/**
	 * A collection of informations which can be used by the consumer or the
	 * project processor.
	 */
	private TypedMap extraProperties;

	/**
	 * Passing null to both setters gives an empty list and an empty map.
	 */
	public Cart() {
		setOrders(null);
		setProperties(null);
	}

	public Cart(final Cart copy) {
		// A new list holding the same Order instances; the properties are copied by TypedMap.copy.
		orders = new CopyOnWriteArrayList<Order>(copy.orders);
		extraProperties = TypedMap.copy(copy.extraProperties);
	}

	/**
	 * Returns the list of orders.
	 * 
	 * @return
	 */
	public List<Order> getOrders() {
		return orders;
	}

	/**
	 * Sets the list of orders. If orders is null, the list will be empty.
	 * 
	 * @param orders
	 */
	public void setOrders(final List<Order> orders) {
		if (orders == null) {
			this.orders = new CopyOnWriteArrayList<Order>();
		} else {
			// The caller's list is copied, so later changes to it do not reach the cart.
			this.orders = new CopyOnWriteArrayList<Order>(orders);
		}
	}

	/**
	 * Sets the TypedMap. If the properties is not set, extraProperties will be
	 * empty.
	 * 
	 * @param properties
	 */
	public void setProperties(final TypedMap properties) {
		if (properties == null) {
			this.extraProperties = TypedMap.createEmpty();
		} else {
			// Stored as given, not copied, so changes to the passed map show through.
			this.extraProperties = properties;
		}

	}

	public TypedMap getProperties() {
		return extraProperties;
	}

	@Override
	public String toString() {
		return "Cart [orders=" + orders + ", extraProperties=" + extraProperties + "]";
	}

	/**
	 * The stream opened here is closed even when writing fails.
	 */
	public void save(final File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			save(out);
		} finally {
			out.close();
		}
	}

	public void save(final OutputStream out) throws IOException {
		XMLDocument document = XML.newDocument();
		XMLElement rootElement = document.createDocumentElement("cart");

		XMLElement orderElement = rootElement.createChildElement("orders");
		for (Order order : orders) {
			order.export(orderElement);
		}
		XMLElement propertiesElement = rootElement.createChildElement("properties");
		extraProperties.exportData(propertiesElement);
		XML.write(document, out);
	}

	/**
	 * Any failure while loading is logged and replaced by an empty cart bound to the same file, so
	 * the next commit writes over the unreadable content.
	 */
	public static Cart loadOrCreate(File commitFile) {
		try {
			if (!commitFile.exists()) {
				final Cart cart = new Cart();
				cart.commitFile = commitFile;
				return cart;
			} else {
				return load(commitFile);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(Cart.class).warn("cannot load cart " + commitFile, e);
			final Cart cart = new Cart();
			cart.commitFile = commitFile;
			return cart;
		}
	}

	public static Cart load(File commitFile) throws IOException, SAXException, ParserConfigurationException, FormatException {
		FileInputStream in = new FileInputStream(commitFile);
		try {
			Cart cart = new Cart();
			XMLDocument document = XML.load(commitFile);
			XMLElement ordersEl = document.getDocumentElement().getChildElement("orders");
			XMLElement propertiesEl = document.getDocumentElement().getChildElement("properties");

			// Each child element of orders becomes an Order through Order.create, in document
			// order.
			for (XMLElement e : ordersEl) {
				cart.orders.add(Order.create(e));
			}
			cart.extraProperties = TypedMap.importData(propertiesEl);
			cart.commitFile = commitFile;
			return cart;
		} finally {
			in.close();
		}

	}

	public void commit() throws IOException {
		// Only carts from load or loadOrCreate have a file; any other cart throws here.
		if (commitFile == null) {
			throw new RuntimeException("never loaded from file, cannot vomit");
		}
		save(commitFile);
	}

	/**
	 * Hashing and equality use orders and properties only; the commit file is ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((extraProperties == null) ? 0 : extraProperties.hashCode());
		result = prime * result + ((orders == null) ? 0 : orders.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Cart other = (Cart) obj;
		if (extraProperties == null) {
			if (other.extraProperties != null)
				return false;
		} else if (!extraProperties.equals(other.extraProperties))
			return false;
		if (orders == null) {
			if (other.orders != null)
				return false;
		} else if (!orders.equals(other.orders))
			return false;
		return true;
	}
}
