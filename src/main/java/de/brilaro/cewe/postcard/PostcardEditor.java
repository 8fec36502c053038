/*
 * Builds and edits the project document of a direct postcard: an image side and an address side,
 * with planes, template areas, stamp, address and artwork areas. The static factories load the
 * article's construction manual, wrap a new or existing document in an editor, and run the setup
 * steps in order. initEmpty groups and planes come first, then applyLayoutData places the
 * templates and the fixed address-side areas. The public setters later replace single areas by
 * their fixed UIDs. Most of them remove the old area before adding a new one, so calling them
 * again replaces the area instead of adding a second one.
 */
package de.brilaro.cewe.postcard;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.html.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class PostcardEditor implements Iterable<Group>, ModelEditor<ProjectDocumentPostcard> {
   /**
    * Area UIDs used to find, remove and recreate the fixed areas. The production background UID is
    * this prefix plus the group name.
    */
   private final static String PRODUCTION_BACKGROUND_ = "PRODUCTION_BACKGROUND_";
   public static final String  SEPARATOR_LOGO         = "SEPARATOR_LOGO";
   public static final String  UID_RESERVED           = "RESERVED";
   private static final String ARTWORK_SENDER_PLACEHOLDER_TEXT = "ARTWORK_SENDER_PLACEHOLDER_TEXT";
   public static final String         UID_RIGHT_FOREGROUND = "RIGHT_FOREGROUND";
   public static final String         UID_STAMP_USERAREA   = UID.STAMP_USERAREA;
   private static final String        SEPARATOR_TEXT       = "SEPARATOR_TEXT";

   /**
    * The resources, the document being edited and the construction manual of its article. Every
    * layout, plane and fixed rectangle below is read from prodParam.
    */
   private CWResources resources;
   private ProjectDocumentPostcard  ppm;
   private ConstructionManualDirectPostcard prodParam;



   /**
    * Only stores its arguments and prepares nothing; the static factories run the setup steps, and
    * their order matters.
    */
   private PostcardEditor(CWResources resources, ProjectDocumentPostcard ppm, ConstructionManualDirectPostcard prodParam) throws EntityNotFoundException {
      super();

      this.resources = resources;
      this.ppm = ppm;
      this.prodParam = prodParam;
   }

   /**
    * editor on existing DirectPostcard
    */
   public static PostcardEditor edit(CWResources resources, ProjectDocumentPostcard images) throws PostcardEditorException {
      // The article id is read from the document itself, so the construction manual always matches
      // the stored article.
      try {
         int articleId = images.getArticleIdAsInt();
         ConstructionManualDirectPostcard conMan = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
         PostcardEditor editor = new PostcardEditor(resources, images, conMan);
         // An existing document gets the default stamp image again if its stamp area is empty. Its
         // plane definitions are also rebuilt from the current construction manual.
         editor.updateStamp();
         editor.updatePlaneDefinitions();
         return editor;
      }
      catch (EntityNotFoundException | IOException e) {
         // Lookup and I/O failures reach callers as the unchecked PostcardEditorException.
         throw new PostcardEditorException(e);
      }
   }


   /**
    * creator on new DirectPostcard
    */
   public static PostcardEditor create(CWResources resources, int articleId, Integer frontPhotoCount, Integer backPhotoCount) throws PostcardEditorException {
      // Rejects articles that are not in the DirectPostcard category with an unwrapped
      // IllegalArgumentException, before any document is built.
      List<ArticleCategory> categories;
      try {
         categories = resources.getArticleProvider().getArticleCategories(articleId);
      } catch (EntityNotFoundException e) {
         throw new PostcardEditorException(e);
      }
      if (!categories.contains(ArticleCategory.DirectPostcard)) {
         throw new IllegalArgumentException("can only create direct postcards");
      }
      ConstructionManualDirectPostcard conMan;
      try {
         conMan = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
      } catch (EntityNotFoundException e) {
         throw new PostcardEditorException(e);
      }

      // The new document records the article id as a string, model version 1, and the
      // specification version of the construction manual it was built from.
      ProjectDocumentPostcard doc = ProjectDocumentPostcard.createEmpty();
      doc.setArticleId(articleId + "");
      doc.setVersionModel(1);
      doc.setVersionSpecification(conMan.getVersion());
      try
      {
         PostcardEditor editor = new PostcardEditor(resources, doc, conMan);
         // A null photo count falls back to the manual's default front or back count inside
         // initEmpty. Any failure during setup is wrapped.
         editor.initEmpty(frontPhotoCount, backPhotoCount);
         return editor;
      }
      catch (Exception e)     {
         throw new PostcardEditorException(e);
      }
   }

   /**
    * TODO what is the best way to create a template, especially with additional data
    * creator on new DirectPostcard
    */
   public static PostcardEditor create(CWResources resources, int articleId,
                             String layout1, String layout2,
                                       String bg1, String bg2,
                             String[] texts1, String[] texts2,
                                       String[] images1, String[] images2
                                       )

   throws PostcardEditorException {
      // Same checks and document setup as the count-based factory. The layouts are then picked by
      // layout id, with explicit texts, image ids and optional production backgrounds for each
      // side (suffix 1 for the image side, 2 for the address side).
      List<ArticleCategory> categories;
      try {
         categories = resources.getArticleProvider().getArticleCategories(articleId);
      } catch (EntityNotFoundException e) {
         throw new PostcardEditorException(e);
      }
      if (!categories.contains(ArticleCategory.DirectPostcard)) {
         throw new IllegalArgumentException("can only create direct postcards");
      }
      ConstructionManualDirectPostcard conMan;
      try {
         conMan = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
      } catch (EntityNotFoundException e) {
         throw new PostcardEditorException(e);
      }

      ProjectDocumentPostcard doc = ProjectDocumentPostcard.createEmpty();
      doc.setArticleId(articleId + "");
      doc.setVersionModel(1);
      doc.setVersionSpecification(conMan.getVersion());
      try
      {
         PostcardEditor editor = new PostcardEditor(resources, doc, conMan);
         editor.initEmpty(layout1, layout2, bg1, bg2, texts1, texts2, images1, images2);
         return editor;
      }
      catch (Exception e)     {
         throw new PostcardEditorException(e);
      }
   }


   /**
    * Unchecked, so the factories and setters can report lookup, I/O and data-source errors without
    * a throws clause on every caller.
    */
   public static class PostcardEditorException extends RuntimeException {

      public PostcardEditorException() {
         super();
      }


      public PostcardEditorException(String message, Throwable cause) {
         super(message, cause);
      }


      public PostcardEditorException(String message) {
         super(message);

      }


      public PostcardEditorException(Throwable cause) {
         super(cause);
      }

      private static final long serialVersionUID = 844194744045804838L;

   }

   /**
    * Needs the stamp user area to exist. Only an empty one is changed: its content is locked
    * against removal, stays swappable, and gets the default image.
    */
   protected void updateStamp()  throws IOException{
      Area stampUserArea = ppm.getArea(UID.STAMP_USERAREA);
      if (UtilArea.isEmpty(stampUserArea)) {
         stampUserArea.getMarkerHelper().setFixedRemovalContent(true);
         stampUserArea.getMarkerHelper().setFixedContentSwappable(true);
         setStampDefaultImage();
      }
   }

   protected void setStampDefaultImage()  throws IOException
   {
      // Puts the bundled default motive into the stamp user area. It decodes the image's rotated
      // size and crop-centers the image into the area's bounds.
      Id logo = CWResourcesFactory.getRAWResource("motive_postcard_01.png");
      AreaImage img = ppm.getArea(UID.STAMP_USERAREA).getAbstraction(AreaImage.class);
      img.setImage(logo);
      Dimension logoSize = DS.read(getCWResources().getResources(), logo, stream ->
          Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize())
      ).get();
      UtilWDYPPM.scale_cropCenter(logoSize, img);
   }

   private void updatePlaneDefinitions(){
      // Copies every plane of the construction manual into the document without a group. All of
      // them are connected to the address side. LeftPageCut and RightPageCut are left off the
      // image side, because only the address side is split into a left and a right part.
      for (Plane p : prodParam.getPlanes()) {

         de.brilaro.cewe.wdyppm.v1.Plane plane = new de.brilaro.cewe.wdyppm.v1.Plane(p.asRectF());

         ppm.putPlane(null, PlaneType.fromString(p.getPlaneId()), plane);
         if (plane.getId() != PlaneType.LeftPageCut && plane.getId() != PlaneType.RightPageCut) {
            ppm.connectPlane(GroupId.ImageSide, PlaneType.fromString(p.getPlaneId()));
         }
         ppm.connectPlane(GroupId.AddressSide, PlaneType.fromString(p.getPlaneId()));
      }
   }

   /**
    * Kept for older callers; same as the three-argument form with rotation R0.
    */
   @Deprecated
   public List<String> setProductionBackground(GroupId group, Id logo)
   {
      return setProductionBackground(group, logo, BackgroundRotation.R0);
   }

   public List<String> setProductionBackground(GroupId group, Id logo, BackgroundRotation rotation)
   {
      // One background per group: for ImageSide the id is PRODUCTION_BACKGROUND_ImageSide. Any
      // earlier one is removed first, so repeated calls replace it.
      String id = PRODUCTION_BACKGROUND_ + group.name();
      if (ppm.hasArea(id)) {
         ppm.removeArea(id);
      }

      // A null logo only removes the background and returns an empty list.
      if (logo == null) {
         return new ArrayList<String>(0);
      }


      Area a = ppm.addArea(group, SubGroupId.USER(), id, AreaType.ProductionBackground);
      AreaProductionBackground product = a.getAbstraction(AreaProductionBackground.class);
      product.setBackground(logo);
      product.setAlignment(BackgroundAlignment.CENTER2);
      product.setRotation(rotation);

      // The background covers the group's bleed plane, so it reaches past the cut edge.
      product.getArea().set(ppm.getPlaneBounds(group, PlaneType.SinglePageBleed));


      // Returns the ids of the areas it created; here that is always the one background area.
      ArrayList<String> res = new ArrayList<>(1);
      res.add(a.getId());
      return res;
   }




   /**
    * Writes the separator SVG into the caller's transaction, so the file lives and is committed
    * with that transaction. The outer catch wraps every failure, including the
    * PostcardEditorException thrown inside, in a new PostcardEditorException.
    */
   public void setSeparator(String textHTML, DataSourceTransaction transaction) throws PostcardEditorException {
      try {
         // The logo and text areas are removed first so repeated calls replace them.
         if (ppm.hasArea(SEPARATOR_LOGO)) {
            ppm.removeArea(SEPARATOR_LOGO);
         }
         if (ppm.hasArea(SEPARATOR_TEXT)) {
            ppm.removeArea(SEPARATOR_TEXT);
         }

         // A null text becomes empty, so the title placeholder in the SVG is removed rather than
         // printed.
         if (textHTML == null) {
            textHTML = "";
         }
         Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, SEPARATOR_LOGO, AreaType.SVG);
         Path svgTmpPath = Path.createChild(Path.create("images"), "separator_logo.svg");

         // Copies the raw SVG template from the resource source into the transaction under
         // images/separator_logo.svg. The copy is then edited in place and the raw resource is
         // left unchanged.
         Result xRes = getResources().getResources().execute(DataSource.IsolationLevel.Best, txn -> DS.copyBlob(txn, Path
            .create("raw", "cewe_logo_portrait_cewe_variable_text.svg"), transaction, svgTmpPath));
         if (!xRes.isOk()) {
            throw new PostcardEditorException(((DSErr) xRes.getErr()).asException());
         }

         //read it
         Result<String, DSErr> result = DS.readText(transaction, svgTmpPath, "UTF-8");
         if (!result.isOk()) {
            throw new PostcardEditorException(result.getErr().asException());
         }
         String src = result.get();

         // Every occurrence of the literal logo.title in the SVG source is replaced by the given
         // HTML text.
         String dst = src.replace("logo.title", textHTML);

         DS.writeText(transaction, svgTmpPath, "UTF-8", dst).ifErr(r -> {
            throw new PostcardEditorException(r.asException());
         });


         AreaSVG svg = a.getAbstraction(AreaSVG.class);
         // The SVG area points at the id of the rewritten copy in the transaction, not at the raw
         // resource.
         DTO dto = DS.get(transaction, svgTmpPath).get();
         svg.setSVG(dto.get(DTId.class).get());

         XMLDocument doc = null;
         try
         {
            // The edited SVG is parsed only to read the width and height of its root element,
            // which give the aspect ratio.
            doc = XML.load(dst);
         }
         catch (Throwable th)
         {
            throw new PostcardEditorException(th);
         }
         de.brilaro.cewe.wdyppm.v1.Plane address = ppm.getPlane(GroupId.AddressSide, PlaneType.LeftPageCut);


         // The logo's bottom edge sits 8 units above the bottom of the left cut plane of the
         // address side.
         float pageHeight= address.getHeight() - 8;



         // x position of the vertical separator, the logo is placed left of it
         float translateX = (float) getConstructionManual().getVerticalSeparator().getValue().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

         Scalar<Scalar.UnitLength> widthAbs = Scalar.UnitLength.parseLength(
                 doc.getDocumentElement().getAttribute("width"));

         Scalar<Scalar.UnitLength> heightAbs = Scalar.UnitLength.parseLength(
                 doc.getDocumentElement().getAttribute("height"));

         // The logo is always 500 units high and its width follows the SVG aspect. For a 300 by
         // 100 SVG the width is 1500. With the separator at 2000 and a plane height of 1050 the
         // area spans left 494 to right 1994, top 542 to bottom 1042, ending 6 units left of the
         // separator.
         float aspect = widthAbs.floatValue() / heightAbs.floatValue();
         float logoHeight = 500;
         float logoWidth = logoHeight * aspect;


         RectF r = new RectF();
         r.left =  translateX - logoWidth - 6;
         r.top = pageHeight - logoHeight;
         r.bottom = pageHeight;

         r.right = r.left + logoWidth;
         a.set(r);


      } catch (Exception e) {
         throw new PostcardEditorException(e);
      }
   }

   /**
    * Needs the separator logo, the address area and the stamp background to exist, so it must run
    * after setSeparator and the empty-document setup. Any earlier placeholder area is removed
    * first.
    */
   public void setEmptySenderPlaceholderText(String textHTML){
      if (ppm.hasArea(ARTWORK_SENDER_PLACEHOLDER_TEXT)) {
         ppm.removeArea(ARTWORK_SENDER_PLACEHOLDER_TEXT);
      }
      Area logo = ppm.getArea(SEPARATOR_LOGO);
      Area address = ppm.getArea(UID.ARTWORK_ADDRESS);

      Area stamp = ppm.getArea(UID.STAMP_BACKGROUND);

      de.brilaro.cewe.wdyppm.v1.Plane cutPlane = new de.brilaro.cewe.wdyppm.v1.Plane(
              getDPlaneByType(prodParam.getPlanes(), PlaneType.SinglePageCut).asRectF());




      /**
       * Copy vertical position from logo, LEFT from address Area
       */
      float top = logo.getTop();
      // The placeholder text uses the logo's top and a fixed height of 40 units.
      float height = 40;

      Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, ARTWORK_SENDER_PLACEHOLDER_TEXT, AreaType.Html);
      a.setTop(top);
      a.setHeight(height);
      a.setLeft(address.getLeft());

      //addressarea is smaller as the two cut planes
      a.setWidth(stamp.getLeft()+stamp.getWidth()-a.getLeft());

      // The text is set to 6 point and also capped at 6 point by the automatic sizing, so
      // shrinking to fit can only make it smaller.
      a.getAbstraction(AreaHtml.class).setAutomaticallyManagedTextSize(true);
      a.getAbstraction(AreaHtml.class).setMaxAutoTextSize(6);




      HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
      editor.setText(textHTML);



      ITypeface tf = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);


      editor.setFont(tf);


      editor.setTextSize(6, Unit.POINT);

      editor.setColor(0xff000000);

      // Called last so the HTML area is updated with all the text, font, size and color changes
      // above.
      editor.invalidate();
   }

   /**
    * Builds a blank document. It adds both groups and every subgroup to each, then copies the
    * planes, because later steps look planes and subgroups up by id.
    */
   private void initEmpty(Integer frontPhotoCount, Integer backPhotoCount) throws EntityNotFoundException, IOException {
      ppm.addGroup(GroupId.ImageSide);
      for (SubGroupId sgid : SubGroupId.values()) {
         ppm.addSubGroup(GroupId.ImageSide, sgid);
      }
      ppm.addGroup(GroupId.AddressSide);
      for (SubGroupId sgid : SubGroupId.values()) {
         ppm.addSubGroup(GroupId.AddressSide, sgid);
      }

      updatePlaneDefinitions();

      if (frontPhotoCount == null) {
         frontPhotoCount = prodParam.getDefaultPhotoCount().getFront();
      }

      if (backPhotoCount == null) {
         backPhotoCount = prodParam.getDefaultPhotoCount().getBack();
      }


      
            // Starts from the first listed layout. In list order, each later ImageSide layout with
            // at most frontPhotoCount photos replaces the current choice, so the last one that
            // fits wins. For layouts with 1, 2 and 4 photos and a count of 2, the 2-photo layout
            // is chosen. If none fits, the first listed layout is kept, whatever its group.
            Layout imageSideLayout = prodParam.getLayouts().get(0);
            Layout addressSideLayout = null;
            for (Layout pLayout : prodParam.getLayouts()) {
               if (pLayout.getGroupId().equals(GroupId.ImageSide.name())) {
                  if (imageSideLayout == null || pLayout.getPhotos() <= frontPhotoCount) {
                     imageSideLayout = pLayout;
                  }
               }
               // The first AddressSide layout is taken as it is; later ones replace it only if
               // they fit backPhotoCount. With no AddressSide layout at all it stays null, and
               // applyLayoutData then builds the default text area instead.
               if (pLayout.getGroupId().equals(GroupId.AddressSide.name())) {
                  if (addressSideLayout == null || pLayout.getPhotos() <= backPhotoCount) {
                     addressSideLayout = pLayout;
                  }
               }
            }
      
      
            applyLayoutData(imageSideLayout, addressSideLayout, null, null, null, null);
      
   }

   /**
    * applies a layout pair, plus the additional data (texts and images)
    */
   private void applyLayoutData(
                                Layout imageSideLayout,
                                Layout addressSideLayout,
                                String[] imageSideTexts, String[] addressSideTexts, String[] imageSideImages,String[] addressSideImages) throws EntityNotFoundException, IOException {
      // Reads image sizes through the VFS pool for template placement. Any throwable, unchecked
      // ones included, is turned into an IOException.
      ImgDimProvider imgDimProvider = new ImgDimProvider() {

         @Override
         public Dimension getRotImageSize(Id id) throws IOException {
            try {

               return UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), getCWResources().getVFSPool(), id).get().getRotatedSize();
            } catch (java.lang.Throwable e) {
               throw new IOException(e);
            }
         }
      };

      // get safe area from plane definitions
      de.brilaro.cewe.wdyppm.v1.Plane dSafePlane = new de.brilaro.cewe.wdyppm.v1.Plane(
              getDPlaneByType(prodParam.getPlanes(), PlaneType.SinglePageSafe).asRectF());


      // The image-side layout must not be null; the address-side template is loaded only when a
      // layout was found.
      Template fTemplate = resources.getLayoutProvider().getTemplateById(imageSideLayout.getLayoutId());
      Template bTemplate = null;
      if (addressSideLayout !=null)
      {
         bTemplate = resources.getLayoutProvider().getTemplateById(addressSideLayout.getLayoutId());
      }
      
      // Plane bounds are read from the document, so updatePlaneDefinitions must have run before
      // this.
      RectF cutBounds = ppm.getPlaneBounds(null, PlaneType.SinglePageCut);
      RectF safeBounds = ppm.getPlaneBounds(null, PlaneType.SinglePageSafe);
      RectF bleedBounds = ppm.getPlaneBounds(null, PlaneType.SinglePageBleed);
      
      // set template for frontpage
      String[] imageSideAreas = UtilEditor.setTemplate(ppm, GroupId.ImageSide, imgDimProvider, fTemplate, null, new UtilEditor.TemplateProvider() {

         @Override
         public boolean isAreaInPlane(Area a, RectF safePlane) { return true; }
      }, cutBounds, safeBounds, bleedBounds, UtilWDYPPM.Orientation.DEFAULT, new EmptyPostcardOperations(imgDimProvider));
      // copy texts and apply the postcard text style
      int c = 0;
      // The counter counts only Html areas, so texts go to text areas in template order. With
      // areas image, html, html and texts ["A"], the first text area gets "A" and the second a
      // single space.
      for(String uid : imageSideAreas) {

         if (ppm.getArea(uid).getType().equals(AreaType.Html)) {
            AreaHtml html = ppm.getArea(uid).getAbstraction(AreaHtml.class);
            if (imageSideTexts != null && c < imageSideTexts.length) {
               applyPostcardStyleText(html, imageSideTexts[c]);
            }
            else
            {
               applyPostcardStyleText(html, null);
            }
            c++;
         }
      }
      // copy images
      if (imageSideImages != null) {
         c = 0;
         for (String uid : imageSideAreas) {

            if (ppm.getArea(uid).getType().equals(AreaType.Image)) {
               AreaImage img = ppm.getArea(uid).getAbstraction(AreaImage.class);

               if (c < imageSideImages.length) {
                  try {
                     img.setImage(Id.parse(imageSideImages[c]).get());

                     Result<Dimension, DSErr> res = DS.read(VFS.getDefault(), img.getImage(), stream -> {


                        try {
                           return Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize());
                        } catch (Throwable th) {
                           return Result.err(DSErr.auto(th));
                        }

                     });
                     // If the size cannot be read, the image id stays set but is not cropped to
                     // the area.
                     if (res.isOk()) {
                        UtilWDYPPM.scale_cropCenter(res.get(), img);
                     } else {
                        Logger LOG = LoggerFactory.getLogger(PostcardEditor.class);
                        LOG.info("failed to wrap image", res.getErr().asException());
                     }
                  } catch (java.lang.Throwable e) {
                     // might throw android exceptions on malformed uris
                     Logger LOG = LoggerFactory.getLogger(PostcardEditor.class);
                     LOG.info("image uri is broken, continuing without image", e);
                     // A malformed id clears the image, so the area stays empty and the editor
                     // continues.
                     img.setImage(null);
                  }

               }
               c++;

            }
         }
      }

      // special case on address side
      if (bTemplate == null) {
         // apply default behavior

         Area a_text = ppm.addArea(GroupId.AddressSide, SubGroupId.USER(), AreaType.Html);
         AreaHtml html = a_text.getAbstraction(AreaHtml.class);
         html.setEmpty(true);

         RectF dCutPlane = ppm.getPlane(null, PlaneType.LeftPageCut).getInset().asRectF();
         Rect dTop = prodParam.getAreaReservedDPost();

         a_text.setLeft(dSafePlane.getInset().getLeft());
         a_text.setTop(dSafePlane.getInset().getTop());
         a_text.setWidth(dCutPlane.width() - dSafePlane.getInset().getLeft() * 2);
         a_text.setHeight(dTop.getTop() - a_text.getTop());

         applyPostcardStyleText(a_text.getAbstraction(AreaHtml.class), null);
      }
      else
      {
         // set template for backpage
         String[] addressSideAreas = UtilEditor.setTemplate(ppm, GroupId.AddressSide, imgDimProvider, bTemplate, null,
                 new UtilEditor.TemplateProvider() {

                    @Override
                    public boolean isAreaInPlane(Area a, RectF safePlane) { return false; }
                 }, cutBounds, safeBounds, bleedBounds, UtilWDYPPM.Orientation.DEFAULT, new EmptyPostcardOperations(imgDimProvider));
         // copy texts and apply the postcard text style
         int d = 0;
         // Same text rule as the image side: the n-th Html area gets the n-th address-side text,
         // or a single space.
         for (String uid : addressSideAreas) {

            if (ppm.getArea(uid).getType().equals(AreaType.Html)) {
               AreaHtml html = ppm.getArea(uid).getAbstraction(AreaHtml.class);

               if (addressSideTexts != null && d < addressSideTexts.length) {
                  applyPostcardStyleText(html, addressSideTexts[d]);
               }
               else
               {
                  applyPostcardStyleText(html, null);
               }

               d++;
            }
         }
         // copy images
         if (addressSideImages != null) {
            d = 0;
            for (String uid : addressSideAreas) {

               if (ppm.getArea(uid).getType().equals(AreaType.Image)) {
                  AreaImage img = ppm.getArea(uid).getAbstraction(AreaImage.class);

                  if (d < addressSideImages.length) {
                     try {
                        img.setImage(Id.parse(addressSideImages[d]).get());

                        Result<Dimension, DSErr> res = DS.read(VFS.getDefault(), img.getImage(), stream -> {


                           try {
                              return Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize());
                           } catch (java.lang.Throwable th) {
                              return Result.err(DSErr.auto(th));
                           }

                        });
                        if (res.isOk()) {
                           UtilWDYPPM.scale_cropCenter(res.get(), img);
                        } else {
                           Logger LOG = LoggerFactory.getLogger(PostcardEditor.class);
                           LOG.info("failed to wrap image", res.getErr().asException());
                        }
                     } catch (java.lang.Throwable e) {
                        // might throw android exceptions on malformed uris
                        Logger LOG = LoggerFactory.getLogger(PostcardEditor.class);
                        LOG.info("image uri is broken, continuing without image", e);
                        img.setImage(null);
                     }

                  }
                  d++;

               }
            }
         }
         
      }


      // The fixed address-side artwork is added after the templates. The masks, stamp and address
      // areas are rebuilt from the construction manual.
      resetForegroundMasks();

      resetStampBackground();

      Rect dStampInner = prodParam.getAreaStampInner();
      
      // The stamp user area takes the manual's inner stamp rectangle. It is locked in position,
      // size, rotation, stacking order and removal; only its content can be swapped.
      Area sInner = ppm.addArea(GroupId.AddressSide, SubGroupId.USER_FOREGROUND(), AreaType.Image);
      sInner.setLeft(dStampInner.getLeft());
      sInner.setWidth(dStampInner.getWidth());
      sInner.setTop(dStampInner.getTop());
      sInner.setHeight(dStampInner.getHeight());

      sInner.getMarkerHelper().setFixedRemovalContent(true);
      sInner.getMarkerHelper().setFixedContentSwappable(true);
      sInner.getMarkerHelper().setFixedRotation(true);
      sInner.getMarkerHelper().setFixedTopLeft(true);
      sInner.getMarkerHelper().setFixedWidthHeight(true);
      sInner.getMarkerHelper().setFixedZ(true);
      sInner.getMarkerHelper().setFixedRemovalArea(true);


      // The id must be changed before setStampDefaultImage, because that method looks the area up
      // by STAMP_USERAREA.
      ppm.changeId(sInner.getId(), UID.STAMP_USERAREA);
      setStampDefaultImage();

      de.brilaro.cewe.wdyppm.v1.Plane dCutPlane = new de.brilaro.cewe.wdyppm.v1.Plane(
              getDPlaneByType(prodParam.getPlanes(), PlaneType.SinglePageCut).asRectF());

      // Artwork image on the address side, as tall as the single-page cut plane and right-aligned
      // to its right inset. For an image of 400 by 1000 and a height of 1050, the width is 420;
      // with a right edge of 1480 the left edge is 1060.
      Area addresspic = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, AreaType.Image);
      DTO logoDTO = DS.get(getCWResources().getResources(), Path.create("raw", "artwork_postcard_fpc52.png")).get();
      Dimension logoSize = DS.read(getCWResources().getResources(), logoDTO.get(DTId.class).get(), stream ->
         Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize())
      ).get();

      addresspic.setTop(dCutPlane.getInset().getTop());
      addresspic.setHeight(dCutPlane.getHeight());

      float aspect = logoSize.getWidth() / (float) logoSize.getHeight();
      addresspic.setWidth(aspect * addresspic.getHeight());
      addresspic.setLeft(dCutPlane.getInset().getRight() - addresspic.getWidth());
      addresspic.getAbstraction(AreaImage.class).setImage(logoDTO.get(DTId.class).get());

      addresspic.getMarkerHelper().setFixedRemovalContent(true);

      addresspic.getMarkerHelper().setFixedRotation(true);
      addresspic.getMarkerHelper().setFixedTopLeft(true);
      addresspic.getMarkerHelper().setFixedWidthHeight(true);
      addresspic.getMarkerHelper().setFixedZ(true);
      UtilWDYPPM.scale_stretch(logoSize, addresspic.getAbstraction(AreaImage.class), false);
      //TODO: id should be set within editor context
      ppm.changeId(addresspic.getId(),UID.ARTWORK_POSTCARD_ADDRESSSIDE_BACKGROUND);

      Rect dAddr = prodParam.getAreaAddress();
      // The address area takes the manual's address rectangle. Its position and size are fixed,
      // but its content may be removed and swapped.
      Area addrArea = ppm.addArea(GroupId.AddressSide, SubGroupId.USER_FOREGROUND(), AreaType.HtmlWithAddress);
      addrArea.setLeft(dAddr.getLeft());
      addrArea.setWidth(dAddr.getWidth());
      addrArea.setTop(dAddr.getTop());
      addrArea.setHeight(dAddr.getHeight());

      addrArea.getMarkerHelper().setFixedRemovalContent(false);
      addrArea.getMarkerHelper().setFixedContentSwappable(true);
      addrArea.getMarkerHelper().setFixedRemovalArea(true);
      addrArea.getMarkerHelper().setFixedRotation(true);
      addrArea.getMarkerHelper().setFixedTopLeft(true);

      addrArea.getMarkerHelper().setFixedWidthHeight(true);
      addrArea.getMarkerHelper().setFixedZ(true);


      try


      {
         // Fills the area with a sample address for the current country. If interrupted, the
         // interrupt flag is restored and the area keeps no sample address.
         Address a = getAddressExample(resources);
         addrArea.getAbstraction(AreaHtmlWithAddress.class).setAddress(a, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();

      }
      //TODO: id should be set within editor context
      ppm.changeId(addrArea.getId(),UID.ARTWORK_ADDRESS);
      //TODO come with something more easy to set "placeholderAddress" flag
         AreaHtmlWithAddress htmlWithAddress = addrArea.getAbstraction(AreaHtmlWithAddress.class);
         // Marks the sample address as a placeholder so it is not treated as a real recipient.
         htmlWithAddress.setPlaceholderAddress(true);
   }

   /**
    * Same group, subgroup and plane setup as the count-based initEmpty, but layouts are chosen by
    * id.
    */
   private void initEmpty(String layout1, String layout2, String bg1, String bg2, String[] texts1, String[] texts2, String[] images1, String[] images2) throws EntityNotFoundException, IOException {
      ppm.addGroup(GroupId.ImageSide);
      for (SubGroupId sgid : SubGroupId.values()) {
         ppm.addSubGroup(GroupId.ImageSide, sgid);
      }
      ppm.addGroup(GroupId.AddressSide);
      for (SubGroupId sgid : SubGroupId.values()) {
         ppm.addSubGroup(GroupId.AddressSide, sgid);
      }

      updatePlaneDefinitions();



      // The image side starts with the first listed layout and switches to any ImageSide layout
      // whose id equals layout1. If none matches, the first listed layout is used. The address
      // side uses a layout matching layout2 if there is one, else the first AddressSide layout; if
      // several match, the last one wins.
      Layout imageSideLayout = prodParam.getLayouts().get(0);
      Layout addressSideLayout = null;
      for (Layout pLayout : prodParam.getLayouts()) {
         if (pLayout.getGroupId().equals(GroupId.ImageSide.name())) {
            if (imageSideLayout == null ||  pLayout.getLayoutId().equals(layout1)) {
               imageSideLayout = pLayout;
            }
         }
         if (pLayout.getGroupId().equals(GroupId.AddressSide.name())) {
            if (addressSideLayout == null || pLayout.getLayoutId().equals(layout2)) {
               addressSideLayout = pLayout;
            }
         }
      }

      applyLayoutData(imageSideLayout, addressSideLayout, texts1, texts2, images1, images2);


      // Production backgrounds are added after the templates and only for non-null ids. A
      // malformed id fails in get and reaches the caller wrapped by create.
      if (bg1 != null) {
         setProductionBackground(GroupId.ImageSide, Id.parse(bg1).get(), BackgroundRotation.R0);
      }
      if (bg2 != null) {
         setProductionBackground(GroupId.AddressSide, Id.parse(bg2).get(), BackgroundRotation.R0);
      }
   }



   /**
    * Static so template text areas can be styled without an editor. It applies the shared postcard
    * text style: Palmer font, 12 point and a fixed color.
    */
   public static void applyPostcardStyleText(AreaHtml html, String userText) {



      HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);

      ITypeface tf = SkiaGraphics.getInstance().getFontManager().getFontFamily("Palmer").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);

      if (userText != null) {
         editor.setText(userText);
      } else {
         // A null text becomes a single space, so the area still holds text that carries the
         // style.
         editor.setText(" ");
      }

      editor.setTextSize(12, Unit.POINT);


      editor.setColor(0xff00387d);



      editor.setFont(tf);



      editor.invalidate();
   }

   /**
    * Removes any earlier stamp background, then rebuilds it from the manual's outer stamp
    * rectangle with the bundled stamp image stretched to fit. It is locked in every respect except
    * swapping its content.
    */
   public void resetStampBackground()  throws IOException {
      if (ppm.hasArea(UID.STAMP_BACKGROUND)) {
         ppm.removeArea(UID.STAMP_BACKGROUND);
      }
      Rect dStampOuter = prodParam.getAreaStampOuter();

      Area s = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), AreaType.Image);

      s.setLeft(dStampOuter.getLeft());
      s.setWidth(dStampOuter.getWidth());
      s.setTop(dStampOuter.getTop());
      s.setHeight(dStampOuter.getHeight());

      DTO dto = DS.get(getCWResources().getResources(), Path.create("raw", "fpc52_stamp.png")).get();
      s.getAbstraction(AreaImage.class).setImage(dto.get(DTId.class).get());
      UtilWDYPPM.scale_stretch(
              DS.read(getCWResources().getResources(), dto.get(DTId.class).get(), stream ->
                 Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize())
              ).get(), s.getAbstraction(AreaImage.class), false);


      s.getMarkerHelper().setFixedRemovalContent(true);

      s.getMarkerHelper().setFixedRotation(true);
      s.getMarkerHelper().setFixedTopLeft(true);
      s.getMarkerHelper().setFixedWidthHeight(true);
      s.getMarkerHelper().setFixedZ(true);
      s.getMarkerHelper().setFixedContentSwappable(true);
      s.getMarkerHelper().setFixedRemovalArea(true);

      //TODO: id should be set within editor context
      ppm.changeId(s.getId(),UID.STAMP_BACKGROUND);
   }


   /**
    * Rebuilds the two solid keep-out masks on the address side and the spawn plane. Earlier masks
    * are removed first, so it can be called again.
    */
   public void resetForegroundMasks()  throws IOException {
      if (ppm.hasArea(UID_RIGHT_FOREGROUND)) {
         ppm.removeArea(UID_RIGHT_FOREGROUND);
      }


      if (ppm.hasArea(UID_RESERVED)) {
         ppm.removeArea(UID_RESERVED);
      }


      RectF bleed = ppm.getPlaneBounds(null, PlaneType.SinglePageBleed);

      RectF dCutRight = ppm.getPlane(null, PlaneType.RightPageCut).getInset().asRectF();

      // The right mask covers the right cut plane and extends by the bleed at top and bottom. With
      // bleed top -30, cut top 0 and height 1050, it runs from -30 with height 1110. Its width is
      // the cut width minus the bleed's left value.
      Area spacer = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RIGHT_FOREGROUND, AreaType.Image);
      spacer.setLeft(dCutRight.left );
      spacer.setWidth(dCutRight.width() - bleed.left  );
      spacer.setTop(dCutRight.top + bleed.top );
      spacer.setHeight(dCutRight.height() + (-bleed.top * 2));

      // Both masks show the same bundled image, stretched to their bounds; they are marked solid
      // keep-out zones.
      DTO dto = DS.get(getCWResources().getResources(), Path.create("raw", "white.png")).get();
      Dimension size = DS.read(getCWResources().getResources(), dto.get(DTId.class).get(), stream ->
         Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize())
      ).get();
      spacer.getAbstraction(AreaImage.class).setImage(dto.get(DTId.class).get());
      UtilWDYPPM.scale_stretch(size, spacer.getAbstraction(AreaImage.class), true);

      spacer.getMarkerHelper().setFixedRemovalContent(true);
      spacer.getMarkerHelper().setFixedRotation(true);
      spacer.getMarkerHelper().setFixedTopLeft(true);
      spacer.getMarkerHelper().setFixedWidthHeight(true);
      spacer.getMarkerHelper().setFixedZ(true);
      spacer.getMarkerHelper().setKeepOutZone(true);
      spacer.getMarkerHelper().setIsSolid(true);



      Rect dAddrReserved = prodParam.getAreaReservedDPost();
      Area reserved = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RESERVED, AreaType.Image);
      // The reserved area is shifted and narrowed by the bleed's left value. Its height is also
      // reduced by the left value, not the top value.
      reserved.setLeft(dAddrReserved.getLeft() + bleed.left);
      reserved.setWidth(dAddrReserved.getWidth() - bleed.left);
      reserved.setTop(dAddrReserved.getTop());
      reserved.setHeight(dAddrReserved.getHeight() - bleed.left);


      reserved.getAbstraction(AreaImage.class).setImage(dto.get(DTId.class).get());
      UtilWDYPPM.scale_stretch(size,reserved.getAbstraction(AreaImage.class), true);

      reserved.getMarkerHelper().setFixedRemovalContent(true);
      reserved.getMarkerHelper().setFixedRotation(true);
      reserved.getMarkerHelper().setFixedTopLeft(true);
      reserved.getMarkerHelper().setFixedWidthHeight(true);
      reserved.getMarkerHelper().setFixedZ(true);
      reserved.getMarkerHelper().setKeepOutZone(true);
      reserved.getMarkerHelper().setIsSolid(true);


      // and add a spawn plane
      {
         // The address side's Spawn plane runs from the cut plane's left and top edges to the
         // right cut plane's left edge and the top of the reserved area.
         RectF cutBounds = ppm.getPlaneBounds(null, PlaneType.SinglePageCut);
         de.brilaro.cewe.wdyppm.v1.Plane spawnPlane = new de.brilaro.cewe.wdyppm.v1.Plane(
                 new RectF(
                         cutBounds.left,
                         cutBounds.top,
                         dCutRight.left,
                         dAddrReserved.getTop()
                 )
         );
         ppm.putPlane(GroupId.AddressSide, PlaneType.Spawn, spawnPlane);
      }


   }





   /**
    * Builds a sample address from the postcard address layout for the locale's country and the
    * service provider's key account. Each layout field that has a mapping with an accessor gets
    * its sample value; fields without one stay unset. The ISO country is set last in upper case,
    * for example de becomes DE.
    */
   public static Address getAddressExample(CWResources resources) throws EntityNotFoundException, IOException, InterruptedException {
      Address address = new Address();
      de.brilaro.cewe.resources.address_layouts.xml.Layout l = resources.getAddressLayoutProvider().getAddressLayout(AddressLayoutProvider.LayoutType.POSTCARD, resources.getLocale().getCountry(), resources.getServiceProvider().getKeyaccount());
      AddressFieldMappings mappings = AddressFieldMappings.get();
      for (Field f : l.getFields()) {
         AddressFieldMappings.Mapping m = mappings.getMappingByLayoutField(f.getName());
         if (m != null && m.ppmAccessor != null) {
            try {
               m.ppmAccessor.set(address, f.getSampleValue());
            } catch (IllegalAccessException e) {
               // A reflection access failure is rethrown unchecked.
               throw new RuntimeException(e);

            }
         }
      }
      address.setIsoCountry(resources.getLocale().getCountry().toUpperCase());
      return address;
   }

   public void setAddress(Address addr) {
      // Needs the ARTWORK_ADDRESS area from the empty-document setup. A null address puts the
      // sample address back and marks the area as placeholder and empty. A real address clears
      // both flags.
      Area area = ppm.getArea(UID.ARTWORK_ADDRESS);
      AreaHtmlWithAddress addrArea = area.getAbstraction(AreaHtmlWithAddress.class);
      if (addr == null) {
         try {
            addr = getAddressExample(resources);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PostcardEditorException(e);
         } catch (Exception e) {
            throw new PostcardEditorException(e);
         }
         addr.setIsoCountry(getCWResources().getLocale().getCountry().toUpperCase());

         addrArea.setAddress(addr, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
         addrArea.setPlaceholderAddress(true);
         addrArea.setEmpty(true);


      } else {

         addrArea.setAddress(addr, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
         addrArea.setPlaceholderAddress(false);
         addrArea.setEmpty(false);
      }
      addrArea.setAddress(addr, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));


   }

   private CWResources getCWResources() {
      return resources;
   }

   public ProjectDocumentPostcard getDocument(){
      return ppm;
   }

   public ConstructionManualDirectPostcard getConstructionManual(){
      return prodParam;
   }

   public CWResources getResources(){
      return resources;
   }
   /**
    * Iterates the groups in the same logical page order as getGroups.
    */
   @Override
   public Iterator<Group> iterator()
   {
      return getGroups().iterator();
   }


   /**
    * Sorts a copy of the document's groups by logical page number, ascending, so sorting leaves
    * the document's own list unchanged.
    */
   public List<Group> getGroups(){
      List<Group> groups = new ArrayList<>(ppm.getGroups());
      Collections.sort(groups,new Comparator<Group>() {
         @Override
         public int compare(Group g1, Group g2)
         {
            return g1.getId().getLogicalPageNumber() - g2.getId().getLogicalPageNumber();
         }
      });

      return groups;
   }


   /**
    * Returns the first construction-manual plane whose id parses to the given type. If none
    * matches it throws, because the planes this editor needs must be defined.
    */
   private Plane getDPlaneByType(List<Plane> planes, PlaneType type){
      for (Plane p : planes) {
         if (PlaneType.fromString(p.getPlaneId()) == type) {
            return p;
         }
      }
      throw new RuntimeException("unkown type in defs " + type);
   }
   /**
    * Swaps the document being edited. The stamp and plane refresh that edit runs is not repeated
    * for the new model.
    */
   @Override
   public void setModel(ProjectDocumentPostcard model)
   {
      this.ppm = model;
   }

   /**
    * Passed to template placement. Its resetMatrix does nothing, so areas keep the matrices that
    * placement gave them.
    */
   public static class EmptyPostcardOperations implements UtilEditor.MatrixOperations{

      private ImgDimProvider imageDimProvider;

      public EmptyPostcardOperations(ImgDimProvider imageDimProvider){
         this.imageDimProvider=imageDimProvider;
      }

      @Override
      public void resetMatrix(Area area) {
      }
   }
}
