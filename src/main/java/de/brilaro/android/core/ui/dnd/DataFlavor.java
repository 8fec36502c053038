package de.brilaro.android.core.ui.dnd;

/**
 * There is currently NO need to implement flavors, as we wrap isDataFlavorSupported
 * by using a special flavor of the highest level of abstractions (like labels)
 *
 */
public class DataFlavor {
    private String mType;

    public DataFlavor(String s) {

        this.mType = s;
    }

    /**
     * The flavor type is the fully qualified class name, so two flavors built from the same class
     * are equal.
     */
    public DataFlavor(Class<?> p_TypeCls) {

        this.mType = p_TypeCls.getName();
    }

    public String getFlavor(){
        return mType;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check keeps a subclass flavor from ever equalling a base flavor with the
        // same type string, so equals stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        DataFlavor other = (DataFlavor) obj;
        // A null type equals only another null type, which matches hashCode mapping null to 0.
        if (mType == null) {
            if (other.mType != null)
                return false;
        } else if (!mType.equals(other.mType))
            return false;
        return true;
    }
}
