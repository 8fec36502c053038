/*
 * Small 2D helpers over IMatrix and two-element FloatArrays, where index 0 is x or width and index
 * 1 is y or height. The matrix properties get scale, translation and rotation by mapping the
 * origin or unit vectors through the matrix. mapPoint and mapVector return new arrays, and angle
 * combines dot and cross products into degrees.
 */
package de.brilaro.ppmconverter.util

import com.brilaro.wdg.Dimension
import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.IMatrix
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Unlike scaleX, this survives rotation: scale 2 with a 90° turn maps (1,0) to a vector of length
 * 2, while scaleX is 0.
 */
val IMatrix.scale: Float get() = mapVector(vectorOf(1f, 0f)).vectorLength

val IMatrix.scaleX: Float get() = mapVector(vectorOf(1f, 0f)).x

val IMatrix.scaleY: Float get() = mapVector(vectorOf(0f, 1f)).y

val IMatrix.translationX: Float get() = mapOrigin.x

val IMatrix.translationY: Float get() = mapOrigin.y

/**
 * A scaleX of 0, as under a 90° rotation, makes this Float division give infinity or NaN instead
 * of throwing.
 */
val IMatrix.unscaledTranslationX: Float get() = translationX / scaleX

val IMatrix.unscaledTranslationY: Float get() = translationY / scaleY

val IMatrix.mapOrigin: FloatArray get() = mapPoint(pointOf(0f, 0f))

val IMatrix.rotation: Float get() = angle(vectorOf(1f, 0f), mapVector(vectorOf(1f, 0f)))

fun IMatrix.mapPoint(point: FloatArray) =
    FloatArray(2).also { mapPoints(it, point) }

fun IMatrix.mapVector(vector: FloatArray) =
    FloatArray(2).also { mapVectors(it, vector) }

fun FloatArray.toIMatrix(graphics: IGraphics) = graphics.createMatrix().apply {
    setValues(this@toIMatrix)
}

val IMatrix.values: FloatArray
    get() = FloatArray(9).also {
        getValues(it)
    }

fun pointOf(x: Float, y: Float) = floatArrayOf(x, y)

fun vectorOf(x: Float, y: Float) = floatArrayOf(x, y)

val FloatArray.x: Float get() = this[0]

val FloatArray.y: Float get() = this[1]

val FloatArray.vectorLength: Float get() = sqrt(x * x + y * y)

fun dotProduct(a: FloatArray, b: FloatArray) = a.x * b.x + a.y * b.y

fun crossProduct(a: FloatArray, b: FloatArray) = a.x * b.y - b.x * a.y

/**
 * A zero-length vector has no direction, so the angle is reported as 0 instead of dividing by
 * zero.
 */
fun angle(a: FloatArray, b: FloatArray): Float {
    if (a.vectorLength == 0f || b.vectorLength == 0f) {
        return 0f
    }

    // coerceIn keeps rounding from pushing the cosine outside [-1,1], where acos returns NaN. A
    // negative cross product gives 2π minus the angle, so the result covers a full turn. Example:
    // a=(1,0), b=(0,-1) gives dot 0, acos π/2 and cross -1, so 3π/2, which is 270°.
    val angleRad = acos(
        (dotProduct(a, b)  / (a.vectorLength * b.vectorLength))
            .coerceIn(-1f, 1f)
    ).let { radians ->
        if (crossProduct(a, b) < 0) (PI * 2).toFloat() - radians else radians
    }

    return angleRad * 180f / PI.toFloat()
}

fun sizeOf(width: Float, height: Float) =
    floatArrayOf(width, height)
val FloatArray.width: Float get() = this[0]
val FloatArray.height: Float get() = this[1]

val Dimension.size: FloatArray get() = sizeOf(width.toFloat(), height.toFloat())
