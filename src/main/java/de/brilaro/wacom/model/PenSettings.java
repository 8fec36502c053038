/*
 * Holds the pen state for drawing a stroke and turns it into a fill paint for an IGraphics back
 * end. Settings round-trip through a fixed 16-byte big-endian record. writeToStream emits a marker
 * followed by the colour, the width and a flag word, and readFromStream expects exactly that
 * record.
 */
package de.brilaro.wacom.model;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The pen a stroke is drawn with: a coloured pen (of fixed or pressure/speed dependent width) or an eraser.
 */
public class PenSettings {
    /**
     * Record marker checked by readFromStream; a stream that does not start with it is rejected.
     */
    private static final int MAGIX_PEN_V1 = 0x9e05_e701;
    public static final float DEFAULT_WIDTH = 5f;

    /**
     * ARGB int; the default is opaque black.
     */
    private int color = 0xff000000;
    private float width = DEFAULT_WIDTH;
    private boolean eraser;
    private boolean variableWidth = true;

    public PenSettings() {
    }

    /**
     * A null source leaves the defaults in place.
     */
    public PenSettings(PenSettings other) {
        if (other != null) {
            color = other.color;
            width = other.width;
            eraser = other.eraser;
            variableWidth = other.variableWidth;
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isEraser() {
        return eraser;
    }

    public boolean isVariableWidth() {
        return variableWidth;
    }

    public void setVariableWidth(boolean variableWidth) {
        this.variableWidth = variableWidth;
    }

    /**
     * Turns this into an eraser of the given width.
     */
    public void makeEraser(float width) {
        // Colour and variableWidth are kept; only the eraser flag and the width change.
        this.eraser = true;
        this.width = width;
    }

    /**
     * Turns this into a coloured pen.
     */
    public void makeColorPen(int color, float width) {
        // variableWidth is left as it was.
        this.eraser = false;
        this.color = color;
        this.width = width;
    }

    /**
     * A paint that fills a stroke's outline: in the pen's colour, or clearing what is below for an eraser.
     */
    public IPaint createPaint(IGraphics g) {
        IPaint paint = g.createPaint();
        paint.setAntiAlias(true);
        // FILL, because the paint fills an outline rather than stroking a line, which is why no
        // stroke width is set.
        paint.setStyle(IPaint.Style.FILL);
        if (eraser) {
            // With DST_OUT the source only contributes its alpha, so opaque black removes what is
            // underneath wherever the stroke covers it.
            paint.setColor(0xff000000);
            paint.setXfermode(g.createXfermode(IXfermode.Mode.DST_OUT));
        } else {
            paint.setColor(color);
        }
        return paint;
    }

    /**
     * Layout: marker int, colour int, width float, flags int (bit 0 eraser, bit 1 variable width); 16 bytes.
     */
    public void writeToStream(OutputStream out) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putInt(MAGIX_PEN_V1);
        buf.putInt(color);
        buf.putFloat(width);
        // Flag word examples: a colour pen with variable width gives 0 | 2 = 2; an eraser of fixed
        // width gives 1 | 0 = 1.
        buf.putInt((eraser ? 1 : 0) | (variableWidth ? 2 : 0));
        out.write(buf.array(), 0, buf.position());
    }

    public void readFromStream(InputStream in) throws IOException {
        byte[] memory = new byte[16];
        int read = 0;
        // InputStream.read may return fewer bytes than asked, so reading repeats until all 16 are
        // in. If the stream ends first, an IOException is raised.
        while (read < memory.length) {
            int n = in.read(memory, read, memory.length - read);
            if (n < 0) {
                throw new IOException("Unexpected EOS");
            }
            read += n;
        }
        ByteBuffer buf = ByteBuffer.wrap(memory);
        buf.order(ByteOrder.BIG_ENDIAN);
        // Fields are assigned only after the marker matched, so a failed read leaves this object
        // unchanged.
        if (buf.getInt() != MAGIX_PEN_V1) {
            throw new IOException("Bad pen magix.");
        }
        color = buf.getInt();
        width = buf.getFloat();
        int flags = buf.getInt();
        // Bits other than 0 and 1 are ignored.
        eraser = (flags & 1) != 0;
        variableWidth = (flags & 2) != 0;
    }

    @Override
    public String toString() {
        return "PenSettings{color=" + Integer.toHexString(color) + ", width=" + width + ", eraser=" + eraser + ", variableWidth=" + variableWidth + "}";
    }
}
