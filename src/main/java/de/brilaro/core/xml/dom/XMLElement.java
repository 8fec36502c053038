package de.brilaro.core.xml.dom;

import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an xml element and enables an easy object oriented access to the {@link org.w3c.dom.Element}
 * interface.
 */
public class XMLElement implements Iterable<XMLElement>
{
	/**
	 * Wrapped DOM element; every accessor reads or writes it directly, so changes show up in other
	 * wrappers of the same node.
	 */
	private Element element;
	private WrappedList elems;

	public XMLElement(Element element)
	{
		this.element = element;

	}

	public List<XMLElement> getChildElements()
	{
		// The list is cached and refreshed on each call, so it reflects the current children.
		if (elems == null)
		{
			elems = new WrappedList();
		}
		else
		{
			elems.refresh();
		}

		return elems;
	}

	public XMLElement createChildElement(String name)
	{
		// Creates the child in this element's document and appends it last, after any existing
		// children.
		Element elem = element.getOwnerDocument().createElement(name);
		element.appendChild(elem);
		return new XMLElement(elem);
	}


	public XMLComment createComment(String content)
	{
		// The comment node is appended after all current children, in document order.
		XMLComment e = new XMLComment(element.getOwnerDocument().createComment(content));
		element.appendChild(e.getDelegate());
		return e;
	}


	@Override
	public Iterator<XMLElement> iterator()
	{
		return getChildElements().iterator();
	}

	public void setAttribute(String key, String value)
	{
		// A null key is rejected, while a null value means the attribute is removed rather than
		// set.
		if (key == null)
		{
			throw new IllegalArgumentException();
		}
		if (value == null)
		{
			element.removeAttribute(key);
		}
		else
		{
			element.setAttribute(key, value);
		}

	}

	public void setAttribute(String key, boolean value)
	{
		element.setAttribute(key, Boolean.toString(value));
	}

	public void setAttribute(String key, int value)
	{
		element.setAttribute(key, Integer.toString(value));
	}

	public void setAttribute(String key, long value)
	{
		element.setAttribute(key, Long.toString(value));
	}

	public void setAttribute(String key, double value)
	{
		element.setAttribute(key, Double.toString(value));
	}


	public String getValue()
	{
		return element.getTextContent();
	}


	public void setValue(String value)
	{
		element.setTextContent(value);
	}

	public String getTextContent()
	{
		return element.getTextContent();
	}

	public String getCharacterData()
	{
		// Returns the text of the first CDATA section only; further sections are ignored, and null
		// means none exists.
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				CharacterData ch = (CharacterData) nl.item(i);
				return ch.getTextContent();
			}
		}

		return null;
	}

	public void removeCharacterData()
	{
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				CharacterData ch = (CharacterData) nl.item(i);
				element.removeChild(ch);
				// the node list is live, the next node moved to index i
				i--;
			}
		}

	}


	public void setCharacterData(String value)
	{

		// Existing CDATA sections are removed first so the element holds exactly one afterwards.
		removeCharacterData();

		CDATASection section = element.getOwnerDocument().createCDATASection(value);
		element.appendChild(section);

	}


	public String getName()
	{
		return element.getNodeName();
	}

	@Override
	public String toString()
	{
		return "<" + getName() + ">";
	}

	public String getAttribute(String name)
	{
		// Looking up the attribute node tells a missing attribute (null) apart from an empty one.
		Attr attr = element.getAttributeNode(name);
		if (attr != null)
		{
			return attr.getNodeValue();
		}
		else
		{
			return null;
		}
	}

	public int getAttributeAsInt(String name)
			throws FormatException
	{
		try
		{
			// A missing attribute passes null to parseInt, which throws NumberFormatException and
			// so becomes a FormatException.
			return Integer.parseInt(getAttribute(name));
		}
		catch (NumberFormatException e)
		{

			throw new FormatException(e);
		}
	}

	public int getAttributeAsInt(String name, int defaultValue)
	{
		try
		{
			// A missing or non-numeric attribute yields the default value instead of an exception.
			return Integer.parseInt(getAttribute(name));
		}
		catch (NumberFormatException e)
		{

			return defaultValue;
		}
	}

	public long getAttributeAsLong(String name)
			throws FormatException
	{
		try
		{
			return Long.parseLong(getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			throw new FormatException(e);
		}
	}

	public boolean getAttributeAsBoolean(String name)
	{
		// Only the text "true", ignoring case, gives true; a missing attribute gives false.
		return Boolean.parseBoolean(getAttribute(name));
	}

	public XMLElement getChildElement(String name)
	{
		NodeList nlist = element.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++)
		{
			// Only the first child element with an exactly matching name is returned; text and
			// comment nodes are skipped.
			if (nlist.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals(nlist.item(i).getNodeName()))
			{
				return new XMLElement((Element) nlist.item(i));
			}
		}

		return null;
	}

	public List<XMLElement> getChildElements(String name)
	{
		NodeList nlist = element.getChildNodes();
		// The capacity counts all child nodes, so it is an upper bound on the matches.
		List<XMLElement> list = new ArrayList<XMLElement>(nlist.getLength());


		for (int i = 0; i < nlist.getLength(); i++)
		{
			if (nlist.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals(nlist.item(i).getNodeName()))
			{
				list.add(new XMLElement((Element) nlist.item(i)));
			}
		}

		return list;
	}

	/**
	 * Searches the DOM graph step by step (path based) and returns null or the last child. Name and hierarchy has to fit. The path
	 * must be slash ('/') separated. Leading slashes (absolute path) is NOT evaluated.
	 *
	 * @param path the path
	 * @return null or the last matching child
	 */
	public XMLElement getChildElementByPath(String path)
	{
		// Each segment descends one level to the first child of that name, so "a/b" finds the
		// first b under the first a, not any matching b.
		String[] items = UtilText.split(path, '/');
		XMLElement result = this;
		final int length = items.length;
		for (int i = 0; i < length; i++)
		{
			result = result.getChildElement(items[i]);
			if (result == null)
			{
				return null;
			}
		}
		return result;
	}

	public XMLElement getParentElement()
	{
		if (element.getParentNode() == null)
		{
			return null;
		}
		else
		{
			// A document node parent gives null, so the root element reports no parent element.
			if (element.getParentNode().getNodeType() == Node.ELEMENT_NODE)
			{
				return new XMLElement((Element) element.getParentNode());
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Deletes this element from its parent (=the dom tree). It returns false, if this element does not belong to a
	 * document.
	 *
	 * @return true if removed, false otherwise
	 */
	public boolean delete()
	{
		// The owner document is checked, but a node that was created and never attached has a null
		// parent here and would throw.
		if (element.getOwnerDocument() == null)
		{
			return false;
		}
		else
		{
			element.getParentNode().removeChild(element);
			return true;
		}
	}

	/**
	 * Evaluates the given xpath statement and may return one or more XMLElements. If no element is selected, the returning list is empty.
	 *
	 * @param xpath the xpath statement
	 * @return the list of XMLElements, may be empty, but never null
	 * @throws IllegalArgumentException if the xpath statement is invalid
	 */
	public List<XMLElement> match(String xpath)
			throws IllegalArgumentException
	{
		// A new XPath object is created on every call; the expression is evaluated relative to
		// this element.
		XPath xp = XPathFactory.newInstance().newXPath();
		NodeList nodes = null;
		try
		{
			nodes = (NodeList) xp.evaluate(xpath, element, XPathConstants.NODESET);
			List<XMLElement> result = new ArrayList<XMLElement>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++)
			{
				// Attribute and text nodes selected by the expression are dropped, so the result
				// holds elements only.
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					result.add(new XMLElement((Element) nodes.item(i)));
				}
			}
			return result;
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException(e);
		}

	}

	public boolean hasChildElement(String name)
	{
		return getChildElement(name) != null;
	}

	public Element getDelegate()
	{
		return element;
	}

	/**
	 * Executes the visitor on each element (pre order).
	 *
	 * @param visitor the visitor, stops the traversal by returning false
	 */
	public void eachElement(XMLDocument.ElementVisitor visitor)
	{
		eachElement(this, visitor);
	}

	/**
	 * Recursive pre-order walk; a false from the visitor is passed up so the whole traversal stops
	 * at once.
	 */
	boolean eachElement(XMLElement element, XMLDocument.ElementVisitor visitor)
	{
		// Uses the child list of each element as it stands when that element is reached.
		for (XMLElement el : element.getChildElements())
		{
			if (!visitor.onVisit(el))
			{
				return false;
			}

			if (!eachElement(el, visitor))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Read-only snapshot of the child elements; only iteration is supported.
	 */
	private class WrappedList implements List<XMLElement>
	{
		private List<Element> children;

		public WrappedList()
		{
			refresh();

		}

		private void refresh()
		{
			// Takes a snapshot of the element children only; the live node list is not kept.
			NodeList nlist = element.getChildNodes();
			ArrayList<Element> list = new ArrayList<Element>(nlist.getLength());
			for (int i = 0; i < nlist.getLength(); i++)
			{
				if (nlist.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					list.add((Element) nlist.item(i));
				}

			}

			children = list;
		}

		@Override
		public Iterator<XMLElement> iterator()
		{
			return new Iterator<XMLElement>()
			{
				private int idx;

				@Override
				public boolean hasNext()
				{
					return idx < children.size();
				}

				@Override
				public XMLElement next()
				{
					// A fresh wrapper is created on each call, so two iterations never yield the
					// same XMLElement instances.
					XMLElement elem = new XMLElement(children.get(idx));
					idx++;
					return elem;
				}

				@Override
				public void remove()
				{
				}
			};
		}

		@Override
		public void add(int location, XMLElement object)
		{
		}

		@Override
		public boolean add(XMLElement object)
		{
			return false;
		}

		@Override
		public boolean addAll(int location, Collection<? extends XMLElement> collection)
		{
			return false;
		}

		@Override
		public boolean addAll(Collection<? extends XMLElement> collection)
		{
			return false;
		}

		@Override
		public void clear()
		{
		}

		@Override
		public boolean contains(Object object)
		{
			return false;
		}

		@Override
		public boolean containsAll(Collection<?> collection)
		{
			return false;
		}

		@Override
		public XMLElement get(int location)
		{
			return null;
		}

		@Override
		public int indexOf(Object object)
		{
			return 0;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public int lastIndexOf(Object object)
		{
			return 0;
		}

		@Override
		public ListIterator<XMLElement> listIterator()
		{
			return null;
		}

		@Override
		public ListIterator<XMLElement> listIterator(int location)
		{
			return null;
		}

		@Override
		public XMLElement remove(int location)
		{
			return null;
		}

		@Override
		public boolean remove(Object object)
		{
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection)
		{
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> collection)
		{
			return false;
		}

		@Override
		public XMLElement set(int location, XMLElement object)
		{
			return null;
		}

		@Override
		public int size()
		{
			// Only iteration works; size, get and the other list methods return fixed values that
			// do not reflect the children.
			return 0;
		}

		@Override
		public List<XMLElement> subList(int start, int end)
		{
			return null;
		}

		@Override
		public Object[] toArray()
		{
			return null;
		}

		@Override
		public <T> T[] toArray(T[] array)
		{
			return null;
		}
	}


}
