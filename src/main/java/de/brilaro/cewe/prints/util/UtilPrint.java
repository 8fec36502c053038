package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintOrientation;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.ArticleSize;
import de.brilaro.core.annotation.TenthsOfAMillimeter;
import de.brilaro.core.math.Vec2f;

import java.util.List;

import std.ArrayFloat;

public class UtilPrint {

    /**
     * Attempts to return an article id based on the given article string id.
     * <p>
     * A numeric string is taken as the xtci article id itself; otherwise it is resolved as an article category
     * and the first available article of that category is taken.
     */
    public static int getXtciArticleId(CWResources resources, Print print) throws EntityNotFoundException{
        String cat1 = print.articleId().get();
        try {
            // For example "12345" returns 12345 directly without looking up a category.
            int catVal = Integer.parseInt(cat1);
            return catVal;
        } catch (NumberFormatException ignored) {
        }

        //assume something like "REPRO" or "PHOTO".
        String catId = cat1;
        List<Integer> articles = resources.getArticleProvider().getArticles(ArticleCategory.fromStringId(catId));
        if (articles.isEmpty()) {
            throw new EntityNotFoundException("Could not find article by category: " + catId);
        }
        // When a category has several articles, the first one listed is used.
        return articles.get(0);
    }

    /**
     * Throws an exception if the article id is invalid - we expect a valid id when such an article is required.
     */
    public static Article getArticle(CWResources resources, Print print) {
        try {
            int articleId = getXtciArticleId(resources, print);
            return resources.getArticleProvider().getArticleById(articleId);
        } catch (EntityNotFoundException e) {
            // Wraps the error as unchecked, so callers of getArticle must ensure the article id is
            // valid, for example by using isValidArticle first.
            throw new IllegalStateException(e);
        }

    }

    public static ConstructionManualPrint getConstructionManual(CWResources resources, Print print) throws EntityNotFoundException {
        int xtciArticleId = UtilPrint.getXtciArticleId(resources, print);
        return resources.getConstructionManualsProvider().getConstructionManualPrint(xtciArticleId);
    }


    /**
     * Returns true, if the article does not result in an error
     */
    public static boolean isValidArticle(CWResources resources, Print print) {
        if (print == null) {
            return false;
        }
        try {
            return getConstructionManual(resources, print) != null;
        } catch (EntityNotFoundException ignored) {
        }
        return false;

    }

    public static boolean isLandscape(Print print, Vec2f imageSize) {
        // Side effect: a missing orientation is written back to the print as AUTO.
        if (!print.orientation().isPresent()) {
            print.orientation().set(PrintOrientation.AUTO);
        }

        switch (print.orientation().get()) {
            case AUTO:
                // A square image counts as landscape.
                return imageSize.getX() >= imageSize.getY();
            case LANDSCAPE:
                return true;
            case PORTRAIT:
            default:
                return false;
        }
    }

    private static float clamp(float idx, float min, float max) {
        return Math.min(Math.max(min, idx), max);
    }

    /**
     * Reflect aspect ratio change when rotating print orientation and assure valid aspect ratio change
     */

    public static Vec2f getPrintSize(Print print, Vec2f container, Vec2f imageSize) {
        float w, h;
        if (isLandscape(print, imageSize)) {
            w = container.getX();
            h = container.getY();
            if (print.aspectRatio().get() == PrintAspectRatio.ORIGINAL) {
                // ORIGINAL follows the image ratio, clamped to between 1:1 and 16:9. For example,
                // with a 3000x1000 image the ratio 3.0 is clamped to 1.78, so w = h * 1.78.
                w = h * clamp(imageSize.getX() / imageSize.getY(), 1.0f, 16.0f / 9.0f);
            }
        } else {
            // Portrait swaps the container sides, so the longer container side becomes the height.
            w = container.getY();
            h = container.getX();
            if (print.aspectRatio().get() == PrintAspectRatio.ORIGINAL) {
                // Mirrors the landscape case on the other axis. For example, with a 1000x1200
                // image the ratio 1.2 gives h = w * 1.2.
                h = w * clamp(imageSize.getY() / imageSize.getX(), 1.0f, 16.0f / 9.0f);
            }
        }

        return new Vec2f(w, h);

    }

    /**
     * Determines the print size from the size of the xtci article. Throws an {@link IllegalStateException} if
     * the print does not refer to a valid xtci article.
     */
    @Deprecated
    public static
    @TenthsOfAMillimeter
    Vec2f getPrintSizeByArticle(CWResources resources, Print print, Vec2f imageSize) {
        ArticleSize size = getArticle(resources, print).getSize();

        //pro article: in mm
        Vec2f container = new Vec2f(size.getWidth() * 10, size.getHeight() * 10);

        return getPrintSize(print, container, imageSize);
    }

    /**
     * Determines the real cut size with respect to print orientation and aspect ratio using the given image size. Keep in mind, that this is relevant for
     * the user but does not necessarily need to be an exact indication of the final image dimensions.
     *
     * @return size of print in 1/10 mm
     */
    public static
    @TenthsOfAMillimeter
    Vec2f getPrintSizeByConstructionManual(CWResources resources, Print print, Vec2f imageSize) {
        try {
            ConstructionManualPrint printConstruction = getConstructionManual(resources, print);

            @TenthsOfAMillimeter float cmw = printConstruction.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
            @TenthsOfAMillimeter float cmh = printConstruction.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();

            //pro construction manual: in 1/10 mm
            Vec2f container = new Vec2f(cmw, cmh);

            return getPrintSize(print, container, imageSize);
        } catch (EntityNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a {@link com.brilaro.wdg.IMatrix} built from the print's stored values, whose absolute values are in 1/10 mm.
     */
    public static
    @TenthsOfAMillimeter
    IMatrix getPrintMatrix(IGraphics graphics, Print print) {
        @TenthsOfAMillimeter IMatrix matrix = graphics.createMatrix();
        if (print.matrix().isPresent()) {
            // Always reads a full 3x3 matrix of nine values.
            float[] values = new float[9];
            print.matrix().get().getValues(values);
            matrix.setValues(values);
        }

        return matrix;
    }

    /**
     * Sets the print matrix
     *
     * @param matrix the matrix which must use 1/10 mm absolute values
     */
    public static void setPrintMatrix(Print print, @TenthsOfAMillimeter IMatrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        print.matrix().set(ArrayFloat.fromValues(values));
    }

    /**
     * Returns a String fingerprint containing the image reference, article, crop mode, orientation and matrix
     */
    public static String getPrintImageDescriptor(Print print) {
        // The resource part is a hashCode, so two different resources may collide and share a
        // cache key. The other parts rely on the properties' toString.
        final String cacheId = "" +
                print.resource().hashCode() +
                print.articleId() +
                print.aspectRatio() +
                print.orientation() +
                print.matrix();

        return cacheId;
    }
}
