/*
 * Builds and reads the key-value parameter lists of image effects and page borders, addressed by
 * the integer ids and string keys declared below. getDefaultKVModel picks a fresh default list for
 * an effect id. It hands the border ids to createBorderDefaultModelKV and the fix id to
 * createPerfectClearListDefaultModelKV, which copies values from a PerfectlyClearSettings preset.
 * getColor reads a color back out of an effect's entries, finding a border color by key through
 * getKeyValue and packing boost-up components with rgb. The class holds no state, so its static
 * methods may be called in any order.
 */
package de.brilaro.cewe.mcfwdyV47;

import java.util.ArrayList;
import java.util.List;

public class KVEffectHelper {

    /**
     * Keys of the two hidden entries that lead the fix model; the exposure scalar is linked to
     * KEY_PC_BASS.
     */
    public static final String KEY_PC_BASS = "bAss";
    public static final String KEY_PC_PRE_DEFINED = "iPreDefined";
    public static final int EFFECT_HUE = 15;
    public static final int EFFECT_BOOST_UP = 10;
    public static final int BORDER_4_x_9 = 51;
    public static final int BORDER_SOLID = 52;
    public static final int BORDER_BRUSH = 53;
    public static final int BORDER_ALTERNATIVE = 54;
    public static final int BORDER_ROUNDED = 55;
    public static final int BORDER_ARTISTIC = 56;
    public static final int BORDER_TAPE = 57;

    public static final int EFFECT_WHITE_BALANCE = 13;
    public static final int EFFECT_VIGNETTE = 14;
    public static final int EFFECT_SEPIA = 5;
    public static final int EFFECT_GRAYSCALE = 4;
    public static final int EFFECT_FIX = 1;
    public static final int EFFECT_TUNE_PHOTO = 0;
    /**
     * Id given to the trailing boolean entry of the grayscale default model.
     */
    public static final String KEY_AUTO_CONTRAST = "AutoContrast";
    /**
     * getDefaultKVModel has no case for this id, so it returns null for it.
     */
    public static final int EFFECT_TINY_PLANET = 16;
    public static final String KEY_BORDER_ROTATION = "Rotation";
    /**
     * Key of the border color entry, the same name getColor looks up through getKeyValue.
     */
    public static final String KEY_BORDER_COLOR = "Color";


    /**
     * Returns a packed color for boost-up and border effects and -1 for any other id. Boost-up
     * reads its first three entries by position as red, green and blue, truncating each parsed
     * float; with the defaults 244, 144 and 127 this gives 0xFFF4907F. Borders parse the value
     * stored under KEY_BORDER_COLOR and truncate it to int. The boost-up check runs first.
     */
    public static int getColor(Kveffect pKveffect) {
        if (pKveffect.getId() == EFFECT_BOOST_UP) {
            KeyValue v1 = pKveffect.getEntries().get(0);
            KeyValue v2 = pKveffect.getEntries().get(1);
            KeyValue v3 = pKveffect.getEntries().get(2);
            // Each entry is read through its own key; a value that is not a number makes
            // parseFloat throw NumberFormatException.
            int r = (int) Float.parseFloat(v1.get(v1.getKey()));
            int g = (int) Float.parseFloat(v2.get(v2.getKey()));
            int b = (int) Float.parseFloat(v3.get(v3.getKey()));
            return rgb(r, g, b);
        }
        if (pKveffect.isBorder()) {
            // Throws a RuntimeException when the border carries no Color entry.
            EffectKeyValue kv = getKeyValue(pKveffect, KEY_BORDER_COLOR);
            float i = Float.parseFloat(kv.get(kv.getKey()));
            return (int) i;
        }
        return -1;
    }

    /**
     * Linear scan that returns the first entry whose key equals the argument, so with duplicate
     * keys the earlier one wins; an absent key ends in a RuntimeException rather than null.
     */
    public static EffectKeyValue getKeyValue(Kveffect kveffect, String key) {
        List<EffectKeyValue> entries = kveffect.getEntries();
        for (EffectKeyValue effectKeyValue : entries) {
            if (effectKeyValue.getKey().equals(key)) {
                return effectKeyValue;
            }
        }
        throw new RuntimeException("Doesnt exist a keyvalue for this key:" + key);
    }




    /**
     * Builds a new list on each call, so callers may change it freely; an id with no case, such as
     * EFFECT_TINY_PLANET, returns null, which callers must check. Entry order matters, since
     * getColor addresses boost-up entries by position.
     */
    public static List<Kveffect.AbsDefaultModelKV<?>> getDefaultKVModel(int effeckId) {
        List<Kveffect.AbsDefaultModelKV<?>> model = new ArrayList<>();
        switch (effeckId) {
            case EFFECT_BOOST_UP: {
                Kveffect.ModelScalar r = new Kveffect.ModelScalar();
                // Red, green and blue in that order, matching the positions getColor reads.
                r.setValue(244);
                model.add(r);
                Kveffect.ModelScalar g = new Kveffect.ModelScalar();
                g.setValue(144);
                model.add(g);
                Kveffect.ModelScalar b = new Kveffect.ModelScalar();
                b.setValue(127);
                model.add(b);
                return model;
            }
            case EFFECT_HUE:{
                Kveffect.ModelScalar hue = new Kveffect.ModelScalar();
                hue.setMin(0);
                hue.setMax(1);
                hue.setValue(0.5f);
                hue.setSnap(0.5f);
                hue.setShowValues(false);                
                model.add(hue);
                return model;
            }
            case EFFECT_TUNE_PHOTO:{
                Kveffect.ModelScalar fix = new Kveffect.ModelScalar();
                fix.setMin(-1);
                fix.setMax(1);
                fix.setValue(0);
                fix.setSnap(0);
                model.add(fix);
                Kveffect.ModelScalar autoFix = new Kveffect.ModelScalar();
                autoFix.setMin(-1);
                autoFix.setMax(1);
                autoFix.setValue(0);
                autoFix.setSnap(0);
                // Unlike the first tune scalar, this one is shown with a checkbox and starts
                // enabled.
                autoFix.setEnabled(true);
                autoFix.setUseCheckbox(true);
                model.add(autoFix);

                Kveffect.ModelScalar fixZoom = new Kveffect.ModelScalar();
                fixZoom.setMin(0);
                fixZoom.setMax(1);
                fixZoom.setValue(0.5f);
                fixZoom.setSnap(0.5f);
                model.add(fixZoom);

                Kveffect.ModelScalar vignetting = new Kveffect.ModelScalar();
                vignetting.setMin(0);
                vignetting.setMax(1);
                vignetting.setValue(0.75f);
                vignetting.setSnap(0.75f);
                model.add(vignetting);

                return model;
            }
            case EFFECT_FIX:{

                // The fix model mirrors the preset default of PerfectlyClearSettings instead of
                // fixed numbers.
                PerfectlyClearSettings pc = new PerfectlyClearSettings();
                pc.setPresetDefault();
                return createPerfectClearListDefaultModelKV(pc);

            }
            case EFFECT_GRAYSCALE: {
                Kveffect.ModelScalar scalar1 = new Kveffect.ModelScalar();
                scalar1.setMin(0);
                scalar1.setMax(1);
                scalar1.setValue(0.3f);
                model.add(scalar1);
                Kveffect.ModelScalar scalar2 = new Kveffect.ModelScalar();
                scalar2.setMin(0);
                scalar2.setMax(1);
                scalar2.setValue(0.59f);
                model.add(scalar2);
                Kveffect.ModelScalar scalar3 = new Kveffect.ModelScalar();
                scalar3.setMin(0);
                scalar3.setMax(1);
                scalar3.setValue(0.11f);
                model.add(scalar3);
                // Trailing boolean, tagged with an id rather than relying on its position.
                Kveffect.ModelBoolean autoContrast = new Kveffect.ModelBoolean();
                autoContrast.setValue(true);
                autoContrast.setId(KEY_AUTO_CONTRAST);
                model.add(autoContrast);

                return model;
            }
            case EFFECT_SEPIA: {
                Kveffect.ModelScalar scalar1 = new Kveffect.ModelScalar();
                scalar1.setMin(0);
                scalar1.setMax(1);
                scalar1.setValue(0.31f);
                scalar1.setSnap(0.31f);
                model.add(scalar1);
                Kveffect.ModelScalar scalar2 = new Kveffect.ModelScalar();
                scalar2.setMin(0);
                scalar2.setMax(1);
                scalar2.setValue(0.75f);
                scalar2.setSnap(0.75f);
                model.add(scalar2);
                return model;

            }
            case EFFECT_WHITE_BALANCE: {
                Kveffect.ModelScalar scalar1 = new Kveffect.ModelScalar();
                scalar1.setMin(0);
                scalar1.setMax(1);
                scalar1.setValue(-1);
                model.add(scalar1);
                Kveffect.ModelScalar scalar2 = new Kveffect.ModelScalar();
                scalar2.setMin(0);
                scalar2.setMax(1);
                scalar2.setValue(-1);
                model.add(scalar2);
                Kveffect.ModelScalar scalar3 = new Kveffect.ModelScalar();
                scalar3.setMin(0);
                scalar3.setMax(1);
                scalar3.setValue(-1);
                model.add(scalar3);
                return model;

            }
            case EFFECT_VIGNETTE: {
                Kveffect.ModelScalar scalar1 = new Kveffect.ModelScalar();
                scalar1.setMin(-1);
                scalar1.setMax(1);
                scalar1.setValue(0.3f);
                scalar1.setSnap(0);
                model.add(scalar1);
                return model;

            }
            // All seven border ids share one default model.
            case BORDER_4_x_9:
            case BORDER_ALTERNATIVE:
            case BORDER_ARTISTIC:
            case BORDER_BRUSH:
            case BORDER_ROUNDED:
            case BORDER_SOLID:
            case BORDER_TAPE:{
                return createBorderDefaultModelKV();
            }

            default:
                return null;

        }
    }


    /**
     * Three entries: a scalar starting and snapping at 0.3 in the range -1..1, a rotation scalar
     * at 0 in 0..1, and a hidden color value that getColor reads back by key.
     */
    private static List<Kveffect.AbsDefaultModelKV<?>> createBorderDefaultModelKV() {
        List<Kveffect.AbsDefaultModelKV<?>> model = new ArrayList<>();
        Kveffect.ModelScalar scalar1 = new Kveffect.ModelScalar();
        scalar1.setMin(-1);
        scalar1.setMax(1);
        scalar1.setValue(0.3f);
        scalar1.setSnap(0.3f);
        model.add(scalar1);
        Kveffect.ModelScalar scalar2 = new Kveffect.ModelScalar();
        scalar2.setMin(0);
        scalar2.setMax(1);
        scalar2.setValue(0);
        scalar2.setSnap(0);
        scalar2.setId(KEY_BORDER_ROTATION);
        model.add(scalar2);
        Kveffect.ModelScalar color = new Kveffect.ModelScalar();
        color.setValue(-16777216);// verdeckter wert
        // Stored under KEY_BORDER_COLOR, the key getColor searches for.
        color.setKey(KEY_BORDER_COLOR);
        color.setVisible(false);
        model.add(color);
        return model;
    }

    /**
     * Builds the fix model from the given settings: two hidden entries first, then five scalars in
     * 0..1 for exposure, contrast, vibrancy, sharpening and tint. Each scalar starts and snaps at
     * the settings value and is enabled by the matching flag.
     */
    public static List<Kveffect.AbsDefaultModelKV<?>> createPerfectClearListDefaultModelKV(PerfectlyClearSettings pc) {
        List<Kveffect.AbsDefaultModelKV<?>> model = new ArrayList<>();
        Kveffect.ModelBoolean bAss = new Kveffect.ModelBoolean();
        bAss.setValue(pc.isbASS());
        bAss.setKey(KEY_PC_BASS);
        bAss.setVisible(false);
        model.add(bAss);


        Kveffect.ModelScalar preDefined = new Kveffect.ModelScalar();
        preDefined.setValue(1);// (auch nict angezeigt)
        preDefined.setKey(KEY_PC_PRE_DEFINED);
        preDefined.setVisible(false);
        model.add(preDefined);


        // dann kommen alle scalars:
        Kveffect.ModelScalar exp = new Kveffect.ModelScalar();
        exp.setMin(0);
        exp.setMax(1);
        exp.setValue(pc.getStrengthValue());
        exp.setSnap(pc.getStrengthValue());
        exp.setEnabled(pc.isbExposure());
        // Only the exposure scalar is tied to the hidden bAss entry; the other scalars carry no
        // link.
        exp.setKeyLinked(KEY_PC_BASS);
        model.add(exp);

        Kveffect.ModelScalar con = new Kveffect.ModelScalar();
        con.setMin(0);
        con.setMax(1);
        con.setValue(pc.getContrastValue());
        con.setSnap(pc.getContrastValue());
        con.setEnabled(pc.isbContrast());
        model.add(con);


        Kveffect.ModelScalar vib = new Kveffect.ModelScalar();
        vib.setMin(0);
        vib.setMax(1);
        vib.setValue(pc.getVibrancyValue());
        vib.setSnap(pc.getVibrancyValue());
        vib.setEnabled(pc.isbVibrancy());
        model.add(vib);


        Kveffect.ModelScalar sharp = new Kveffect.ModelScalar();
        sharp.setMin(0);
        sharp.setMax(1);
        sharp.setValue(pc.getSharpenValue());
        sharp.setSnap(pc.getSharpenValue());
        sharp.setEnabled(pc.isbSharpen());
        model.add(sharp);


        Kveffect.ModelScalar tint = new Kveffect.ModelScalar();
        tint.setMin(0);
        tint.setMax(1);
        tint.setValue(pc.getTintScaleValue());
        tint.setSnap(pc.getTintScaleValue());
        tint.setEnabled(pc.isbTint());
        model.add(tint);

        return model;
    }


    /**
     * Packs the components as 0xAARRGGBB with alpha forced to 0xff. They are shifted without
     * masking, so each is expected to lie in 0..255.
     */
    public static int rgb(int r, int g, int b) {
        return r << 16 | 0xff000000 | g << 8 | b;
    }


}
