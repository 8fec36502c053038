/*
 * Builds lists of design-style preview ids for an article and wraps them in a FileList, either
 * offline from locally downloaded design styles or online from the "SourceOnlineAssets" data
 * source. Both paths first derive the article's preview orientation from its categories, then take
 * one preview per style in that orientation. The online path goes through a TimedCache keyed by
 * article, color and orientation. On a fetch it lists styles per design category in forked jobs
 * and orders the previews by rating. Helpers map preview ids to design element ids and local DLC
 * metadata, and a separate method deletes downloadable resource trees.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.filelist.FileList;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Objects;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * Offers methods to create preview or request previews from datasources or dlp
 */
public class UtilDesignPreviews
 {


  /**
   * gets offline available previews
   */
  @NotInMain
  public static Result<FileList, DSErr> getOfflineDesignPreviews(UIController controller, int articleId)
   {
    // Passing a null color disables color filtering.
    return getOfflineDesignPreviews(controller, articleId, null);
   }


  /**
   * Gets offline available design previews from the locally present design styles.
   *
   * @param color      the color to filter by, or null for all colors
   */
  @NotInMain
  public static Result<FileList, DSErr> getOfflineDesignPreviews(UIController controller, int articleId, @Nullable String color)
   {
    // Throws a RuntimeException if the article is unknown; the orientation selects which preview
    // list each style contributes.
    PreviewOrientation previewOrientation = getPreviewOrientation(controller, articleId);

    CWMResources resourcesModule = controller.getCEWE().getModule(CWMResources.class);
    CWResources factory = resourcesModule.getFactory();

    ArrayList<Id> previewList = new ArrayList<Id>();
    try
     {
      // Failures of this lookup, including interruption, end in the error result below instead of
      // propagating.
      DLCManager.DesignStyleMeta[] designStylesMeta = factory.getDlcManager().getAllLocallyPresentDesignStyles();

      List<DLCManager.DesignStyleMeta> metas = Arrays.asList(designStylesMeta);

      // Orders styles by score, highest first: a higher left score returns -1, so scores 3 and 7
      // end up as 7, 3. Equal scores keep their order because Collections.sort is stable.
      Collections.sort(metas, new Comparator<DLCManager.DesignStyleMeta>()
       {
        @Override
        public int compare(DLCManager.DesignStyleMeta lhs, DLCManager.DesignStyleMeta rhs)
         {
          if (lhs.getScore() < rhs.getScore())
           {
            return 1;
           }
          if (lhs.getScore() > rhs.getScore())
           {
            return -1;
           }
          return 0;
         }
       });

      for (DLCManager.DesignStyleMeta designStypeMeta : metas)
       {
        // Styles whose dependencies are not all downloaded are skipped, so every listed preview
        // belongs to a fully downloaded style.
        if (!designStypeMeta.isCompletelyDownloadedWithDependencies(factory.getDlcManager()))
         {
          continue;
         }

        // A null color accepts every style; otherwise the match is an exact, case-sensitive
        // equals, and a style with a null color never matches.
        if (color != null)
         {
          if (!color.equals(designStypeMeta.getColor()))
           {
            continue;
           }
         }

        // The style must be visible and have a non-empty preview list for this orientation; an
        // empty supported-articles list means the style accepts any article.
        if(!designStypeMeta.getStylePreviews().isEmpty() && designStypeMeta.isVisible()
        && designStypeMeta.getStylePreviews().get(previewOrientation) != null
        && !designStypeMeta.getStylePreviews().get(previewOrientation).isEmpty()
        && (designStypeMeta.getSupportedArticles().isEmpty() || designStypeMeta.getSupportedArticles().contains(articleId)))
         {

          // Only the first preview of the article's orientation is used; styles without a preview
          // for that orientation are skipped.
          Id stylePreviewId = designStypeMeta.getStylePreviews().get(previewOrientation).get(0);
          previewList.add(stylePreviewId);
         }
       }
     } catch (IOException | InterruptedException e)
     {
      return Result.err(DSErr.auto(e));
     }

    // return the result
    FileList fileList = new FileList();
    // The method waits on the setFiles operation before returning, so the FileList handed back
    // already carries the ids.
    fileList.setFiles(previewList).await();
    return Result.ok(fileList);
   }

  /**
   * Same as the four-argument overload, with no heavy-IO listener.
   */
  @NotInMain
  public static Result<FileList, DSErr> getOnlineDesignPreviews(UIController controller, int articleId,
                                                                String color) throws InterruptedException
   {
    return getOnlineDesignPreviews(controller, articleId, color, null);
   }


  /**
   * Gets online available preview list, response is cached
   *
   * @throws InterruptedException
   */
  @NotInMain
  public static Result<FileList, DSErr> getOnlineDesignPreviews(final UIController controller, final int articleId,
                                                                final String color, final OnHeavyIOListener onHeavyIOListener) throws InterruptedException
   {
    final PreviewOrientation po = getPreviewOrientation(controller, articleId);


    // Categories are fetched before the cache is consulted, so an error here returns early even
    // when a cached list exists.
    final Result<List<DesignCategory>, DSErr> designCategories = UtilDesignCategories.getDesignCategories(controller, articleId);
    if (designCategories.hasErr())
     {
      return Result.castErr(designCategories);
     }


    FileList fileList = new FileList();

    Result<List<Id>, DSErr> idsResult;
    try
     {
      CWClient cwc = DLCManagerFactory.createCWClient(controller);
      // The key joins article id, color and orientation, and a null color becomes the text "null"
      // in it. The authentication part ties the entry to key account and language, and 604800000
      // ms is seven days.
      TimedCache.Token token = new TimedCache.Token("persistent:FileList/" + articleId + color + po, "V2" + cwc.getKeyaccount() + cwc.getLanguage(), 604800000L);
      // a configured dlp server gets its own, short lived cache entry
      if (controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getDlpServer() != null)
       {
        // With a dlp server configured, the marker keeps these entries apart from normal ones, and
        // their lifetime drops to 60000 ms, one minute.
        token.authentication = token.authentication + "TESTSERVER";
        token.expiresInMillis = 60000L;
       }
      try
       {
        // On a cache miss the callable does the online listing; the listener is notified inside
        // it, just before that work starts, and not when the cache answers alone.
        idsResult = TimedCache.loadOrFetchResult(controller, token, new Callable<Result<List<Id>, DSErr>>()
         {
          @Override
          public Result<List<Id>, DSErr> call() throws Exception
           {
            if (onHeavyIOListener != null)
             {
              onHeavyIOListener.onHeavyIO();
             }
            return getIdList(designCategories, controller, articleId, color, po);
           }
         });
       }
      catch (InterruptedException e)
       {
        // Restores the thread's interrupt flag before turning the interruption into an error
        // result.
        Thread.currentThread().interrupt();
        return Result.err(DSErr.auto(e));
       }
      catch (ExecutionException e)
       {
        return Result.err(DSErr.auto(e));
       }
     }
    catch (RuntimeException e)
     {
      // Runtime failures are first passed to Interrupt.rethrow. A trace containing "state UNKOWN"
      // is surfaced as InterruptedException, and anything else is rethrown unchanged.
      Interrupt.rethrow(e);
      if (Objects.traceContainsMessage(e, "state UNKOWN"))
       {
        throw new InterruptedException();
       }
      throw e;
     }
    if (idsResult.hasErr())
     {
      return Result.castErr(idsResult);
     }

    // An empty id list still gives an ok result with an empty FileList.
    fileList.setFiles(idsResult.get()).await();
    return Result.ok(fileList);
   }

  /**
   * Gets id list from online assets
   */
  private static Result<List<Id>, DSErr> getIdList(Result<List<DesignCategory>, DSErr> designCategories, final UIController controller, final int articleId, final String color, final PreviewOrientation po)
   {
    // get the style previews from every designcategory
    final List<DTO> styleDTOs = new ArrayList<DTO>();
    // One job per design category, run together by Forked.forked below; each job forks its own
    // per-style preview jobs.
    final List<Forked.Job> jobs = new ArrayList<Forked.Job>(designCategories.get().size());
    for (final DesignCategory designCategory : designCategories.get())
     {
      jobs.add(() ->
       {
        // The data source is looked up inside each job; the get() on the lookup result assumes the
        // source is registered.
        final DataSource ds = SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource();
        final Result<List<DTO>, DSErr> listResult;
        if (color != null)
         {
          // With a color, a JSON filter segment precedes category id and product, e.g. color "red"
          // gives the segment {"COLOR":["red"]}.
          listResult = DS.list(ds, Id.create(ds.getId(), "{\"COLOR\":[\"" + color + "\"]}", designCategory.getId(), designCategory.getProduct()));
         }
        else
         {
          listResult = DS.list(ds, Id.create(ds.getId(), designCategory.getId(), designCategory.getProduct()));
         }

        if (listResult.isOk())
         {
          List<Forked.Job> previewJobs = new ArrayList<Forked.Job>(listResult.get().size());
          for (final DTO styleAsDTO : listResult.get())
           {
            previewJobs.add(() ->
             {
              // Index 0 is the first preview of the style in the chosen orientation.
              Id styleId = styleAsDTO.get(DTId.class).get();
              Result<DTO, DSErr> previewDTO = getPreviewWithIndex(controller, po, styleId, 0);
              if (previewDTO.isOk())
               {
                // styleDTOs is shared by all jobs of all categories, so adding and writing to the
                // cache are serialized on it. Completion order varies, hence the sort after the
                // fork.
                synchronized (styleDTOs)
                 {
                  styleDTOs.add(previewDTO.get());
                  if (SM.getDSP().getCache().isPresent())
                   {
                    DataSourceCache.putDTO(SM.getDSP().getCache().get(), previewDTO.get()).logErr();
                   }
                 }
               }
              else
               {
                // One failed preview fails its fork, then the category job, and ends as an error
                // result for the whole list.
                throw new RuntimeException(previewDTO.getErr().asException());
               }

             });
           }
          Forked.forked(previewJobs, 4);
         }
        else
         {
          // list all ids has error
          if (listResult.getErr().getType() != DSErr.DSErrType.ResourceNotFound)
           {
            throw new RuntimeException(listResult.getErr().asException());
           }

         }
       });
     }
    try
     {
      Forked.forked(jobs, 2);
     }
    catch (RuntimeException e)
     {
      // No partial list is returned: any job failure becomes the error result.
      return Result.err(DSErr.auto(e));
     }
    catch (InterruptedException e)
     {
      return Result.err(DSErr.auto(e));
     }

    // sort the collection by rating, highest first
    Collections.sort(styleDTOs, new Comparator<DTO>()
     {
      @Override
      public int compare(DTO lhs, DTO rhs)
       {

        // A DTO without rating counts as 0, and the comparison is reversed for descending order,
        // e.g. ratings 5, none, 9 sort to 9, 5, none.
        Long lhsRating = (lhs.get(DTRating.class).isOk() ? lhs.get(DTRating.class).get() : 0);
        Long rhsRating = (rhs.get(DTRating.class).isOk() ? rhs.get(DTRating.class).get() : 0);
        return rhsRating.compareTo(lhsRating);
       }
     });

    // write the ids in a list of ids
    final List<Id> previewIds = new ArrayList<Id>();
    for (DTO dto : styleDTOs)
     {
      // DTOs without an id abstraction are dropped silently.
      if (dto.getAbstraction(DTId.class).isOk())
       {
        previewIds.add(dto.getAbstraction(DTId.class).get().getValue());
       }
     }

    return Result.ok(previewIds);
   }

  /**
   * This method will return the preview to get with all important meta-informations.
   *
   * @param previewOrientation the orientation to get
   * @param previewId          the id of the design preview
   * @param index              specifies for a designId a number of previews
   * @return the style preview with the given index
   */
  public static Result<DTO, DSErr> getPreviewWithIndex(final UIController controller, final PreviewOrientation previewOrientation, final Id previewId, final int index)
   {
    final DataSource ds = SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource();
    // Appends orientation and index as child segments of the normalized style id, e.g. index 2
    // yields ".../<orientation>/2".
    return DS.get(ds, Id.createChild(getPreviewId(controller, previewOrientation, previewId), previewOrientation.toString(), "" + index));
   }

  /**
   * Gets the design id from the preview id
   */
  public static String getDesignElementId(UIController controller, PreviewOrientation previewOrientation, Id previewId)
   {
    // After normalization the last segment is the design element id.
    return getPreviewId(controller, previewOrientation, previewId).getLastSegment();
   }

  /**
   * Get the orientation of an article
   */
  public static PreviewOrientation getPreviewOrientation(final UIController controller, final int articleId)
   {
    // Categories are checked in priority order: Landscape beats Portrait, Portrait beats Quadratic
    // and PureBook, and an article in none of them falls back to PORTRAIT.
    final PreviewOrientation orientation;
    final CWMResources resourcesModule = controller.getCEWE().getModule(CWMResources.class);
    final CWResources factory = resourcesModule.getFactory();
    final ArticleProvider articleProvider = factory.getArticleProvider();
    try
     {
      final List<ArticleCategory> articleCategories = articleProvider.getArticleCategories(articleId);
      if (articleCategories.contains(ArticleCategory.Landscape))
       {
        orientation = PreviewOrientation.LANDSCAPE;
       }
      else if (articleCategories.contains(ArticleCategory.Portrait))
       {
        orientation = PreviewOrientation.PORTRAIT;
       }
      else if (articleCategories.contains(ArticleCategory.Quadratic) || articleCategories.contains(ArticleCategory.PureBook))
       {
        orientation = PreviewOrientation.SQUARE;
       }
      else
       {
        orientation = PreviewOrientation.PORTRAIT;
       }
     }
    catch (EntityNotFoundException e)
     {
      // Unknown articles surface as an unchecked exception to every caller, including both preview
      // list methods.
      throw new RuntimeException("The selected article is not supported!");
     }
    return orientation;
   }

  /**
   * Gets the id of the preview from any design preview id
   */
  @NonNull
  private static Id getPreviewId(UIController controller, PreviewOrientation orientation, Id previewId)
   {
    // change counts trailing segments to drop. An onlineassets id whose second-to-last segment
    // equals the orientation loses two, e.g. a/style/<orientation>/0 becomes a/style. An
    // onlineassets id without that suffix is kept, and ids of other data sources lose one. Needs
    // at least two segments for onlineassets ids.
    int change = 0;
    if (previewId.getDataSourceId().equals("onlineassets"))
     {
      if (previewId.getSegment(previewId.getSegmentCount() - 2).equals(orientation.toString()))
       {
        change = 2;
       }
     }
    else
     {
      change = 1;
     }

    if (change > 0)
     {
      CWMResources cwm = controller.getCEWE().getModule(CWMResources.class);
      String[] segments = new String[previewId.getSegmentCount() - change];
      for (int i = 0; i < previewId.getSegmentCount() - change; i++)
       {
        segments[i] = previewId.getSegment(i);
       }
      // The shortened id is rebuilt on the resources data source of the CWMResources factory.
      previewId = Id.create(cwm.getFactory().getResources(), segments);
     }
    return previewId;
   }

  /**
   * finds the associated dlc meta information for a design preview id
   */
  public static DLCManager.DesignStyleMeta findMetaForId(UIController controller, PreviewOrientation previewOrientation, Id previewId)
   {
    // Linear search over the locally present styles; the first matching design element id wins.
    // Returns null when nothing matches or when the lookup fails or is interrupted.
    CWMResources cwmResources = controller.getCEWE().getModule(CWMResources.class);
    CWResources factory = cwmResources.getFactory();
    try
     {
      DLCManager dlcManager = factory.getDlcManager();
      String designElementId = getDesignElementId(controller, previewOrientation, previewId);
      DLCManager.DesignStyleMeta[] designStyleMetas = dlcManager.getAllLocallyPresentDesignStyles();
      for (DLCManager.DesignStyleMeta d : designStyleMetas)
       {
        if (d.getDesignElementId().equals(designElementId))
         {
          return d;
         }
       }
     } catch (IOException | InterruptedException e)
     {
      return null;
     }
    return null;
   }

  /**
   * Gets all additional preview ids by a dto with preview_count tag
   */
  private static List<Id> getAdditionalPreviewIds(UIController controller, PreviewOrientation previewOrientation, DTO dto)
   {
    // get all from the preview orientation
    int count = 0;
    // Tags look like the prefix plus "-N", and N is taken after the last '-', e.g.
    // "style_preview_count-portrait-3" gives 3. A later matching tag overrides an earlier one, and
    // a non-numeric N throws NumberFormatException.
    String t = "style_preview_count-" + previewOrientation.toString().toLowerCase();
    Result<DTTags, DSErr> tags = dto.getAbstraction(DTTags.class);
    if (tags.isOk())
     {
      for (String tag : tags.get().getValue())
       {
        if (tag.startsWith(t))
         {
          count = Integer.valueOf(tag.substring(tag.lastIndexOf('-') + 1, tag.length()));
         }
       }
     }

    List<Id> ids = new ArrayList<Id>();
    Id baseId = dto.get(DTId.class).get();
    // The count includes index 0, which the caller already holds, so a count of 3 fetches indices
    // 1 and 2, and 0 or 1 fetches nothing.
    for (int i = 1; i < count; i++)
     {
      final Result<DTO, DSErr> idRes = getPreviewWithIndex(controller, previewOrientation, baseId, i);
      if (idRes.isOk())
       {
        ids.add(idRes.get().get(DTId.class).get());
       }
      else
       {
        // A failed index is printed and skipped; the remaining indices are still fetched.
        idRes.getErr().print();
       }

     }
    return ids;
   }

  /**
   * Gets the original preview id and all additional previews
   */
  public static List<Id> getPreviewIds(UIController controller, PreviewOrientation previewOrientation, DTO dto)
   {
    List<Id> ids = new ArrayList<Id>();
    // The DTO's own id always comes first for online assets.
    ids.add(dto.get(DTId.class).get());
    if (dto.getDataSourceId().equals("onlineassets"))
     {
      ids.addAll(getAdditionalPreviewIds(controller, previewOrientation, dto));
     }
    else
     {
      // For local styles the metadata's full preview list for the orientation replaces the single
      // id; without metadata only the DTO id is returned.
      DLCManager.DesignStyleMeta designStyleMeta = findMetaForId(controller, previewOrientation, dto.get(DTId.class).get());
      if (designStyleMeta != null)
       {
        ids.clear();
        ids.addAll(designStyleMeta.getStylePreviews().get(previewOrientation));
       }
     }
    return ids;
   }


  /**
   * deletes the layout collections, cliparts, designs, styles and fonts
   *
   * @param controller to get the resources module from
   */
  public static void clearDownloadableResources(UIController controller)
   {
    // Deletes five top-level "cw" subtrees on the resources data source; the results of DS.delete
    // are not checked.
    final CWMResources resourcesModule = controller.getCEWE().getModule(CWMResources.class);
    final CWResources factory = resourcesModule.getFactory();
    DataSource ds = factory.getResources();
    DS.delete(ds, Id.create("cw", "layoutCollections"));
    DS.delete(ds, Id.create("cw", "styleV2"));
    DS.delete(ds, Id.create("cw", "cliparts"));
    DS.delete(ds, Id.create("cw", "designs"));
    DS.delete(ds, Id.create("cw", "fonts"));
   }

  /**
   * Called from inside the online fetch callable, before the category listing starts.
   */
  public interface OnHeavyIOListener
   {
    public void onHeavyIO();
   }
 }
