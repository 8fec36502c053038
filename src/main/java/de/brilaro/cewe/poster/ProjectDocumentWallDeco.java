/*
 * Wall decoration project document, serialized under the XML root "wallDeco". It adds an optional
 * wall holder, kept as the string id of an `AddonCategory`, and this field is included in copying,
 * `hash` and `hashCode`.
 */
package de.brilaro.cewe.poster;

import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import javax.annotation.Nullable;

@Root(name="wallDeco")
public class ProjectDocumentWallDeco extends ProjectDocument
{
	public static ProjectDocumentWallDeco createEmpty()
	{
		return new ProjectDocumentWallDeco();
	}
	
	public static ProjectDocumentWallDeco createCopy(ProjectDocumentWallDeco ppm)
	{
		final ProjectDocumentWallDeco dest = new ProjectDocumentWallDeco();
		final ProjectDocumentWallDeco copy = createCopyInternal(ppm, dest);
		// `createCopyInternal` fills the inherited state; the holder string is assigned here
		// separately.
		copy.mWallHolder = ppm.mWallHolder;
		return copy;
	}

    /**
     * The string id of a {@link AddonCategory}. null means no wall holder.
     */
	@Attribute
    String mWallHolder;
	
	@Override
    public void hash(HashCalculator hc)
    {
        super.hash(hc);
        // A null holder feeds the fixed value 0x65 instead of a string.
        if(mWallHolder != null)
            hc.update(mWallHolder);
        else hc.update(0x65);
    }
    
    @Override
    public int hashCode()
    {
        // Mixes the holder string's hash, shifted left by 7 bits, into the base hash, or a fixed
        // constant when there is no holder.
        if(mWallHolder != null)
            return super.hashCode() ^ (mWallHolder.hashCode() << 7);
        else return super.hashCode() ^ 200277741;
    }
    
    public void set(ProjectDocumentWallDeco deco)
    {
        super.set(deco);
    }
    
    /**
     * Null clears the holder; otherwise the category's string id is stored, and `getWallHolder`
     * maps it back through `fromStringId`.
     */
    public void setWallHolder(@Nullable AddonCategory addonCategory)
    {
    	if(addonCategory != null)
    		mWallHolder = addonCategory.getStringId();
    	else mWallHolder = null;
    }
    
    @Nullable
    public AddonCategory getWallHolder()
    {
    	if(mWallHolder != null)
    		return AddonCategory.fromStringId(mWallHolder);
    	return null;
    }
}
