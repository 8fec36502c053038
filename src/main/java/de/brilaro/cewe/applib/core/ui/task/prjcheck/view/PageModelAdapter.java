/*
 * Fills a list with one ViewPageItem per PageModel. Each item shows the page's issue messages, a
 * page label and a bar for critical pages. getView reuses recycled items, clears their old
 * descriptions and adds one message per issue that is not on an empty page. getPageText turns the
 * page type and logical page number into a localized label. getIssueMessage turns each issue type
 * into a localized message, adding extra lines for borders or follow-up hints.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.IssueModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PageModelAdapter extends ArrayAdapter<PageModel> {

    protected CWProject mProject;

    public PageModelAdapter(@NonNull Context context,
                            CWProject project,
                            @NonNull List<PageModel> objects) {
        // The layout id is 0 because getView builds its own item views and never inflates one.
        super(context, 0, objects);

        mProject = project;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Recycled views come from this adapter, so the cast to ViewPageItem holds.
        ViewPageItem view = (ViewPageItem) convertView;

        if (view == null) {
            view = new ViewPageItem(getContext());
        }

        PageModel pageModel = getItem(position);

        // A recycled item still carries the previous page's descriptions, so they are cleared
        // before new ones are added.
        view.clearDescriptions();

        for (IssueModel issueModel : pageModel.getIssueModels()) {
            // Issues flagged as on an empty page get no description line.
            if (!issueModel.isOnEmptyPage()) {
                view.addDescription(getIssueMessage(issueModel));
            }
        }

        view.setSubtitle(getPageText(pageModel));
        // Products with only one page hide the subtitle.
        view.setSubtitleVisible(!UtilProject.isProductWithOnlyOnePage(mProject));
        view.setBarVisible(pageModel.isCritical());

        return view;
    }

    public String getPageText(PageModel page) {
        GroupId groupId = page.getGroupId();
        // Example: logical page 3 gives left page 4, right page 5 and print page 4; logical page 1
        // gives 0 and 1.
        int leftPage = groupId.getLogicalPageNumber() * 2 - 2;
        int rightPage = groupId.getLogicalPageNumber() * 2 - 1;
        int printPage = groupId.getLogicalPageNumber() + 1;

        switch (page.getGroupPageType()) {
            // Any page type not listed below gets a null label.
            default:
                return null;
            case COVER:
                return getContext().getString(R.string.book_cover);
            case BOOK_DOUBLE_PAGE_LEFT:
                return getContext().getString(R.string.project_issue_on_page, leftPage);
            case BOOK_DOUBLE_PAGE_RIGHT:
                return getContext().getString(R.string.project_issue_on_page, rightPage);
            case BOOK_DOUBLE_PAGE:
                return getContext().getString(R.string.project_issue_on_doublepage, leftPage, rightPage);
            case CREATIVE_PRINT_PAGE:
                return getContext().getString(R.string.project_issue_on_creative_print, printPage);
            case POSTCARD_IMAGE_SIDE:
                return getContext().getString(R.string.editor_front);
            case POSTCARD_ADDRESS_SIDE:
                return getContext().getString(R.string.editor_flipside);
        }
    }

    public String getIssueMessage(IssueModel issue) {
        // Stays null for any issue type not handled below.
        String res = null;

        switch (issue.getIssueType()) {
            case PAGE_EMPTY_ISSUE:
                // Empty pages use a different message when the page itself is the product.
                if (UtilProject.isPageAProduct(mProject)) {
                    res = getContext().getString(R.string.project_issue_page_empty_as_product);
                } else {
                    res = getContext().getString(R.string.project_issue_page_empty);
                }

                // The border note is appended on its own line after the empty-page message.
                if (issue.hasEmptyAreaWithBorder()) {
                    res += "\n" + getContext().getString(R.string.project_issue_page_empty_with_border_addon);
                }

                break;
            case AREA_EMPTY_ISSUE:
                // Empty image areas and empty text areas get different messages.
                if (issue.isEmptyImage()) {
                    res = getContext().getString(R.string.project_issue_image_empty);
                } else {
                    res = getContext().getString(R.string.project_issue_text_empty);
                }

                if (issue.hasBorder()) {
                    res += "\n" + getContext().getString(R.string.project_issue_area_empty_with_border_addon);
                }

                break;
            case IMAGE_LOW_RESOLUTION_ISSUE:
                res = getContext().getString(R.string.project_issue_image_low_resolution);
                break;
            case IMAGE_MATRIX_ISSUE:
                res = getContext().getString(R.string.project_issue_image_matrix) + "\n"
                        + getContext().getString(R.string.project_issue_image_matrix_addon);
                break;
            case IMAGE_TOO_LARGE_ISSUE:
                res = getContext().getString(R.string.project_issue_image_too_large) + "\n"
                        + getContext().getString(R.string.project_issue_image_too_large_addon);
                break;
            case IMAGE_ACCESS_ISSUE:
                // A missing file gets its own message; any other access failure gets the generic
                // access message.
                if (issue.hasFileNotFoundError()) {
                    res = getContext().getString(R.string.project_issue_image_not_found);
                } else {
                    res = getContext().getString(R.string.project_issue_image_access);
                }
                break;
            case VIDEO_ACCESS_ISSUE:
                if (issue.hasFileNotFoundError()) {
                    res = getContext().getString(R.string.project_issue_video_not_found);
                } else {
                    res = getContext().getString(R.string.project_issue_video_access);
                }
                break;
            case AREA_BROKEN_ISSUE:
                res = getContext().getString(R.string.project_issue_area_broken) + "\n"
                        + getContext().getString(R.string.project_issue_area_broken_addon);
                break;
        }

        return res;
    }
}
