/*
 * Builds layout templates from the areas the user has placed in the open project, so they can be
 * offered like a layout collection. getMetas walks every group of the project document. For each
 * group it takes the user subgroup's areas, sorts them onto the left or right page by their
 * horizontal center, converts them into page-relative layout areas and wraps each side in a
 * template. Empty templates, and layouts equal to one already collected, are dropped. The results
 * are stored in the templates map that getTemplate reads, so getTemplate finds nothing until
 * getMetas has run; both methods lock this instance.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.resources.internal.LayoutRefs;
import de.brilaro.cewe.resources.layout.Filter;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserDefinedLayouts implements LayoutRefs.ILayouts {

    /**
     * Collection id under which these user layouts are exposed.
     */
    public static String USER_DEFINED_LAYOUTS_COLLECTION_ID = "<user>";

    AbsBarController barController;
    /**
     * Keyed by template id and rebuilt on every getMetas call.
     */
    Map<String, Template> templates = new TreeMap<>();
    LayoutMeta[] metas;

    public UserDefinedLayouts(AbsBarController controller) {

        this.barController = controller;
    }

    ProjectDocument getDoc() {

        return (ProjectDocument) barController.getEditor().getProject().getModel().get();
    }

    @Override
    public void addRef() {

        /* empty */
    }

    @Override
    public void release() {

        /* empty */
    }

    @Override
    public Exception getError() throws InterruptedException {

        return null;
    }

    @Override
    public synchronized LayoutMeta[] getMetas() throws InterruptedException {

        // Cleared first so templates from an earlier call whose pages have since changed do not
        // remain.
        templates.clear();

        List<Template> userDefinedTemplates = getUserDefinedTemplates();
        for (Template t : userDefinedTemplates) {
            // Ids are "~" plus group id plus L or R, so a repeated id replaces the earlier entry.
            templates.put(t.getId(), t);
        }

        List<Template> templateList = new ArrayList<>(templates.values());
        metas = new LayoutMeta[templateList.size()];
        for (int i = 0; i < metas.length; i++) {
            metas[i] = new LayoutMeta(templateList.get(i));
        }

        // The TreeMap yields templates in id order, and this sort then reorders them by area
        // count.
        Arrays.sort(metas, LayoutMeta.compareByAreaCount());

        return metas;
    }

    @Override
    public synchronized Template getTemplate(String s) throws Exception {

        return templates.get(s);
    }

    public List<Template> getUserDefinedTemplates() {

        List<Template> templates = new ArrayList<>();
        // Shared across all groups, so a layout equal to one from an earlier group or side is
        // added only once.
        List<Layout> seenThings = new ArrayList<>();

        ProjectDocument document = getDoc();

        for (Group g : document.getGroups()) {
            List<Template> t = createTemplatesFromGroup(g, seenThings);
            templates.addAll(t);
        }

        return templates;
    }

    private static List<Template> createTemplatesFromGroup(Group group, List<Layout> seenThings) {

        List<Template> templates = new ArrayList<>();

        // we assume 0/0 coordinates
        float inc_x = 0;
        float inc_y = 0;
        // The left page width is the line an area's center must stay below to count as left page.
        float width = group.getPlane(PlaneType.LeftPageCut).getWidth();
        float height = group.getPlane(PlaneType.LeftPageCut).getHeight();
        // The right page's left inset is both the line from which an area counts as right page and
        // the x offset removed from right-page areas. An area centered between the two lines, for
        // example at 105 with width 100 and inset 110, goes to neither page.
        float right_inc_x = group.getPlane(PlaneType.RightPageCut).getInset().getLeft();

        List<Area> areas = group.getSubGroup(SubGroupId.USER()).getSortedAreas();

        List<de.brilaro.cewe.resources.layout.Area> leftImageAreas = new ArrayList<>();
        List<de.brilaro.cewe.resources.layout.Area> leftTextAreas = new ArrayList<>();
        List<de.brilaro.cewe.resources.layout.Area> leftClipartAreas = new ArrayList<>();

        List<de.brilaro.cewe.resources.layout.Area> rightImageAreas = new ArrayList<>();
        List<de.brilaro.cewe.resources.layout.Area> rightTextAreas = new ArrayList<>();
        List<de.brilaro.cewe.resources.layout.Area> rightClipartAreas = new ArrayList<>();

        // Each counter is incremented before use, so the first area on each side gets sequence
        // 100.
        long seq = 99;
        long rightSeq = 99;

        // Areas are handled in the order getSortedAreas returns. The checks run SVG, then image,
        // then HTML, so an area is filed under the first abstraction it has, and areas with none
        // of these are skipped.
        for (Area a : areas) {
            if (a.hasAbstraction(AreaSVG.class)) {

                if (isLeftPageArea(a, width)) {
                    seq++;
                    leftClipartAreas.add(createLayoutAreaFromPPMArea(a, inc_x, inc_y, seq));
                } else if (isRightPageArea(a, right_inc_x)) {
                    rightSeq++;
                    // Right-page areas are shifted only horizontally; y is kept as is.
                    rightClipartAreas.add(createLayoutAreaFromPPMArea(a, right_inc_x, 0, rightSeq));
                }
            } else if (a.hasAbstraction(AreaImage.class)) {

                if (isLeftPageArea(a, width)) {
                    seq++;
                    leftImageAreas.add(createLayoutAreaFromPPMArea(a, inc_x, inc_y, seq));
                } else if (isRightPageArea(a, right_inc_x)) {
                    rightSeq++;
                    rightImageAreas.add(createLayoutAreaFromPPMArea(a, right_inc_x, 0, rightSeq));
                }
            } else if (a.hasAbstraction(AreaHtml.class)) {

                if (isLeftPageArea(a, width)) {
                    seq++;
                    leftTextAreas.add(createLayoutAreaFromPPMArea(a, inc_x, inc_y, seq));
                } else if (isRightPageArea(a, right_inc_x)) {
                    rightSeq++;
                    rightTextAreas.add(createLayoutAreaFromPPMArea(a, right_inc_x, 0, rightSeq));
                }
            }
        }

        final Template[] template = new Template[1];

        // Cover groups are filtered as a full cover, all others as a normal page.
        String pageType = group.getId() == GroupId.Cover ? "fullcover" : "normalpage";

        template[0] = createPageTemplate(group.getId() + "L",
                (int) (group.getPlane(PlaneType.LeftPageCut).getWidth()),
                (int) (group.getPlane(PlaneType.LeftPageCut).getHeight()),
                leftImageAreas,
                leftTextAreas,
                leftClipartAreas,
                pageType);

        Template rightTemplate = createPageTemplate(group.getId() + "R",
                (int) (group.getPlane(PlaneType.RightPageCut).getWidth()),
                (int) (group.getPlane(PlaneType.RightPageCut).getHeight()),
                rightImageAreas,
                rightTextAreas,
                rightClipartAreas,
                pageType);

        // The left template is kept only if it has at least one area and its layout was not
        // collected before.
        if (isTemplateEmpty(template[0]) == false && seenThings.contains(template[0].getLayout()) == false) {
            templates.add(template[0]);
            seenThings.add(template[0].getLayout());
        }

        if (isTemplateEmpty(rightTemplate) == false && seenThings.contains(rightTemplate.getLayout()) == false) {
            templates.add(rightTemplate);
            seenThings.add(rightTemplate.getLayout());
        }

        return templates;
    }

    /**
     * A count of -1 accepts any template; any other count must equal the number of image areas.
     */
    private static boolean hasMatchingPhotosCount(int photoCount, Template template) {

        return photoCount == -1 || template.getLayout().getImageAreas().size() == photoCount;
    }

    private static boolean isTemplateEmpty(Template t) {

        // Free text areas are always an empty list for templates built here, so the other three
        // lists decide.
        return t.getLayout().getClipartAreas().size() == 0 &&
               t.getLayout().getFreeTextAreas().size() == 0 &&
               t.getLayout().getImageAreas().size() == 0 &&
               t.getLayout().getTextAreas().size() == 0;
    }

    private static Template createPageTemplate(String id,
                                               int width,
                                               int height,
                                               List<de.brilaro.cewe.resources.layout.Area> left,
                                               List<de.brilaro.cewe.resources.layout.Area> right,
                                               List<de.brilaro.cewe.resources.layout.Area> clipartAreas,
                                               String pageType) {

        // The second and third area lists become the image and text areas, whatever their
        // parameter names say.
        Template template = new Template();
        Filter filter = new Filter();
        filter.setPageTypes(Arrays.asList(new InnerElementString(pageType)));
        template.setFilter(filter);
        Layout layout = new de.brilaro.cewe.resources.layout.Layout();
        template.setLayout(layout);
        layout.setImageAreas(left);
        layout.setTextAreas(right);
        layout.setClipartAreas(clipartAreas);
        layout.setFreeTextAreas(new ArrayList<de.brilaro.cewe.resources.layout.Area>());
        layout.setHeight(height);
        layout.setWidth(width);
        // The "~" prefix is added to every id built here, such as "~" plus the group id and "L".
        template.setId("~" + id);

        return template;
    }

    private static boolean isLeftPageArea(Area a, float center_x) {

        // The center is left plus half the width, so an area at left 40 with width 20 has center
        // 50.
        return (a.getLeft() + a.getWidth() / 2) < center_x;
    }

    private static boolean isRightPageArea(Area a, float center_x) {

        return (a.getLeft() + a.getWidth() / 2) >= center_x;
    }

    @NonNull
    private static de.brilaro.cewe.resources.layout.Area createLayoutAreaFromPPMArea(Area a, float inc_x, float inc_y, long seq) {

        de.brilaro.cewe.resources.layout.Area layoutArea = new de.brilaro.cewe.resources.layout.Area();

        // Bounds are made relative to the page origin and truncated to int.
        layoutArea.setTop((int) (a.getTop() - inc_y));
        layoutArea.setLeft((int) (a.getLeft() - inc_x));
        layoutArea.setBottom((int) (a.getTop() + a.getHeight() - inc_y));
        layoutArea.setRight((int) ((a.getLeft() + a.getWidth()) - inc_x));
        layoutArea.setRotation(a.getRotation());
        layoutArea.setSequence((long) a.getZ());

        // For left 120, width 40 and inc_x 110 the center becomes 120 + 20 - 110 = 30.
        layoutArea.setCenterX((int) (a.getLeft() + a.getWidth() / 2 - inc_x));
        layoutArea.setCenterY((int) (a.getTop() + a.getHeight() / 2 - inc_y));

        // The counter passed in replaces the z-based sequence set above, so the final order
        // follows the area's place in the sorted list.
        layoutArea.setSequence(seq);
        if (a.hasAbstraction(AreaHtml.class)) {
            // Only HTML areas carry a type, namely their tag; other kinds keep the default.
            layoutArea.setType(a.getAbstraction(AreaHtml.class).getCeweTag());
        }

        return layoutArea;
    }

}
