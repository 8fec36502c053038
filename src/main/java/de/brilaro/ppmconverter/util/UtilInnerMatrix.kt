package de.brilaro.ppmconverter.util

import com.brilaro.wdg.IMatrix
import com.brilaro.wdg.RectF

@Suppress("ConstPropertyName")
private const val INNER_MATRIX_INSIDE_TOLERANCE = .1f

/**
 * Check the provided matrix, whether the image in the box still covers it completely, even if it rotated. If not,
 * try to reposition and scale it until it fits again.
 *
 * @param areaSize the size of the viewport in which the image is displayed
 * @param imageSize the size of the image
 */
fun IMatrix.fitMatrix(areaSize: FloatArray, imageSize: FloatArray) {
    //We will steadily change the matrix. However, if we have to check with points, rather than with vectors,
    //we will have to invert it first. Thus we keep 'im' untouched until the check is complete. Afterwards,
    //we remap the matrix to the inverted one.

    val imgRect: RectF = RectF() // For convenience.
    // The image rectangle is built in the image's own pixel space, starting at origin 0,0.
    imgRect.set(0f, 0f, imageSize.width, imageSize.height)
    // im holds the inverse of this matrix, so viewport corners can be mapped as points into image
    // space.
    val im: IMatrix = graphics.createMatrix() // for inversion
    invert(im)
    //Check if the corner upper left (stays fix on reverse rotation, regardless of the matrix values) points inside the
    //boundary box of the image.
    val p = floatArrayOf(0f, 0f) //top-left-corner of the viewport
    im.mapPoints(p) //...map to image space
    // Any move changes this matrix, so im must be re-inverted before the next corner is mapped
    // with it.
    if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) { //...transform in case of hit and..
        invert(im) //..revert matrix for further changes
    }

    //...upper right (left shifts to right-blank space for large zoom-out factors..)
    p[0] = areaSize.width
    p[1] = 0f
    im.mapPoints(p)
    if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) {
        invert(im)
    }

    //...lower right (bottom shifts to upper, ..)
    p[0] = areaSize.width
    p[1] = areaSize.height
    im.mapPoints(p)
    if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) {
        invert(im)
    }

    //...and lower left. If not, there is no way back inside.
    p[0] = 0f
    p[1] = areaSize.height
    im.mapPoints(p)
    if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) {
        invert(im)
    }
    // The top-left corner is checked again because the later corner corrections may have pushed it
    // back out. Unlike the other checks, im is not refreshed after this one.
    p[0] = 0f
    p[1] = 0f
    im.mapPoints(p)
    innerMatrixMoveInside(this, imgRect, p[0], p[1])

    //All corners are inside the image. It still may be too small. (Such a case occurs for weird transformations
    // with strong skewing. Then this trick gives us a possibility to work back into our image.)
    if (innerMatrixCheckScale(this, imgRect, areaSize)) {

        // Each pass enlarges the image by 1% around the viewport centre and then re-aligns the
        // corners. The loop runs until all four corners fall inside the image, within the
        // tolerance.
        while (innerMatrixCheckScale(this, imgRect, areaSize)) {
            postScale(1.01f, 1.01f, areaSize.width / 2, areaSize.height / 2)
            invert(im)
            p[0] = 0f;
            p[1] = 0f //top-left-corner of the viewport
            im.mapPoints(p) //...map to image space
            if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) { //...transform in case of hit and..
                invert(im) //..revert matrix for further changes
            }

            //...upper right (left shifts to right-blank space for large zoom-out factors..)
            p[0] = areaSize.width
            p[1] = 0f
            im.mapPoints(p)
            if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) {
                invert(im)
            }

            //...lower right (bottom shifts to upper, ..)
            p[0] = areaSize.width
            p[1] = areaSize.height
            im.mapPoints(p)
            if (innerMatrixMoveInside(this, imgRect, p[0], p[1])) {
                invert(im)
            }

            //...and lower left. If not, there is no way back inside.
            p[0] = 0f
            p[1] = areaSize.height
            im.mapPoints(p)
            // im is inverted again at the start of the next pass, so it is not refreshed here.
            innerMatrixMoveInside(this, imgRect, p[0], p[1])
        }
    }
}

/**
 * Check if an arbitrary point inside the box is mapped inside the image. Point is represented by its box corner values
 * in display/pixel coordinates
 *
 * @param m matrix to perform the transformation
 * @param imgRect bounding box of the image
 * @param boxCornerX the x-coordinate of the point
 * @param boxCornerY the y-coordinate of the point
 *
 * @return true, if the image was moved into the box and the matrix <code>m</code> was transformed, false otherwise.
 */
private fun innerMatrixMoveInside(
    m: IMatrix,
    imgRect: RectF,
    boxCornerX: Float,
    boxCornerY: Float,
): Boolean {
    // Each axis is corrected independently. A corner left of and above the image gets two
    // translations.
    var ret: Boolean = false
    val vec = FloatArray(2)

    if (boxCornerX < imgRect.left) {

        // This is the overshoot in image units, for example corner x -3 against left 0 gives -3.
        // It is turned into a viewport offset by mapVectors before it is posted.
        vec[0] = (-imgRect.left + boxCornerX)
        vec[1] = (0f)
        m.mapVectors(vec)
        m.postTranslate(vec[0], vec[1])
        ret = true

    }
    if (boxCornerY < imgRect.top) {

        vec[0] = (0f).toFloat()
        vec[1] = (-imgRect.top + boxCornerY).toFloat()
        m.mapVectors(vec)
        m.postTranslate(vec[0], vec[1])
        ret = true

    }

    // On the right side the shift is positive. A corner at 105 against right 100 moves the image
    // by 5 image units.
    if (boxCornerX > imgRect.right) {
        vec[0] = (boxCornerX - imgRect.right)
        vec[1] = (0f)

        m.mapVectors(vec)
        m.postTranslate(vec[0], vec[1])
        ret = true

    }
    if (boxCornerY > imgRect.bottom) {
        vec[0] = (0f)
        vec[1] = (boxCornerY - imgRect.bottom)
        m.mapVectors(vec)
        m.postTranslate(vec[0], vec[1])
        ret = true

    }
    return ret
}

/**
 * Checks, if any of the corner points is mapped outside of the image bounds. This may happen if the image is
 * rotated and skewed at the same time.
 *
 * @param m matrix to transform the box corners
 * @param imgRect bounding box for the image
 * @param areaSize box size
 *
 * @return true, if at least one corner is outside, false if all corners are inside
 */
private fun innerMatrixCheckScale(
    m: IMatrix,
    imgRect: RectF,
    areaSize: FloatArray,
): Boolean {
    // A fresh inverse is taken on each call, because the caller's im may be stale after scaling.
    val im = m.graphics.createMatrix()
    m.invert(im) //map system of reference from area to image for all four corners

    val p = floatArrayOf(0f, 0f) //top-left-corner of the viewport
    im.mapPoints(p) //...map to image space
    if (isOutside(imgRect, p[0], p[1])) {
        return true
    }

    //...upper right (left shifts to right-blank space for large zoom-out factors..)
    p[0] = areaSize.width;
    p[1] = 0f
    im.mapPoints(p)
    if (isOutside(imgRect, p[0], p[1])) {
        return true
    }

    //...lower right (bottom shifts to upper, ..)
    p[0] = areaSize.width
    p[1] = areaSize.height
    im.mapPoints(p)
    if (isOutside(imgRect, p[0], p[1])) {
        return true
    }

    //...and lower left.
    p[0] = 0f
    p[1] = areaSize.height
    im.mapPoints(p)
    return isOutside(imgRect, p[0], p[1])
}

/**
 * Returns true, if the point <code>(x, y)<code> is outside the rectangle defined by <code>imgRect<code>. A tolerace is
 * taken into account.
 */
private fun isOutside(rect: RectF, x: Float, y: Float): Boolean {
    // The 0.1 tolerance keeps rounding noise at the edges from triggering another scale pass.
    if (x < rect.left - INNER_MATRIX_INSIDE_TOLERANCE) {
        return true
    }
    if (y < rect.top - INNER_MATRIX_INSIDE_TOLERANCE) {
        return true
    }
    if (x > rect.right + INNER_MATRIX_INSIDE_TOLERANCE) {
        return true
    }
    if (y > rect.bottom + INNER_MATRIX_INSIDE_TOLERANCE) {
        return true
    }
    return false
}
