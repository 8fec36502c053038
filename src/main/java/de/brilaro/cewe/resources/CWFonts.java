/*
 * Imports the font files packed under the "fonts" entry of the resource DataSource into one or
 * more graphics contexts. setupFonts lists the family entries and queues one job per family, then
 * hands all jobs to Forked.forked together. Each job runs addFontFamily, which reads weight and
 * slant from each file name and calls addFont once per given IGraphics. addFont gives importTF
 * that graphics' font manager, and importTF reads the file stream and registers the typeface.
 * Failures for a single file or family are logged so the rest still load.
 */
package de.brilaro.cewe.resources;

import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;

import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.cewe.resources.provider.fontsprovider.impl.FontDefinitionImpl;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A helper class to initialize fonts, which have been packed into a DS.
 * The DS must contain a "fonts" top level entry. Each fonts entry contains a subentry to a font family.
 * Each font family subentry contains the variations of the font, which correspond to the naming of
 * {@link FontsProvider.FontDefinition}. It looks like this:
 * <pre>
 *     fonts/Open Sans/400_100.ttf         //means font Open Sans, with a normal weight of 400 and an up-right slant of 100
 *     fonts/Open Sans/400_-20.ttf         //the same, just italic (slant = down-right)
 *     fonts/Open Sans/700_100.ttf
 *     fonts/Open Sans/700_-20.ttf
 *     fonts/Some Other Font/400_100.ttf
 *     fonts/Some Other Font/400_-20.ttf
 *     fonts/Some Other Font/700_100.ttf
 *     fonts/Some Other Font/700_-20.ttf
 * </pre>
 */
public class CWFonts {
    public static void setupFonts(CWResources resources, IGraphics... tasks) {
        final ArrayList<Forked.Job> jobs = new ArrayList<>(8);
        final long start = System.currentTimeMillis();
        try {
            // If listing fails, the error is only logged; jobs stays empty and the finally block
            // still runs Forked with no work.
            Result<List<DTO>, DSErr> list = DS.list(resources.getResources(), Path.create("fonts"));
            if (list.isOk()) {
                for (final DTO dto : list.get()) {
                    // Each job captures its own dto; the last segment of its id is the family
                    // name, so "fonts/Open Sans" gives "Open Sans".
                    jobs.add(() -> {
                        try {
                            addFontFamily(resources, dto.get(DTId.class).get().getLastSegment(), tasks);
                        } catch (IOException e) {
                            // Logging here keeps one broken family from stopping the other jobs.
                            Log.e(CWFonts.class, "failed for family " + dto.get(DTId.class).get(), e);
                        }
                    });
                }
            } else {
                Log.e(CWFonts.class, list.getErr().asException());
            }
        } finally {
            // This timing covers only listing and queuing, because no font is imported until
            // Forked runs below.
            final long end = System.currentTimeMillis();
            Log.d(CWFonts.class, "iteration took " + (end - start));

            final long mid = System.currentTimeMillis();
            try {
                // Runs in finally, so jobs already queued are still run even if listing threw. The
                // checked InterruptedException becomes an unchecked InterruptedRuntimeException
                // because setupFonts declares no checked exceptions.
                Forked.forked(jobs, 8);
            } catch (InterruptedException e) {
                throw new InterruptedRuntimeException(e);
            } finally {
                final long end2 = System.currentTimeMillis();
                Log.d(CWFonts.class, "import took " + (end2 - mid));
            }
        }
    }

    public static void addFontFamily(CWResources resources, String name, IGraphics... tasks) throws IOException {
        try {
            final Result<List<DTO>, DSErr> list = DS.list(resources.getResources(), Path.create("fonts", name));
            if (!list.isOk()) {
                throw list.asException();
            }
            for (final DTO dto : list.get()) {
                // The file name is the last segment of the entry's path, for example
                // "400_-20.ttf".
                String file = dto.get(DTPath.class).get().getSegment(dto.get(DTPath.class).get().getSegmentCount() - 1);
                try {
                    String fname = file;
                    if (fname.contains(".")) {
                        // Only the text after the last dot is cut off, so "400_-20.ttf" becomes
                        // "400_-20".
                        fname = fname.substring(0, fname.lastIndexOf('.'));
                    }
                    // The first underscore splits weight from slant. With no underscore, l is -1
                    // and substring(0, -1) throws, and the catch below logs that file.
                    final int l = fname.indexOf('_');

                    // In "400_-20", "400" gives the weight and "-20" gives the slant;
                    // Integer.valueOf also parses the minus sign.
                    final FontStyle.Weight weight = FontStyle.Weight.getByValue(Integer.valueOf(fname.substring(0, l)));
                    final FontStyle.Slant slant = FontStyle.Slant.getByValue(Integer.valueOf(fname.substring(l + 1)));

                    final FontDefinitionImpl fontDefinition = new FontDefinitionImpl(name, file, weight.getValue(),
                            slant.getValue());
                    // Every graphics context gets the same definition, so each one receives its
                    // own copy of the typeface.
                    for (IGraphics task : tasks) {
                        addFont(fontDefinition, resources, task);
                    }
                } catch (Exception e) {
                    // A failure on one file is logged here, and the loop goes on to the family's
                    // next file.
                    LoggerFactory.getLogger(CWFonts.class).error("Could not add font:" + name + ", " + file, e);
                }
            }
        } catch (Throwable e) {
            // Every failure, including a failed listing, reaches the caller as an IOException;
            // setupFonts logs it.
            throw new IOException(e);
        }
    }

    public static void addFont(FontsProvider.FontDefinition def, CWResources resources, final IGraphics task) {
        // A new context is built on every call, so parallel jobs never share an FCtx.
        final FCtx ctx = new FCtx();
        ctx.fontManager = task.getFontManager();
        ctx.resources = resources;
        importTF(ctx, def.getFamily(), def.getResName(), def.getWeight(), def.getSlant());
    }

    private static ITypeface importTF(FCtx ctx, String family, String file, FontStyle.Weight weight,
                                      FontStyle.Slant slant) {
        return DS.read(ctx.resources.getResources(), Path.create("fonts", family, file),
                inputStream -> {
                    // The width is always NORMAL_WIDTH; only weight and slant come from the file
                    // name.
                    final ITypeface tf = ctx.fontManager.importTypeface(
                            inputStream,
                            family,
                            new FontStyle(weight, FontStyle.Width.NORMAL_WIDTH, slant));
                    return Result.ok(tf);
                }).assertOk().get();
    }

    /**
     * Holds the font manager and resources for one import.
     */
    private static class FCtx {
        private FontManager fontManager;
        private CWResources resources;
    }
}
