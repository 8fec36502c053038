/*
 * Maps a spine element with three float widths (base, block and additional) and an integer count
 * of packages per block. It only stores these values; no width is computed here.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "spine")
public class Spine implements java.io.Serializable {

    @Attribute(name = "base_width")
    protected float baseWidth;

    @Attribute(name = "block_width")
    protected float blockWidth;

    @Attribute(name = "additional_width")
    protected float additionalWidth;

    /**
     * Integer count; like the three floats above, it reads 0 on a new instance until it is set.
     */
    @Attribute(name = "packages_per_block")
    protected int packagesPerBlock;


    public float getBaseWidth() {
        return baseWidth;
    }

    public void setBaseWidth(float baseWidth) {
        this.baseWidth = baseWidth;
    }

    public float getBlockWidth() {
        return blockWidth;
    }

    public void setBlockWidth(float blockWidth) {
        this.blockWidth = blockWidth;
    }

    public float getAdditionalWidth() {
        return additionalWidth;
    }

    public void setAdditionalWidth(float additionalWidth) {
        this.additionalWidth = additionalWidth;
    }

    public int getPackagesPerBlock() {
        return packagesPerBlock;
    }

    public void setPackagesPerBlock(int packagesPerBlock) {
        this.packagesPerBlock = packagesPerBlock;
    }

}
