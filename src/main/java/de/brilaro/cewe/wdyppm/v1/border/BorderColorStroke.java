/*
 * Defines the solid colored stroke border: its id, its version, a single template, and the
 * settings contract whose annotations give each property's default and range. Settings made from
 * the template start at those defaults.
 */
package de.brilaro.cewe.wdyppm.v1.border;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

import java.util.Collections;
import java.util.List;

/**
 * A border drawn as a solid colored stroke around the area.
 */
public class BorderColorStroke implements Border<BorderColorStroke.BorderSettingsColorStroke> {
    /**
     * Also the borderId default in the settings contract, so settings built from the template
     * carry this id; changing it changes both.
     */
    public static final String ID = "bordercolorstroke";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public List<BorderTemplate<? extends BorderSettingsColorStroke>> getTemplates() {
        // One template built from the contract defaults: width 1.0, color 0, 0, 0 (black) and
        // position CENTER.
        return Collections.<BorderTemplate<? extends BorderSettingsColorStroke>>singletonList(
                new BorderTemplate<>(BorderSettingsColorStroke.class));
    }

    /**
     * Width (in tenths of a millimeter), color (0..1 per channel) and where the stroke lies
     * relative to the area's edge.
     */
    public interface BorderSettingsColorStroke extends BorderSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> borderId();

        /**
         * Each DefineFloat gives the default, the minimum and the maximum: width from 0 to 100,
         * each color channel from 0 to 1.
         */
        @DefineFloat(value = 1.0f, min = 0.0f, max = 100.0f)
        PropertyWrite<Float> width();

        @DefineFloat(value = 0.0f, min = 0.0f, max = 1.0f)
        PropertyWrite<Float> colorRed();

        @DefineFloat(value = 0.0f, min = 0.0f, max = 1.0f)
        PropertyWrite<Float> colorGreen();

        @DefineFloat(value = 0.0f, min = 0.0f, max = 1.0f)
        PropertyWrite<Float> colorBlue();

        /**
         * The default is given as the constant's name, so renaming CENTER requires changing this
         * string.
         */
        @DefineEnum("CENTER")
        PropertyWrite<StrokePosition> position();

        enum StrokePosition {
            INSIDE,
            CENTER,
            OUTSIDE
        }
    }
}
