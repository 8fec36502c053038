/*
 * Makes sure an H2 resource database in a working directory matches an expected MD5 hash, and
 * opens a JDBC connection pool and an ORMLite connection source on it. If the file is missing or
 * its stored hash differs, the database is unpacked again from a zip bundled with this class or
 * downloaded from a list of mirrors. Providers for articles, translations, backgrounds, templates
 * and so on are created lazily on first request, from that pool or from a Wiz store opened under
 * the same directory. customize picks the tag that best fits the variant, version and locale, and
 * merges its tree onto the master head. Deployment progress and errors go to a frontend service
 * looked up on the standard message bus, and that service also decides whether a failed attempt is
 * retried.
 */
package de.brilaro.cewe.resources;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;
import com.brilaro.wiz.tree.MergeTree;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.internal.ImplBackgroundProvider;
import de.brilaro.cewe.resources.internal.ImplTemplateProvider;
import de.brilaro.cewe.resources.internal.ImplTranslationProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.ImplAddressLayoutProvider;
import de.brilaro.cewe.resources.provider.assetprovider.AssetProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ImplConstructionManuals;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.ImplKeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.postalcodeprovider.ImplPostalCodeProvider;
import de.brilaro.cewe.resources.provider.postalcodeprovider.PostalCodeProvider;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.jdbc.ConnectionPoolFactory;
import de.brilaro.core.lang.Hex;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class CWResourcesFactory implements CWResources {
	/**
	 * The constructor uses this alias to look up the CWResourceFactoryFrontend on the standard
	 * message bus.
	 */
	public static final String MBUS_ALIAS = "ResFacProgress";
	/**
	 * @deprecated use {@link #UID_CWRES}
	 */
	@Deprecated
	public static final String UID_RAW = "cewe-raw";
	/**
	 * @deprecated use {@link #UID_CWRES}
	 */
	@Deprecated
	public static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";
	/**
	 * Identifier of the Wiz data source wrapped in getResources, and the first part of every Id
	 * built by getRAWResource and getProductionBackgroundResource.
	 */
	public static final String UID_CWRES = "cw";
	private ConnectionPool pool;
	private final File tmpDirectory;
	private File localDB;
	private JdbcConnectionSource ormConnectionSource;
	/**
	 * A file named hash in tmpDirectory that holds the hash of the last successful deployment;
	 * check compares it with originalHash.
	 */
	private File checkFile;
	private CWResourceFactoryFrontend frontend;
	private String dbFileName;
	private String zipFileName;
	/**
	 * originalFileSize is the divisor for unzip progress, while zippedFileSize is the value the
	 * frontend is asked about in canDeploy.
	 */
	private long originalFileSize;
	private long zippedFileSize;
	private Locale mLocale = Locale.getDefault();
	private AddressLayoutProvider addressLayoutProvider;
	private KeyaccountGroupProvider keyaccountSetProvider;
	private DLCManager mDlcManager;
	/**
	 * Expected MD5 of the unpacked entries as hex text; it also names the zip file that is
	 * downloaded, and it is written to checkFile after a matching deployment.
	 */
	private String originalHash;
	private PostalCodeProvider postalCodeProvider;
	private TranslationProvider translationProvider;
	private TemplateProvider templateProvider;
	private ArticleProvider articleProvider;
	private TypedMap configuration;
	private BackgroundProvider backgroundProvider;
	private ConstructionManualsProvider manuals;
	private int keyaccount;
	/**
	 * Together with mVariantName this forms the tag list name variant_version that autoselectTag
	 * looks up; the defaults give mps_3.4.0, and customize replaces both parts.
	 */
	private String mVersionName = "3.4.0";
	/**
	 * deploy tries these mirrors in order and appends /res/db/<originalHash>.zip to each one.
	 */
	private static final String[] DOWNLOAD_URLS = {"https://dls.example/mobile/mps/AndroidDB/mps3.x", "https://www.vendor.example/resupload", "http://files.vendor.example/res/mps3.x"};
	private String mVariantName = "mps";
	/**
	 * Set only in getResources, together with mDataSourcePool; getVFSPool relies on both being set
	 * at once.
	 */
	private WIZDataSource mWizResources;
	private DataSourcePool mDataSourcePool;
	private AssetProvider assetProvider;

	/**
	 * Creates an instance which deploys the resource database if necessary and sets up h2; the providers are created lazily.
	 */
	public CWResourcesFactory(File tmpDirectory, CWMResources.ResourceDatabase database, DLCManager dlcManager) throws IOException {
		// Passing null for the filesystem and the extra URL entries gives a plain jdbc:h2 URL on
		// the default filesystem.
		this(tmpDirectory, database, null, null, dlcManager);
	}

	/**
	 * The order of steps matters: checkFile and localDB must be set before check, and check may
	 * deploy, so the pool opens the database only after any fresh unpacking has finished.
	 */
	public CWResourcesFactory(File tmpDirectory, CWMResources.ResourceDatabase database, H2Filesystem filesystem, String otherUrlEntries, DLCManager dlcManager) throws IOException {
		this.mDlcManager = dlcManager;
		this.dbFileName = database.getDatabaseName();
		this.zipFileName = database.getZipName();
		originalHash = database.getOriginalHash();
		originalFileSize = database.getOriginalSize();
		zippedFileSize = database.getZippedSize();

		// Looked up before check so that deploy can ask canDeploy and report progress.
		frontend = MessageBusFactory.getStandardBus().getService(MBUS_ALIAS, CWResourceFactoryFrontend.class);

		// silence ORMLite logging
		System.setProperty("com.j256.ormlite.logger.type", "LOCAL");
		System.setProperty("com.j256.ormlite.logger.level", "FATAL");

		checkFile = new File(tmpDirectory, "hash");

		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Loads and initializes the H2 driver through the context class loader so the jdbc:h2
			// URLs built below can be served; if the driver is missing, an unchecked exception is
			// thrown.
			Class.forName("org.h2.Driver", true, classLoader);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}

		this.tmpDirectory = tmpDirectory;
		// Construction stops if the working directory cannot be made available.
		if (!UtilFile.mkDirs(tmpDirectory)) {
			throw new IllegalArgumentException("given directory is not accessible " + tmpDirectory);
		}

		this.localDB = new File(tmpDirectory, dbFileName);

		check();
		// H2 is given the path with everything from the first dot removed; for example,
		// tmp/res.h2.db becomes tmp/res.
		String h2Id = getH2Id(localDB);

		String url;
		// A named filesystem is placed before the path, so nio gives jdbc:h2:nio:<path>; null and
		// DEFAULT both leave the prefix out.
		if (filesystem == null || filesystem == H2Filesystem.DEFAULT) {
			url = "jdbc:h2:" + h2Id;
		} else {
			url = "jdbc:h2:" + filesystem.toString() + ":" + h2Id;
		}
		// Extra settings are appended after a semicolon, which is how H2 separates URL options.
		if ((otherUrlEntries != null)) {
			url += ";" + otherUrlEntries;
		}
		pool = ConnectionPoolFactory.create(url, POOLTYPE);


		try {
			// The ORMLite source opens its own connections from the same URL, apart from pool; in
			// this class only getPostalCodeProvider uses it.
			this.ormConnectionSource = new ORMLiteFixedJDBCConnectionSource(url);
		} catch (SQLException ex) {
			throw new IOException(ex);
		}
		LoggerFactory.getLogger(getClass()).info("database URL: " + url);
	}

	/**
	 * Opens the database at the given JDBC url directly, without any deployment.
	 */
	public CWResourcesFactory(File tmpDirectory, String url, String originalHash, DLCManager dlcManager) throws IOException {
		// This constructor never calls check or deploy, so localDB, the zip name and the sizes are
		// never read here.
		this.dbFileName = "bla";
		this.originalHash = originalHash;
		originalFileSize = 1L;
		zippedFileSize = 1L;
		this.mDlcManager = dlcManager;
		checkFile = new File(tmpDirectory, "hash");
		this.tmpDirectory = tmpDirectory;
		pool = ConnectionPoolFactory.create(url, POOLTYPE);
		try {
			this.ormConnectionSource = new ORMLiteFixedJDBCConnectionSource(url);
		} catch (SQLException ex) {
			throw new IOException(ex);
		}
		LoggerFactory.getLogger(getClass()).info("database URL: " + url);
	}

	private static final ConnectionPoolFactory.PoolType POOLTYPE = ConnectionPoolFactory.PoolType.SIMPLE;

	public ConnectionPool getConnectionPool() {
		return pool;
	}

	/**
	 * Asks H2 to write and fsync pending changes; a failure is only logged, so the caller gets no
	 * signal.
	 */
	public void sync() {
		try {
			LoggerFactory.getLogger(getClass()).info("h2 hint to sync");
			Connection connection = pool.getConnection();
			try {
				Statement statement = connection.createStatement();
				statement.execute("CHECKPOINT SYNC");
			} finally {
				// Closed in finally so that a failing statement does not keep the connection.
				connection.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed to sync", e);
		}
	}

	/**
	 * Same as the five-argument constructor, but configuration is only read later, when
	 * getArticleProvider first runs.
	 */
	public CWResourcesFactory(File tmpDirectory, CWMResources.ResourceDatabase database, H2Filesystem h2Filesystem, String otherUrlEntries, TypedMap config, DLCManager dlcManager) throws IOException {
		this(tmpDirectory, database, h2Filesystem, otherUrlEntries, dlcManager);
		this.configuration = config;
	}

	/**
	 * For example, pathStr a/b.png gives the parts cw, raw and a/b.png.
	 */
	public static Id getRAWResource(String pathStr) {
		return Id.create(UID_CWRES, "raw", pathStr);
	}

	/**
	 * For example, id 42 gives the parts cw, backgrounds and 42.
	 */
	public static Id getProductionBackgroundResource(int id) {
		return Id.create(UID_CWRES, "backgrounds", Integer.toString(id));
	}

	@Override
	public ServiceProvider getServiceProvider() {
		// The service, style and layout getters all cast the single lazily made article provider,
		// so they share one instance; a cast fails at runtime if that object does not implement
		// the interface.
		return (ServiceProvider) getArticleProvider();
	}

	@Override
	public KeyaccountGroupProvider getKeyaccountGroupProvider() {
		// Created once per factory; a connection is taken from the pool and handed to the
		// provider, and this method never returns it. The translation, background and
		// construction-manual getters follow the same pattern.
		if (keyaccountSetProvider == null) {
			try {
				keyaccountSetProvider = new ImplKeyaccountGroupProvider(pool.getConnection());
			} catch (SQLException e) {
				throw new RuntimeException("not expected to happen", e);
			}
		}

		return keyaccountSetProvider;
	}


	@Override
	public TranslationProvider getTranslationProvider() {
		if (translationProvider == null) {
			try {
				translationProvider = new ImplTranslationProvider(pool.getConnection());
			} catch (SQLException e) {
				throw new RuntimeException("not expected to happen", e);
			}
		}

		return translationProvider;
	}

	@Override
	public synchronized AddressLayoutProvider getAddressLayoutProvider() {
		if (addressLayoutProvider == null) {
			// Layouts come from the Wiz store, so getResources is called first; both methods
			// synchronize on this.
			addressLayoutProvider = new ImplAddressLayoutProvider(getResources(), ImplAddressLayoutProvider.DEFAULT_BASE_PATH);
		}
		return addressLayoutProvider;
	}

	@Override
	public PostalCodeProvider getPostalCodeProvider() {
		if (postalCodeProvider == null) {
			try {
				// Unlike the other providers, this one is built empty and then attached to the
				// ORMLite source through onCreate, with null as the first argument.
				postalCodeProvider = new ImplPostalCodeProvider();
				postalCodeProvider.onCreate(null, ormConnectionSource);
			} catch (SQLException e) {
				throw new RuntimeException("not expected to happen", e);
			}
		}

		return postalCodeProvider;
	}

	@Override
	public ArticleProvider getArticleProvider() {
		if (articleProvider == null) {
			try {
				// A configuration is present only when the six-argument constructor was used.
				if (configuration == null) {
					articleProvider = new ImplArticleProvider(pool, this.getVFSPool());
				} else {
					articleProvider = new ImplArticleProvider(pool, configuration, this.getVFSPool());
				}
			} catch (Exception e) {
				throw new RuntimeException("not expected to happen", e);
			}
		}
		return articleProvider;
	}

	@Override
	public ConstructionManualsProvider getConstructionManualsProvider() {
		if (manuals == null) {
			try {
				// Passes the factory itself, a pooled connection and the VFS pool; getting the VFS
				// pool opens the Wiz store if it is not open yet.
				manuals = new ImplConstructionManuals(this, pool.getConnection(), getVFSPool());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return manuals;
	}

	/**
	 * Cuts the name at its first dot, so data.h2.db becomes data. A name without a dot makes
	 * indexOf return -1, and substring then throws.
	 */
	private static String getH2Id(File file) {
		String name = file.getName();
		String fNoExt = name.substring(0, file.getName().indexOf('.'));
		File newFile = new File(file.getParentFile(), fNoExt);
		return newFile.toString();
	}


	/**
	 * Redeploys when the database file is missing, or when the stored hash differs from
	 * originalHash; an unreadable hash file counts as different.
	 */
	private void check() throws IOException {
		if (!localDB.exists()) {
			LoggerFactory.getLogger(getClass()).warn("needs redeploy, localdb is missing: " + localDB);
			deploy();
			return;
		}

		String originalH2Hash = readOriginalHash();
		if (originalH2Hash != null && originalH2Hash.equals(originalHash)) {
			LoggerFactory.getLogger(getClass()).warn("db never changed, nothing needs to be done.");
			return; //db never changed, nothing needs to be done
		}
		LoggerFactory.getLogger(getClass()).warn("needs redeploy, read: " + originalH2Hash + " expected: " + originalHash);
		deploy();
	}

	/**
	 * Reads the stored hash value of the target database.
	 */
	private String readOriginalHash() {
		try {
			// trim drops surrounding whitespace so that only the hex text is compared.
			return UtilText.readUTF(checkFile).trim();
		} catch (Exception ex) {
			LoggerFactory.getLogger(getClass()).warn("not able to read original hash: " + checkFile);
			return null;
		}
	}

	/**
	 * Called only after a deployment whose digest matched.
	 */
	private void writeOriginalHash() throws IOException {
		UtilText.writeUTF(checkFile, originalHash);
	}

	/**
	 * Loops until an unpacked archive matches originalHash. The first try uses the bundled zip;
	 * after a mismatch it switches to downloads, and each pass starts at the mirror after the one
	 * last used. Any Throwable goes to frontend.onRetryableError, and only a FAIL answer ends the
	 * loop with a RuntimeException.
	 */
	private void deploy() throws IOException {
		// If the frontend refuses the zipped size, nothing is unpacked and a CancellationException
		// is reported; the constructor then still opens the database URL.
		if (frontend.canDeploy(zippedFileSize)) {
			CWResourceFactoryFrontend.Progress pg = new CWResourceFactoryFrontend.Progress(CWResourceFactoryFrontend.Job.UNSPECIFIED);
			pg.setProgressBegin();
			frontend.onProgress(pg);
			pg.setProgressIndeterminate();
			frontend.onProgress(pg);
			boolean uzipCompleted = false;
			int URLIndex = 0;
			boolean useBundled = true;
			while (!uzipCompleted) {
				try {
					LoggerFactory.getLogger(getClass()).info("deploying resource database " + localDB);
					long start = System.currentTimeMillis();
					if (zipFileName == null) {
						throw new Panic("no filename");
					}
					// Once useBundled is false the bundled zip is skipped, so a mismatching
					// bundled copy is never unpacked twice.
					InputStream in = useBundled ? getClass().getResourceAsStream(zipFileName) : null;
					if (in == null) {
						LoggerFactory.getLogger(getClass()).warn("db not found: " + getClass().getName() + "->" + dbFileName);
						Exception e = null;
						// URLIndex equals the array length right after the last mirror was used.
						// With three mirrors, a success at index 2 sets it to 3, so the next pass
						// wraps around and starts again at 0.
						if (URLIndex == DOWNLOAD_URLS.length) {
							URLIndex = 0;
						}
						for (int i = URLIndex; i < DOWNLOAD_URLS.length; i++) {
							String urlString = DOWNLOAD_URLS[i] + "/res/db/" + originalHash + ".zip";
							LoggerFactory.getLogger(getClass()).info("trying to download from {}", urlString);
							try {
								URL url = new URL(urlString);
								URLConnection c = url.openConnection();
								// Limits of 30 seconds for connecting and reading let a mirror
								// that does not answer fail, so the loop moves on to the next one.
								c.setReadTimeout(30000);
								c.setConnectTimeout(30000);
								in = c.getInputStream();
								URLIndex = i + 1; //Start from the URL after the current one. Doesn't matter if we are at the end of the list. This value will be reset
								break;
							} catch (Exception ex) {
								e = ex;
								LoggerFactory.getLogger(getClass()).warn("failed to download db from " + urlString, e);
							}
						}

						// Every mirror from URLIndex onward failed; the last failure becomes the
						// cause, and the outer catch decides whether to retry.
						if (in == null) {
							throw new IOException("failed to download database", e);
						}
					}
					ZipInputStream zipInputIn = new ZipInputStream(in);
					ZipEntry entry = zipInputIn.getNextEntry();

					// One 64 KiB buffer and one digest serve all entries, so the hash covers the
					// contents of every entry joined in archive order.
					final byte[] buffer = new byte[65536];
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.reset();
					long size = originalFileSize;
					// bytesRead carries the running count across entries, so progress for the
					// second entry continues from where the first ended, measured against
					// originalFileSize.
					RefLong bytesRead = new RefLong(0);
					try {
						while (entry != null) {
							String fileName = entry.getName();
							File f = new File(tmpDirectory + File.separator + fileName);
							// Rejects an entry whose canonical path lies outside tmpDirectory
							// before any file is created.
							ensureInsideDirectory(tmpDirectory, f, fileName);
							f.getParentFile().mkdirs();
							FileOutputStream writer = new FileOutputStream(f);

							try {
								ProgressCallback pgCallBack = new ProgressCallback<Float>() {
									private float lastPG;

									@Override
									public void notifyProgress(Float progress) {
										// Progress is reduced to whole percent and repeats are
										// skipped: 0.253 and 0.257 both give 25, so only the first
										// calls onProgress. Because lastPG starts at 0, a value of
										// 0% is never sent. The job label follows the quarter the
										// fraction falls into.
										float pg_mapped = (int) (progress * 100);
										float diff = lastPG - pg_mapped;
										if (diff == 0.0f) {
											return;
										} else lastPG = pg_mapped;
										pg.setProgressChanged(progress);
										if (progress < 0.25f) {
											pg.setJob(CWResourceFactoryFrontend.Job.LOADING_FONTS);
										} else if (progress < 0.5f) {
											pg.setJob(CWResourceFactoryFrontend.Job.LOADING_GRAPHICS);
										} else if (progress < 0.75f) {
											pg.setJob(CWResourceFactoryFrontend.Job.LOADING_LAYOUTS);
										} else if (progress < 1) {
											pg.setJob(CWResourceFactoryFrontend.Job.LOADING_TEMPLATES);
										}

										frontend.onProgress(pg);
									}

									@Override
									public void interrupt() {
										pg.interrupt();
									}

									@Override
									public boolean isInterrupted() {
										return pg.isInterrupted();
									}
								};
								transferAndGenerateMD5(zipInputIn, writer, buffer, size, bytesRead, pgCallBack, md5);
							} finally {
								// Flushed and fsynced before closing, so each unpacked file is on
								// disk before the hash file is written.
								writer.flush();
								writer.getFD().sync();
								writer.close();
							}
							entry = zipInputIn.getNextEntry();
						}
					} finally {
						zipInputIn.closeEntry();
						zipInputIn.close();
					}

					byte[] digest = md5.digest();
					String curMD5 = new String(Hex.encodeHex(digest));
					// The hex text of the digest must equal originalHash character for character.
					boolean same = curMD5.equals(originalHash);
					if (!same) {
						useBundled = false;
					}
					// A mismatch ends the pass with an exception only when the last mirror was the
					// source; earlier mismatches fall through, and the loop tries the next mirror.
					if (!same && URLIndex == DOWNLOAD_URLS.length) {
						throw new ConnectException("MD5-Checksum does not match!");
					}

					pg.setProgressChanged(1);
					frontend.onProgress(pg);
					long duration = System.currentTimeMillis() - start;

					// on a checksum mismatch the loop retries with the next download URL
					if (same) {
						// The hash file is written only here, after every entry has been synced,
						// so an interrupted deployment leaves no matching hash and the next start
						// deploys again.
						writeOriginalHash();
						uzipCompleted = true;
						frontend.onDeploymentComplete(duration);
					}
				} catch (Throwable e) {
					// Also catches InterruptedRuntimeException raised by a cancelled progress
					// callback; the frontend's answer decides whether the loop runs again.
					if (frontend.onRetryableError(e) == CWResourceFactoryFrontend.OnError.FAIL) {
						throw new RuntimeException("failed to deploy", e);
					}
				}
			}

			pg.setProgressEnd();
			frontend.onProgress(pg);
		} else {
			frontend.onRetryableError(new CancellationException("Deploy cancelled"));
		}

	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before the comparison, so an entry
	 * like ../x is rejected; an entry that resolves to the directory itself is rejected too.
	 */
	private static void ensureInsideDirectory(File baseDir, File target, String entryName) throws IOException {
		java.nio.file.Path base = baseDir.getCanonicalFile().toPath();
		java.nio.file.Path resolved = target.getCanonicalFile().toPath();
		if (!resolved.startsWith(base) || resolved.equals(base)) {
			throw new IOException("zip entry outside of target directory: " + entryName);
		}
	}

	/**
	 * Feeds every chunk both to md5 and to the output. totalRead is read at the start and written
	 * back at the end, so several copies can be chained against one fullSize. Neither stream is
	 * closed here.
	 */
	public void transferAndGenerateMD5(InputStream from, OutputStream to, byte[] buf, long fullSize, RefLong totalRead, ProgressCallback<Float> callback, MessageDigest md5) throws NoSuchAlgorithmException, IOException {
		int c;
		long total = totalRead.get();
		while (-1 != (c = from.read(buf))) {
			md5.update(buf, 0, c);
			to.write(buf, 0, c);

			total += c;
			if (callback != null) {
				// Progress is total/fullSize after each read, and an interrupted callback stops
				// the copy at once with InterruptedRuntimeException.
				float progress = (float) total / fullSize;
				callback.notifyProgress(progress);

				if (callback.isInterrupted()) {
					throw new InterruptedRuntimeException();
				}
			}
		}

		totalRead.set(total);
	}


	/**
	 * @param from
	 * @param to
	 * @param buf        a buffer to temporarily read and write
	 * @param fullSize   the size which is used for the callback to calculate the progress
	 * @param callback   the callback gets notified about the progress
	 * @throws IOException
	 */
	public String transferAndGenerateMD5(InputStream from, OutputStream to, byte[] buf, long fullSize, ProgressCallback<Float> callback) throws IOException, NoSuchAlgorithmException {
		int c;
		// A stand-alone variant: it makes its own digest, counts from zero, prints both hashes to
		// standard output and returns the hex digest.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.reset();
		long total = 0;
		// Converted once so that each division is done in float; for example, 32768 of 65536 bytes
		// gives 0.5.
		float fullSizeF = fullSize;
		while (-1 != (c = from.read(buf))) {
			md5.update(buf, 0, c);
			to.write(buf, 0, c);

			total += c;
			if (callback != null) {
				float progress = total / fullSizeF;
				callback.notifyProgress(progress);

				if (callback.isInterrupted()) {
					throw new InterruptedRuntimeException();
				}
			}
		}

		byte[] digest = md5.digest();

		String curMD5 = new String(Hex.encodeHex(digest));
		System.out.print("Original md5: " + originalHash);
		System.out.print("Calculated md5: " + curMD5);
		return curMD5;
	}

	public void setKeyaccount(int keyaccount) {
		this.keyaccount = keyaccount;
	}

	@Override
	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * These names become the filesystem prefix in the H2 URL. toString returns the constant name
	 * exactly, so mixed-case names such as nioMapped reach the URL unchanged; DEFAULT adds no
	 * prefix.
	 */
	public enum H2Filesystem {
		DEFAULT, zip, split, nio, nioMapped, memFS, memLZF;

		@Override
		public String toString() {
			return name();
		}

		/**
		 * A case-sensitive lookup by name; unknown text returns null, which the constructor treats
		 * like DEFAULT.
		 */
		public static H2Filesystem fromString(String text) {
			for (H2Filesystem b : H2Filesystem.values()) {
				if (b.toString().equals(text)) {
					return b;
				}
			}
			return null;
		}
	}

	/**
	 * Stores variant, version and locale, then merges the best tag's tree onto master unless the
	 * text at path tag already equals that tag's commit. Locks are taken in this order: this
	 * first, then the Wiz big lock.
	 */
	public void customize(String configName, String brandName, Locale locale) {
		synchronized (this) {
			mLocale = locale;
			mVariantName = brandName;
			mVersionName = configName;

			try {
				WIZDataSource resources = getResources();
				synchronized (resources.getWiz().getBigWizLock()) {
					Wiz wiz = resources.getWiz();
					Tag best = autoselectTag(wiz);

					// only merge if we have a new tag
					final Result<String, DSErr> tag = DS.readUTF8(resources, Path.create("tag"));
					// A missing or unreadable tag file counts as a new tag, so the merge runs.
					if (tag.hasErr() || !tag.get().trim().equals(best.getCommit().toString())) {
						MergeTree target = MergeTree.load(wiz.getReader(), wiz.getReader().getCommit(best.getCommit()));
						Head head = wiz.getHead("master");
						MergeTree commit1Tree = MergeTree.load(wiz.getReader(), wiz.getReader().getCommit(head.getCommit()));
						Stage stage = wiz.getStages().create();
						// Parents of the merge commit: the current master head first, then the
						// tag's commit.
						List history = new ArrayList<>();
						history.add(head.getCommit());
						history.add(best.getCommit());
						// merge the tag's tree on top of master
						commit1Tree.getRoot().mergeTree(target.getRoot());

						// merge commit into master
						wiz.setHead("master", stage.commit(System.currentTimeMillis(), history, "merge " + best.getName() + " on top of master", commit1Tree, Stage.OnCommitOption.DiscardOnSuccess).getHash());
						LoggerFactory.getLogger(getClass()).info("customize: merged {} into {}", best.getName(), "master");
					}
				}
			} catch (IOException e) {
				// IO failures, including a missing tag list from autoselectTag, become a Panic.
				throw new Panic(e);
			}

		}
	}

	@Nullable
	private Tag pickByName(List<Tag> tags, String name) {
		for (Tag tag : tags) {
			if (tag.getName().equals(name)) {
				return tag;
			}
		}
		return null;
	}

	@Override
	public DataSourcePool getVFSPool() {
		// Called for its side effect: mDataSourcePool is assigned only inside getResources.
		getResources();
		return mDataSourcePool;
	}

	/**
	 * Call this to do some prefetching in some background thread.
	 */
	public void prefetch() throws Exception {
		getKeyaccountGroupProvider();
	}

	/**
	 * Call this to cleanup
	 */
	public void destroy() {
		// Only the JDBC pool is disposed here.
		pool.dispose();
	}

	/**
	 * Falls back from the full locale to the language, then to en, then to the first tag in the
	 * list; for example, locale de_AT with tags de and en picks de.
	 */
	private Tag autoselectTag(Wiz wiz) throws IOException {
		final String tlNAme = mVariantName + "_" + mVersionName;
		TagList tl = wiz.getTagList(tlNAme);
		if (tl == null) {
			throw new IOException(tlNAme + " not found");
		}

		//find best tag
		Tag bestTag = pickByName(tl.getTags(), mLocale.toString());
		if (bestTag == null) {
			bestTag = pickByName(tl.getTags(), mLocale.getLanguage());
			if (bestTag == null) {
				bestTag = pickByName(tl.getTags(), "en");
				if (bestTag == null) {
					// An empty list is the only case with nothing to fall back to, so it panics.
					if (tl.getTags().size() == 0) {
						throw new Panic("the tag list does not contain any tags: " + tl.getName());
					} else {
						//picked later
					}
				}

			}
		}
		LoggerFactory.getLogger(getClass()).info("customize: List name is: " + tlNAme);
		LoggerFactory.getLogger(getClass()).info("customize: TagList size is: " + tl.getTags().size());
		final String bestTagStr = bestTag != null ? bestTag.getCommit() + ", " + bestTag.getName() + ", " + bestTag.getMessage() : null;
		LoggerFactory.getLogger(getClass()).info("customize: best tag is: " + bestTagStr);

		//if we dont have any matching tag, choose the first tag in list
		if (bestTag == null) {
			bestTag = tl.getTags().get(0);
		}
		final String finallyTagStr = bestTag != null ? bestTag.getCommit() + ", " + bestTag.getName() + ", " + bestTag.getMessage() : null;
		LoggerFactory.getLogger(getClass()).info("customize: tag chosen: " + finallyTagStr);
		return bestTag;
	}

	@Override
	public synchronized WIZDataSource getResources() {
		if (mWizResources == null) {
			File file = new File(tmpDirectory, "wiz");
			try {
				mWizResources = WIZDataSource.wrap(UID_CWRES, Wiz.createOrOpen(file), "master");
				mDataSourcePool = DataSourcePool.create(mWizResources);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return mWizResources;
	}

	@Override
	public StyleProvider getStyleProvider() {
		return (StyleProvider) getArticleProvider();
	}

	@Override
	public LayoutProvider getLayoutProvider() {
		return (LayoutProvider) getArticleProvider();
	}

	@Override
	public BackgroundProvider getBackgroundProvider() {
		if (backgroundProvider == null) {
			try {
				// Besides a pooled connection, this provider also receives tmpDirectory and the
				// Wiz store.
				backgroundProvider = new ImplBackgroundProvider(tmpDirectory, pool.getConnection(), getResources());
			} catch (SQLException e) {
				throw new RuntimeException("not expected to happen", e);
			}
		}

		return backgroundProvider;
	}

	@Override
	public TemplateProvider getTemplateProvider() {
		if (templateProvider == null) {
			// Backed only by the Wiz store, not by the SQL pool.
			templateProvider = new ImplTemplateProvider(getResources());
		}
		return templateProvider;
	}

	@Override
	public DLCManager getDlcManager() {
		return mDlcManager;
	}

	public void setDlcManager(DLCManager dlcManager) {
		this.mDlcManager = dlcManager;
	}
}
