/*
 * Gives one access point to the locale, the resource DataSource, the VFS pool and the module's
 * providers for articles, layouts, templates, styles, translations, postal codes and more. Other
 * code reaches each resource through it.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.postalcodeprovider.PostalCodeProvider;

import java.util.Locale;

import std.datasource.DataSource;
import std.datasource.DataSourcePool;

public interface CWResources {
	Locale getLocale();

	BackgroundProvider getBackgroundProvider();

	StyleProvider getStyleProvider();

	LayoutProvider getLayoutProvider();

	TemplateProvider getTemplateProvider();

	ArticleProvider getArticleProvider();

	TranslationProvider getTranslationProvider();

	ServiceProvider getServiceProvider();

	DLCManager getDlcManager();

	/**
	 * CWFonts reads both its "fonts" listing and the font files from this DataSource.
	 */
	DataSource getResources();

	DataSourcePool getVFSPool();

	PostalCodeProvider getPostalCodeProvider();

	KeyaccountGroupProvider getKeyaccountGroupProvider();

	AddressLayoutProvider getAddressLayoutProvider();

	ConstructionManualsProvider getConstructionManualsProvider();
}
