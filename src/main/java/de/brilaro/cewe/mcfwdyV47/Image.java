/*
 * Holds an image's placement, file and effect data as a serializable record; its annotated fields
 * are written as attributes of an image XML element, and the effect is written as a child element.
 * Most members are plain accessors. The image matrix is kept as a semicolon-separated string of
 * nine floats. getImageMatrix parses that string into an array, and setImageMatrix formats an
 * array back, using one static builder under a lock. clone copies a fixed set of fields into a new
 * instance.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "image")
public class Image implements Serializable, Cloneable {

    /**
     * Value of the relationhip
     */
    public static final String PARENTCHILDREL_ONETOONECOPY = "RELATIONSHIP_ONE_TO_ONE_COPY";

    public static final String SAFECONTAINERLOCATION_PERSISTENT = "PERSISTENT";

    @Attribute
    protected String fading;

    @Attribute
    protected Double scale;
    @Attribute
    protected String parentChildRelationshipNature;
    @Attribute
    protected String filename;
    @Attribute
    protected String safeContainerLocation;
    @Attribute
    protected Integer left;
    @Attribute
    protected Integer top;
    @Attribute
    protected Boolean useABK;
    @Attribute
    protected String filenamemaster;
    @Attribute
    protected String imageMatrix;

    @Attribute
    protected String originalFilename;

    @Attribute
    protected String sammFilename;

    @Attribute(boolNumber = true)
    private boolean isStamp;
    @Attribute(boolNumber = false)
    private boolean isSamsungImage;
    @Attribute(boolNumber = true)
    private boolean isCalendarium;
    @Attribute
    protected String updatedSVGCalendarium;

    /**
     * Serialized as a child element named effect, not as an attribute.
     */
    @Element(name = "effect")
    protected Effect effects;


    public boolean isStamp() {
        return this.isStamp;
    }

    public void setIsStamp(boolean isStamp) {
        this.isStamp = isStamp;
    }

    /**
     * Value of the relationhip
     */
    public String getParentChildRelationshipNature() {
        return parentChildRelationshipNature;
    }

    public void setParentChildRelationshipNature(String parentChildRelationshipNature) {
        this.parentChildRelationshipNature = parentChildRelationshipNature;
    }

    /**
     * Scale of the image.
     */
    public Double getScale() {
        return scale;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    /**
     * True if the ABK should be used.
     */
    public Boolean getUseABK() {
        return useABK;
    }

    public void setUseABK(Boolean useABK) {
        this.useABK = useABK;
    }

    /**
     * Left position of the rect around the image.
     */
    public Integer getLeft() {
        return left;
    }

    public void setLeft(Integer left) {
        this.left = left;
    }

    /**
     * Top position of the rect around the image.
     */
    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getFilenamemaster() {
        return filenamemaster;
    }

    public void setFilenamemaster(String filenamemaster) {
        this.filenamemaster = filenamemaster;
    }

    public String getSafeContainerLocation() {
        return safeContainerLocation;
    }

    public void setSafeContainerLocation(String safeContainerLocation) {
        this.safeContainerLocation = safeContainerLocation;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String toString() {
        return "Image [scale=" + scale + ", left=" + left + ", top=" + top + ", filename=" + filename + "]";
    }

    public String getFading() {
        return fading;
    }

    public void setFading(String fading) {
        this.fading = fading;
    }

    public float[] getImageMatrix() {
        // With no stored matrix the result is nine zeros, not the identity.
        if (imageMatrix == null) {
            return new float[9];
        } else {
            float[] res = matrixCreateIdentity();
            // Only parts 0 to 8 are read, so anything after the ninth value is ignored; fewer than
            // nine parts throws ArrayIndexOutOfBoundsException, and a part that is not a number
            // throws NumberFormatException.
            String[] parts = UtilText.split(imageMatrix, ";".charAt(0));
            res[0] = Float.parseFloat(parts[0]);
            res[1] = Float.parseFloat(parts[1]);
            res[2] = Float.parseFloat(parts[2]);
            res[3] = Float.parseFloat(parts[3]);
            res[4] = Float.parseFloat(parts[4]);
            res[5] = Float.parseFloat(parts[5]);
            res[6] = Float.parseFloat(parts[6]);
            res[7] = Float.parseFloat(parts[7]);
            res[8] = Float.parseFloat(parts[8]);
            // Writing the values back normalizes the string to Java float form, so a stored
            // "1;0;0;0;1;0;0;0;1" becomes "1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0;".
            setImageMatrix(res);
            return res;
        }
    }

    /**
     * Create an identy matrix.
     */
    public static final float[] matrixCreateIdentity() {
        // Nine values with 1 at indexes 0, 4 and 8, the diagonal of a 3x3 matrix stored row by
        // row.
        return new float[]{1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    }

    /**
     * Shared by all instances, so any use must hold its lock; static fields are not part of an
     * instance's serialized state.
     */
    private static transient StringBuilder sBuilder = new StringBuilder();

    public void setImageMatrix(float[] matrix) {
        // shared builder, guarded by its own lock
        synchronized (sBuilder) {
            // Reset on every call because the builder is shared; each of the first nine values is
            // followed by ';', and an array shorter than nine throws.
            sBuilder.setLength(0);
            for (int i = 0; i < 9; i++) {
                sBuilder.append(matrix[i]).append(";");
            }
            imageMatrix = sBuilder.toString();
        }
    }

    @Override
    public Image clone() {
        // Copies only the listed fields; the String, Integer, Double and Boolean values are
        // immutable, so sharing them acts as a copy.
        Image clone = new Image();
        clone.fading = fading;
        clone.filename = filename;
        clone.filenamemaster = filenamemaster;
        clone.left = left;
        clone.parentChildRelationshipNature = parentChildRelationshipNature;
        clone.safeContainerLocation = safeContainerLocation;
        clone.scale = scale;
        clone.top = top;
        clone.useABK = useABK;
        return clone;
    }

    /**
     * @return samm filename
     */
    public String getSammFilename() {
        return sammFilename;
    }

    /**
     * set samm filename
     */
    public void setSammFilename(String sammFilename) {
        this.sammFilename = sammFilename;
    }

    /**
     * @return original filename
     */
    public String getOriginalFilename() {
        return originalFilename;
    }

    /**
     * Set original filename
     */
    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public boolean isSamsungImage() {
        return isSamsungImage;
    }

    public void setSamsungImage(boolean isSamsungImage) {
        this.isSamsungImage = isSamsungImage;
    }

    public Effect getEffects() {
        return effects;
    }

    public void setEffects(Effect effects) {
        this.effects = effects;
    }

    public boolean isCalendarium() {
        return isCalendarium;
    }

    public void setIsCalendarium(boolean isCalendarium) {
        this.isCalendarium = isCalendarium;
    }

    public String getUpdatedSVGCalendarium() {
        return updatedSVGCalendarium;
    }

    public void setUpdatedSVGCalendarium(String updated) {
        this.updatedSVGCalendarium = updated;
    }

}
