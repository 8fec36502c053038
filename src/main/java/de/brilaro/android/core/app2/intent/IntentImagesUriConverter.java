/*
 * Turns a list of Android URIs into VFS entries by asking an ordered chain of providers to make
 * each URI available as a local File. convertToVFS works through the URIs in the background and
 * tries the providers in registration order. The first provider that returns a file whose entry
 * can be read ends the search for that URI, even if the file then proves not to be an image.
 * Downloading providers share transfer, which caches copies in the download directory under a name
 * derived from the URI string. Readable images are collected from the default VFS, and nameless
 * downloads get a .jpg suffix so they are recognised as images.
 */
package de.brilaro.android.core.app2.intent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Function;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Parse android intent and supply a unique File object for the content URIs which can deal with different data
 * sources, e.g. dropbox.
 */
public class IntentImagesUriConverter {

    /**
     * Filter which URI is supported.
     */
    private Function<Boolean, Uri> mUriFilter;

    /**
     * Ordered chain used by convertToVFS; providers added later through addUriDataProvider come
     * after the built-in ones and only see URIs that none of those handled.
     */
    private final List<UriDataProvider> mUriDataProvider;

    /**
     * Target for downloaded copies, and the only directory in which convertToVFS may rename a file
     * to add the .jpg suffix.
     */
    private final File mDownloadDir;
    private final Context mContext;

    public IntentImagesUriConverter(Context context) {
        this(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    public IntentImagesUriConverter(Context context, File cacheDir) {

        mContext = context;
        mDownloadDir = cacheDir;
        // The mkdirs result is ignored and existence is checked afterwards instead, so a directory
        // that already exists is not reported. A missing directory is only logged, and
        // construction still completes.
        mDownloadDir.mkdirs();
        if (!mDownloadDir.exists()) {
            LoggerFactory.getLogger(getClass()).warn("cannot access {}", mDownloadDir);
        }
        mUriDataProvider = new ArrayList<>();

        mUriFilter = new AcceptAllUriFilter();
        // Order matters: resolver streams are tried before the Dropbox and plain HTTP providers,
        // and the generic HTTP provider is last because it would also accept Dropbox links.
        addUriDataProvider(new UriDPLocalFile());
        addUriDataProvider(new UriDPMediaStore(context));
        addUriDataProvider(new UriDPContentResolver(context));
        addUriDataProvider(new UriDPDropbox());
        addUriDataProvider(new UriDPHttp());
    }

    public void addUriDataProvider(UriDataProvider udp) {
        mUriDataProvider.add(udp);
    }

    /**
     * The returned list can be shorter than the input, because URIs that no provider resolves, or
     * that do not decode as images, add nothing. An empty input publishes only the final progress
     * of 1 and yields an empty list.
     */
    public TaskWithProgress<List<DTO>, Float> convertToVFS(final List<Uri> data) {
        return TaskWithProgress.create(Exec.inBackground(), Float.class, (TaskContext<Float> ctx) -> {
            List<DTO> roots = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                // Interruption is checked once per URI, before any work on it; entries collected
                // so far are discarded along with the error.
                if (ctx.isInterrupted()) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                }
                // Progress is the share of URIs already finished. With 4 URIs it publishes 0,
                // 0.25, 0.5 and 0.75, then 1 after the loop.
                ctx.publishProgress((float) i / data.size());
                Uri contentUri = data.get(i);
                for (UriDataProvider udp : mUriDataProvider) {
                    File file = udp.makeAvailable(contentUri, mDownloadDir);
                    // Null means this provider does not handle the URI, so the next one is tried.
                    if (file == null) {
                        continue;
                    }
                    Id id;
                    DTO dto;
                    Result<ImageInfo, DSErr> imgcheck;
                    // Each get() panics on an error result; the catch then moves on to the next
                    // provider, unlike the break further down.
                    try {
                        id = Id.parse(file.getAbsolutePath()).get();
                        Result<DTO, DSErr> readResult = DS.get(VFS.getDefault(), id);
                        dto = readResult.get();
                        // ImageDecoder.decodeInfo reads the entry's stream, and an ok result is
                        // taken to mean the content is an image.
                        imgcheck = DS.read(VFS.getDefault(), id, (InputStream in) -> Result.ok(ImageDecoder.decodeInfo(in)));
                    } catch (Panic panic) {
                        panic.printStackTrace();
                        continue;
                    }
                    if (imgcheck.isOk()) {
                        // A file that decodes as an image but has no recognised extension would
                        // not be treated as one, so it gets a .jpg suffix.
                        if (IGraphics.IImageFormat.getByExtension(file.getName()) == null) {
                            // no known image extension: add jpg as extension to force image recognition
                            File addJPG = new File(file.getAbsolutePath() + ".jpg");
                            // Renaming is allowed only inside the download directory, so files
                            // found in place through local or media store paths keep their names
                            // and are added unchanged. Example: <downloadDir>/<hash> becomes
                            // <downloadDir>/<hash>.jpg.
                            if (addJPG.getParentFile().equals(mDownloadDir)) {
                                // If the rename fails, no entry is added for this URI.
                                if (file.renameTo(addJPG)) {
                                    try {
                                        // The id must be parsed again because the path changed;
                                        // the earlier dto still points at the old name.
                                        id = Id.parse(addJPG.getAbsolutePath()).get();
                                        Result<DTO, DSErr> readResult = DS.get(VFS.getDefault(), id);
                                        roots.add(readResult.get());
                                    } catch (Panic panic) {
                                        panic.printStackTrace();
                                    }
                                }
                            } else {
                                roots.add(dto);
                            }
                        } else {
                            roots.add(dto);
                        }
                    }
                    // Once a provider has produced a readable file, the remaining providers are
                    // skipped whether or not the file was an image.
                    break;
                }
            }
            ctx.publishProgress(1f);
            return Result.ok(roots);
        });
    }

    /**
     * Opens a read-only connection and returns its stream. The stream belongs to the caller, and
     * transfer closes it after copying.
     */
    private static InputStream openURLInputStream(String sSource) throws IOException {
        URL urlSource = new URL(sSource);
        URLConnection urlc = urlSource.openConnection();
        urlc.setDoOutput(false);
        urlc.setDoInput(true);
        return urlc.getInputStream();
    }

    /**
     *
     * @param uri
     * @param in can be null
     * @param cacheDir
     * @return null if failed, a file to the inputstream content otherwise
     */
    private static File transfer(Uri uri, InputStream in, File cacheDir) {
        File result = new File(cacheDir, UtilHash.getMD5(uri.toString()));
        if (result.isFile() && result.length() > 0) {
            return result;
        }

        //maybe we have already rename it in case of the - application/force - hack
        result = new File(cacheDir, UtilHash.getMD5(uri.toString()) + ".jpg");
        if (result.isFile() && result.length() > 0) {
            return result;
        }

        // Reset to the name without a suffix, because the .jpg probe replaced result; new
        // downloads never carry the suffix.
        result = new File(cacheDir, UtilHash.getMD5(uri.toString()));
        // A null stream yields null and no file is created.
        if (in != null) {
            try {
                FileOutputStream fout = new FileOutputStream(result);
                try {
                    LoggerFactory.getLogger(IntentImagesUriConverter.class)
                            .info("todo: fix me and replace me with the new DS API to avoid uneeded copy: {}", result);
                    UtilIO.transfer(in, fout);
                } finally {
                    fout.close();
                }
            } catch (Exception e) {
                // The partial file is deleted so that a later call does not take a truncated copy
                // with a length above 0 as a valid cache hit.
                result.delete();
                LoggerFactory.getLogger(IntentImagesUriConverter.class)
                        .info("failed to transfer stream data to {}. Reason: {}", result, e.toString());
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * A filter which accepts every URI.
     */
    public static class AcceptAllUriFilter implements Function<Boolean, Uri> {
        @Override
        @NotNull
        public Boolean apply(@NotNull Uri uri) {
            return true;
        }
    }

    /**
     * Contract for the chain in convertToVFS: return null to pass the URI on to the next provider.
     * cacheDir is the converter's download directory.
     */
    @Deprecated
    public interface UriDataProvider {
        /**
         *
         * @param uri
         * @param cacheDir
         * @return null if failed, a local file otherwise
         */
        File makeAvailable(Uri uri, File cacheDir);
    }

    public static class UriDPMediaStore implements UriDataProvider {

        private final Context mContext;

        public UriDPMediaStore(Context context) {
            mContext = context;
        }

        @Override
        public File makeAvailable(Uri uri, File cacheDir) {
            Context context = mContext;
            final String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            // Asks the resolver for the DATA column, which holds a file path; query can return
            // null for URIs the resolver cannot serve.
            final Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor == null) {
                return null;
            }

            // Move to first row
            final int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String path = null;
            // No such column or no rows leaves path null, so the URI is passed on. The cursor is
            // closed before path is checked, so both outcomes release it.
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            if (path == null) {
                return null;
            }
            // The path is returned without checking that the file exists.
            return new File(path);
        }
    }

    public static class UriDPLocalFile implements UriDataProvider {

        @Override
        public File makeAvailable(Uri uri, File cacheDir) {
            try {
                // File(URI) only accepts absolute hierarchical file: URIs and throws for anything
                // else; that is caught here, so other schemes, like paths that are not regular
                // files, yield null.
                URI url = new URI(uri.toString());
                File file = new File(url);
                if (file.isFile()) {
                    return file;
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("not a local file", uri);
            }
            return null;
        }
    }

    public static class UriDPContentResolver implements UriDataProvider {

        private final Context mContext;

        public UriDPContentResolver(Context context) {
            mContext = context;
        }

        @Override
        public File makeAvailable(Uri uri, File cacheDir) {
            try {
                // ContentResolver.openInputStream handles content, file and android.resource
                // schemes and throws for http, so web links fall through to the later providers.
                return transfer(uri, mContext.getContentResolver().openInputStream(uri), cacheDir);
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to parse {}. Reason: {}", uri, e.toString());
            }
            return null;
        }
    }

    public static class UriDPDropbox implements UriDataProvider {
        @Override
        public File makeAvailable(Uri uri, File cacheDir) {
            // Short db.tt links are first resolved to a download link by scraping the share page.
            // Links ending in dl=0 are rewritten instead. Both cache under the original URI, so
            // importing the same share link again reuses the copy.
            if (uri.toString().startsWith("http://db.tt/")) {
                String download = getDropboxDownloadLink(uri.toString());
                try {
                    // If no download link was found, opening the stream fails; the exception is
                    // caught and logged and null is returned.
                    return transfer(uri, openURLInputStream(download), cacheDir);
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to dbx download {}. Reason: {}", uri, e.toString());
                }
            } else if (uri.toString().endsWith("dl=0")) {
                //force set the dl flag
                String download = uri.toString().replace("dl=0", "dl=1");
                try {
                    // replace changes every occurrence, e.g. ".../a.jpg?dl=0" is fetched as
                    // ".../a.jpg?dl=1".
                    return transfer(uri, openURLInputStream(download), cacheDir);
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to dbx download {}. Reason: {}", uri, e.toString());
                }
            }

            // Other URIs, including Dropbox links without dl=0, go on to UriDPHttp.
            return null;
        }

        /**
         * On a connection failure sourceUrl becomes empty, so new URL fails in analyzeDropboxHack;
         * that IOException is caught and the method returns null.
         */
        private String getDropboxDownloadLink(String thesourceUrl) {
            String sourceUrl = thesourceUrl;
            String returnUrl = null;

            if (sourceUrl.startsWith("http://db.tt/")) {
                URLConnection urlConnection = null;
                try {
                    URL url = new URL(sourceUrl);
                    urlConnection = url.openConnection();
                    // follows the redirect of the short link
                    urlConnection.getHeaderFields();
                    sourceUrl = urlConnection.getURL().toString();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sourceUrl = "";
                } catch (IOException e) {
                    e.printStackTrace();
                    sourceUrl = "";
                }
            }

            try {
                returnUrl = analyzeDropboxHack(sourceUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return returnUrl;
        }

        private String analyzeDropboxHack(String sourceUrl) throws IOException {
            URL dbxUrl = new URL(sourceUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) dbxUrl.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            try {
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String inputLine;
                String link = null;
                int linkCount = 0;
                // the second direct content link in the page is the download link
                while ((inputLine = bufferedReader.readLine()) != null) {
                    System.out.println(inputLine);
                    int index = inputLine.indexOf("https://dl.dropboxusercontent" +
                            ".com/");
                    if (index != -1) {
                        if (linkCount > 0) {
                            link = inputLine.substring(index,
                                    inputLine.length());
                            link = link.substring(0, link.indexOf("\""));
                            link = link.replace("&amp;", "&");
                            inputStreamReader.close();
                            bufferedReader.close();
                            return link;
                        }

                        linkCount ++;
                    }
                }
            } finally {
                in.close();
            }
            return null;
        }
    }


    public static class UriDPHttp implements UriDataProvider {
        @Override
        public File makeAvailable(Uri uri, File cacheDir) {
            // The prefix check also matches https; as the last built-in provider it receives every
            // web link that the Dropbox provider did not handle.
            if (uri.toString().startsWith("http")) {
                try {
                    return transfer(uri, openURLInputStream(uri.toString()), cacheDir);
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to download {}. Reason: {}", uri, e.toString());
                }
            }
            return null;
        }
    }


}
