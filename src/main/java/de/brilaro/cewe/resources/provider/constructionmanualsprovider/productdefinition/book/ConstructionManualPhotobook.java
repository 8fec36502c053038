/*
 * Binds the manual element of a photobook: its version, type and article ids, plus its production,
 * design and density sections. setPageStep rewrites the cover's spine entries and the inner page
 * step from an Article, and records that it did so. getPPMManual builds a geometry helper over
 * this object once. That helper indexes the cover entries when it is created, so setPageStep must
 * run before the first getPPMManual call for the index to hold the adjusted entries.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Density;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

@Root(name = "manual")
public class ConstructionManualPhotobook implements UnmarshalledObject {

    @Attribute
    private int version;


    @Attribute
    private String typeId;

    @Attribute
    private int articleId;

    @Element
    private Production production;

    @Element
    private Design design;

    @Element
    private Density density;


    private transient PPMManual manual;

    /**
     * Marks if the spine of this declaration has been adjusted for its used article. The flag is set by
     * #setPageStep(Article)
     */
    private transient boolean spineAdjusted = false;

    public int getVersion() {
        return version;
    }

    public String getTypeId() {
        return typeId;
    }

    public int getArticleId() {
        return articleId;
    }

    public Production getProduction() {
        return production;
    }

    public Design getDesign() {
        return design;
    }

    public Density getDensity() {
        return density;
    }


    /**
     * Synchronized so concurrent callers share one instance. If PPMManual's constructor throws,
     * manual stays null and the next call tries again.
     */
    public synchronized PPMManual getPPMManual() {
        if (manual == null) {
            manual = new PPMManual(this);
        }

        return manual;
    }


    @Override
    public void unmarshalComplete() {
        // nothing to do
    }

    public void setPageStep(Article article) {

        production.getCover().setPageStepAndSpineWidth(article);

        production.getPages().setStepsSinglePages(article.getPageStep());

        spineAdjusted = true;
    }

    public boolean isSpineAdjusted() {
        return spineAdjusted;
    }
}
