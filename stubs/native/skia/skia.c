/*
 * Stand-in for the Skia renderer behind com.brilaro.wdg.skia (library "skia"): bitmaps, matrices, rects,
 * canvases, paints, typefaces, shaders, the image decoder/encoder and the PDF document, written in plain C.
 * Handles are malloc'd structs. What the Java side relies on is computed for real: bitmap memory and pixels,
 * matrix math, the canvas matrix stack, image sizes from PNG/JPEG/GIF/BMP/WebP headers, text widths from the
 * text length and size, font family/weight/slant from the font's name and OS/2 tables, PNG encoding (stored
 * deflate) and blank PDF pages. Drawing fills rects and colours and copies bitmaps (nearest neighbour); text and paths draw
 * nothing, and decoded pixels are a uniform grey.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define H(p) ((void *) (intptr_t) (p))
#define J(p) ((jlong) (intptr_t) (p))

/* colour types, as Skia numbers them */
enum { kUnknown = 0, kAlpha8 = 1, kRGBA = 4, kBGRA = 6, kGray8 = 9 };

typedef struct {
    int w, h, rowBytes, colorType, opaque;
    uint8_t *pixels;
} Bitmap;

typedef struct { float l, t, r, b; } Rect;
typedef struct { int l, t, r, b; } IRect;
typedef struct { float m[9]; } Matrix;

#define STACK 64
typedef struct {
    Bitmap *bmp;           /* may be NULL (recording/pdf canvas) */
    float m[STACK][9];
    Rect clip[STACK];
    int depth;
} Canvas;

typedef struct {
    int color, style, join, flags, filterLevel;
    float textSize, strokeWidth, miter;
    jlong typeface, shader, xfermode, colorFilter;
} Paint;

typedef struct {
    char family[256];
    int weight, width, slant;
} Typeface;

typedef struct { int kind; int colors[2]; int tile; } Shader;
typedef struct { int mode; } Xfermode;
typedef struct { int weight, width, slant; } FontStyle;
typedef struct { float x, y; } Pt;
typedef struct { Pt *pts; int n, cap; } PathData;

static int bpp(int ct) { return ct == kAlpha8 || ct == kGray8 ? 1 : (ct == kUnknown ? 0 : 4); }

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* ================= matrix math ================= */
static void m_identity(float *m) { memset(m, 0, 9 * sizeof(float)); m[0] = m[4] = m[8] = 1; }
static void m_mul(float *r, const float *a, const float *b) { /* r = a * b */
    float t[9];
    for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
            t[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
    memcpy(r, t, sizeof(t));
}
static void m_translate(float *m, float dx, float dy) { m_identity(m); m[2] = dx; m[5] = dy; }
static void m_scale(float *m, float sx, float sy, float px, float py) {
    m_identity(m); m[0] = sx; m[4] = sy; m[2] = px - sx * px; m[5] = py - sy * py;
}
static void m_rotate(float *m, float deg, float px, float py) {
    double rad = deg * M_PI / 180.0;
    float s = (float) sin(rad), c = (float) cos(rad);
    /* snap exact quarter turns */
    if (fabsf(s) < 1e-7f) s = 0; if (fabsf(c) < 1e-7f) c = 0;
    m_identity(m); m[0] = c; m[1] = -s; m[3] = s; m[4] = c;
    m[2] = px - c * px + s * py; m[5] = py - s * px - c * py;
}
static void m_pre(float *m, const float *o) { m_mul(m, m, o); }
static void m_post(float *m, const float *o) { m_mul(m, o, m); }
static void m_map(const float *m, float x, float y, float *ox, float *oy) {
    float w = m[6] * x + m[7] * y + m[8];
    if (w == 0) w = 1;
    *ox = (m[0] * x + m[1] * y + m[2]) / w;
    *oy = (m[3] * x + m[4] * y + m[5]) / w;
}
static int m_is_identity(const float *m) {
    return m[0] == 1 && m[1] == 0 && m[2] == 0 && m[3] == 0 && m[4] == 1 && m[5] == 0 && m[6] == 0 && m[7] == 0 && m[8] == 1;
}
static int m_rect_stays_rect(const float *m) {
    if (m[6] != 0 || m[7] != 0) return 0;
    return (m[1] == 0 && m[3] == 0 && m[0] != 0 && m[4] != 0) || (m[0] == 0 && m[4] == 0 && m[1] != 0 && m[3] != 0);
}
static void m_map_rect(const float *m, Rect *dst, const Rect *src) {
    float xs[4], ys[4];
    m_map(m, src->l, src->t, &xs[0], &ys[0]);
    m_map(m, src->r, src->t, &xs[1], &ys[1]);
    m_map(m, src->r, src->b, &xs[2], &ys[2]);
    m_map(m, src->l, src->b, &xs[3], &ys[3]);
    Rect r = {xs[0], ys[0], xs[0], ys[0]};
    for (int i = 1; i < 4; i++) {
        if (xs[i] < r.l) r.l = xs[i]; if (xs[i] > r.r) r.r = xs[i];
        if (ys[i] < r.t) r.t = ys[i]; if (ys[i] > r.b) r.b = ys[i];
    }
    *dst = r;
}
static int m_invert(const float *m, float *inv) {
    double det = m[0] * ((double) m[4] * m[8] - (double) m[5] * m[7]) - m[1] * ((double) m[3] * m[8] - (double) m[5] * m[6])
                 + m[2] * ((double) m[3] * m[7] - (double) m[4] * m[6]);
    if (fabs(det) < 1e-12) return 0;
    float t[9];
    t[0] = (float) ((m[4] * m[8] - m[5] * m[7]) / det);
    t[1] = (float) ((m[2] * m[7] - m[1] * m[8]) / det);
    t[2] = (float) ((m[1] * m[5] - m[2] * m[4]) / det);
    t[3] = (float) ((m[5] * m[6] - m[3] * m[8]) / det);
    t[4] = (float) ((m[0] * m[8] - m[2] * m[6]) / det);
    t[5] = (float) ((m[2] * m[3] - m[0] * m[5]) / det);
    t[6] = (float) ((m[3] * m[7] - m[4] * m[6]) / det);
    t[7] = (float) ((m[1] * m[6] - m[0] * m[7]) / det);
    t[8] = (float) ((m[0] * m[4] - m[1] * m[3]) / det);
    if (inv) memcpy(inv, t, sizeof(t));
    return 1;
}
/* solves a*x = b for n unknowns (gaussian elimination with pivoting) */
static int solve(double a[8][8], double *b, int n) {
    for (int c = 0; c < n; c++) {
        int p = c;
        for (int r = c + 1; r < n; r++) if (fabs(a[r][c]) > fabs(a[p][c])) p = r;
        if (fabs(a[p][c]) < 1e-12) return 0;
        for (int k = 0; k < n; k++) { double t = a[c][k]; a[c][k] = a[p][k]; a[p][k] = t; }
        double t = b[c]; b[c] = b[p]; b[p] = t;
        for (int r = 0; r < n; r++) {
            if (r == c) continue;
            double f = a[r][c] / a[c][c];
            for (int k = c; k < n; k++) a[r][k] -= f * a[c][k];
            b[r] -= f * b[c];
        }
    }
    for (int c = 0; c < n; c++) b[c] /= a[c][c];
    return 1;
}
/* the matrix mapping count (0..4) src points onto dst points */
static int m_poly_to_poly(float *m, const float *src, const float *dst, int count) {
    m_identity(m);
    if (count == 0) return 1;
    if (count == 1) { m[2] = dst[0] - src[0]; m[5] = dst[1] - src[1]; return 1; }
    if (count == 2) { /* similarity: scale, rotation, translation */
        double sx = src[2] - src[0], sy = src[3] - src[1], dx = dst[2] - dst[0], dy = dst[3] - dst[1];
        double d = sx * sx + sy * sy;
        if (d == 0) return 0;
        double a = (sx * dx + sy * dy) / d, b = (sx * dy - sy * dx) / d;
        m[0] = (float) a; m[1] = (float) -b; m[3] = (float) b; m[4] = (float) a;
        m[2] = (float) (dst[0] - (a * src[0] - b * src[1]));
        m[5] = (float) (dst[1] - (b * src[0] + a * src[1]));
        return 1;
    }
    double A[8][8], B[8];
    memset(A, 0, sizeof(A));
    if (count == 3) { /* affine */
        for (int i = 0; i < 3; i++) {
            A[i * 2][0] = src[i * 2]; A[i * 2][1] = src[i * 2 + 1]; A[i * 2][2] = 1; B[i * 2] = dst[i * 2];
            A[i * 2 + 1][3] = src[i * 2]; A[i * 2 + 1][4] = src[i * 2 + 1]; A[i * 2 + 1][5] = 1; B[i * 2 + 1] = dst[i * 2 + 1];
        }
        if (!solve(A, B, 6)) return 0;
        for (int i = 0; i < 6; i++) m[i] = (float) B[i];
        return 1;
    }
    for (int i = 0; i < 4; i++) { /* perspective */
        double x = src[i * 2], y = src[i * 2 + 1], u = dst[i * 2], v = dst[i * 2 + 1];
        A[i * 2][0] = x; A[i * 2][1] = y; A[i * 2][2] = 1; A[i * 2][6] = -x * u; A[i * 2][7] = -y * u; B[i * 2] = u;
        A[i * 2 + 1][3] = x; A[i * 2 + 1][4] = y; A[i * 2 + 1][5] = 1; A[i * 2 + 1][6] = -x * v; A[i * 2 + 1][7] = -y * v; B[i * 2 + 1] = v;
    }
    if (!solve(A, B, 8)) return 0;
    for (int i = 0; i < 8; i++) m[i] = (float) B[i];
    m[8] = 1;
    return 1;
}

/* ================= com.brilaro.wdg.skia.Matrix ================= */
#define MX(p) (((Matrix *) H(p))->m)
#define JM(name) Java_com_brilaro_wdg_skia_Matrix_##name
JNIEXPORT jlong JNICALL JM(nativeCreate)(JNIEnv *e, jclass c) { Matrix *m = malloc(sizeof(Matrix)); m_identity(m->m); return J(m); }
JNIEXPORT void JNICALL JM(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT void JNICALL JM(nativePreRotate)(JNIEnv *e, jclass c, jlong p, jfloat d, jfloat px, jfloat py) { float t[9]; m_rotate(t, d, px, py); m_pre(MX(p), t); }
JNIEXPORT void JNICALL JM(nativePreRotate2)(JNIEnv *e, jclass c, jlong p, jfloat d) { float t[9]; m_rotate(t, d, 0, 0); m_pre(MX(p), t); }
JNIEXPORT void JNICALL JM(nativeSetRotate2)(JNIEnv *e, jclass c, jlong p, jfloat d) { m_rotate(MX(p), d, 0, 0); }
JNIEXPORT void JNICALL JM(nativeSetRotate)(JNIEnv *e, jclass c, jlong p, jfloat d, jfloat px, jfloat py) { m_rotate(MX(p), d, px, py); }
JNIEXPORT void JNICALL JM(nativePreScale)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy, jfloat px, jfloat py) { float t[9]; m_scale(t, sx, sy, px, py); m_pre(MX(p), t); }
JNIEXPORT void JNICALL JM(nativePreScale2)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy) { float t[9]; m_scale(t, sx, sy, 0, 0); m_pre(MX(p), t); }
JNIEXPORT void JNICALL JM(nativeReset)(JNIEnv *e, jclass c, jlong p) { m_identity(MX(p)); }
JNIEXPORT jboolean JNICALL JM(nativeIsIdentity)(JNIEnv *e, jclass c, jlong p) { return m_is_identity(MX(p)); }
JNIEXPORT jboolean JNICALL JM(nativeRectStaysRect)(JNIEnv *e, jclass c, jlong p) { return m_rect_stays_rect(MX(p)); }
JNIEXPORT jboolean JNICALL JM(nativeMapRect)(JNIEnv *e, jclass c, jlong p, jlong dst, jlong src) {
    m_map_rect(MX(p), (Rect *) H(dst), (Rect *) H(src));
    return m_rect_stays_rect(MX(p));
}
JNIEXPORT void JNICALL JM(nativeMapPoints)(JNIEnv *e, jclass c, jlong p, jfloatArray dst, jint di, jfloatArray src, jint si, jint n) {
    if (n <= 0) return;
    float *s = malloc(sizeof(float) * 2 * n);
    (*e)->GetFloatArrayRegion(e, src, si, 2 * n, s);
    for (int i = 0; i < n; i++) m_map(MX(p), s[2 * i], s[2 * i + 1], &s[2 * i], &s[2 * i + 1]);
    (*e)->SetFloatArrayRegion(e, dst, di, 2 * n, s);
    free(s);
}
JNIEXPORT void JNICALL JM(nativeMapVectors)(JNIEnv *e, jclass c, jlong p, jfloatArray dst, jint di, jfloatArray src, jint si, jint n) {
    if (n <= 0) return;
    float *s = malloc(sizeof(float) * 2 * n), *m = MX(p);
    (*e)->GetFloatArrayRegion(e, src, si, 2 * n, s);
    for (int i = 0; i < n; i++) {
        float x = s[2 * i], y = s[2 * i + 1];
        s[2 * i] = m[0] * x + m[1] * y;
        s[2 * i + 1] = m[3] * x + m[4] * y;
    }
    (*e)->SetFloatArrayRegion(e, dst, di, 2 * n, s);
    free(s);
}
JNIEXPORT void JNICALL JM(nativeGetValues)(JNIEnv *e, jclass c, jlong p, jfloatArray v) { (*e)->SetFloatArrayRegion(e, v, 0, 9, MX(p)); }
JNIEXPORT void JNICALL JM(nativeSetValues)(JNIEnv *e, jclass c, jlong p, jfloatArray v) { (*e)->GetFloatArrayRegion(e, v, 0, 9, MX(p)); }
JNIEXPORT void JNICALL JM(nativeSetScale2)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy) { m_scale(MX(p), sx, sy, 0, 0); }
JNIEXPORT void JNICALL JM(nativeSetScale)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy, jfloat px, jfloat py) { m_scale(MX(p), sx, sy, px, py); }
JNIEXPORT void JNICALL JM(nativePostRotate)(JNIEnv *e, jclass c, jlong p, jfloat d, jfloat px, jfloat py) { float t[9]; m_rotate(t, d, px, py); m_post(MX(p), t); }
JNIEXPORT void JNICALL JM(nativePostRotate2)(JNIEnv *e, jclass c, jlong p, jfloat d) { float t[9]; m_rotate(t, d, 0, 0); m_post(MX(p), t); }
JNIEXPORT void JNICALL JM(nativePostTranslate)(JNIEnv *e, jclass c, jlong p, jfloat dx, jfloat dy) { float t[9]; m_translate(t, dx, dy); m_post(MX(p), t); }
JNIEXPORT void JNICALL JM(nativePreTranslate)(JNIEnv *e, jclass c, jlong p, jfloat dx, jfloat dy) { float t[9]; m_translate(t, dx, dy); m_pre(MX(p), t); }
JNIEXPORT jfloat JNICALL JM(nativeMapRadius)(JNIEnv *e, jclass c, jlong p, jfloat r) {
    float *m = MX(p);
    double l1 = hypot(m[0] * r, m[3] * r), l2 = hypot(m[1] * r, m[4] * r);
    return (jfloat) sqrt(l1 * l2);
}
JNIEXPORT void JNICALL JM(nativePostScale)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy, jfloat px, jfloat py) { float t[9]; m_scale(t, sx, sy, px, py); m_post(MX(p), t); }
JNIEXPORT void JNICALL JM(nativePostScale2)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy) { float t[9]; m_scale(t, sx, sy, 0, 0); m_post(MX(p), t); }
JNIEXPORT jboolean JNICALL JM(nativeInvert)(JNIEnv *e, jclass c, jlong p, jlong inv) { return m_invert(MX(p), inv ? MX(inv) : NULL); }
JNIEXPORT void JNICALL JM(nativeSetTranslate)(JNIEnv *e, jclass c, jlong p, jfloat dx, jfloat dy) { m_translate(MX(p), dx, dy); }
JNIEXPORT void JNICALL JM(nativePreConcat)(JNIEnv *e, jclass c, jlong p, jlong o) { m_pre(MX(p), MX(o)); }
JNIEXPORT void JNICALL JM(nativePostConcat)(JNIEnv *e, jclass c, jlong p, jlong o) { m_post(MX(p), MX(o)); }
JNIEXPORT void JNICALL JM(nativeSetConcat)(JNIEnv *e, jclass c, jlong p, jlong a, jlong b) { m_mul(MX(p), MX(a), MX(b)); }
JNIEXPORT jboolean JNICALL JM(nativeSetPolyToPoly)(JNIEnv *e, jclass c, jlong p, jfloatArray src, jint si, jfloatArray dst, jint di, jint n) {
    if (n < 0 || n > 4) return JNI_FALSE;
    float s[8], d[8];
    (*e)->GetFloatArrayRegion(e, src, si, 2 * n, s);
    (*e)->GetFloatArrayRegion(e, dst, di, 2 * n, d);
    float t[9];
    if (!m_poly_to_poly(t, s, d, n)) return JNI_FALSE;
    memcpy(MX(p), t, sizeof(t));
    return JNI_TRUE;
}

/* ================= SkRect / SkIRect ================= */
#define JR(name) Java_com_brilaro_wdg_skia_SkRect_##name
#define RC(p) ((Rect *) H(p))
JNIEXPORT jlong JNICALL JR(nativeCreate)(JNIEnv *e, jclass c) { return J(calloc(1, sizeof(Rect))); }
JNIEXPORT void JNICALL JR(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT jfloat JNICALL JR(nativeGetLeft)(JNIEnv *e, jclass c, jlong p) { return RC(p)->l; }
JNIEXPORT jfloat JNICALL JR(nativeGetTop)(JNIEnv *e, jclass c, jlong p) { return RC(p)->t; }
JNIEXPORT jfloat JNICALL JR(nativeGetRight)(JNIEnv *e, jclass c, jlong p) { return RC(p)->r; }
JNIEXPORT jfloat JNICALL JR(nativeGetBottom)(JNIEnv *e, jclass c, jlong p) { return RC(p)->b; }
JNIEXPORT void JNICALL JR(nativeSetLeft)(JNIEnv *e, jclass c, jlong p, jfloat v) { RC(p)->l = v; }
JNIEXPORT void JNICALL JR(nativeSetTop)(JNIEnv *e, jclass c, jlong p, jfloat v) { RC(p)->t = v; }
JNIEXPORT void JNICALL JR(nativeSetRight)(JNIEnv *e, jclass c, jlong p, jfloat v) { RC(p)->r = v; }
JNIEXPORT void JNICALL JR(nativeSetBottom)(JNIEnv *e, jclass c, jlong p, jfloat v) { RC(p)->b = v; }
JNIEXPORT void JNICALL JR(nativeSet)(JNIEnv *e, jclass c, jlong p, jfloat l, jfloat t, jfloat r, jfloat b) { Rect x = {l, t, r, b}; *RC(p) = x; }
#define JI(name) Java_com_brilaro_wdg_skia_SkIRect_##name
#define IR(p) ((IRect *) H(p))
JNIEXPORT jlong JNICALL JI(nativeCreate)(JNIEnv *e, jclass c) { return J(calloc(1, sizeof(IRect))); }
JNIEXPORT void JNICALL JI(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT jint JNICALL JI(nativeGetLeft)(JNIEnv *e, jclass c, jlong p) { return IR(p)->l; }
JNIEXPORT jint JNICALL JI(nativeGetTop)(JNIEnv *e, jclass c, jlong p) { return IR(p)->t; }
JNIEXPORT jint JNICALL JI(nativeGetRight)(JNIEnv *e, jclass c, jlong p) { return IR(p)->r; }
JNIEXPORT jint JNICALL JI(nativeGetBottom)(JNIEnv *e, jclass c, jlong p) { return IR(p)->b; }
JNIEXPORT void JNICALL JI(nativeSetLeft)(JNIEnv *e, jclass c, jlong p, jint v) { IR(p)->l = v; }
JNIEXPORT void JNICALL JI(nativeSetTop)(JNIEnv *e, jclass c, jlong p, jint v) { IR(p)->t = v; }
JNIEXPORT void JNICALL JI(nativeSetRight)(JNIEnv *e, jclass c, jlong p, jint v) { IR(p)->r = v; }
JNIEXPORT void JNICALL JI(nativeSetBottom)(JNIEnv *e, jclass c, jlong p, jint v) { IR(p)->b = v; }
JNIEXPORT void JNICALL JI(nativeSet)(JNIEnv *e, jclass c, jlong p, jint l, jint t, jint r, jint b) { IRect x = {l, t, r, b}; *IR(p) = x; }

/* ================= ImageBitmap ================= */
#define JB(name) Java_com_brilaro_wdg_skia_ImageBitmap_##name
#define BM(p) ((Bitmap *) H(p))
JNIEXPORT jint JNICALL JB(nativekUnkown)(JNIEnv *e, jclass c) { return kUnknown; }
JNIEXPORT jint JNICALL JB(nativekAlpha8)(JNIEnv *e, jclass c) { return kAlpha8; }
JNIEXPORT jint JNICALL JB(nativekGray8)(JNIEnv *e, jclass c) { return kGray8; }
JNIEXPORT jint JNICALL JB(nativekRGBA)(JNIEnv *e, jclass c) { return kRGBA; }
JNIEXPORT jint JNICALL JB(nativekBGRA)(JNIEnv *e, jclass c) { return kBGRA; }
JNIEXPORT jint JNICALL JB(nativekN32)(JNIEnv *e, jclass c) { return kRGBA; }
JNIEXPORT jlong JNICALL JB(nativeCreate)(JNIEnv *e, jclass c) { return J(calloc(1, sizeof(Bitmap))); }
JNIEXPORT void JNICALL JB(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { if (p) { free(BM(p)->pixels); free(BM(p)); } }
JNIEXPORT jboolean JNICALL JB(nativeSetInfo)(JNIEnv *e, jclass c, jlong p, jint w, jint h, jint rowBytes, jint ct, jboolean opaque) {
    if (w < 0 || h < 0 || bpp(ct) == 0 || rowBytes < w * bpp(ct)) return JNI_FALSE;
    Bitmap *b = BM(p);
    free(b->pixels);
    b->pixels = NULL;
    b->w = w; b->h = h; b->rowBytes = rowBytes; b->colorType = ct; b->opaque = opaque;
    return JNI_TRUE;
}
static int bitmap_alloc(Bitmap *b) {
    free(b->pixels);
    b->pixels = calloc((size_t) b->rowBytes * b->h + 1, 1);
    return b->pixels != NULL;
}
JNIEXPORT jboolean JNICALL JB(nativeAllocPixels)(JNIEnv *e, jclass c, jlong p) { return bitmap_alloc(BM(p)); }
static void bitmap_fill(Bitmap *b, int argb, int l, int t, int r, int bo, int blend) {
    if (!b->pixels) return;
    if (l < 0) l = 0; if (t < 0) t = 0; if (r > b->w) r = b->w; if (bo > b->h) bo = b->h;
    int a = (argb >> 24) & 0xFF, R = (argb >> 16) & 0xFF, G = (argb >> 8) & 0xFF, B = argb & 0xFF;
    /* premultiplied */
    int pr = R * a / 255, pg = G * a / 255, pb = B * a / 255;
    for (int y = t; y < bo; y++) {
        uint8_t *row = b->pixels + (size_t) y * b->rowBytes;
        for (int x = l; x < r; x++) {
            if (b->colorType == kAlpha8) { row[x] = blend ? (uint8_t) (a + row[x] * (255 - a) / 255) : (uint8_t) a; continue; }
            if (b->colorType == kGray8) { row[x] = (uint8_t) ((299 * R + 587 * G + 114 * B) / 1000); continue; }
            uint8_t *px = row + x * 4;
            uint8_t c0 = b->colorType == kBGRA ? pb : pr, c2 = b->colorType == kBGRA ? pr : pb;
            if (blend && a < 255) {
                px[0] = (uint8_t) (c0 + px[0] * (255 - a) / 255);
                px[1] = (uint8_t) (pg + px[1] * (255 - a) / 255);
                px[2] = (uint8_t) (c2 + px[2] * (255 - a) / 255);
                px[3] = (uint8_t) (a + px[3] * (255 - a) / 255);
            } else {
                px[0] = c0; px[1] = pg; px[2] = c2; px[3] = a;
            }
        }
    }
}
JNIEXPORT void JNICALL JB(nativeEraseColor)(JNIEnv *e, jclass c, jlong p, jint color) { bitmap_fill(BM(p), color, 0, 0, BM(p)->w, BM(p)->h, 0); }
JNIEXPORT jint JNICALL JB(nativeGetColorType)(JNIEnv *e, jclass c, jlong p) { return BM(p)->colorType; }
JNIEXPORT jint JNICALL JB(nativeGetWidth)(JNIEnv *e, jclass c, jlong p) { return BM(p)->w; }
JNIEXPORT jint JNICALL JB(nativeGetHeight)(JNIEnv *e, jclass c, jlong p) { return BM(p)->h; }
JNIEXPORT jlong JNICALL JB(nativeGetPixels)(JNIEnv *e, jclass c, jlong p) { return J(BM(p)->pixels); }
JNIEXPORT jlong JNICALL JB(nativeGetSize)(JNIEnv *e, jclass c, jlong p) { return (jlong) BM(p)->rowBytes * BM(p)->h; }
JNIEXPORT jboolean JNICALL JB(nativeIsNull)(JNIEnv *e, jclass c, jlong p) { return BM(p)->pixels == NULL; }
JNIEXPORT void JNICALL JB(nativeLockPixels)(JNIEnv *e, jclass c, jlong p) {}
JNIEXPORT void JNICALL JB(nativeUnlockPixels)(JNIEnv *e, jclass c, jlong p) {}
JNIEXPORT jboolean JNICALL JB(convertToColorType)(JNIEnv *e, jclass c, jlong p, jint ct) {
    Bitmap *b = BM(p);
    if (ct == b->colorType) return JNI_TRUE;
    if (!((ct == kRGBA || ct == kBGRA) && (b->colorType == kRGBA || b->colorType == kBGRA))) return JNI_FALSE;
    for (int y = 0; y < b->h && b->pixels; y++)
        for (int x = 0; x < b->w; x++) {
            uint8_t *px = b->pixels + (size_t) y * b->rowBytes + x * 4, t = px[0];
            px[0] = px[2]; px[2] = t;
        }
    b->colorType = ct;
    return JNI_TRUE;
}

/* ================= image headers ================= */
static uint32_t be32(const uint8_t *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint32_t be16(const uint8_t *p) { return p[0] << 8 | p[1]; }
static uint32_t le16(const uint8_t *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

/* width and height of a PNG, JPEG, GIF, BMP or WebP image in buf; 0 if unknown/incomplete */
static int image_size(const uint8_t *d, size_t n, int *w, int *h) {
    if (n >= 24 && !memcmp(d, "\x89PNG\r\n\x1a\n", 8) && !memcmp(d + 12, "IHDR", 4)) {
        *w = (int) be32(d + 16); *h = (int) be32(d + 20); return 1;
    }
    if (n >= 10 && (!memcmp(d, "GIF87a", 6) || !memcmp(d, "GIF89a", 6))) { *w = (int) le16(d + 6); *h = (int) le16(d + 8); return 1; }
    if (n >= 26 && d[0] == 'B' && d[1] == 'M') { *w = (int) le32(d + 18); int hh = (int) le32(d + 22); *h = hh < 0 ? -hh : hh; return 1; }
    if (n >= 30 && !memcmp(d, "RIFF", 4) && !memcmp(d + 8, "WEBP", 4)) {
        if (!memcmp(d + 12, "VP8 ", 4)) { *w = le16(d + 26) & 0x3FFF; *h = le16(d + 28) & 0x3FFF; return 1; }
        if (!memcmp(d + 12, "VP8L", 4)) { uint32_t b = le32(d + 21); *w = (b & 0x3FFF) + 1; *h = ((b >> 14) & 0x3FFF) + 1; return 1; }
        if (!memcmp(d + 12, "VP8X", 4)) { *w = (d[24] | d[25] << 8 | d[26] << 16) + 1; *h = (d[27] | d[28] << 8 | d[29] << 16) + 1; return 1; }
    }
    if (n >= 4 && d[0] == 0xFF && d[1] == 0xD8) {
        size_t i = 2;
        while (i + 9 < n) {
            if (d[i] != 0xFF) { i++; continue; }
            int marker = d[i + 1];
            if (marker == 0xFF) { i++; continue; }
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) { i += 2; continue; }
            if (marker == 0xD9 || marker == 0xDA) return 0;
            size_t len = be16(d + i + 2);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                *h = (int) be16(d + i + 5); *w = (int) be16(d + i + 7); return 1;
            }
            i += 2 + len;
        }
    }
    return 0;
}

/* reads up to max bytes of the java InputStream through the buffer netto */
static uint8_t *read_stream(JNIEnv *e, jobject is, jbyteArray netto, size_t max, size_t *outLen) {
    jclass cls = (*e)->GetObjectClass(e, is);
    jmethodID read = (*e)->GetMethodID(e, cls, "read", "([BII)I");
    jsize cap = (*e)->GetArrayLength(e, netto);
    size_t len = 0, size = 64 * 1024;
    uint8_t *buf = malloc(size);
    while (len < max) {
        jint want = (jint) (max - len < (size_t) cap ? max - len : (size_t) cap);
        jint r = (*e)->CallIntMethod(e, is, read, netto, 0, want);
        if ((*e)->ExceptionCheck(e)) { free(buf); return NULL; }
        if (r <= 0) break;
        if (len + r > size) { size = (len + r) * 2; buf = realloc(buf, size); }
        (*e)->GetByteArrayRegion(e, netto, 0, r, (jbyte *) buf + len);
        len += r;
        int w, h;
        if (max == (size_t) -1 ? 0 : image_size(buf, len, &w, &h)) break;
    }
    *outLen = len;
    return buf;
}

static void call_error(JNIEnv *e, jobject cb, int code, const char *msg) {
    if (!cb) return;
    jclass cls = (*e)->GetObjectClass(e, cb);
    jmethodID m = (*e)->GetMethodID(e, cls, "onError", "(ILjava/lang/String;)V");
    if (m) (*e)->CallVoidMethod(e, cb, m, code, (*e)->NewStringUTF(e, msg));
}

/* mode 0: bounds only (the bitmap gets width and height); otherwise the pixels are allocated too */
JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageDecoder_nativeDecodeStreamAdvanced(JNIEnv *e, jclass c, jobject is, jbyteArray netto, jlong bmp,
        jint mode, jint sampleSize, jboolean preferQuality, jboolean upscale, jobject cb) {
    size_t len;
    uint8_t *buf = read_stream(e, is, netto, 16 * 1024 * 1024, &len);
    if (!buf) return JNI_FALSE;
    int w = 0, h = 0;
    int ok = image_size(buf, len, &w, &h);
    free(buf);
    if (!ok || w <= 0 || h <= 0) {
        call_error(e, cb, 1, "unknown image format");
        return JNI_FALSE;
    }
    if (sampleSize < 1) sampleSize = 1;
    Bitmap *b = BM(bmp);
    free(b->pixels);
    b->pixels = NULL;
    b->w = (w + sampleSize - 1) / sampleSize; b->h = (h + sampleSize - 1) / sampleSize;
    if (b->colorType == kUnknown) b->colorType = kRGBA;
    b->rowBytes = b->w * bpp(b->colorType);
    b->opaque = 1;
    if (mode != 0) {
        if (!bitmap_alloc(b)) { throw_new(e, "java/lang/OutOfMemoryError", "decoding"); return JNI_FALSE; }
        bitmap_fill(b, 0xFF808080, 0, 0, b->w, b->h, 0);
    }
    return JNI_TRUE;
}

/* ---- encoder: PNG with stored deflate blocks; JPEG as a header carrying the size ---- */
static uint32_t crc_table[256];
static void crc_init(void) {
    for (uint32_t n = 0; n < 256; n++) {
        uint32_t c = n;
        for (int k = 0; k < 8; k++) c = c & 1 ? 0xedb88320u ^ (c >> 1) : c >> 1;
        crc_table[n] = c;
    }
}
static uint32_t crc(uint32_t c, const uint8_t *b, size_t n) {
    c ^= 0xffffffffu;
    for (size_t i = 0; i < n; i++) c = crc_table[(c ^ b[i]) & 0xff] ^ (c >> 8);
    return c ^ 0xffffffffu;
}
typedef struct { uint8_t *d; size_t n, cap; } Buf;
static void put(Buf *b, const void *p, size_t n) {
    if (b->n + n > b->cap) { b->cap = (b->n + n) * 2 + 1024; b->d = realloc(b->d, b->cap); }
    memcpy(b->d + b->n, p, n); b->n += n;
}
static void put32(Buf *b, uint32_t v) { uint8_t x[4] = {v >> 24, v >> 16, v >> 8, v}; put(b, x, 4); }
static void chunk(Buf *b, const char *type, const uint8_t *data, size_t n) {
    put32(b, (uint32_t) n);
    size_t start = b->n;
    put(b, type, 4);
    if (n) put(b, data, n);
    put32(b, crc(0, b->d + start, n + 4));
}
static void encode_png(Bitmap *bm, Buf *out) {
    crc_init();
    put(out, "\x89PNG\r\n\x1a\n", 8);
    uint8_t ihdr[13];
    int gray = bm->colorType == kAlpha8 || bm->colorType == kGray8;
    uint32_t w = bm->w, h = bm->h;
    uint8_t hd[13] = {w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 8, gray ? 0 : 6, 0, 0, 0};
    memcpy(ihdr, hd, 13);
    chunk(out, "IHDR", ihdr, 13);
    size_t rowLen = 1 + (size_t) w * (gray ? 1 : 4);
    Buf raw = {0};
    for (uint32_t y = 0; y < h; y++) {
        uint8_t f = 0;
        put(&raw, &f, 1);
        for (uint32_t x = 0; x < w; x++) {
            uint8_t *px = bm->pixels ? bm->pixels + (size_t) y * bm->rowBytes + x * bpp(bm->colorType) : NULL;
            if (gray) { uint8_t g = px ? px[0] : 0; put(&raw, &g, 1); continue; }
            uint8_t p[4] = {0, 0, 0, 0};
            if (px) {
                int a = px[3];
                int r = bm->colorType == kBGRA ? px[2] : px[0], g = px[1], bl = bm->colorType == kBGRA ? px[0] : px[2];
                if (a > 0 && a < 255) { r = r * 255 / a; g = g * 255 / a; bl = bl * 255 / a; } /* unpremultiply */
                p[0] = r > 255 ? 255 : r; p[1] = g > 255 ? 255 : g; p[2] = bl > 255 ? 255 : bl; p[3] = a;
            }
            put(&raw, p, 4);
        }
    }
    (void) rowLen;
    Buf z = {0};
    uint8_t zh[2] = {0x78, 0x01};
    put(&z, zh, 2);
    uint32_t s1 = 1, s2 = 0;
    for (size_t i = 0; i < raw.n; i++) { s1 = (s1 + raw.d[i]) % 65521; s2 = (s2 + s1) % 65521; }
    size_t pos = 0;
    do {
        size_t n = raw.n - pos > 65535 ? 65535 : raw.n - pos;
        uint8_t bh[5] = {pos + n == raw.n, n & 0xff, n >> 8, ~n & 0xff, (~n >> 8) & 0xff};
        put(&z, bh, 5);
        if (n) put(&z, raw.d + pos, n);
        pos += n;
    } while (pos < raw.n);
    put32(&z, s2 << 16 | s1);
    chunk(out, "IDAT", z.d, z.n);
    chunk(out, "IEND", NULL, 0);
    free(raw.d); free(z.d);
}
static void encode_jpeg_header(Bitmap *bm, Buf *out) {
    uint8_t soi[2] = {0xFF, 0xD8};
    put(out, soi, 2);
    uint8_t sof[19] = {0xFF, 0xC0, 0, 17, 8, bm->h >> 8, bm->h, bm->w >> 8, bm->w, 3, 1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1};
    put(out, sof, 19);
    uint8_t eoi[2] = {0xFF, 0xD9};
    put(out, eoi, 2);
}
/* format: the ordinal of com.brilaro.wdg.skia.ImageFormat; PNG gets a real PNG, the others a header with the size */
JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageEncoder_nativeEncodeStream(JNIEnv *e, jclass c, jobject os, jbyteArray tmp, jlong bmp, jint format, jint quality) {
    Bitmap *bm = BM(bmp);
    if (!bm || bm->w <= 0 || bm->h <= 0) return JNI_FALSE;
    Buf out = {0};
    if (format == 5 /* PNG */) encode_png(bm, &out); else encode_jpeg_header(bm, &out);
    jclass cls = (*e)->GetObjectClass(e, os);
    jmethodID write = (*e)->GetMethodID(e, cls, "write", "([BII)V");
    jsize cap = (*e)->GetArrayLength(e, tmp);
    for (size_t pos = 0; pos < out.n;) {
        jsize n = (jsize) (out.n - pos < (size_t) cap ? out.n - pos : (size_t) cap);
        (*e)->SetByteArrayRegion(e, tmp, 0, n, (jbyte *) out.d + pos);
        (*e)->CallVoidMethod(e, os, write, tmp, 0, n);
        if ((*e)->ExceptionCheck(e)) { free(out.d); return JNI_FALSE; }
        pos += n;
    }
    free(out.d);
    return JNI_TRUE;
}

/* ================= Canvas ================= */
#define JC(name) Java_com_brilaro_wdg_skia_Canvas_##name
#define CV(p) ((Canvas *) H(p))
#define TOP(cv) ((cv)->m[(cv)->depth])
static Canvas *canvas_new(Bitmap *b) {
    Canvas *cv = calloc(1, sizeof(Canvas));
    cv->bmp = b;
    m_identity(cv->m[0]);
    Rect r = {-1e9f, -1e9f, 1e9f, 1e9f};
    if (b) { r.l = 0; r.t = 0; r.r = (float) b->w; r.b = (float) b->h; }
    cv->clip[0] = r;
    return cv;
}
JNIEXPORT jlong JNICALL JC(nativeCreate)(JNIEnv *e, jclass c) { return J(canvas_new(NULL)); }
JNIEXPORT jlong JNICALL JC(nativeCreateWithBitmap)(JNIEnv *e, jclass c, jlong b) { return J(canvas_new(BM(b))); }
JNIEXPORT void JNICALL JC(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT void JNICALL JC(nativeFlush)(JNIEnv *e, jclass c, jlong p) {}
JNIEXPORT jint JNICALL JC(nativeSave)(JNIEnv *e, jclass c, jlong p) {
    Canvas *cv = CV(p);
    int d = cv->depth;
    if (d + 1 < STACK) {
        memcpy(cv->m[d + 1], cv->m[d], sizeof(cv->m[0]));
        cv->clip[d + 1] = cv->clip[d];
        cv->depth++;
    }
    return d + 1;
}
JNIEXPORT void JNICALL JC(nativeRestore)(JNIEnv *e, jclass c, jlong p) { if (CV(p)->depth > 0) CV(p)->depth--; }
JNIEXPORT void JNICALL JC(nativeTranslate)(JNIEnv *e, jclass c, jlong p, jfloat dx, jfloat dy) { float t[9]; m_translate(t, dx, dy); m_pre(TOP(CV(p)), t); }
JNIEXPORT void JNICALL JC(nativeScale)(JNIEnv *e, jclass c, jlong p, jfloat sx, jfloat sy) { float t[9]; m_scale(t, sx, sy, 0, 0); m_pre(TOP(CV(p)), t); }
JNIEXPORT void JNICALL JC(nativeRotate)(JNIEnv *e, jclass c, jlong p, jfloat d) { float t[9]; m_rotate(t, d, 0, 0); m_pre(TOP(CV(p)), t); }
JNIEXPORT void JNICALL JC(nativeConcat)(JNIEnv *e, jclass c, jlong p, jlong m) { m_pre(TOP(CV(p)), MX(m)); }
JNIEXPORT void JNICALL JC(nativeSetMatrix)(JNIEnv *e, jclass c, jlong p, jfloatArray v) { (*e)->GetFloatArrayRegion(e, v, 0, 9, TOP(CV(p))); }
JNIEXPORT void JNICALL JC(nativeGetMatrix)(JNIEnv *e, jclass c, jlong p, jfloatArray v) { (*e)->SetFloatArrayRegion(e, v, 0, 9, TOP(CV(p))); }
static void clip_to(Canvas *cv, float l, float t, float r, float b, int op) {
    Rect src = {l, t, r, b}, dev;
    m_map_rect(TOP(cv), &dev, &src);
    Rect *cl = &cv->clip[cv->depth];
    if (op == 1 /* intersect */) {
        if (dev.l > cl->l) cl->l = dev.l; if (dev.t > cl->t) cl->t = dev.t;
        if (dev.r < cl->r) cl->r = dev.r; if (dev.b < cl->b) cl->b = dev.b;
    } else if (op == 5 /* replace */) {
        *cl = dev;
    } else if (op == 2 /* union */) {
        if (dev.l < cl->l) cl->l = dev.l; if (dev.t < cl->t) cl->t = dev.t;
        if (dev.r > cl->r) cl->r = dev.r; if (dev.b > cl->b) cl->b = dev.b;
    }
}
JNIEXPORT void JNICALL JC(nativeClipRect)(JNIEnv *e, jclass c, jlong p, jlong r, jboolean aa) { clip_to(CV(p), RC(r)->l, RC(r)->t, RC(r)->r, RC(r)->b, 1); }
JNIEXPORT void JNICALL JC(nativeClipRectF)(JNIEnv *e, jclass c, jlong p, jfloat l, jfloat t, jfloat r, jfloat b, jboolean aa) { clip_to(CV(p), l, t, r, b, 1); }
JNIEXPORT void JNICALL JC(nativeClipRect4fOp)(JNIEnv *e, jclass c, jlong p, jfloat l, jfloat t, jfloat r, jfloat b, jint op) { clip_to(CV(p), l, t, r, b, op); }
JNIEXPORT void JNICALL JC(nativeClipRect4fOpAntiAlias)(JNIEnv *e, jclass c, jlong p, jfloat l, jfloat t, jfloat r, jfloat b, jint op, jboolean aa) { clip_to(CV(p), l, t, r, b, op); }
/* fills a rect mapped by the canvas matrix (its bounding box) with the paint colour; only fill styles paint */
static void fill_rect(Canvas *cv, float l, float t, float r, float b, Paint *pt) {
    if (!cv->bmp || !pt || pt->style == 1 /* stroke */ || pt->shader) return;
    Rect src = {l, t, r, b}, dev;
    m_map_rect(TOP(cv), &dev, &src);
    Rect *cl = &cv->clip[cv->depth];
    if (dev.l < cl->l) dev.l = cl->l; if (dev.t < cl->t) dev.t = cl->t;
    if (dev.r > cl->r) dev.r = cl->r; if (dev.b > cl->b) dev.b = cl->b;
    int mode = pt->xfermode ? ((Xfermode *) H(pt->xfermode))->mode : 3;
    if (mode == 0) { bitmap_fill(cv->bmp, 0, (int) lrintf(dev.l), (int) lrintf(dev.t), (int) lrintf(dev.r), (int) lrintf(dev.b), 0); return; }
    bitmap_fill(cv->bmp, pt->color, (int) lrintf(dev.l), (int) lrintf(dev.t), (int) lrintf(dev.r), (int) lrintf(dev.b), mode != 1);
}
JNIEXPORT void JNICALL JC(nativeDrawRect)(JNIEnv *e, jclass c, jlong p, jlong r, jlong pt) { fill_rect(CV(p), RC(r)->l, RC(r)->t, RC(r)->r, RC(r)->b, (Paint *) H(pt)); }
JNIEXPORT void JNICALL JC(nativeDrawRectI)(JNIEnv *e, jclass c, jlong p, jlong r, jlong pt) { fill_rect(CV(p), IR(r)->l, IR(r)->t, IR(r)->r, IR(r)->b, (Paint *) H(pt)); }
JNIEXPORT void JNICALL JC(nativeDrawRoundRect)(JNIEnv *e, jclass c, jlong p, jfloat l, jfloat t, jfloat r, jfloat b, jfloat rx, jfloat ry, jlong pt) { fill_rect(CV(p), l, t, r, b, (Paint *) H(pt)); }
JNIEXPORT void JNICALL JC(nativeDrawARGB)(JNIEnv *e, jclass c, jlong p, jint a, jint r, jint g, jint b, jlong mode) {
    Canvas *cv = CV(p);
    if (!cv->bmp) return;
    Rect *cl = &cv->clip[cv->depth];
    bitmap_fill(cv->bmp, a << 24 | r << 16 | g << 8 | b, (int) cl->l, (int) cl->t, (int) cl->r, (int) cl->b, mode == 3);
}
JNIEXPORT void JNICALL JC(nativeDrawColor)(JNIEnv *e, jclass c, jlong p, jfloat alpha) {}
JNIEXPORT void JNICALL JC(nativeDrawColor2)(JNIEnv *e, jclass c, jlong p, jfloat alpha, jint color) {
    Canvas *cv = CV(p);
    if (!cv->bmp) return;
    Rect *cl = &cv->clip[cv->depth];
    bitmap_fill(cv->bmp, color, (int) cl->l, (int) cl->t, (int) cl->r, (int) cl->b, 1);
}

/* draws the source rect of a 8888 bitmap into the destination rect (mapped by the canvas matrix), nearest
 * neighbour, source over; the paint's alpha applies */
static void blit_rect(Canvas *cv, Bitmap *src, Rect s, Rect d, Paint *pt) {
    Bitmap *dst = cv->bmp;
    if (!dst || !dst->pixels || !src || !src->pixels || bpp(src->colorType) != 4 || bpp(dst->colorType) != 4) return;
    float inv[9], full[9], map[9];
    /* full: source coords -> device coords */
    float sx = (d.r - d.l) / (s.r - s.l), sy = (d.b - d.t) / (s.b - s.t);
    if (!(sx > 0) || !(sy > 0)) return;
    m_identity(map); map[0] = sx; map[4] = sy; map[2] = d.l - s.l * sx; map[5] = d.t - s.t * sy;
    m_mul(full, TOP(cv), map);
    if (!m_invert(full, inv)) return;
    Rect dev;
    m_map_rect(TOP(cv), &dev, &d);
    Rect *cl = &cv->clip[cv->depth];
    int x0 = (int) fmaxf(0, fmaxf(dev.l, cl->l)), y0 = (int) fmaxf(0, fmaxf(dev.t, cl->t));
    int x1 = (int) fminf(dst->w, fminf(ceilf(dev.r), cl->r)), y1 = (int) fminf(dst->h, fminf(ceilf(dev.b), cl->b));
    int alpha = pt ? (pt->color >> 24) & 0xFF : 255;
    int swap = src->colorType != dst->colorType;
    for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
            float fx, fy;
            m_map(inv, x + 0.5f, y + 0.5f, &fx, &fy);
            if (fx < s.l || fy < s.t || fx >= s.r || fy >= s.b) continue;
            int ix = (int) fx, iy = (int) fy;
            if (ix < 0 || iy < 0 || ix >= src->w || iy >= src->h) continue;
            uint8_t *sp = src->pixels + (size_t) iy * src->rowBytes + ix * 4;
            uint8_t *dp = dst->pixels + (size_t) y * dst->rowBytes + x * 4;
            uint8_t c[4] = {swap ? sp[2] : sp[0], sp[1], swap ? sp[0] : sp[2], sp[3]};
            int a = c[3] * alpha / 255;
            for (int k = 0; k < 4; k++) {
                int v = c[k] * alpha / 255;
                dp[k] = (uint8_t) (v + dp[k] * (255 - a) / 255);
            }
        }
    }
}
JNIEXPORT void JNICALL JC(nativeDrawBitmap)(JNIEnv *e, jclass c, jlong p, jlong b, jfloat x, jfloat y, jlong pt) {
    Bitmap *src = BM(b);
    Rect s = {0, 0, (float) src->w, (float) src->h}, d = {x, y, x + src->w, y + src->h};
    blit_rect(CV(p), src, s, d, (Paint *) H(pt));
}
JNIEXPORT void JNICALL JC(nativeDrawBitmapRect)(JNIEnv *e, jclass c, jlong p, jlong b, jlong sr, jlong dr, jlong pt) {
    Bitmap *src = BM(b);
    Rect s = sr ? *RC(sr) : (Rect) {0, 0, (float) src->w, (float) src->h};
    blit_rect(CV(p), src, s, *RC(dr), (Paint *) H(pt));
}

/* ================= Paint ================= */
#define JP(name) Java_com_brilaro_wdg_skia_Paint_##name
#define PT(p) ((Paint *) H(p))
JNIEXPORT jlong JNICALL JP(nativeCreate)(JNIEnv *e, jclass c) {
    Paint *p = calloc(1, sizeof(Paint));
    p->color = 0xFF000000; p->textSize = 12; p->miter = 4; p->strokeWidth = 0;
    return J(p);
}
JNIEXPORT void JNICALL JP(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT void JNICALL JP(nativeSetColorFilter)(JNIEnv *e, jclass c, jlong p, jlong f) { PT(p)->colorFilter = f; }
JNIEXPORT void JNICALL JP(nativeSetFilterLevel)(JNIEnv *e, jclass c, jlong p, jint l) { PT(p)->filterLevel = l; }
JNIEXPORT void JNICALL JP(nativeSetAntiAlias)(JNIEnv *e, jclass c, jlong p, jboolean aa) { if (aa) PT(p)->flags |= 1; else PT(p)->flags &= ~1; }
JNIEXPORT void JNICALL JP(nativeSetTypeface)(JNIEnv *e, jclass c, jlong p, jlong t) { PT(p)->typeface = t; }
JNIEXPORT void JNICALL JP(nativeSetTextSize)(JNIEnv *e, jclass c, jlong p, jfloat s) { PT(p)->textSize = s; }
JNIEXPORT jfloat JNICALL JP(nativeGetTextSize)(JNIEnv *e, jclass c, jlong p) { return PT(p)->textSize; }
JNIEXPORT void JNICALL JP(nativeSetSubpixelText)(JNIEnv *e, jclass c, jlong p, jboolean f) { if (f) PT(p)->flags |= 0x80; else PT(p)->flags &= ~0x80; }
JNIEXPORT void JNICALL JP(nativeSetUnderlineText)(JNIEnv *e, jclass c, jlong p, jboolean f) { if (f) PT(p)->flags |= 0x08; else PT(p)->flags &= ~0x08; }
JNIEXPORT jfloat JNICALL JP(nativeGetDescent)(JNIEnv *e, jclass c, jlong p) { return PT(p)->textSize * 0.21f; }
JNIEXPORT void JNICALL JP(nativeSetColor)(JNIEnv *e, jclass c, jlong p, jint v) { PT(p)->color = v; }
JNIEXPORT jint JNICALL JP(nativeGetColor)(JNIEnv *e, jclass c, jlong p) { return PT(p)->color; }
JNIEXPORT void JNICALL JP(nativeSetStyle)(JNIEnv *e, jclass c, jlong p, jint s) { PT(p)->style = s; }
JNIEXPORT void JNICALL JP(nativeSetStrokeWidth)(JNIEnv *e, jclass c, jlong p, jfloat w) { PT(p)->strokeWidth = w; }
JNIEXPORT void JNICALL JP(nativeSetAlpha)(JNIEnv *e, jclass c, jlong p, jint a) { PT(p)->color = (PT(p)->color & 0x00FFFFFF) | ((a & 0xFF) << 24); }
JNIEXPORT jint JNICALL JP(nativeGetAlpha)(JNIEnv *e, jclass c, jlong p) { return (PT(p)->color >> 24) & 0xFF; }
JNIEXPORT jfloat JNICALL JP(nativeGetStrokeMiter)(JNIEnv *e, jclass c, jlong p) { return PT(p)->miter; }
JNIEXPORT void JNICALL JP(nativeSetStrokeMiter)(JNIEnv *e, jclass c, jlong p, jfloat m) { PT(p)->miter = m; }
JNIEXPORT void JNICALL JP(nativeSetStrokeJoin)(JNIEnv *e, jclass c, jlong p, jint j) { PT(p)->join = j; }
JNIEXPORT jint JNICALL JP(nativeGetStrokeJoin)(JNIEnv *e, jclass c, jlong p) { return PT(p)->join; }
JNIEXPORT jint JNICALL JP(nativeSetShader)(JNIEnv *e, jclass c, jlong p, jlong s) { PT(p)->shader = s; return 0; }
JNIEXPORT jint JNICALL JP(nativeSetXfermode)(JNIEnv *e, jclass c, jlong p, jlong x) { PT(p)->xfermode = x; return 0; }
JNIEXPORT void JNICALL JP(nativeSetFlags)(JNIEnv *e, jclass c, jlong p, jlong f) { PT(p)->flags = (int) f; }
JNIEXPORT jint JNICALL JP(nativeGetFlags)(JNIEnv *e, jclass c, jlong p) { return PT(p)->flags; }
/* advance of one code point: a fixed share of the text size, wider for bold faces, none for controls */
static float advance(Paint *p, int u) {
    if (u < 0x20) return 0;
    float f = u == ' ' ? 0.28f : (u >= 0x2E80 ? 1.0f : 0.55f);
    if (p->typeface && ((Typeface *) H(p->typeface))->weight >= 600) f *= 1.08f;
    return f * p->textSize;
}
JNIEXPORT jfloat JNICALL JP(nativeMeasureText)(JNIEnv *e, jclass c, jlong p, jstring s) {
    if (!s) return 0;
    jsize n = (*e)->GetStringLength(e, s);
    const jchar *ch = (*e)->GetStringChars(e, s, NULL);
    float w = 0;
    for (jsize i = 0; i < n; i++) {
        int u = ch[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n) { u = 0x10000 + ((u - 0xD800) << 10) + (ch[i + 1] - 0xDC00); i++; }
        w += advance(PT(p), u);
    }
    (*e)->ReleaseStringChars(e, s, ch);
    return w;
}
JNIEXPORT jfloat JNICALL JP(nativeMeasureTextUTF32)(JNIEnv *e, jclass c, jlong p, jintArray u, jint count) {
    jint *a = (*e)->GetIntArrayElements(e, u, NULL);
    float w = 0;
    for (jint i = 0; i < count; i++) w += advance(PT(p), a[i]);
    (*e)->ReleaseIntArrayElements(e, u, a, JNI_ABORT);
    return w;
}
JNIEXPORT jfloat JNICALL JP(nativeMeasureTextUTF32Char)(JNIEnv *e, jclass c, jlong p, jint u) { return advance(PT(p), u); }
/* glyph ids: the code point itself (0 = missing for code points beyond the BMP) */
JNIEXPORT jint JNICALL JP(nativeTextToGlyphs)(JNIEnv *e, jclass c, jlong p, jstring s, jcharArray out) {
    jsize n = (*e)->GetStringLength(e, s), cap = out ? (*e)->GetArrayLength(e, out) : 0;
    const jchar *ch = (*e)->GetStringChars(e, s, NULL);
    jint count = 0;
    for (jsize i = 0; i < n; i++) {
        jchar g = ch[i];
        if (g >= 0xD800 && g < 0xDC00 && i + 1 < n) { g = 0; i++; }
        if (count < cap) (*e)->SetCharArrayRegion(e, out, count, 1, &g);
        count++;
    }
    (*e)->ReleaseStringChars(e, s, ch);
    return count;
}
JNIEXPORT jint JNICALL JP(nativeUTF32ToGlyphs)(JNIEnv *e, jclass c, jlong p, jintArray u, jcharArray out, jint count) {
    jint *a = (*e)->GetIntArrayElements(e, u, NULL);
    jsize cap = (*e)->GetArrayLength(e, out);
    for (jint i = 0; i < count && i < cap; i++) {
        jchar g = a[i] > 0xFFFF ? 0 : (jchar) a[i];
        (*e)->SetCharArrayRegion(e, out, i, 1, &g);
    }
    (*e)->ReleaseIntArrayElements(e, u, a, JNI_ABORT);
    return count;
}

/* ================= Typeface ================= */
#define JT(name) Java_com_brilaro_wdg_skia_Typeface_##name
#define TF(p) ((Typeface *) H(p))
/* reads family (name id 1), weight (OS/2 usWeightClass) and slant (OS/2 fsSelection italic) of a TrueType/OpenType font */
static Typeface *parse_font(const uint8_t *d, size_t n, const char *fallbackName) {
    Typeface *t = calloc(1, sizeof(Typeface));
    t->weight = 400; t->width = 5; t->slant = 0;
    snprintf(t->family, sizeof(t->family), "%s", fallbackName ? fallbackName : "Unknown");
    if (n < 12) return t;
    size_t off = 0;
    if (!memcmp(d, "ttcf", 4) && n >= 16) off = be32(d + 12);
    if (off + 12 > n) return t;
    int numTables = be16(d + off + 4);
    for (int i = 0; i < numTables; i++) {
        size_t rec = off + 12 + i * 16;
        if (rec + 16 > n) break;
        const uint8_t *tag = d + rec;
        size_t to = be32(d + rec + 8), tl = be32(d + rec + 12);
        if (to + tl > n) continue;
        if (!memcmp(tag, "OS/2", 4) && tl >= 64) {
            t->width = be16(d + to + 6);
            t->weight = be16(d + to + 4);
            int sel = be16(d + to + 62);
            if (sel & 1) t->slant = 1;
            else if (sel & 0x200) t->slant = 2;
        } else if (!memcmp(tag, "name", 4) && tl >= 6) {
            int count = be16(d + to + 2);
            size_t strings = to + be16(d + to + 4);
            int best = -1;
            for (int k = 0; k < count; k++) {
                size_t r = to + 6 + k * 12;
                if (r + 12 > to + tl) break;
                int platform = be16(d + r), nameId = be16(d + r + 6), len = be16(d + r + 8), so = be16(d + r + 10);
                if (nameId != 1 || strings + so + len > n) continue;
                int prio = platform == 3 ? 2 : (platform == 1 ? 1 : 0);
                if (prio <= best) continue;
                best = prio;
                char out[256];
                int o = 0;
                if (platform == 1) {
                    for (int q = 0; q < len && o < 255; q++) out[o++] = (char) d[strings + so + q];
                } else {
                    for (int q = 0; q + 1 < len && o < 250; q += 2) {
                        unsigned cp = be16(d + strings + so + q);
                        if (cp < 0x80) out[o++] = (char) cp;
                        else if (cp < 0x800) { out[o++] = (char) (0xC0 | cp >> 6); out[o++] = (char) (0x80 | (cp & 0x3F)); }
                        else { out[o++] = (char) (0xE0 | cp >> 12); out[o++] = (char) (0x80 | ((cp >> 6) & 0x3F)); out[o++] = (char) (0x80 | (cp & 0x3F)); }
                    }
                }
                out[o] = 0;
                if (o > 0) snprintf(t->family, sizeof(t->family), "%s", out);
            }
        }
    }
    return t;
}
JNIEXPORT jlong JNICALL JT(nativeCreateTest)(JNIEnv *e, jclass c) { return J(parse_font(NULL, 0, "Test")); }
JNIEXPORT void JNICALL JT(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT jint JNICALL JT(nativeGetWidth)(JNIEnv *e, jclass c, jlong p) { return TF(p)->width; }
JNIEXPORT jint JNICALL JT(nativeGetWeight)(JNIEnv *e, jclass c, jlong p) { return TF(p)->weight; }
JNIEXPORT jint JNICALL JT(nativeGetSlant)(JNIEnv *e, jclass c, jlong p) { return TF(p)->slant; }
JNIEXPORT jlong JNICALL JT(nativeCreateFromBuffer)(JNIEnv *e, jclass c, jlong ptr, jlong len) {
    if (len < 12) return 0;
    return J(parse_font((const uint8_t *) H(ptr), (size_t) len, NULL));
}
JNIEXPORT jlong JNICALL JT(nativeCreateFromStream)(JNIEnv *e, jclass c, jbyteArray buffer, jobject is) {
    size_t len;
    uint8_t *d = read_stream(e, is, buffer, (size_t) -1, &len);
    if (!d) return 0;
    jlong r = len >= 12 ? J(parse_font(d, len, NULL)) : 0;
    free(d);
    return r;
}
JNIEXPORT jlong JNICALL JT(nativeCreateFromFile)(JNIEnv *e, jclass c, jstring path) {
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "rb");
    (*e)->ReleaseStringUTFChars(e, path, p);
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (n < 12) { fclose(f); return 0; }
    uint8_t *d = malloc(n);
    size_t r = fread(d, 1, n, f);
    fclose(f);
    jlong t = J(parse_font(d, r, NULL));
    free(d);
    return t;
}
JNIEXPORT jobjectArray JNICALL JT(nativeGetFamilyNames)(JNIEnv *e, jclass c, jlong p) {
    jobjectArray a = (*e)->NewObjectArray(e, 2, (*e)->FindClass(e, "java/lang/String"), NULL);
    (*e)->SetObjectArrayElement(e, a, 0, (*e)->NewStringUTF(e, TF(p)->family));
    (*e)->SetObjectArrayElement(e, a, 1, (*e)->NewStringUTF(e, "en"));
    return a;
}
/* no system fonts are known to the stand-in */
JNIEXPORT jlong JNICALL JT(nativeFallbackMatchFamilyStyleCharacter)(JNIEnv *e, jclass c, jlong p, jint ch) { return 0; }

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_SkFontStyle_nativeCreate(JNIEnv *e, jclass c, jint w, jint wd, jint s) {
    FontStyle *f = malloc(sizeof(FontStyle)); f->weight = w; f->width = wd; f->slant = s; return J(f);
}
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_SkFontStyle_nativeDestroy(JNIEnv *e, jclass c, jlong p) { free(H(p)); }

/* ================= Shader, Xfermode, ColorFilter ================= */
#define JS(name) Java_com_brilaro_wdg_skia_Shader_##name
static jlong shader(int kind, int c0, int c1, int tile) { Shader *s = malloc(sizeof(Shader)); s->kind = kind; s->colors[0] = c0; s->colors[1] = c1; s->tile = tile; return J(s); }
static int first_color(JNIEnv *e, jintArray a, int i) {
    jsize n = (*e)->GetArrayLength(e, a);
    jint v = 0;
    if (n > 0) (*e)->GetIntArrayRegion(e, a, i < n ? i : n - 1, 1, &v);
    return v;
}
JNIEXPORT jlong JNICALL JS(nativeCreateRadialGradient1)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat r, jintArray cs, jfloatArray pos, jint t) { return shader(1, first_color(e, cs, 0), first_color(e, cs, 1 << 30), t); }
JNIEXPORT jlong JNICALL JS(nativeCreateRadialGradient2)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat r, jint c0, jint c1, jint t) { return shader(1, c0, c1, t); }
JNIEXPORT jlong JNICALL JS(nativeCreateLinearGradient1)(JNIEnv *e, jclass c, jfloat x0, jfloat y0, jfloat x1, jfloat y1, jintArray cs, jfloatArray pos, jint t) { return shader(2, first_color(e, cs, 0), first_color(e, cs, 1 << 30), t); }
JNIEXPORT jlong JNICALL JS(nativeCreateLinearGradient2)(JNIEnv *e, jclass c, jfloat x0, jfloat y0, jfloat x1, jfloat y1, jint c0, jint c1, jint t) { return shader(2, c0, c1, t); }
JNIEXPORT jlong JNICALL JS(nativeCreateBitmapShader)(JNIEnv *e, jclass c, jlong b, jint t1, jint t2) { return shader(3, 0, 0, t1); }
JNIEXPORT void JNICALL JS(nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_Xfermode_nativeCreateMode(JNIEnv *e, jclass c, jint mode) { Xfermode *x = malloc(sizeof(Xfermode)); x->mode = mode; return J(x); }
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Xfermode_nativeDestroy(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_ColorFilter_deleteColorFilter(JNIEnv *e, jclass c, jlong p) { free(H(p)); }

/* ================= Path (handle in the field mPointer) ================= */
static PathData *path_of(JNIEnv *e, jobject self) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, self), "mPointer", "J");
    return (PathData *) H((*e)->GetLongField(e, self, f));
}
static void path_add(PathData *p, float x, float y) {
    if (!p) return;
    if (p->n == p->cap) { p->cap = p->cap * 2 + 8; p->pts = realloc(p->pts, p->cap * sizeof(Pt)); }
    p->pts[p->n].x = x; p->pts[p->n].y = y; p->n++;
}
JNIEXPORT jobject JNICALL Java_com_brilaro_wdg_skia_Path_create(JNIEnv *e, jclass c) {
    jmethodID ctor = (*e)->GetMethodID(e, c, "<init>", "(J)V");
    return (*e)->NewObject(e, c, ctor, J(calloc(1, sizeof(PathData))));
}
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Path_destroy(JNIEnv *e, jobject self) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, self), "mPointer", "J");
    PathData *p = (PathData *) H((*e)->GetLongField(e, self, f));
    if (p) { free(p->pts); free(p); }
    (*e)->SetLongField(e, self, f, 0);
}
JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_Path_getSkPath(JNIEnv *e, jobject self) { return J(path_of(e, self)); }
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Path_moveTo(JNIEnv *e, jobject self, jfloat x, jfloat y) { path_add(path_of(e, self), x, y); }
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Path_lineTo(JNIEnv *e, jobject self, jfloat x, jfloat y) { path_add(path_of(e, self), x, y); }
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Path_rLineTo(JNIEnv *e, jobject self, jfloat x, jfloat y) {
    PathData *p = path_of(e, self);
    if (!p) return;
    Pt last = p->n ? p->pts[p->n - 1] : (Pt) {0, 0};
    path_add(p, last.x + x, last.y + y);
}
JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Path_cubicTo(JNIEnv *e, jobject self, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x, jfloat y) {
    PathData *p = path_of(e, self);
    path_add(p, x1, y1); path_add(p, x2, y2); path_add(p, x, y);
}

/* ================= Document: a PDF with blank pages, written to the SkWStream's java stream ================= */
typedef struct {
    jlong stream;
    float dpi;
    int pages, cap;
    float *sizes;
    Canvas *page;
    int closed;
} Doc;
#define JD(name) Java_com_brilaro_wdg_skia_Document_##name
JNIEXPORT jlong JNICALL JD(nativeCreatePDF)(JNIEnv *e, jclass c, jlong stream, jfloat dpi) {
    Doc *d = calloc(1, sizeof(Doc));
    d->stream = stream; d->dpi = dpi > 0 ? dpi : 72;
    return J(d);
}
JNIEXPORT jlong JNICALL JD(nativeBeginPage)(JNIEnv *e, jclass c, jlong p, jfloat w, jfloat h) {
    Doc *d = (Doc *) H(p);
    if (d->pages == d->cap) { d->cap = d->cap * 2 + 4; d->sizes = realloc(d->sizes, d->cap * 2 * sizeof(float)); }
    d->sizes[d->pages * 2] = w; d->sizes[d->pages * 2 + 1] = h; d->pages++;
    free(d->page);
    d->page = canvas_new(NULL);
    return J(d->page);
}
JNIEXPORT void JNICALL JD(nativeEndPage)(JNIEnv *e, jclass c, jlong p) {}
static void bprintf(Buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
#include <stdarg.h>
static void bprintf(Buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof(tmp), fmt, ap);
    va_end(ap);
    put(b, tmp, (size_t) n);
}
JNIEXPORT jboolean JNICALL JD(nativeClose)(JNIEnv *e, jclass c, jlong p) {
    Doc *d = (Doc *) H(p);
    if (d->closed) return JNI_FALSE;
    d->closed = 1;
    Buf b = {0};
    int objs = 2 + 2 * d->pages;
    size_t *off = calloc(objs + 1, sizeof(size_t));
    bprintf(&b, "%%PDF-1.4\n");
    off[1] = b.n;
    bprintf(&b, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    off[2] = b.n;
    bprintf(&b, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", d->pages);
    for (int i = 0; i < d->pages; i++) bprintf(&b, " %d 0 R", 3 + 2 * i);
    bprintf(&b, " ] >>\nendobj\n");
    for (int i = 0; i < d->pages; i++) {
        off[3 + 2 * i] = b.n;
        bprintf(&b, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] /Contents %d 0 R >>\nendobj\n", 3 + 2 * i,
                d->sizes[2 * i] * 72.0 / d->dpi, d->sizes[2 * i + 1] * 72.0 / d->dpi, 4 + 2 * i);
        off[4 + 2 * i] = b.n;
        bprintf(&b, "%d 0 obj\n<< /Length 0 >>\nstream\n\nendstream\nendobj\n", 4 + 2 * i);
    }
    size_t xref = b.n;
    bprintf(&b, "xref\n0 %d\n0000000000 65535 f \n", objs + 1);
    for (int i = 1; i <= objs; i++) bprintf(&b, "%010zu 00000 n \n", off[i]);
    bprintf(&b, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%zu\n%%%%EOF\n", objs + 1, xref);
    free(off);
    /* SkWStream.write(long handle, byte[] data) hands the bytes to the java stream */
    jclass ws = (*e)->FindClass(e, "com/brilaro/wdg/skia/SkWStream");
    jmethodID w = ws ? (*e)->GetStaticMethodID(e, ws, "write", "(J[B)V") : NULL;
    jboolean ok = JNI_FALSE;
    if (w) {
        jbyteArray arr = (*e)->NewByteArray(e, (jsize) b.n);
        (*e)->SetByteArrayRegion(e, arr, 0, (jsize) b.n, (jbyte *) b.d);
        (*e)->CallStaticVoidMethod(e, ws, w, d->stream, arr);
        ok = !(*e)->ExceptionCheck(e);
    }
    free(b.d);
    return ok;
}
JNIEXPORT void JNICALL JD(nativeAbort)(JNIEnv *e, jclass c, jlong p) { ((Doc *) H(p))->closed = 1; }
JNIEXPORT jlong JNICALL JD(nativeDestroyPDFDocument)(JNIEnv *e, jclass c, jlong p) {
    Doc *d = (Doc *) H(p);
    if (d) { free(d->sizes); free(d->page); free(d); }
    return 0;
}

/* ================= Backend: a context and surfaces drawing into a bitmap ================= */
typedef struct { int dummy; } Context;
typedef struct { Canvas *canvas; } Surface;
#define JK(name) Java_com_brilaro_wdg_skia_Backend_##name
JNIEXPORT void JNICALL JK(initJNI)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL JK(testThrow)(JNIEnv *e, jclass c) { throw_new(e, "java/lang/RuntimeException", "test exception from native code"); }
JNIEXPORT jlong JNICALL JK(createContext)(JNIEnv *e, jclass c) { return J(calloc(1, sizeof(Context))); }
JNIEXPORT void JNICALL JK(destroyContext)(JNIEnv *e, jclass c, jlong p) { free(H(p)); }
JNIEXPORT jlong JNICALL JK(createSurface)(JNIEnv *e, jclass c, jlong ctx, jlong bmp) {
    Surface *s = malloc(sizeof(Surface));
    s->canvas = canvas_new(BM(bmp));
    return J(s);
}
JNIEXPORT void JNICALL JK(destroySurface)(JNIEnv *e, jclass c, jlong p) { Surface *s = H(p); if (s) { free(s->canvas); free(s); } }
JNIEXPORT jlong JNICALL JK(surfaceGetCanvas)(JNIEnv *e, jclass c, jlong p) { return J(((Surface *) H(p))->canvas); }
