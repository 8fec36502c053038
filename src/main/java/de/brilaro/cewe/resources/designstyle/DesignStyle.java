/*
 * Holds one design style read by the reflection serializer: ids, name, description, fonts,
 * background, layout variants, layouts, clipart, passepartouts and a border. Most accessors hand
 * fields back as stored. The derived ones resolve layout variants from either the layoutvariants
 * element or the variants inside layouts, collect clipart design element ids, and pick fixed
 * layouts by running page-set and page filters against a project. Several of these accessors are
 * synchronized on the style; getClipartDesignElementIds also locks the Clipart while iterating it.
 */
package de.brilaro.cewe.resources.designstyle;

import com.brilaro.wdg.Color;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * DesignStyle
 */
@Root(name = "DesignStyle")
public class DesignStyle implements Serializable
{

	@Attribute
	private int						designElementId;

	@Attribute
	private String					designElementType;

	@Element
	private InnerElementString		name;

	@Element
	private InnerElementInt			id;

	@Element
	private InnerElementString		description;

	@Element
	private DesignStyleFonts		fonts;

	@Element
	private DesignStyleBackground	background;

	@Element(name = "layoutvariants")
	private LayoutVariants			layoutvariants;

	@Element(name = "layouts")
	private Layouts					layouts;

	@Element(name = "clipart")
	private Clipart					clipart;

	/**
	 * Created up front, so a style built in code has an empty passepartout object, while clipart,
	 * border and layouts start as null.
	 */
	@Element(name = "passepartout")
	private Passepartout			passepartouts	= new Passepartout();

	@Element(name = "border")
	private Border					border;

	public String getDesignElementType()
	{
		return designElementType;
	}

	public void setDesignElementType(String designElementType)
	{
		this.designElementType = designElementType;
	}

	public int getDesignElementId()
	{
		return designElementId;
	}

	public void setDesignElementId(int designElementId)
	{
		this.designElementId = designElementId;
	}

	public InnerElementString getName()
	{
		return name;
	}

	public void setName(InnerElementString name)
	{
		this.name = name;
	}

	public InnerElementInt getId()
	{
		return id;
	}

	public void setId(InnerElementInt id)
	{
		this.id = id;
	}

	public InnerElementString getDescription()
	{
		return description;
	}

	public void setDescription(InnerElementString description)
	{
		this.description = description;
	}

	public DesignStyleFonts getFonts()
	{
		return fonts;
	}

	public void setFonts(DesignStyleFonts fonts)
	{
		this.fonts = fonts;
	}

	public DesignStyleBackground getBackground()
	{
		return background;
	}

	public void setBackground(DesignStyleBackground background)
	{
		this.background = background;
	}

	public List<InnerElementString> getLayoutVariants()
	{
		return getLayoutvariants();
	}

	public synchronized void setLayoutVariants(List<InnerElementString> layoutVariants)
	{
		if (this.layoutvariants == null)
		{
			// The wrapper is created on first use, so a list can be stored even when the style was
			// read without a layoutvariants element.
			this.layoutvariants = new LayoutVariants();
		}
		this.layoutvariants.setLayoutvariants(layoutVariants);

	}

	public synchronized List<InnerElementString> getLayoutvariants()
	{
		// A non-empty layoutvariants list takes precedence and is returned as the live list, so
		// changes to it change the style.
		if (this.layoutvariants != null && layoutvariants.getLayoutvariants().size() > 0)
			return layoutvariants.getLayoutvariants();

		// fall back to the variants declared inside the layouts element
		if (this.layouts != null && this.layouts.getVariants() != null
				&& this.layouts.getVariants().getVariants() != null
				&& this.layouts.getVariants().getVariants().size() > 0)
		{
			return this.layouts.getVariants().getVariants();
		}

		// This fresh empty list is returned when neither source has entries; adding to it does not
		// change the style.
		return new ArrayList<InnerElementString>();
	}

	public void setLayoutvariants(List<InnerElementString> layoutvariants)
	{
		// Delegates so that both spellings share the synchronized lazy creation of the wrapper.
		setLayoutVariants(layoutvariants);
	}

	public Clipart getClipart()
	{
		return clipart;
	}

	public Passepartout getPassepartouts()
	{
		return passepartouts;
	}

	public synchronized void setClipart(Clipart clipart)
	{
		this.clipart = clipart;
	}

	public synchronized void setPassepartouts(Passepartout clipart)
	{
		this.passepartouts = clipart;
	}

	public synchronized boolean hasClipart()
	{
		// True only when clipart exists and has at least one item; an empty item list counts as
		// none.
		if (clipart != null && clipart.getItems() != null && clipart.getItems().size() > 0)
		{
			return true;
		}

		return false;
	}
	public synchronized boolean hasPassepartouts()
	{
		if (passepartouts != null && passepartouts.getItems() != null && passepartouts.getItems().size() > 0)
		{
			return true;
		}

		return false;
	}


	@NotNull
	public synchronized String[] getClipartDesignElementIds()
	{
		// Collects each item's design element id in item order. A null is kept for an item that
		// has neither attribute spelling, and a style without clipart yields an empty array.
		ArrayList<String> ids = new ArrayList<String>(8);
		if (clipart != null)
		{
			// Also locks the Clipart object, so code that synchronizes on it is held off during
			// the loop.
			synchronized (clipart)
			{
				if (clipart.getItems() != null)
				{
					for (Clipart.Item item : clipart.getItems())
					{
						ids.add(item.getDesignElementId());
					}
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	public Layouts getLayouts()
	{
		return layouts;
	}


	public synchronized String[] getLayoutSubcategories()
	{
		ArrayList<String> ids = new ArrayList<String>(8);

		// The precedence is the reverse of getLayoutvariants: variants inside layouts come first,
		// and layoutvariants is used only when that list is absent or empty. For example, layouts
		// variants [a] with layoutvariants [b] gives {"a"} here but [b] from getLayoutvariants.
		if (layouts != null && layouts.getVariants() != null && layouts.getVariants().getVariants()!=null && layouts.getVariants().getVariants().size()!=0)
		{
			for (InnerElementString layout : layouts.getVariants().getVariants())
			{
				ids.add(layout.getValue());
			}
		}
		else
		{
			if(layoutvariants != null && layoutvariants.getLayoutvariants() != null){
				for (InnerElementString layout : layoutvariants.getLayoutvariants())
				{
					ids.add(layout.getValue());
				}

			}

		}

		return ids.toArray(new String[ids.size()]);
	}

	public synchronized String[] getFixedLayoutsFor(CWResources res, ProjectDocument doc, GroupId grpId,
			Alignment alignment) throws EntityNotFoundException
	{
		ArrayList<String> ids = new ArrayList<String>(8);

		// Walks page sets in order, skipping any set whose filter rejects the request. The first
		// set that passes, or that has no filter, alone supplies the result. For example, with S1
		// failing, S2 passing with page P1 (layout "x") and page P2 (filter fails), and S3 after
		// them, the result is {"x"} and S3 is never examined.
		if (layouts != null)
		{
			if(layouts.getPages() != null){
				for (Layouts.Pages.PageSet pageSet : layouts.getPages().getPageSets())
				{
					// An EntityNotFoundException from any filter leaves the method without a
					// result.
					if(pageSet.getFilter() != null && !pageSet.getFilter().filterMatches(res, doc, grpId, alignment))
					{
						continue;
					}
					// A matching set with no pages still ends the search, giving an empty array.
					if(pageSet.getPages() != null){
						for (Layouts.Pages.PageSet.Page page : pageSet.getPages())
						{

							// Pages inside the chosen set are filtered the same way, and pages
							// without a layout name are dropped.
							if(page.getFilter() != null && !page.getFilter().filterMatches(res, doc, grpId, alignment))
							{
								continue;
							}

							if(page.getLayout() != null){
								ids.add(page.getLayout());
							}
						}
					}
					// only the first matching page set is used
					break;
				}
			}
		}

		return ids.toArray(new String[ids.size()]);
	}


	public Border getBorder()
	{
		return border;
	}

	public static enum Alignment
	{
		LEFT, CENTER, RIGHT;
	}


	/**
	 * Reuses the whole clipart mapping (items, frequency, rotation) under a passepartouts root.
	 */
	@Root(name = "passepartouts")
	public static class Passepartout extends Clipart {

	}

	@Root(name = "border")
	public static class Border
	{
		@Attribute
		String	color;

		@Attribute
		String	applySpotColor;

		@Attribute
		String	enabled;

		@Attribute
		Float	width;

		@Attribute
		Float	offset;

		public float offset()
		{

			// Null and zero both give 0; any other stored value is unboxed.
			if (offset == null || offset == 0)
			{
				return 0;
			}
			else
			{
				return offset;
			}
		}

		public boolean enabled()
		{
			String value = enabled;

			// Only the exact strings "1" and "true" count. "TRUE", "yes" or a missing attribute
			// give false.
			return (value != null && (value.equals("1") || value.equals("true")));
		}

		public boolean applySpotColor()
		{
			String value = applySpotColor;

			return (value != null && (value.equals("1") || value.equals("true")));
		}

		public int color()

		{
			String c = color;
			// A missing colour gives 0; otherwise the text goes to Color.parseColor, which decides
			// the result.
			if (c == null)
				return 0;

			return Color.parseColor(c);
		}

		public float width()
		{
			// A missing width reads as 0.
			return width == null ? 0 : width.floatValue();
		}

	}
}
