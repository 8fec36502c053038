/*
 * Splits layout-collection XML files into one XML document per template and collects a LayoutMeta
 * for each template. extractLayouts runs inside a data-source transaction: it calls
 * extractLayoutsPure and then serializes all metas to layoutMetas.lm under jobPath.
 * extractLayoutsPure walks the source folder recursively and hands each file ending in "xml" to
 * extractLayoutsFromXml. That method parses the file, applies any collection-level filter, drops
 * duplicate template ids, and writes each template to jobPath/<id>. The static
 * sThrowOnIgnorableErrors flag decides whether per-file and per-template failures abort the run or
 * are only logged.
 */
package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.layout.Filter;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class LayoutCollectionUtil {
  /**
   * Private and never reassigned in this class, so it stays true and handleIgnorableError always
   * throws.
   */
  private static boolean sThrowOnIgnorableErrors = true;


  /**
   * Indicates that the layout extraction cannot be continued.
   */
  public static class ExtractionException extends Exception {
    /**
     * Callers pass the failing location (an Id as string) as the message and the underlying
     * failure as the cause.
     */
    public ExtractionException() { }

    public ExtractionException(String s) {
      super(s);
    }

    public ExtractionException(String s, Throwable cause) {
      super(s, cause);
    }

    public ExtractionException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * If {@link #sThrowOnIgnorableErrors} is true an exception will be thrown instead of an error log statement.
   * @param location
   *        Usually the file path of the file that indicated the error
   * @param thrown
   *        The thrown exception
   */
  private static void handleIgnorableError(String location, Exception thrown) throws ExtractionException{
    // The location becomes the message and thrown becomes the cause, so a failure inside a nested
    // file is wrapped once more with the enclosing location.
    if(sThrowOnIgnorableErrors) {
      throw new ExtractionException(location, thrown);
    } else {
      Log.e(LayoutCollectionUtil.class, "Continuing after non-critical error: " + location, thrown);
    }
  }

  /**
   * Extracts all layouts from a source in a destination transaction and stores their meta information
   * as layoutMetas.lm below jobPath.
   */
  public static LayoutMeta[] extractLayouts(DSHandle source, final Id layoutsId, DataSource rtr, final Id jobPath) throws ExtractionException {

    // A one-element array lets the transaction lambda hand a checked ExtractionException out; the
    // lambda cannot throw it, and it can only capture effectively final variables.
    final ExtractionException[] extractionError = new ExtractionException[1];

    Result<LayoutMeta[], ? extends Err> res = DS.executeTransaction(rtr, DataSource.IsolationLevel.None, destination -> {
        try {
          final LayoutMeta[] layoutMetas = extractLayoutsPure(source, layoutsId, destination, jobPath);

          // now serialize all layouts meta information here
          final Id lmPath = Id.createChild(jobPath, "layoutMetas.lm");
          Result<?, DSErr> writeRes = DS.write(destination, lmPath, os -> {
            // The stream is flushed but never closed, leaving os to DS.write; the finally block
            // flushes even if store throws.
            DataOutputStream dos = null;
            try {
              dos = new DataOutputStream(os);
              LayoutMeta.File.store(dos, layoutMetas);
            } finally {
              if (dos != null) {
                dos.flush();
              }
            }

            return Result.none();
          });

          // A failed write becomes an ExtractionException named after the .lm path; the catch
          // below records it for rethrow.
          if(writeRes.hasErr()){
            throw new ExtractionException(lmPath.toString(), writeRes.getErr().asException());
          }

          return Result.ok(layoutMetas);
        } catch (ExtractionException e) {
          // Recorded so the caller gets the original exception and location, not just the DSErr
          // wrapper returned to the transaction.
          extractionError[0] = e;
          return Result.err(DSErr.auto(e));
        }
    });

    // Checked before res, so a recorded extraction failure keeps its own message; other
    // transaction errors get only a generic wrapper.
    if(extractionError[0] != null){
      throw extractionError[0];
    }

    if(res.hasErr()){
      throw new ExtractionException(res.getErr().asException());
    }

    return res.get();
  }

  /**
   * Extracts all layouts from a layoutCollection folder (CWSLayoutcollection) and writes them to the
   * dest handle below jobPath.
   * @throws ExtractionException
   */
  public static LayoutMeta[] extractLayoutsPure(final DSHandle source, final Id layoutsId, DSHandle dest, final Id jobPath) throws ExtractionException{
    // Metas accumulate in listing order, with each subdirectory's results inserted depth-first
    // where the directory appears.
    List<LayoutMeta> layoutMetas = new ArrayList<>();

    Result<List<DTO>,DSErr> listRes = DS.list(source,layoutsId);
    if(listRes.hasErr()){
      throw new ExtractionException(layoutsId.toString(), listRes.getErr().asException());
    }

    // for all entries in the folder; directories are searched recursively
    for (DTO dto : listRes.get()) {
      // Entry types other than Directory and Regular fall to default and are ignored.
      DTEntryType.EntryType type = dto.get(DTEntryType.class).get();

      switch(type){
        case Directory: {
          LayoutMeta[] createdLayouts;
          // Recursion keeps the same dest and jobPath, so templates from all subfolders land flat
          // under jobPath. Duplicates are dropped only within one file, so equal template ids in
          // different files target the same Id and both metas are returned.
          createdLayouts = extractLayoutsPure(source, dto.get(DTId.class).get(), dest, jobPath);
          layoutMetas.addAll(Arrays.asList(createdLayouts));
          break;
        }
        case Regular: {
          // files whose name does not end with xml are skipped
          if (!dto.get(DTId.class).get().getLastSegment().endsWith("xml")) {
            break;
          }

          // parse it as a layout collection xml file
          try {
            LayoutMeta[] createdLayouts;
            createdLayouts = extractLayoutsFromXml(source, dto.get(DTId.class).get(), dest, jobPath);
            layoutMetas.addAll(Arrays.asList(createdLayouts));
          } catch (ExtractionException e) {
            // This will only print an error log if no critical flag is set
            handleIgnorableError(layoutsId.toString(), e);
          }
          break;
        }
        default:
          break;
      }

    }

    return layoutMetas.toArray(new LayoutMeta[layoutMetas.size()]);
  }

  /**
   * Extracts all layouts in a layoutCollection file (CWSLayoutcollection). Each template inside the file
   * will be represented as a single entry in the returned array.
   * @return the layout metas of the extracted templates
   */
  public static LayoutMeta[] extractLayoutsFromXml(DSHandle source, final Id layoutsId, DSHandle dest, final Id jobPath)
      throws ExtractionException{
    // parse layout xml in the source
    Result<Document, DSErr> xmlDocReadRes = DS.read(source, layoutsId, is -> {
      try {
        // Any parse exception is converted into a DSErr so that DS.read can report it through its
        // Result.
        Document doc = XMLHelper.load(is);

        return Result.ok(doc);
      } catch (Exception e) {
        return Result.err(DSErr.auto(e));
      }
    });

    // error handling
    if(xmlDocReadRes.hasErr()){
      throw new ExtractionException(layoutsId.toString(), xmlDocReadRes.getErr().asException());
    }

    // the entries that have been added before; later entries with the same id are skipped.
    // This is to remove duplicates from layout collections that contain the same layout multiple times.
    // due to sets ordering we sort the IDs
    Set<LayoutEntry> entries = new TreeSet<>();

    // any filter node we find will be copied into all following entries
    Filter collectionGeneralFilter = null;

    // Here we parse the XML file looking for filter and template nodes. Also see the
    // embedded LayoutEntry
    Document doc = xmlDocReadRes.get();
    // Only direct children of the root element are scanned, and tag names match
    // case-insensitively, so nested filter or template elements are never seen.
    Node n = doc.getDocumentElement().getFirstChild();
    while (n != null) {
      if(n.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) n;
        if(element.getTagName().equalsIgnoreCase("filter")){
          try {
            // A later filter replaces an earlier one for the templates that follow it; templates
            // before the first filter get none. Unlike template errors, a bad filter always
            // aborts.
            collectionGeneralFilter = new XMLUnmarshaller().unmarshal(element, Filter.class);
          } catch (Exception e) {
            throw new ExtractionException(layoutsId.toString(), e);
          }
        }else if(element.getTagName().equalsIgnoreCase("template")){


          Template t;
          try {
            t = new XMLUnmarshaller().unmarshal(element, Template.class);
          } catch (Exception e) {
            // When this only logs, n must be advanced before continue, otherwise the loop would
            // revisit the same node forever.
            handleIgnorableError(layoutsId.toString(), e);
            // skip to the next node
            n = n.getNextSibling();
            continue;
          }

          // The first template with a given id wins. Later ones are skipped entirely: no filter,
          // no write, no meta.
          LayoutEntry lm = new LayoutEntry(t.getId());
          if(!entries.contains(lm)){

            // add filter to template
            if(collectionGeneralFilter != null){
              // The copy constructor keeps join from altering the shared collection filter. For a
              // collection filter F and a template filter T, the template ends up with a copy of F
              // joined with T.
              Filter filter = new Filter(collectionGeneralFilter);
              if(t.getFilter() != null){
                filter.join(t.getFilter());
              }
              t.setFilter(filter);
            }

            lm.layoutMeta = new LayoutMeta(t);
            // The template id is used directly as the file name below jobPath.
            lm.destId = Id.createChild(jobPath, lm.layoutId);

            // Final copies are needed because the write lambda can only capture effectively final
            // variables, and t is reassigned inside the loop.
            final Template finalT = t;
            final String finalElementTagName = element.getTagName();

            // now actually write the xml with the single template node into the destination
            Result<?, DSErr> res = DS.write(dest, lm.destId, os -> {
              try {
                // construct XML document the way only the template is inside
                Document cws = XMLHelper.createDocument(finalElementTagName);
                XMLMarshaller marshaller = new XMLMarshaller();
                marshaller.marshal(cws.getDocumentElement(), finalT);

                XMLHelper.transform(cws, os);
              } catch (Exception e) {
                return Result.err(DSErr.auto(e));
              }

              return Result.none();
            });

            // a failed write aborts the extraction
            if(res.hasErr()){
              // The message combines the collection Id and the template id, and the first failed
              // write ends extraction of this file.
              throw new ExtractionException(layoutsId + ":" + finalT.getId(), res.getErr().asException());
            }

            // Added only after a successful write, so the contains check above counts only
            // templates that were actually written.
            entries.add(lm);
          }
        }
      }
      n = n.getNextSibling();
    }

    // The TreeSet iterates in ascending layoutId order, so the result is sorted by id, not by
    // document order; templates "b", "a", "b" yield metas for [a, b].
    LayoutMeta[] layoutMetas = new LayoutMeta[entries.size()];
    Iterator<LayoutEntry> it = entries.iterator();
    for (int i = 0; i < layoutMetas.length; i++) {
      layoutMetas[i] = it.next().layoutMeta;
    }
    return layoutMetas;
  }

  /**
   * Describes each template inside a layout collection document.
   * It is sortable by its id so that duplicates are dropped in a sorted set.
   */
  private static class LayoutEntry implements Comparable<LayoutEntry>{
    String layoutId;
    /**
     * Set only when the entry is accepted, just before its template is written.
     */
    LayoutMeta layoutMeta;
    Id destId;

    public LayoutEntry(String id) {
      this.layoutId = id;
    }
    @Override
    public int compareTo(@NotNull LayoutEntry o) {
      // Ordering and duplicate detection rest on layoutId alone, compared lexicographically, so
      // "10" sorts before "9".
      return layoutId.compareTo(o.layoutId);
    }
  }
}
