/*
 * Applies a sepia tone curve to a bitmap's pixels in place, as an image filter. A class
 * initializer reads a bundled curve resource fully into memory once and parses it into a shared
 * template ACVEffect. If reading fails, the initializer throws, so the class cannot be loaded.
 * Each run copies that template, scales the copy by the sepiaStrength setting and applies it to
 * the bitmap's locked pixel buffer, using the same buffer as input and output.
 */
package de.brilaro.wdg.android;

import com.brilaro.acvlib.ACVEffect;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.Template;

import de.brilaro.core.lang.RuntimeIOException;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public class SepiaACV implements ImageFilter<SepiaACV.SettingsSepiaACV> {

    private static ACVEffect sDefaultCurve;
    static {
        try {
            InputStream inputStream = SepiaACV.class.getResourceAsStream("/com/brilaro/wdg2api/Sepia_Output4plus10-r-3_final.acv");

            // read all sepia ACV in buffer
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;

            // Copies the stream in chunks of up to 1024 bytes until read returns -1, because
            // ACVEffect is built from one complete byte array.
            while ((count = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }

            byte[] buffer = byteArrayOutputStream.toByteArray();
            sDefaultCurve = new ACVEffect(buffer);

        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Initialization of Sepia ACV failed!");
            throw new RuntimeIOException("Initialization of Sepia ACV failed!", e);
        }
    }

    public static final String ID = "sepiaacv";

    public interface SettingsSepiaACV extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        /**
         * Strength defaults to 0.75 and is limited to the range 0 to 1.
         */
        @DefineFloat(value = 0.75f, min = 0.f, max = 1.f)
        PropertyWrite<Float> sepiaStrength();


    }

    @Override
    public List<Template<SettingsSepiaACV>> getTemplates() {
        return Template.create(SettingsSepiaACV.class);
    }

    @Override
    @SneakyThrows
    public void run(final FilterContext<SettingsSepiaACV> context, final IBitmap source) {

        // Works on a copy so scaleEffect never changes the shared template that later runs start
        // from; try-with-resources closes the copy afterwards.
        try (ACVEffect curve = new ACVEffect(sDefaultCurve)) {
            curve.scaleEffect(context.getSettings().sepiaStrength().get());
            final ByteBuffer buffer = source.lockData();
            // Passing the locked buffer as both source and destination rewrites the bitmap's
            // pixels in place, before the buffer is unlocked.
            curve.apply(buffer, buffer);
            source.unlockData();
        }
    }

    @Override
    public Set<PixelFormat> getSupportedFormats() {
        return PixelFormat.DEFAULT_BI_ENDIAN;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
