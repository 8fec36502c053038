/*
 * Writes a photobook project out as an XML document named data.mcf inside the given folder. The
 * output stream is opened when the exporter is constructed, and writeFotobook closes it when it
 * finishes; close() lets callers release it if the export stops partway. writeFotobook first reads
 * cover and page sizes from the book's planes and loads colour mappings and style resources. It
 * then emits the XML in a fixed order: back cover with its areas, spine, front cover, an empty
 * page, the content pages of each double page, and another empty page. Each area goes through
 * printArea, which filters by type and passes the area to the type-specific print helpers on the
 * writer.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.IGraphics

import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.CWResourcesFactory
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload
import de.brilaro.cewe.resources.dlp.DLCManager
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.ppmconverter.AreaHtmlCallback
import de.brilaro.ppmconverter.util.center
import de.brilaro.ppmconverter.util.x
import de.brilaro.wdg.android.AndroidGraphics

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.Calendar
import java.util.UUID

import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

/**
 * Holds one export's output stream and the sizes gathered by writeFotobook. The size fields stay
 * zero until writeFotobook fills them, and both writeEmptyPage and the page markup read them.
 */
class MCFExporter(
        val folderPath: File,
        val project: CWProject<*>,
        val resources: CWResourcesFactory,
        val areaHtmlCallback: AreaHtmlCallback
) : Closeable {

  private val mcfFile = File(folderPath, "data.mcf")
  /**
   * Constructing the exporter opens this stream, which creates data.mcf or truncates an existing
   * file of that name.
   */
  private val printer = PrintWriter(FileOutputStream(mcfFile))
  /**
   * Created only on first use, which is either the drawing upload or an image area.
   */
  private val graphics: IGraphics by lazy { createGraphics() }
  private fun createGraphics(): IGraphics = AndroidGraphics.getInstance()
  /**
   * Keyed by area id. It stays null unless Drawing is a supported area type, which is the same
   * check printArea makes before it dereferences the map.
   */
  private var drawingMap: Map<String, CMPPartialUpload>? = null
  /**
   * This and the sizes below are plane dimensions rounded to whole numbers in writeFotobook; they
   * are zero until then.
   */
  private var coverHeight = 0
  private var coverLeftWidth = 0
  private var coverRightWidth = 0
  private var spineWidth = 0
  private var leftPageHeight = 0
  private var leftPageWidth = 0
  private var rightPageHeight = 0
  private var rightPageWidth = 0

  /**
   * Must be assigned in writeFotobook before any area is printed, because image and SVG output
   * read it and reading a lateinit before assignment throws.
   */
  private lateinit var colorMappingsLookup: Map<String, Array<DesignElement.ColorMapping>>

  fun writeFotobook() {
    // Unchecked cast; a project whose model is not a ProjectDocumentBook fails here with a
    // ClassCastException.
    val group = (project as CWProject<out ProjectDocumentBook>).model.get() as ProjectDocumentBook

    val manualsProvider = resources.constructionManualsProvider
    // Only the first article id is used, so an empty articleIds list makes first() throw
    // NoSuchElementException.
    val productName = manualsProvider.getConstructionManualPhotobook(project.articleIds.first()).typeId

    val designStyle = resources.dlcManager.getDesignStyle(group.designStyle)
    // Two pages per group plus one; for example, 12 groups give 25 total pages.
    val fotoBookPageAmount = group.groups.size * 2 + 1

    // Total pages minus five; for 25 total this is 20. This value also limits which left and right
    // pages the loop below writes.
    val normalpages = fotoBookPageAmount - 5
    val calendar = Calendar.getInstance()

    // Cover height and spine width both come from the spine plane. The full cover width written
    // later is the two cover page widths plus the spine width.
    coverHeight = group.getPlane(GroupId.Cover, PlaneType.CoverSpineCut).height.roundToInt()
    spineWidth = group.getPlane(GroupId.Cover, PlaneType.CoverSpineCut).width.roundToInt()
    coverLeftWidth = group.getPlane(GroupId.Cover, PlaneType.LeftPageCut).width.roundToInt()
    coverRightWidth = group.getPlane(GroupId.Cover, PlaneType.RightPageCut).width.roundToInt()

    // Left-page dimensions are read from DoublePage1's RightPageCut plane, and right-page
    // dimensions from its LeftPageCut plane. leftPageWidth is also the x threshold that splits
    // each double page's areas.
    leftPageHeight = group.getPlane(GroupId.DoublePage1, PlaneType.RightPageCut).height.roundToInt()
    leftPageWidth = group.getPlane(GroupId.DoublePage1, PlaneType.RightPageCut).width.roundToInt()
    rightPageHeight = group.getPlane(GroupId.DoublePage1, PlaneType.LeftPageCut).height.roundToInt()
    rightPageWidth = group.getPlane(GroupId.DoublePage1, PlaneType.LeftPageCut).width.roundToInt()

    // Must run before any printArea call, because colorMappingsLookup is lateinit.
    colorMappingsLookup = parseColorMappings(project as CWProject<out ProjectDocumentBook>, designStyle)

    try {
      // A failure here is only logged, and the export continues.
      resources.dlcManager.ensureDesignStylePreviews(group.designStyle)
    } catch (e: DLCManager.DLCManagerException) {
      LoggerFactory.getLogger(MCFExporter::class.java).error("Could not ensure previews", e)
    }

    // Exceptions from this download are not caught here, so they abort the export.
    UtilDownload.downloadStyleDependencies(resources.dlcManager, designStyle, 4)

    // This is false under the current isAreaTypeSupported, so no drawings are uploaded and
    // drawingMap stays null.
    if (isAreaTypeSupported(AreaType.Drawing)) {
      drawingMap = (project as CWProject<out ProjectDocumentBook>).uploadDrawings(graphics, folderPath)
    }

    // schreibe daten
    printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
    // savetime is built from the current calendar fields, with hour and minute padded to two
    // digits. identifier gets a fresh random UUID on each export.
    printer.println("""
            <fotobook
                externalProjectId=""
                imagedir="data_mcf-Dateien"
                pagenaming="1"
                version="3.0"
                useSpineLogo="1"
                productname="$productName"
                savetime="${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH)}-${calendar.get(Calendar.DAY_OF_MONTH)} ${String.format("%02d", calendar.get(Calendar.HOUR))}:${String.format("%02d", calendar.get(Calendar.MINUTE))}"
                compatibilityVersion="6002002"
                programversion="6003004"
                isDataMcf="0"
                productvariant_visiblename=""
                totalpages="${fotoBookPageAmount}"
                startdatecalendarium=""
                identifier="${UUID.randomUUID()}"
                projectID="${project.id}"
                createdWithHPSVersionBuild="20180504"
                normalpages="${normalpages}"
                productvariant="pages:${normalpages}"
                >
        """.trimIndent())

    // COVER ================================================================================================
    val coverGroups = group.getGroup(GroupId.Cover)
    // Picks the first cover subgroup that contains a ProductionBackground area; a cover without
    // one aborts the export with IllegalAccessException.
    val coverSubgroup = coverGroups.firstOrNull { subGroup ->
      subGroup.sortedAreas.any {
        it.type == AreaType.ProductionBackground
      }
    } ?: throw IllegalAccessException()
    val coverArea = coverSubgroup.sortedAreas.firstOrNull { it.type == AreaType.ProductionBackground }
        ?.getAbstraction(AreaProductionBackground::class.java)

    // With no background area or background, this falls back to "201" and alignment 1, the same
    // defaults used on content pages.
    val coverBackground = coverArea?.background?.lastSegment ?: "201"
    val coverAlignment = coverArea?.alignment?.id ?: 1
    // These stay empty strings if the template lookup below fails, which leaves the matching
    // layout and templatename attributes empty.
    var coverBackgroundFront = ""
    var coverBackgroundTypeFront = ""
    var coverBackgroundBack = ""
    var coverBackgroundTypeBack = ""

    // first layout id and first page type id of an orientation
    val finder = { orientation: de.brilaro.cewe.resources.designstyle.V2.model.Orientation ->
      orientation.layoutCollectionsDesignElementIds[0] to orientation
          .pageType[0]
          .id
    }

    // Any exception here is printed and swallowed so the cover is still written. That includes a
    // missing template, or an empty layout or page-type list indexed by finder.
    try {
      val templates = designStyle.templates
      val coverTemplateFront = templates.getTemplate("cover_front")
      val coverTemplateBack = templates.getTemplate("cover_back")
      val coverFront = coverTemplateFront.getOrientation(OrientationEnum.PORTRAIT)
      val coverBack = coverTemplateBack.getOrientation(OrientationEnum.PORTRAIT)
      val (layoutFront, typeFront) = finder(coverFront)
      coverBackgroundFront = layoutFront
      coverBackgroundTypeFront = typeFront
      val (layoutZurueck, typeZurueck) = finder(coverBack)
      coverBackgroundBack = layoutZurueck
      coverBackgroundTypeBack = typeZurueck
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // The first fullcover page carries the back-cover layout and is the only cover page that
    // receives the cover areas. Its width is, for example, 1000 + 1000 + 40 = 2040 for two
    // 1000-wide cover sides and a 40-wide spine.
    printer.println("""<page rotationDeg="0" pagenr="0" type="fullcover" designStyleID="${group.designStyle}">""")
    printer.println("""<bundlesize height="${coverHeight}" width="${coverLeftWidth + coverRightWidth + spineWidth}" />""")
    printer.println("""
                <designElementIDs background="$coverBackground" layout="$coverBackgroundBack" />
              <background templatename="$coverBackground,normal" rotationDeg="0" type="1" alignment="$coverAlignment" />
              <background rotationDeg="0" type="1" alignment="$coverAlignment" templatename="$coverBackgroundTypeBack,normal" />
            """.trimIndent())

    // Every cover area is offered to printArea, which drops backgrounds and other unsupported
    // types.
    coverGroups.eachArea {
      printArea(it)
      true
    }

    printer.println("</page>")

    // The spine and the second fullcover page, which uses the front-cover layout, carry only
    // backgrounds and no areas.
    printer.println("""
            <page rotationDeg="0" pagenr="0" type="spine" designStyleID="${group.designStyle}">
              <bundlesize height="${coverHeight}" width="${coverLeftWidth + coverRightWidth + spineWidth}" />
              <designElementIDs background="$coverBackground" />
              <background templatename="$coverBackground,normal" rotationDeg="0" type="1" alignment="$coverAlignment" />
            </page>
        """.trimIndent())

    printer.println("""
            <page rotationDeg="0" pagenr="0" type="fullcover" designStyleID="${group.designStyle}">
              <bundlesize height="${coverHeight}" width="${coverLeftWidth + coverRightWidth + spineWidth}" />
              <designElementIDs background="$coverBackground" layout="$coverBackgroundFront" />
              <background templatename="$coverBackground,normal" rotationDeg="0" type="1" alignment="$coverAlignment" />
              <background rotationDeg="0" type="1" alignment="$coverAlignment" templatename="$coverBackgroundTypeFront,normal" />
            </page>
        """.trimIndent())

    // Inhalt wird nach spine gesetzt

    writeEmptyPage()

    // Collects double pages in index order DoublePage0, DoublePage1 and so on, up to index total/2
    // - 1; 25 total pages check indexes 0 to 11. An index with no matching group adds nothing, and
    // valueOf throws IllegalArgumentException for a name the GroupId enum lacks.
    val groups = mutableListOf<Group>()
    for (i in 0 until (fotoBookPageAmount / 2)) {
      for (it in group.groups) {
        if (it.id == GroupId.valueOf("DoublePage$i")) {
          groups.add(it)
        }
      }
    }

    // pageIndex is the pagenr of the next left page. DoublePage0 advances it by one, and every
    // other double page advances it by two.
    var pageIndex = 1
    groups.forEach { doublePage ->

      val areasLast = mutableListOf<Area>()
      val areasFirst = mutableListOf<Area>()
      doublePage.eachArea {
        // Areas whose center lies at or beyond leftPageWidth belong to the right page. With
        // leftPageWidth 1000, a center at x=1000 goes right and one at x=999 goes left.
        if (it.center.x >= leftPageWidth) {
          areasLast.add(it)
        } else {
          areasFirst.add(it)
        }
        true
      }

      // Background areas are matched by id substring: "left" for the left page and "right" for the
      // right one.
      val abstractionFirst = doublePage.sortedAreas.firstOrNull { it.type == AreaType.ProductionBackground && it.id.contains("left") }?.getAbstraction(AreaProductionBackground::class.java)
      val abstractionLast = doublePage.sortedAreas.firstOrNull { it.type == AreaType.ProductionBackground && it.id.contains("right") }?.getAbstraction(AreaProductionBackground::class.java)

      // DoublePage0 is always standalone page
      if (doublePage.id == GroupId.DoublePage0) {
        // Single PageCut
        printer.println("""<page rotationDeg="0" pagenr="${pageIndex}" type="normalpage" designStyleID="${group.designStyle}">""")
        printer.println("""<bundlesize height="${leftPageHeight}" width="${leftPageWidth + rightPageWidth}" />""")
        // Prefers the left background, then the right, then "201"; the literal string "null"
        // counts as missing.
        val planedBackground = when {
          abstractionFirst?.background?.lastSegment != null && abstractionFirst.background.lastSegment != "null" -> abstractionFirst.background.lastSegment
          abstractionLast?.background?.lastSegment != null && abstractionLast.background.lastSegment != "null" -> abstractionLast.background.lastSegment
          else -> "201"
        }
        val background = planedBackground
        // An alignment id of 0 and a missing abstraction both become 1. let runs on the nullable
        // result, so a null passes through to the elvis default.
        val alignment = abstractionFirst?.alignment?.id.let { if (it == 0) null else it } ?: 1
        printer.println("""
                    <designElementIDs background="$background" />
                    <background rotationDeg="0" type="1" alignment="$alignment" templatename="$background" />
                """.trimIndent())

        // Both halves go onto this single page with the same xMove offset, right-half areas first.
        areasLast.forEach {
          printArea(it, xMove = leftPageWidth)
        }
        areasFirst.forEach {
          printArea(it, xMove = leftPageWidth)
        }
        printer.println("</page>")
        pageIndex++
      } else {

        // The left page is written while pageIndex <= normalpages, the right page only while
        // pageIndex < normalpages. With normalpages 20, the double page reached at pageIndex 20
        // yields only its left page.
        if (pageIndex <= normalpages) {
          // Left
          printer.println("""<page rotationDeg="0" pagenr="${pageIndex}" type="normalpage" designStyleID="${group.designStyle}">""")
          printer.println("""<bundlesize height="${leftPageHeight}" width="${leftPageWidth + rightPageWidth}" />""")
          // Unlike DoublePage0, a missing left background does not fall back to the right one.
          val planedBackground = abstractionFirst?.background?.lastSegment.let { if (it == "null") null else it } ?: "201"
          val background = planedBackground
          val alignment = abstractionFirst?.alignment?.id.let { if (it == 0) null else it } ?: 1
          printer.println("""
                        <designElementIDs background="$background" />
                        <background rotationDeg="0" type="1" alignment="$alignment" templatename="$background" />
                    """.trimIndent())

          areasFirst.forEach {
            printArea(it)
          }
          printer.println("</page>")
        }
        // right
        if (pageIndex < normalpages) {
          // The right page number is pageIndex + 1, for example 3 after left page 2. pageIndex is
          // 1 here only when no DoublePage0 came first, and then both sides get number 1.
          printer.println("""<page rotationDeg="0" pagenr="${if (pageIndex == 1) 1 else pageIndex + 1}" type="normalpage" designStyleID="${group.designStyle}">""")
          // Height comes from the right page, while width is still the full spread.
          printer.println("""<bundlesize height="${rightPageHeight}" width="${leftPageWidth + rightPageWidth}" />""")
          val planedBackground = abstractionLast?.background?.lastSegment.let { if (it == "null") null else it } ?: "201"
          val background = planedBackground
          val alignment = abstractionLast?.alignment?.id.let { if (it == 0) null else it } ?: 1
          printer.println("""
                        <designElementIDs background="$background" />
                        <background rotationDeg="0" type="1" alignment="$alignment" templatename="$background" />
                    """.trimIndent())

          // Right-half areas get xMove = leftPageWidth, whereas the left-half areas above are
          // printed with no offset.
          areasLast.forEach {
            printArea(it, xMove = leftPageWidth)
          }
          printer.println("</page>")
        }
        pageIndex += 2
      }
    }
    // This closing empty page mirrors the one written after the front cover.
    writeEmptyPage()
    printer.println("</fotobook>")
    // Flush and close finish the file; a later close() on the exporter has no further effect,
    // since closing an already closed PrintWriter does nothing.
    printer.flush()
    printer.close()
  }

  /**
   * Uses the content page height and spread width, so it must run after writeFotobook has set the
   * page sizes.
   */
  private fun writeEmptyPage() {
    printer.println("""
            <page rotationDeg="0" pagenr="0" type="emptypage" designStyleID="-1">
                <bundlesize height="${leftPageHeight}" width="${leftPageWidth + rightPageWidth}" />
                <designElementIDs background="201" />
                <background rotationDeg="0" type="1" alignment="1" templatename="Weiss,normal," />
            </page>
        """.trimIndent())
  }

  /**
   * yMove and xMove are passed unchanged to the type-specific printers; no caller here passes
   * yMove.
   */
  private fun printArea(area: Area, yMove: Int = 0, xMove: Int = 0) {
    // ProductionBackground and Drawing areas return here, so backgrounds are written only as
    // page-level background elements.
    if (!isAreaTypeSupported(area.type)) return
    val markerHelper = area.markerHelper
    // The fixed value is "1" only when the area is fixed at both its top-left corner and its width
    // and height; any other combination gives "0".
    val fixedParam = when (markerHelper.isFixedTopLeft) {
      true -> when (markerHelper.isFixedWidthHeight) {
        true -> "1"
        false -> "0"
      }
      false -> "0"
    }

    when (area.type) {
      AreaType.Html -> printer.printHtml(area, fixedParam, yMove, xMove, areaHtmlCallback)
      AreaType.Image -> printer.printImage(graphics, project, area, fixedParam, yMove, xMove, colorMappingsLookup)
      AreaType.ProductionBackground -> {
      }
      AreaType.SVG -> printer.printSVG(project, area, yMove, xMove, colorMappingsLookup)
      // Looks up the uploaded drawing by area id. This is reachable only when Drawing is
      // supported, which is also the only case in which drawingMap is filled.
      AreaType.Drawing -> printer.printDrawing(area, drawingMap!![area.id], fixedParam, yMove, xMove)
      else -> {
        println("unknown Area Format: ${area.type}")
      }
    }
  }

  /**
   * Lets callers release the stream when writeFotobook did not reach its own close.
   */
  override fun close() {
    printer.close()
  }

  /**
   * Drawing is listed explicitly as false, and every type not named here, including
   * ProductionBackground, is also unsupported.
   */
  private fun isAreaTypeSupported(type: AreaType): Boolean = when (type) {
    AreaType.Image -> true
    AreaType.Html -> true
    AreaType.SVG -> true
    AreaType.Drawing -> false
    else -> false
  }
}
