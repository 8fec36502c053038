/*
 * An Android Animation that, on each frame, moves a view and scales it by linear blending between
 * start and end values for x and y. The blend is scaled by the interpolated time. Scaling is
 * applied first and the offset afterwards. set() swaps in new endpoints so one instance can be
 * reused.
 */
package de.brilaro.android.core.ui.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation. Realisiert Translation und Scaling
 */
public class AnimationScaleTrans extends Animation {
    private float m_fromXDelta;
    private float m_toXDelta;
    private float m_fromYDelta;
    private float m_toYDelta;
    private float m_fromXScale;
    private float m_toXScale;
    private float m_fromYScale;
    private float m_toYScale;

    public AnimationScaleTrans(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromXScale,
            float toXScale, float fromYScale, float toYScale) {
        m_fromXDelta = fromXDelta;
        m_toXDelta = toXDelta;
        m_fromYDelta = fromYDelta;
        m_toYDelta = toYDelta;
        m_fromXScale = fromXScale;
        m_toXScale = toXScale;
        m_fromYScale = fromYScale;
        m_toYScale = toYScale;
    }
    
    /**
     * Only replaces the endpoints. The running animation is not restarted.
     */
    public void set(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromXScale,
            float toXScale, float fromYScale, float toYScale) {
        m_fromXDelta = fromXDelta;
        m_toXDelta = toXDelta;
        m_fromYDelta = fromYDelta;
        m_toYDelta = toYDelta;
        m_fromXScale = fromXScale;
        m_toXScale = toXScale;
        m_fromYScale = fromYScale;
        m_toYScale = toYScale;
    }
        
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = m_fromXDelta;
        float dy = m_fromYDelta;
        float sx = m_fromXScale;
        float sy = m_fromYScale;
        
        // Each value is blended only if its ends differ. For example, fromXDelta 0, toXDelta 100
        // at time 0.25 gives dx = 25.
        if ( m_fromXDelta != m_toXDelta ) {
            dx = m_fromXDelta + ((m_toXDelta - m_fromXDelta) * interpolatedTime);
        }
        if ( m_fromYDelta != m_toYDelta ) {
            dy = m_fromYDelta + ((m_toYDelta - m_fromYDelta) * interpolatedTime);
        }
        if ( m_fromXScale != m_toXScale ) {
        	sx = m_fromXScale + ((m_toXScale - m_fromXScale) * interpolatedTime);
        }
        if ( m_fromYScale != m_toYScale ) {
        	sy = m_fromYScale + ((m_toYScale - m_fromYScale) * interpolatedTime);
        }
        // Scale is set first and the offset is added after it, so offsets are not scaled. For
        // example, with sx 2 and dx 10, x = 5 becomes 10, then 20.
        Matrix m = t.getMatrix();
        m.setScale(sx, sy);
        m.postTranslate(dx, dy);
    }
}
