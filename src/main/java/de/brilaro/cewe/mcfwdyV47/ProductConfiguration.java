/*
 * Describes one photobook-style product as an object tree that the annotation-driven XML
 * serializer maps to and from a fotobook root element: scalar fields become attributes,
 * pagenumbering and extra become child elements, and pageLayers becomes a list of page entries.
 * The page queries all scan pageLayers by page number, so the list must be set before any of them
 * is called. Page 0 mixes cover layers with content layers. getLayersForPageNo and getCoverLayers
 * split that page by layer type, while hasLayersForPageNo and countTotalPages ignore type.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Root(name = "fotobook")
public class ProductConfiguration implements Serializable {
    //not attributes but needed here to be handled correctly
    private String contextPath;

    /**
     * Mapped under the explicit attribute name producttype rather than the field's own spelling.
     */
    @Attribute(name = "producttype")
    private int productType;

    @Attribute()
    private String version;

    @Attribute()
    private int isDataMcf;

    @Attribute()
    private String productname;

    @Attribute()
    private String theme;

    @Attribute()
    private String designStyle;

    @Attribute()
    private String imagedir;
    @Attribute(datePattern = "yyyy-mm-dd hh:MM")
    private Date savetime;

    @Attribute()
    private int normalpages;

    @Attribute()
    private int createdWithHPSVersion;

    @Attribute()
    private String productvariant;

    @Attribute()
    private int totalpages;

    @Attribute()
    private String programversion;

    @Attribute()
    private String startdatecalendarium;

    @Attribute()
    private boolean useSpineLogo;

    @Attribute()
    private String productparameter;

    @Element()
    private TextFormat pagenumbering;

    @Element()
    private Extra extra;

    /**
     * Each layer is one page entry, and several layers can share a page number. The query methods
     * below keep this list's order in their results.
     */
    @ElementList(  entry = "page" )
    private List<PageLayer> pageLayers;

    public ProductConfiguration() {

    }

    /**
     * Returns a new list, in list order, of the layers whose page number equals pageNo. For any
     * page other than 0, every matching layer is taken whatever its type, and an empty list means
     * no layer matched.
     */
    public List<PageLayer> getLayersForPageNo( int pageNo ) {
        List<PageLayer> res = new ArrayList<>();
        for (int i = 0, n = pageLayers.size(); i < n; i++) {
            PageLayer layer = pageLayers.get( i );
            // page 0 also holds the cover layers (SPINE, FULLCOVER); only EMPTY and NORMAL layers count as page content
            if (layer.getPagenr() == pageNo) {
                // Short-circuiting means the type is read only for page 0, so only page-0 layers
                // need a non-null type. Matching ignores letter case through toUpperCase, so a
                // type of normal passes.
                if (pageNo != 0 || (
                        pageNo == 0 && (layer.getType().toUpperCase().equals( "EMPTY" ) || layer.getType().toUpperCase().equals( "NORMAL" ))
                )) {
                    res.add( layer );
                }
            }
        }
        return res;
    }

    /**
     * Collects the page-0 layers whose type is SPINE or FULLCOVER in any letter case, in list
     * order. Every page-0 layer has its type read here, so each one needs a non-null type.
     */
    public List<PageLayer> getCoverLayers() {
        List<PageLayer> res = new ArrayList<>();
        for (int i = 0, n = pageLayers.size(); i < n; i++) {
            PageLayer layer = pageLayers.get( i );
            if (layer.getPagenr() == 0) {
                if (layer.getType().toUpperCase().equals( "SPINE" ) ||
                        layer.getType().toUpperCase().equals( "FULLCOVER" )) {
                    res.add( layer );
                }
            }
        }
        return res;
    }

    /**
     * True as soon as any layer carries this page number, regardless of type. Page 0 therefore
     * counts as present even when it holds only cover layers.
     */
    public boolean hasLayersForPageNo( int pageNo ) {
        for (int i = 0, n = pageLayers.size(); i < n; i++) {
            if (pageLayers.get( i ).getPagenr() == pageNo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives the page count from the layers rather than from the totalpages attribute. It starts
     * at 0 when page 0 has layers and at 1 otherwise, then steps up while the next page number has
     * layers, and returns the first missing number. Layers on pages 0 to 3 give 4, pages 1 and 2
     * without page 0 give 3, and pages 0, 1 and 3 stop at the gap and give 2. An empty list gives
     * 1. Each step rescans the whole list.
     */
    public int countTotalPages() {
        int count = 0;
        if (hasLayersForPageNo( 0 )) {
            //nothing to do (0 is correct)
        } else {
            count = 1;
        }
        while (hasLayersForPageNo( count )) {
            count++;
        }
        return count;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath( String contextPath ) {
        this.contextPath = contextPath;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType( int productType ) {
        this.productType = productType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    public int getIsDataMcf() {
        return isDataMcf;
    }

    public void setIsDataMcf( int isDataMcf ) {
        this.isDataMcf = isDataMcf;
    }

    public String getProductname() {
        return productname;
    }

    public void setProductname( String productname ) {
        this.productname = productname;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme( String theme ) {
        this.theme = theme;
    }

    public String getDesignStyle() {
        return designStyle;
    }

    public void setDesignStyle( String designStyle ) {
        this.designStyle = designStyle;
    }

    public String getImagedir() {
        return imagedir;
    }

    public void setImagedir( String imagedir ) {
        this.imagedir = imagedir;
    }

    public Date getSavetime() {
        return savetime;
    }

    public void setSavetime( Date savetime ) {
        this.savetime = savetime;
    }

    public int getNormalpages() {
        return normalpages;
    }

    public void setNormalpages( int normalpages ) {
        this.normalpages = normalpages;
    }

    public int getCreatedWithHPSVersion() {
        return createdWithHPSVersion;
    }

    public void setCreatedWithHPSVersion( int createdWithHPSVersion ) {
        this.createdWithHPSVersion = createdWithHPSVersion;
    }

    public String getProductvariant() {
        return productvariant;
    }

    public void setProductvariant( String productvariant ) {
        this.productvariant = productvariant;
    }

    public int getTotalpages() {
        return totalpages;
    }

    public void setTotalpages( int totalpages ) {
        this.totalpages = totalpages;
    }

    public String getProgramversion() {
        return programversion;
    }

    public void setProgramversion( String programversion ) {
        this.programversion = programversion;
    }

    public String getStartdatecalendarium() {
        return startdatecalendarium;
    }

    public void setStartdatecalendarium( String startdatecalendarium ) {
        this.startdatecalendarium = startdatecalendarium;
    }

    public boolean isUseSpineLogo() {
        return useSpineLogo;
    }

    public void setUseSpineLogo( boolean useSpineLogo ) {
        this.useSpineLogo = useSpineLogo;
    }

    public String getProductparameter() {
        return productparameter;
    }

    public void setProductparameter( String productparameter ) {
        this.productparameter = productparameter;
    }

    public TextFormat getPagenumbering() {
        return pagenumbering;
    }

    public void setPagenumbering( TextFormat pagenumbering ) {
        this.pagenumbering = pagenumbering;
    }

    public Extra getExtra() {
        return extra;
    }

    public void setExtra( Extra extra ) {
        this.extra = extra;
    }

    /**
     * Returns the stored list itself, so changes made through it affect the page queries.
     */
    public List<PageLayer> getPageLayers() {
        return pageLayers;
    }

    /**
     * Stores the given list reference rather than a copy, so later changes by the caller show up
     * in the page queries.
     */
    public void setPageLayers( List<PageLayer> pageLayers ) {
        this.pageLayers = pageLayers;
    }
}
