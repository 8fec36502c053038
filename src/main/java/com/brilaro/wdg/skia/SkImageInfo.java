/*
 * Maps between PixelFormat and native color-type integers. The integers come from ImageBitmap's
 * native getters when the class is initialized rather than from literals.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.PixelFormat;

class SkImageInfo {
    final static int kUnknown_SkColorType = ImageBitmap.nativekUnkown();
    final static int kAlpha_8_SkColorType = ImageBitmap.nativekAlpha8();
    final static int kGray_8_SkColorType  = ImageBitmap.nativekGray8();
    final static int kRGBA_8888_SkColorType = ImageBitmap.nativekRGBA();
    final static int kBGRA_8888_SkColorType = ImageBitmap.nativekBGRA();
    final static int kN32_SkColorType = ImageBitmap.nativekN32();

    /**
     * Uses if-chains because these fields are not compile-time constants and so cannot be switch
     * labels. Any value that equals none of the four tested, such as a distinct kN32 value, maps
     * to UNKOWN.
     */
    static PixelFormat getPixelformat(int skColorType) {
        if(skColorType == kBGRA_8888_SkColorType) {
            return PixelFormat.PM_BGRA_8888;
        }
        if(skColorType == kRGBA_8888_SkColorType) {
            return PixelFormat.PM_RGBA_8888;
        }
        if(skColorType == kAlpha_8_SkColorType){
            return PixelFormat.N8;
        }
        if(skColorType == kGray_8_SkColorType){
            return  PixelFormat.GRAY8;
        }
        return PixelFormat.UNKOWN;
    }

    /**
     * Both YUV formats and any unlisted value map to the unknown color type, and N32 maps to the
     * native N32 type. A null format makes the switch throw NullPointerException.
     */
    static int getSKPixelformat(PixelFormat format){
        switch (format){
            case UNKOWN:
                return kUnknown_SkColorType;
            case PM_RGBA_8888:
                return kRGBA_8888_SkColorType;
            case PM_BGRA_8888:
                return kBGRA_8888_SkColorType;
            case N8:
                return kAlpha_8_SkColorType;
            case N32:
                return kN32_SkColorType;
            case YUV_NV21:
                return kUnknown_SkColorType;
            case YUV_420_888:
                return kUnknown_SkColorType;
            case GRAY8:

                return  kGray_8_SkColorType;
        }

        return kUnknown_SkColorType;
    }
}
