package de.brilaro.cewe.card;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@Root(name = "cwcard")
public class ProjectDocumentCard extends ProjectDocument 
{

	@ElementList(entry = "design")
	List<DesignEntry> designs;

    /**
     * This defines whether the cards are in a non default orientation. This flag is optional
     * and - in case it is not set - implies this flag is set to false.
     * Additional accessor functions are provided in this class to hide the optional state.
     */
    @Attribute(name = "nonDefaultOrientation")
    Boolean nonDefaultOrientation;
    
	
	public ProjectDocumentCard()
	{		
		designs = new ArrayList<DesignEntry>();
		// Null is read as false by isNonDefaultOrientation.
		nonDefaultOrientation = null; // this is equivalent to nonDefaultOrientation == false;
	}

	/**
	 * Copies the content of the given parameter into this object.
	 * 
	 * @param rhs	
	 *            The rhs to copy from.
	 */
	public synchronized void set(final ProjectDocumentCard rhs) 
	{
		// Both objects are locked, this one by the method and rhs here, so neither changes
		// mid-copy.
		synchronized (rhs) 
		{
			super.set(rhs);
			this.designs = new ArrayList<DesignEntry>(rhs.designs.size());
			for (int i = 0; i < rhs.designs.size(); ++i)
			{
				// Null entries in rhs become empty entries here, while createCopy keeps them as
				// null.
				this.designs.add((rhs.designs.get(i) == null) ? new DesignEntry() : new DesignEntry(rhs.designs.get(i)));
			}
			this.nonDefaultOrientation = (rhs.isNonDefaultOrientation()) ? Boolean.valueOf(true) : null;
		}
	}
	
	public synchronized String getDesign(int idx)
	{
		if ((idx < 0) || (idx >= this.designs.size())) {
			throw new IndexOutOfBoundsException("design-index out of range");
		}
		return this.designs.get(idx).designElementId;
	}
	
	public synchronized void setNumDesigns(int numDesigns)
	{
		if (this.designs.size() < numDesigns) {
			for (int i = this.designs.size(); i < numDesigns; ++i) {
				this.designs.add(new DesignEntry());
			}
		} else if (this.designs.size() > numDesigns) {
			// Entries are removed from the end backwards so each remove(i) hits the current last
			// element.
			for (int i = this.designs.size() - 1; i >= numDesigns; --i) {
				this.designs.remove(i);
			}
		}
		// else: nothing to do
	}
	
	public int getNumDesigns()
	{
		return this.designs.size();
	}
	
	public synchronized void setDesign(int idx, String designElementId)
	{
		if ((idx < 0) || (idx >= this.designs.size())) {
			throw new IndexOutOfBoundsException();
		}
		this.designs.get(idx).designElementId = (designElementId == null) ? null : new String(designElementId);
	}

	
	/**
	 * Create a copy of the given parameter.
	 * 
	 * @param rhs
	 *            The rhs to copy from.
	 * @return The copy.
	 */
	public static ProjectDocumentCard createCopy(final ProjectDocumentCard rhs) 
	{
		synchronized (rhs) {
			ProjectDocumentCard result = createCopyInternal(rhs, new ProjectDocumentCard());
			for (Iterator<DesignEntry> it = rhs.designs.iterator(); it.hasNext(); ) {
				final DesignEntry design = it.next();
				if (design == null) {
					result.designs.add(null);
				} else {
					result.designs.add(new DesignEntry(design));
				}
			}
			// Only a true flag is copied; false and unset both end up as null.
			result.nonDefaultOrientation = (rhs.isNonDefaultOrientation()) ? Boolean.valueOf(true) : null;
			return result;
		}
	}
	
	
	@Override
	public synchronized void hash(final HashCalculator hashCalculator)
	{
		super.hash(hashCalculator);
		// The list size is hashed first so lists of different lengths with the same ids still
		// differ.
		hashCalculator.update(this.designs.size());
		for (DesignEntry design: this.designs) {
			// These loops dereference every entry, so a null entry from createCopy throws
			// NullPointerException here.
			if (design.designElementId != null) {
				hashCalculator.update(design.designElementId);
			} else {
				hashCalculator.update("<null string>");
			}
		}
		// Only whether the flag is set affects the hash, not its value; setNonDefaultOrientation
		// never stores false.
		hashCalculator.update((this.nonDefaultOrientation != null) ? 17 : 13);
	}

	@Override
	public synchronized int hashCode()
	{
		int result = super.hashCode();
		for (DesignEntry design: this.designs) {
			result = result ^ (result << 7) ^ ((design.designElementId != null) ? design.designElementId.hashCode() : "<null string>".hashCode());
		}
		result *= (this.nonDefaultOrientation != null) ? 17 : 13;
		return result;
	}
	
	@Override
	public synchronized boolean equals(final Object rhs)
	{
		if (this == rhs) {
			return true;
		}
		if ((rhs == null) || (this.getClass() != rhs.getClass())) {
			return false;
		}
		// Equality rests only on equal hash codes, so it holds exactly when hashCode matches.
		return (this.hashCode() == rhs.hashCode());
	}
	
    /**
     * Sets or clears the non default orientation flag.
     * @param value true to set the flag, false to clear it (stored as null).
     */
    public synchronized void setNonDefaultOrientation(boolean value) {
        if (value) {
            this.nonDefaultOrientation = Boolean.valueOf(true);
        } else {
            this.nonDefaultOrientation = null;
        }
    }
    
    /**
     * This function hides the possibly unset state of the flag.
     * @return true if the card is definitely in a non default orientation, false otherwise.
     */
    public synchronized boolean isNonDefaultOrientation() {
        return (this.nonDefaultOrientation == null) ? false : this.nonDefaultOrientation.booleanValue();
    }

	@Override
	public synchronized void gatherDependencies(final DTDependencies.CCWDependencies deps)
	{
		super.gatherDependencies(deps);

		// Existing dependency designs are kept and each non-null design id is added once, skipping
		// duplicates.
		ArrayList<String> designs = new ArrayList<String>(Arrays.asList(deps.getDesigns()));
		for (DesignEntry design: this.designs) {
			if ((design.designElementId != null) && (!designs.contains(design.designElementId))) {
				designs.add(design.designElementId);
			}
		}
		deps.setDesigns(designs.toArray(new String[designs.size()]));
	}

	
    @Root(name = "design")
	static class DesignEntry 
    {		
    	@Attribute(name = "designId")
		String designElementId;
    	
    	public DesignEntry() 
    	{
    		this.designElementId = null;
    	}

		public DesignEntry(final DesignEntry rhs) 
		{
			synchronized (rhs) {
				this.designElementId = (rhs.designElementId != null) ? new String(rhs.designElementId) : null;
			}
		}
    }
}
