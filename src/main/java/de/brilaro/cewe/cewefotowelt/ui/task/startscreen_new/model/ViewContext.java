/*
 * Bundles the resources, the start-screen category service and a host Provider into one object
 * that start-screen code passes around. Requests for the Android context, view switching, the
 * action bar configurator and the side menu are forwarded to the provider. The article provider
 * comes from the resources, and the available products come from the category service. The class
 * keeps no state of its own beyond these three references, which are set once in the constructor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.log.Log;

import java.util.List;

public class ViewContext
{

	public interface ContextProvider
	{
		public Context getContext();
	}

	public interface ViewSwitcher
	{
		public void switchView(View newView);
	}

	public interface ActionbarConfiguratorProvider
	{
		UIController.CWActionbarConfigurator getActionbarConfigurator();
	}

	public interface StandardSideMenuProvider
	{
		View getStandardSideMenu(boolean addHome);
	}

	/**
	 * Combines the four narrow interfaces so that a single host object can be handed to the
	 * constructor and answer every delegated call.
	 */
	public interface Provider extends ContextProvider, ViewSwitcher, ActionbarConfiguratorProvider, StandardSideMenuProvider
	{

	}

	private CWResources mCwResources;
	private ServiceStartScreenCategories mServiceStartScreenCategories;
	private Provider mProvider;

	public ViewContext(CWResources resources, ServiceStartScreenCategories availableProducts, Provider provider)
	{
		mCwResources = resources;
		mServiceStartScreenCategories = availableProducts;
		mProvider = provider;
	}

	public ArticleProvider getArticleProvider()
	{
		return mCwResources.getArticleProvider();
	}

	public List<PageType> getAvailableProducts()
	{
		return mServiceStartScreenCategories.getStartScreenCategories();
	}

	public Context getContext()
	{
		return mProvider.getContext();
	}

	/**
	 * The view's class is logged before the provider is called, so a null newView throws a
	 * NullPointerException here and the provider never sees it.
	 */
	public void switchView(View newView)
	{
		Log.d(getClass(), "Switched to view " + newView.getClass());
		mProvider.switchView(newView);
	}

	public UIController.CWActionbarConfigurator getActionbarConfigurator()
	{
		return mProvider.getActionbarConfigurator();
	}

	public View getStandardSideMenu(boolean addHome)
	{
		return mProvider.getStandardSideMenu(addHome);
	}

	public CWResources getResources()
	{
		return mCwResources;
	}
}
