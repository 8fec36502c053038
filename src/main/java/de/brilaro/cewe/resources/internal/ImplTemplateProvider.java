/*
 * Provides templates stored in a data source, and builds that store from a folder of .cwx
 * archives. The constructor lists the 'templates' path once and maps each entry's file name to its
 * Id. getTemplate looks names up in that map and wraps a subset of the data source as a Project,
 * so entries added later are visible only after buildIdMap runs again. getTemplates loads
 * templates/templates.xml once, caches it, and selects template ids by project short name, article
 * id and optional style, putting currently active ones first. The static importTemplates converts
 * each archive, moves referenced images to paths named by their hash, copies everything into a wiz
 * instance and commits it to master.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.tree.MergeTree;

import de.brilaro.cewe.resources.TemplateProvider;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.Project;
import de.brilaro.zip64.DataSourceZip64;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.HashCalculator;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdSubSet;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.implementations.ProviderLocalChildrenVFSUnix;
import std.datasource.implementations.VFSUnix;

public class ImplTemplateProvider implements TemplateProvider {
  private final Logger logger = LoggerFactory.getLogger(ImplTemplateProvider.class);
  private DataSource bvnDataSource;
  /**
   * Keyed by UtilFile.getName of the Id's last segment; a later entry with the same name
   * overwrites an earlier one.
   */
  private Map<String, Id> idTemplatesMap;
  /**
   * Parsed templates.xml; null until the first successful getTemplates call loads it, and not
   * reloaded afterwards.
   */
  private XMLDocument templatesDescriptor;

  public ImplTemplateProvider(DataSource bvnDataSource) {

    this.bvnDataSource = bvnDataSource;
    buildIdMap();
  }

  /**
   * build a mapping name => project id
   */
  public void buildIdMap() {
    // The map is replaced rather than cleared, so a rebuild drops names that no longer exist; if
    // listing fails the new map stays empty.
    idTemplatesMap = new HashMap<>();
    DS.list(bvnDataSource, Path.create("templates")).ifOk(listDTOS -> {
      for (DTO dto : listDTOS) {
        // Each listed entry must carry a DTId abstraction, since its value is taken directly.
        Id absId = dto.getAbstraction(DTId.class).get().getValue();
        String name = UtilFile.getName(absId.getLastSegment());
        idTemplatesMap.put(name, absId);
      }
      return Result.none();
    });

  }

  /**
   * imports all templates found below the given folder into the master branch of a single wiz instance
   */
  public static void importTemplates(File indexs, Wiz wiz) throws IOException {
    importTemplates(indexs, wiz, null);
  }

  /**
   * imports all templates found below the given folder into the master branch of a single wiz instance
   *
   * @param filter if not null, only .cwx files with one of these names are imported
   */
  public static void importTemplates(File indexs, Wiz wiz, String[] filter) throws IOException {
    // Collects the 'files' paths of every archive handled so far; a file reference is rewritten
    // only if its path is in this list, which is not reset between archives.
    List<Path> files = new ArrayList<>();
    // Archives are searched recursively only below this fixed subfolder of the given directory.
    File templatesDir = new File(indexs, "_/_/templates_mps16");
    // Every template, image and the descriptor is written through this one data source over the
    // master branch of the wiz instance.
    WIZDataSource wizDS = WIZDataSource.wrap("cw", wiz, "master");
    File tmpDir = new File(System.getProperty("java.io.tmpdir"), "wiz_templates");
    for (File content : io.Files.listRecursive(templatesDir)) {
      if (content.getName().endsWith(".cwx")) {

        // skip files not named in the filter
        if (filter != null && !Arrays.contains(filter, content.getName())) {
          continue;
        }

        // E.g. 'Wedding.cwx' becomes folder and template name 'Wedding'; replace removes every
        // '.cwx' in the name, not only the suffix.
        String folderName = content.getName().replace(".cwx", "");

        File dir = new File(tmpDir, folderName);
        // Each archive is unpacked into its own folder under java.io.tmpdir/wiz_templates and
        // opened as a separate project data source.
        Archive.asWiz(Options.OptionsBuilder.createDefaultV1().create(), content, dir, Archive.ConvertOption.Copy);
        WIZDataSource projectDS = WIZDataSource.createOrOpen(folderName, dir).get();

        DS.list(projectDS, Path.create("files")).ifOk(listDTOS -> {
          for (DTO dto : listDTOS) {
            files.add(dto.get(DTPath.class).get());
          }
          return Result.none();
        });

        // A null parse result becomes a ResourceNotFound error, so the reference rewriting below
        // is skipped for that project.
        Result<XMLDoc, DSErr> execute = projectDS.execute(DataSource.IsolationLevel.Default, transaction -> {
          XMLDoc xmlDoc = XMLDoc.parse(transaction);

          if (xmlDoc != null) {

            return Result.ok(xmlDoc);
          }

          return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        });

        execute.ifOk(doc -> {
          // Matches every element whose file attribute contains 'files', i.e. references into the
          // project's files folder.
          String xpath = "//*[contains(@file, 'files')]";
          List<XMLElement> xmlElements = doc.match(xpath);
          for (XMLElement element : xmlElements) {
            Id.parse(element.getAttribute("file")).ifPresent(id -> {
              Path path1 = id.toPath();
              if (files.contains(path1)) {

                // The image is copied to templates/images/<MD5 hash>, so identical images in
                // different templates share one blob; the attribute is set to the new Id as JSON
                // only after the copy succeeds.
                DS.getHash(projectDS, path1, HashCalculator.HashAlgorithm.MD5).ifOk(s -> {
                  Path path = Path.create("templates", "images", s);
                  Id id1 = Id.create(wizDS.getId(), path);
                  return DS.copyBlob(projectDS, path1, wizDS, path).ifOk(
                    ___ -> {
                      element.setAttribute("file", id1.toJson());
                      return Result.none();
                    }
                  );

                });

              }

              return Optional.none();
            });

          }
          // Once the references point at the shared images, the project's own files folder is
          // deleted; a failure is only printed, and the changed document is saved either way.
          DS.delete(projectDS, Path.create("files")).ifErr(___ -> {
            Lang.println("failed to delete files folder for project");
            return Result.none();
          });
          return projectDS.execute(DataSource.IsolationLevel.Default, doc::save);
        });

        // copy the whole project into templates/<name>
        DS.copyDirectory(projectDS, Path.getRoot(), wizDS, Path.create("templates", folderName), null);

        // clean up
        Files.delete(dir);
      } else if (content.getName().equals("templates.xml")) {
        // The descriptor is read from the local file system and stored at templates/templates.xml,
        // the path getTemplates reads it from.
        VFSUnix unix = new VFSUnix(new ProviderLocalChildrenVFSUnix());
        DS.copyBlob(unix, Path.fromFile(content), wizDS, Path.create("templates", "templates.xml"));
      }
    }

    wizDS.execute(DataSource.IsolationLevel.Default, transaction -> {
      List<DTO> list = new ArrayList<>();
      DS.listRecursive(transaction, Path.getRoot(), list);
      return Result.ok(list);
    });


    // commit & merge the actual tree into master branch

    Stage stage = wiz.getStages().create();
    Head head = wiz.getHead("master");
    MergeTree tree;
    List<Hash> parents = new ArrayList<>();
    // Without a master head the merge starts from an empty tree and the commit gets no parent;
    // otherwise the current master tree is loaded and its commit becomes the only parent.
    if (head == null) {
      tree = MergeTree.createEmpty();
    } else {
      tree = MergeTree.load(wiz.getReader(), wiz.getReader().getCommit(head.getCommit()));
      parents.add(head.getCommit());

    }

    // The stage's tree is merged into the loaded master tree, which becomes the content of the new
    // commit.
    tree.getRoot().mergeTree(stage.getTree().getRoot());


    // master is moved to the new commit's hash, and the stage is discarded once the commit
    // succeeds.
    wiz.setHead("master", stage.commit(System.currentTimeMillis(), parents, "templates", tree, Stage.OnCommitOption.DiscardOnSuccess).getHash());

  }

  /**
   * Copies the whole zip content into a 'project' sub data source at destDir and returns the copy
   * result; IO and zip failures come back as DSErr values.
   */
  private static Result<Long, DSErr> unzip(File target, File destDir) {
    try {
      DataSourceZip64 source = new DataSourceZip64(target);
      Files.mkdirs(destDir);
      Result<DataSource, DSErr> erDataSource = VFS.subDataSource("project", destDir);
      if (erDataSource.hasErr()) {
        return Result.castErr(erDataSource);
      }

      // and to destination
      return DS.copyDirectory(source, Path.getRoot(), erDataSource.get(), Path.getRoot(), null);
    } catch (IOException | ZipException e) {
      return Result.err(DSErr.auto(e));
    }
  }

  @Override
  public Result<Project, DSErr> getTemplate(String id) {
    // Looks the name up in the map filled by buildIdMap; an unknown name yields ResourceNotFound.
    Id absId = this.idTemplatesMap.get(id);

    //if id not found
    if (absId == null) {
      return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }
    // The Project reads from a subset of the data source rooted at the template's Id and named
    // with the requested name.
    Result<DataSource, DSErr> execute = bvnDataSource.execute(DataSource.IsolationLevel.Default, transaction -> {
      return transaction.getAbstraction(DSIdSubSet.class).ifOk(dsIdSubSet -> {
        return dsIdSubSet.subset(id, absId);
      });
    });

    return execute
      .ifOk(dataSource -> Result.ok(Project.create(id, dataSource, VFS.getCache())));
  }

  @Override
  public List<String> getTemplates(String shortName, int articleId, String style) {
    // A failed load throws RuntimeException and leaves the cache null, so the next call tries
    // again.
    if (templatesDescriptor == null) {
      Result<XMLDocument, DSErr> execute = bvnDataSource.execute(DataSource.IsolationLevel.Best, transaction -> {
        DSPathRead read = transaction.getAbstraction(DSPathRead.class).get();

        Result<XMLDocument, DSErr> xmlDocumentDSErrResult = read.read(Path.create("templates", "templates.xml"), inputStream -> {
          XMLDocument load;
          try {
            load = XML.load(inputStream);
            return Result.ok(load);
          } catch (Exception e) {
            return Result.err(DSErr.auto(e));
          }
        });

        if (xmlDocumentDSErrResult.hasErr()) {
          return Result.err(xmlDocumentDSErrResult.getErr());
        }
        return Result.ok(xmlDocumentDSErrResult.get());
      });

      if (!execute.isOk()) {
        throw new RuntimeException("failed to get template.xml", execute.getErr().asException());
      }

      templatesDescriptor = execute.get();

    }


    List<String> idsActive = new ArrayList<>();
    List<String> idsInactive = new ArrayList<>();

    XMLElement root = templatesDescriptor.getDocumentElement();
    //find collection
    // fist get all needed collections
    String id = Integer.toString(articleId);
    for (XMLElement collection : root.getChildElements("collection")) {
      //parsing filter
      List<XMLElement> filters = collection.getChildElements("filter");

      for (XMLElement filter : filters) {
        String projectSN = filter.getChildElement("project").getValue();
        // A collection is added once for each matching filter and article, so a collection matched
        // several times contributes its ids several times.
        if (shortName.equals(projectSN)) {
          List<XMLElement> articles = filter.getChildElements("article");
          for (XMLElement article : articles) {
            String content = article.getValue();
            if (content.equals(id)) {
              // Without a style every matching filter counts; with a style the filter needs a
              // style child whose text equals it exactly.
              if (style == null) {
                //if style is not set
              } else {
                //if style is set but filter has no style uninterested
                XMLElement styleElement = filter.getChildElement("style");
                if (styleElement == null || styleElement.getTextContent() == null || !styleElement.getTextContent().equals(style)) {
                  // Moves on to the next article of the same filter.
                  continue;
                }
              }

              XMLElement lists = collection.getChildElement("list");

              for (XMLElement temp : lists) {


                // An entry with date_start is a seasonal group whose template ids are all active
                // or all inactive depending on today's date; dates are month-day strings such as
                // '12-01'.
                if (temp.getAttribute("date_start") != null) {
                  String dateStartString = temp.getAttribute("date_start");
                  String dateEndString = temp.getAttribute("date_end");

                  List<XMLElement> templatesXml = temp.getChildElements("template");

                  final boolean isActive = isActiveSeasonal(dateStartString, dateEndString);


                  for (XMLElement templateXml : templatesXml) {
                    if (isActive) {
                      idsActive.add(templateXml.getAttribute("id"));
                    } else {
                      idsInactive.add(templateXml.getAttribute("id"));
                    }
                  }

                } else {

                  // An entry without dates is active only if its id starts with 'Frei_'.
                  if (temp.getAttribute("id").startsWith("Frei_")) {
                    idsActive.add(temp.getAttribute("id"));
                  } else {
                    idsInactive.add(temp.getAttribute("id"));
                  }


                }
              }
            }

          }
        }
      }
    }

    // Active ids come first and inactive ones after them, each group in document order.
    idsActive.addAll(idsInactive);
    // An empty result is thrown as an error instead of being returned.
    if (idsActive.size() == 0) {
      throw new RuntimeException("no template collection found for " + shortName + " and " + articleId);
    }
    return idsActive;
  }

  @Override
  public List<String> getTemplates(String shortName, int articleId) {
    return getTemplates(shortName, articleId, null);
  }

  private boolean isActiveSeasonal(String dateStartString, String dateEndString) {

    int startDay;
    int startMonth;
    int endDay;
    int endMonth;

    // Months are shifted to Calendar's zero-based months, e.g. '03-15' gives startMonth 2 and
    // startDay 15.
    startMonth = (Integer) (Integer.valueOf(dateStartString.split("-")[0]) - 1);
    startDay = Integer.valueOf(dateStartString.split("-")[1]);
    endMonth = (Integer) (Integer.valueOf(dateEndString.split("-")[0]) - 1);
    endDay = Integer.valueOf(dateEndString.split("-")[1]);

    // the season wraps around the turn of the year
    boolean december = (endMonth < startMonth) || (endMonth == startMonth && endDay < startDay);

    // Both bounds are midnight in the current year; e.g. 12-01 to 01-31 wraps, so today counts if
    // it is after 1 December or before 31 January of this year.
    GregorianCalendar startCal = new GregorianCalendar((Calendar.getInstance().get(Calendar.YEAR)), startMonth, startDay);
    GregorianCalendar endCal = new GregorianCalendar((Calendar.getInstance().get(Calendar.YEAR)), endMonth, endDay);
    if (december) {
      // The day-and-month checks make the end day count, which before(endCal) misses because
      // endCal is that day's midnight.
      if (Calendar.getInstance().after(startCal) || Calendar.getInstance().before(endCal) ||
        (startDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && startMonth == Calendar.getInstance().get(Calendar.MONTH)) ||
        (endDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && endMonth == Calendar.getInstance().get(Calendar.MONTH))
        ) {
        return true;
      }
    } else {
      // For a season within one year, today must lie between the two midnights or fall on the
      // start or end day; e.g. 06-01 to 08-31 stays active through 31 August.
      if (Calendar.getInstance().before(endCal) && Calendar.getInstance().after(startCal) ||
        (startDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && startMonth == Calendar.getInstance().get(Calendar.MONTH)) ||
        (endDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && endMonth == Calendar.getInstance().get(Calendar.MONTH))
        ) {
        return true;
      }

    }
    return false;
  }
}
