/*
 * Builds the base layout filter for wall-art projects from the article's category. It reads the
 * article id from the open project document and asks the resource module's article provider for
 * that article's categories. The first category that is one of the listed wall-deco sizes becomes
 * the only filter in the list.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.wallart;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class LayoutFilterLayoutFilterDataProviderWallart extends LayoutFilterLayoutFilterDataProviderBase {


    public LayoutFilterLayoutFilterDataProviderWallart(BarControllerWallDeco barController) {
        super(barController);
    }

    @Override
    public List<LayoutProvider.Filter> createBaseFilter() {
        // The project model is cast to ProjectDocument to reach the numeric article id used for
        // the category lookup.
        ProjectDocument doc = (ProjectDocument)absBarController.getEditor().getProject().getModel().get();
        int articleId = doc.getArticleIdAsInt();
        CWMResources cwmResources = absBarController.getEditor().getCEWE().getModule(CWMResources.class);
        try {
            List<ArticleCategory> categories = cwmResources.getFactory().getArticleProvider().getArticleCategories(articleId);
            ArticleCategory cat = null; 
            for(ArticleCategory category : categories) {
                // Only the seven wall-deco categories set cat; any other category leaves it null
                // and the loop moves on.
                switch(category) {
                case WallDeco20x60:  
                case WallDeco20x80:  
                case WallDeco30x90:  
                case WallDeco1to2:   
                case WallDeco3to4:   
                case WallDeco2to3:   
                case WallDecoQuadradic: 
                    cat = category;
                    break;
                default:
                    break;    
                }
                // The loop stops at the first match, so if an article has several wall-deco
                // categories, the earliest one in the provider's list wins.
                if(cat != null) {
                    break;
                }
            }
            List<LayoutProvider.Filter> filter = new ArrayList<LayoutProvider.Filter>();
            // The filter value is the category id turned into a string by joining it with an empty
            // string.
            filter.add(new LayoutProvider.Filter(FilterEnum.ArticleCategory, cat.getId()+""));
            return filter;
        } catch (EntityNotFoundException e) {
            return super.createBaseFilter();
        }
    }
}
