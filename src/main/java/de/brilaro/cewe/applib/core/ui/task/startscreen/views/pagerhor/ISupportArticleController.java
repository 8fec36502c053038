package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerhor;

/**
 * Tells a product page which articles are supported (held by the card design chooser).
 */
public interface ISupportArticleController {
}
