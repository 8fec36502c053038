/*
 * Picks a checker for one area and hands its supply method to the collector, so no image or video
 * check runs in this call, only later when supply is called. Empty and non-image areas get no
 * checker, QR-code areas linked to a video get a VideoChecker, and every other image area gets an
 * ImageChecker.
 */
package de.brilaro.cewe.project.check;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.check.internal.AreaCheckerBase;
import de.brilaro.cewe.project.check.internal.ImageChecker;
import de.brilaro.cewe.project.check.internal.VideoChecker;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.concurrent.ForkedCollector;

import java.util.List;

public class AreaCheck {

    private static AreaCheckerBase getChecker(CheckContext ctx, List<Plane> planes, Area area) {
        if (UtilArea.isEmpty(area) || !UtilArea.isImage(area)) {
			return null;
        }
        // Tested before the ImageChecker fallback because such an area has already passed isImage
        // above.
        if (UtilArea.isQRCodeForVideo(area)) {
            return new VideoChecker(ctx, planes, area);
        }
        return new ImageChecker(ctx, planes, area);
    }

    public static void check(
            CheckContext ctx, ForkedCollector<Issue> forkedCollector, List<Plane> planes, Area area) {
        AreaCheckerBase checker = getChecker(ctx, planes, area);
        if (checker != null) {
            forkedCollector.addCollectionSupplier(checker::supply);
        }
	}
}
