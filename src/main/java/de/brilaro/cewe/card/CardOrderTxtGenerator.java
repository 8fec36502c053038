/*
 * Builds order-text documents for a card project from its construction manual and its page groups.
 * The constructor looks up the manual by the document's article id and stores the card count, the
 * combi and duplex flags and the page count, which isRealGroup then uses to filter groups.
 * convertDocument emits one page for each qualifying group that has areas with alternative
 * production content, rendered as PDF and shifted to the bleed origin. produceDocument converts
 * every qualifying group through Card2OrderTxt, numbering pages from 1 and tagging content objects
 * with the first design.
 */
package de.brilaro.cewe.card;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.designs.Card2OrderTxt;
import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTContent;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;

public class CardOrderTxtGenerator implements OrderTxTModelGenerator
{

	CWResources mResources;
	CWProjectCard mProject;
	int mNumCards;
	boolean mIsCombi;
	boolean mIsDuplex;
	int mNumPages;
	
	public CardOrderTxtGenerator(CWResources resources, CWProjectCard project)
	{
		mResources = resources;
		mProject = project;
		
		ProjectDocumentCard docCard = mProject.getModel().get();
		try
		{
			ConstructionManualCard man = resources.getConstructionManualsProvider().getConstructionManualCard(docCard.getArticleIdAsInt());
			mNumCards  = man.getNumCards();
			mIsCombi   = man.isCombiSet();
			mIsDuplex  = man.isDuplexType();
			mNumPages  = man.getNumPages();
		}
		catch (EntityNotFoundException e)
		{
			// A missing manual becomes an unchecked exception, so construction fails instead of
			// leaving the stored counts and flags at zero and false.
			throw new RuntimeException("No manual for " + docCard.getArticleIdAsInt());
		}
	
	}
	
	protected boolean isRealGroup(GroupId id)
	{
		// In Duplex cards the groups may contain image groups
		// (in order to deliver "back first" layout)
		// If we have a duplex card, we will skip these 'image groups'
		
		boolean retVal = true;
		int lpn = id.getLogicalPageNumber();
	
		if(mIsDuplex)
		{
			// For duplex cards, groups at or beyond the manual's page count are the extra image
			// groups; with 2 pages, groups with logical page numbers 2 and 3 are skipped.
			if(lpn >= mNumPages)
			{
				retVal = false;
			}
		}
		else
		{
			// Given a card index, there are 4 pages in total 
			// 0,1 = combi set front, 2,3 combi set back
			// no combiset: Front=0, Back = 1
			int cardIdx = lpn / 4;
			// For example, lpn 6 gives card 1, page slot 2, which is rejected as a combi back
			// slot; lpn 5 gives card 1, slot 1, which is kept if mNumCards is at least 2.
			int pageIdx = lpn % 4;
			if(cardIdx >= mNumCards)
			{
				retVal = false;
			}
			else if(pageIdx >= 2)
			{
				retVal = false;
			}
		}
		return retVal;
	}
	
	
	@Override
	public TxTDocument convertDocument(int quantity) throws Exception
	{
		ProjectDocumentCard docCard = mProject.getModel().get();
		TxTDocument retVal = new TxTDocument();
		retVal.setArticleId(docCard.getArticleIdAsInt());
		retVal.setQuantity(quantity);
		ArrayList<TxTPage> pages = new ArrayList<TxTPage>();
		
		for(Group g:docCard.getGroups())
		{
			if(isRealGroup(g.getId()))
			{
				// Now all the areas that might contain alternative content
				ArrayList<TxTObject> singleObjs = new ArrayList<TxTObject>();
				for(Area a:g.getSortedAreas())
				{
					if(a.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize()>0)
					{
						RectF bleed = docCard.getPlaneBounds(g.getId(), PlaneType.SinglePageBleed);
						// Negating the bleed origin moves area coordinates so the bleed's top-left
						// corner becomes 0,0; a bleed left of -3 gives trX 3.
						float trX = -bleed.left;
						float trY = -bleed.top;
						
						TxTContent content = WDYPPM2OrderTxT.produceAlternativeContentAsPDF(mResources,a, trX, trY, 0);
						// Content that comes back without an article id is dropped.
						if(content.getArticleId() != null)
						{
							singleObjs.add(content);
						}
					}
				}
				
				// Do we have some content?
				if(!singleObjs.isEmpty())
				{
					TxTPage page = new TxTPage();
					page.setObjects(singleObjs);
					pages.add(page);
				}
			}
		}
		
		// Pages and page count are set only when at least one page was produced; otherwise the
		// document carries just the article id and quantity.
		if(!pages.isEmpty())
		{
			retVal.setPages(pages);
			retVal.setPageCount(pages.size());
		}
		return retVal;
	}

	@Override
	public TxTDocument produceDocument(ProducerContext ctx, int quantity) throws Exception
	{
		ProjectDocumentCard docCard = mProject.getModel().get();
		TxTDocument retVal = new TxTDocument();
		retVal.setQuantity(quantity);
		retVal.setPages(new ArrayList<TxTPage>());
		retVal.setArticleId(docCard.getArticleIdAsInt());
		
		// pages are numbered consecutively starting at 1
		int lpn = 1;
		for(Group g:docCard.getGroups())
		{
			if(isRealGroup(g.getId()))
			{
				Card2OrderTxt converter = new Card2OrderTxt();
				// lpn advances only for qualifying groups, so numbering stays consecutive, and it
				// still advances when the converter returns null for a group.
				TxTPage page = converter.convertCardPage(ctx, g,lpn++);
				if(page != null)
				{
					// Adapt design
					String design = docCard.getDesign(0);
					if(design != null)
					{
						for(TxTObject obj:page.getObjects())
						{
							if(obj instanceof TxTContent)
							{
								TxTContent content = (TxTContent)obj;
								content.addProperty("template", design);
							}
						}
					}
					retVal.getPages().add(page);
				}
			}
		}
		
		// Properties must be adjusted 
		retVal.setPageCount(-1);
		WDYPPM2OrderTxT.setProjectMetaFile(retVal, ctx);
		
		return retVal;
	}

}
