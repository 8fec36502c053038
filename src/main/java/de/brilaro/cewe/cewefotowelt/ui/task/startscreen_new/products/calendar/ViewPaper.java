/*
 * Builds the list of paper choices for an assistant, one item per paper in paperMap, carrying the
 * paper's id and the base price of its article. Selection and view order are copied from the
 * provider's item with the same id. One item is then marked selected, preferring the paper
 * infoAssistent already holds, and the list is sorted with AssistentItemComparator.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ViewPaper
{
	/**
	 * Any exception ends the loop and is only printed, so the list keeps the entries built before
	 * the failing one; that entry itself is not added, because its price is read first.
	 */
	public static List<AbsUISAssistent.AssistentItem> getPapers(Map<ArticlePaper, Integer> paperMap, UIController uiController, ArticleProvider articleProvider, InfoAssistent infoAssistent, IViewPaperResourceProvider paperList)
	{
		List<AbsUISAssistent.AssistentItem> list = new ArrayList<>();
		try
		{
			List<Item> paperListParams = paperList.getItems(uiController);
			for(Map.Entry<ArticlePaper, Integer> entry : paperMap.entrySet())
			{
				ArticlePaper paper = entry.getKey();
				Integer articleId = entry.getValue();
				AbsUISAssistent.AssistentItem item = new AbsUISAssistent.AssistentItem();
				item.setId(paper.getWdyId());
				item.setMoney(articleProvider.getArticleBasePrice(articleId.intValue()));
				list.add(item);

				if(paperListParams != null)
				{
					for(Item i : paperListParams)
					{
						if(i.getId().equals(item.getId()))
						{
							item.setSelectionOrder(i.getSelectOrder());
							item.setOrder(i.getViewOrder());
						}
					}
				}
			}

		}
		catch(EntityNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		selectedBestCandidate(list, infoAssistent);

		Collections.sort(list, new AbsUISAssistent.AssistentItemComparator());

		return list;
	}

	/**
	 * Works on a copy sorted by selection order so destList keeps its order, while setSelected
	 * acts on the shared item objects. If infoAssistent has no paper, or none matches, the item
	 * with the lowest selection order is selected; an empty list selects nothing.
	 */
	private static void selectedBestCandidate(List<AbsUISAssistent.AssistentItem> destList, InfoAssistent infoAssistent)
	{
		List<AbsUISAssistent.AssistentItem> cpList = new ArrayList<>(destList);
		Collections.sort(cpList, (o1, o2) -> o1.getSelectionOrder() - o2.getSelectionOrder());
		boolean found = false;
		for(int i = 0; i < cpList.size(); i++)
		{
			AbsUISAssistent.AssistentItem item = cpList.get(i);
			if(infoAssistent.getPaper() == null)
			{
				break;
			}

			if(item.getId().equals(infoAssistent.getPaper().getWdyId()))
			{
				item.setSelected(found = true);
				break;
			}
		}
		if(!found && !cpList.isEmpty())
		{
			cpList.get(0).setSelected(true);
		}

	}

}
