/*
 * Three-component float vector for 3D math. Most operations come in two forms: an in-place method
 * ending in Equal that changes this vector, and a copying form, instance or static, that clones
 * the first operand and then applies the in-place method, so its inputs stay unchanged. Angles are
 * returned in degrees, and equals and hashCode compare the three components.
 */
package de.brilaro.core.math;

/**
 * A performance system independent vector class for 3D math.
 */
public final class Vec3f {

    public float x = 0;
    public float y = 0;
    public float z = 0;

    public Vec3f() {
    }
    public float getX(){return x;}
    public float getY(){return y;}
    public float getZ(){return z;}

    /**
     * Initializes the vector from the given reference.
     * @param ref the reference value to initialize
     */
    public Vec3f(Vec3f ref){
        this.xyz(ref);
    }

    public Vec3f(float x_, float y_, float z_) {
        x = x_;
        y = y_;
        z = z_;
    }

    /**
     * Sets z to 1 rather than 0, so new Vec3f(2, 3) holds x=2, y=3, z=1.
     */
    public Vec3f(float x_, float y_) {
        x = x_;
        y = y_;
        z = 1;
    }

    public Vec3f(double x_, double y_, double z_) {
        x = (float) x_;
        y = (float) y_;
        z = (float) z_;
    }

    public final void xyz(float[] v) {
        x = v[0];
        y = v[1];
        z = v[2];
    }

    /**
     * Copy the given vector to this vector.
     * @param o the vector to be copied
     */
    public final void xyz(Vec3f o) {
        x = o.x;
        y = o.y;
        z = o.z;
    }

    public final void xyz(float x_, float y_, float z_) {
        this.x = x_;
        this.y = y_;
        this.z = z_;
    }

    /**
     * Returns true only when no component of o is below the matching component of this; for this
     * (1,1,1) and o (2,0,5) the result is false because o.y is smaller.
     */
    public boolean anyComponentSmaller(Vec3f o){
        if (o.x < x) return false;
        if (o.y < y) return false;
        if (o.z < z) return false;
        return true;
    }

    /**
     * Returns true only when no component of o exceeds the matching component of this; two equal
     * vectors give true.
     */
    public boolean anyComponentLarger(Vec3f o){
        if (o.x > x) return false;
        if (o.y > y) return false;
        if (o.z > z) return false;
        return true;
    }

    public final void subEqual(Vec3f s) {
        x -= s.x;
        y -= s.y;
        z -= s.z;
    }

    public final void addEqual(Vec3f s) {
        x += s.x;
        y += s.y;
        z += s.z;
    }

    public Vec3f add(Vec3f s){
        return add(this, s);
    }
    public Vec3f sub(Vec3f other) { return sub(this, other);}
    public Vec3f crossProduct(Vec3f other){
        return crossProduct(this, other);
    }


    @Override
    public String toString() {
        return "x=" + x + " y=" + y + " z=" + z;
    }



    /**
     * A null argument gives false, but an object of another type fails the cast with a
     * ClassCastException. Components are compared with !=, so 0.0f equals -0.0f and a vector
     * holding NaN is not equal to itself.
     */
    @Override
    public boolean equals(Object o){
        Vec3f that = (Vec3f)(o);
        if(that == null) return false;

        if(this.x != that.x){
            return false;
        }
        if(this.y != that.y){
            return false;
        }
        if(this.z != that.z){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode(){
        // Adding 0.0f turns -0.0f into 0.0f, so vectors that equals treats as equal hash alike.
        int h = Float.floatToIntBits(x + 0.0f);
        h = 31 * h + Float.floatToIntBits(y + 0.0f);
        h = 31 * h + Float.floatToIntBits(z + 0.0f);
        return h;
    }

    public final void scaleEqual(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public Vec3f scale(float s){
        return scale(this, s);

    }


    public final float dotProduct(Vec3f vec) {
        return this.x*vec.x + 0 + this.y*vec.y + this.z*vec.z;
    }

    /**
     * All three results go into temporaries first, because each one reads components that the
     * later assignments overwrite.
     */
    public final void crossProductEqual(Vec3f in) {
        float n1 = this.y * in.z - this.z * in.y;
        float n2 = this.z * in.x - this.x * in.z;
        float n3 = this.x * in.y - this.y * in.x;

        x = n1;
        y = n2;
        z = n3;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public final void normalizeEqual() {
        float l = length();
        x /= l;
        y /= l;
        z /= l;
    }

    public Vec3f normalize(){
        Vec3f v = this.clone();
        v.normalizeEqual();
        return v;
    }

    public Vec3f clone(){
        Vec3f ret = new Vec3f();
        ret.x=x;
        ret.y=y;
        ret.z=z;
        return ret;
    }


    /**
     * The result is in degrees. A zero-length vector divides by zero, and a ratio pushed past plus
     * or minus 1 by rounding makes acos return NaN.
     */
    public float angle(Vec3f other){
        final float angleRadians = (float) Math.acos(dotProduct(other) / (this.length() * other.length()) );
        return (float) (angleRadians * 180.0f / Math.PI);
    }

    /**
     * Clones in before scaling, so the input vector keeps its value; add, sub and crossProduct
     * below follow the same pattern.
     */
    public static Vec3f scale(Vec3f in, float s){
        Vec3f out = in.clone();
        out.scaleEqual(s);
        return (out);
    }

    public static Vec3f crossProduct(Vec3f vec1, Vec3f vec2){
        Vec3f out = vec1.clone();
        out.crossProductEqual(vec2);
        return (out);
    }

    public static float scalarMult(Vec3f vec1, Vec3f vec2){
        return vec1.dotProduct(vec2);
    }

    public static Vec3f add(Vec3f vec1, Vec3f vec2){
        Vec3f out = vec1.clone();
        out.addEqual(vec2);
        return out;
    }

    public static Vec3f sub(Vec3f vec1, Vec3f vec2) {
        Vec3f out = vec1.clone();
        out.subEqual(vec2);
        return (out);
    }

    public static float angle(Vec3f vec1, Vec3f vec2){
        return vec1.angle(vec2);
    }
}
