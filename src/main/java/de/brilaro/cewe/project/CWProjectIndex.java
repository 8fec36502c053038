/*
 * Reads and writes a project's meta values as small JSON files under "meta/" in a data source.
 * Each value gets its own file (articles.json, orderinfos.json, remoteProjectId.json,
 * remoteProjectCommitHash.json, storeLocation.json, dependencies.json), and each file holds one
 * object with a single named field. The static initializer registers the serializers for these
 * value types with the DTOFactory, and DTDependencies.ensure() runs only after that. The scraper
 * factories feed the same files into the workspace index declared by getDefaultIndex. The read and
 * write methods access the files directly inside a caller-supplied DataSourceTransaction, so
 * writers, readers and scrapers must share the same paths and FNAME_ keys.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scraper;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.WorkspaceIndexBuilder;

import java.io.IOException;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;

/**
 * Utility class to read and write the meta fields of a project's data source and to declare the scrapers
 * of the default workspace index.
 */
public class CWProjectIndex {
	/**
	 * JSON keys for the single field inside each meta file. The serializers, scrapers and
	 * read/write methods all use the same key, so renaming one makes files written earlier
	 * unreadable under the new name.
	 */
	final static String FNAME_ARTICLES = "articles";
	final static String FNAME_ORDERINFORMATIONS = "orderInformations";
	final static String FNAME_REMOTEID = "remoteProjectId";
	final static String FNAME_REMOTECOMMITHASH = "remoteProjectCommitHash";
	final static String FNAME_STORELOCATION = "storeLocation";

	/**
	 * Articles serializer. read delegates to CWArticles.read under the "articles" key and returns
	 * null when nothing is found there. write delegates to the value's own write method. The
	 * factory casts its untyped argument to CWArticles, so it must only be fed such values.
	 */
	static final DTOFactory.DTOJSONSerializer<DTArticles> S_DTARTICLES = new DTOFactory.DTOJSONSerializer<DTArticles>() {
		@Override
		public Function getFactory() {
			return (v) -> new DTArticles((DTArticles.CWArticles) v);
		}

		@Override
		public Class<DTArticles> getType() {
			return DTArticles.class;
		}

		@Override
		public DTArticles read(JSONObject jsonObject) {
			Optional<DTArticles.CWArticles> optCWArticles = DTArticles.CWArticles.read(getFieldName(), jsonObject);
			if (optCWArticles.isPresent()) {
				return new DTArticles(optCWArticles.get());
			}
			// Null tells the caller that the object held no readable articles.
			return null;
		}

		@Override
		public void write(DTArticles v, JSONObject jsonObject) {
			v.getValue().write(getFieldName(), jsonObject);
		}

		@Override
		public String getFieldName() {
			return FNAME_ARTICLES;
		}
	};


	/**
	 * Order-information serializer, built on the same pattern as the articles one: read returns
	 * null when CWOrderInformations.read finds nothing, and write lets the value write itself
	 * under "orderInformations".
	 */
	static final DTOFactory.DTOJSONSerializer<DTOrderInformation> S_DTORDERINFORMATION = new DTOFactory.DTOJSONSerializer<DTOrderInformation>() {
		@Override
		public Function getFactory() {
			return (v) -> new DTOrderInformation((DTOrderInformation.CWOrderInformations) v);
		}

		@Override
		public Class<DTOrderInformation> getType() {
			return DTOrderInformation.class;
		}

		@Override
		public DTOrderInformation read(JSONObject jsonObject) {
			Optional<DTOrderInformation.CWOrderInformations> cwOrderInformations = DTOrderInformation.CWOrderInformations.read(getFieldName(), jsonObject);
			if (cwOrderInformations.isPresent()) {
				return new DTOrderInformation(cwOrderInformations.get());
			}

			return null;
		}

		@Override
		public void write(DTOrderInformation v, JSONObject jsonObject) {
			v.getValue().write(getFieldName(), jsonObject);
		}

		@Override
		public String getFieldName() {
			return FNAME_ORDERINFORMATIONS;
		}
	};

	/**
	 * The remote id and commit hash are plain strings, so they use the generic DTOJSString. The
	 * store location is a nested JSON object, so it uses DTOJSStoreLocation, defined at the end of
	 * this class.
	 */
	static final DTOFactory.DTOJSONSerializer<DTRemoteProjectId> S_DTREMOTEID = new DTOFactory.DTOJSString<>(DTRemoteProjectId.class, FNAME_REMOTEID, v -> new DTRemoteProjectId(v));
	static final DTOFactory.DTOJSONSerializer<DTRemoteProjectCommitHash> S_DTREMOTECOMMITHASH = new DTOFactory.DTOJSString<>(DTRemoteProjectCommitHash.class, FNAME_REMOTECOMMITHASH, v -> new DTRemoteProjectCommitHash(v));
	static final DTOFactory.DTOJSONSerializer<DTStoreLocation> S_DTSTORELOCATION = new DTOJSStoreLocation<>(DTStoreLocation.class, FNAME_STORELOCATION, v -> new DTStoreLocation(v));

	static {
		DTOFactory.getFactory().registerSerializer(S_DTARTICLES);
		DTOFactory.getFactory().registerSerializer(S_DTORDERINFORMATION);
		DTOFactory.getFactory().registerSerializer(S_DTREMOTEID);
		DTOFactory.getFactory().registerSerializer(S_DTREMOTECOMMITHASH);
		DTOFactory.getFactory().registerSerializer(S_DTSTORELOCATION);

		// initialize DTDependencies only after the serializers above have been registered
		DTDependencies.ensure();
	}

	/**
	 * The constructor throws Panic, so even a reflective instantiation fails; the class is only
	 * used through its static members.
	 */
	private CWProjectIndex() {
		throw new Panic();
	}

	/**
	 * Declares an index under the given name from the generic project scrapers in Scrapers plus
	 * the scrapers created in this class. The DTPicasaUrisMigrated scraper is passed the string
	 * "0", while every scraper created in this class passes "1".
	 */
	public static WorkspaceIndexBuilder.WorkspaceIndexDefinition getDefaultIndex(String name) {
		return WorkspaceIndexBuilder.declare(name)
				.add(Scrapers.createProjectStatusScraper())
				.add(Scrapers.createProjectTypeScraper())
				.add(Scrapers.createProjectVersionScraper())
				.add(Scrapers.createProjectCreatedAtScraper())
				.add(Scrapers.createProjectNameScraper())
				.add(Scrapers.createProjectLastModScraper())
				.add(createProjectArticlesScraper())
				.add(createRemoteProjectIdScraper())
				.add(createRemoteProjectCommitIdScraper())
				.add(createProjectOrderInformationScraper())
				.add(createDependencyScraper())
				.add(createStoreLocationScraper())
				.add(Scrapers.createJsonScraper(
						DTPicasaUrisMigrated.getIndexPath(),
						"0",
						DTPicasaUrisMigrated.getSerializer(),
						DTPicasaUrisMigrated::scrape))

				.createDefinition();
	}


	/**
	 * Reads meta/articles.json through the shared wrap helper, so an object without articles
	 * yields none instead of a value.
	 */
	public static Scraper<DTArticles> createProjectArticlesScraper() {
		return Scrapers.createJsonScraper(Path.create("meta", "articles.json"), "1", S_DTARTICLES,
				o -> wrap(DTArticles.CWArticles.read(FNAME_ARTICLES, o)));
	}

	/**
	 * Reads meta/orderinfos.json; an object without order informations yields none via wrapInfos.
	 */
	public static Scraper<DTOrderInformation> createProjectOrderInformationScraper() {
		return Scrapers.createJsonScraper(Path.create("meta", "orderinfos.json"), "1", S_DTORDERINFORMATION,
				o -> wrapInfos(DTOrderInformation.CWOrderInformations.read(FNAME_ORDERINFORMATIONS, o)));
	}

	public static Scraper<DTRemoteProjectId> createRemoteProjectIdScraper() {
		// This lambda always returns some, wrapping whatever string getString gives for the
		// "remoteProjectId" key.
		return Scrapers.createJsonScraper(Path.create("meta", "remoteProjectId.json"), "1", S_DTREMOTEID, o -> {
			DTRemoteProjectId r = new DTRemoteProjectId(o.getString(FNAME_REMOTEID));
			return Optional.some(r);
		});
	}

	public static Scraper<DTRemoteProjectCommitHash> createRemoteProjectCommitIdScraper() {
		// Same shape as the remote id scraper, but for the "remoteProjectCommitHash" key.
		return Scrapers.createJsonScraper(Path.create("meta", "remoteProjectCommitHash.json"), "1", S_DTREMOTECOMMITHASH, o -> {
			DTRemoteProjectCommitHash r = new DTRemoteProjectCommitHash(o.getString(FNAME_REMOTECOMMITHASH));
			return Optional.some(r);
		});
	}

	public static Scraper<DTStoreLocation> createStoreLocationScraper() {
		return Scrapers.createJsonScraper(Path.create("meta", "storeLocation.json"), "1", S_DTSTORELOCATION, o -> {
			// optJSONObject can yield null here (readStoreLocation checks for that case), and
			// whatever StoreLocation.fromJSON returns for it is still wrapped in some.
			DTStoreLocation r = new DTStoreLocation(StoreLocation.fromJSON(o.optJSONObject(FNAME_STORELOCATION)));
			return Optional.some(r);
		});
	}





	/**
	 * Uses the DTDependencies serializer both as the index serializer and to parse the file, and
	 * wraps its read result in some.
	 */
	public static Scraper<DTDependencies> createDependencyScraper() {
		return Scrapers.createJsonScraper(
				Path.create("meta","dependencies.json"),
				"1",
				DTDependencies.serializer(),
				o -> Optional.some(DTDependencies.serializer().read(o)));
	}


	/**
	 * Converts a parsed CWArticles option into a DTArticles option. None stays none, so callers
	 * can tell that articles were absent.
	 */
	private static Optional<DTArticles> wrap(Optional<DTArticles.CWArticles> option) {
		if (option.isPresent()) {
			return Optional.some(new DTArticles(option.get()));
		}

		return Optional.none();
	}

	private static Optional<DTOrderInformation> wrapInfos(Optional<DTOrderInformation.CWOrderInformations> nullableInfo) {
		if (nullableInfo.isPresent()) {
			return Optional.some(new DTOrderInformation(nullableInfo.get()));
		}
		return Optional.none();
	}

	/**
	 * Builds a fresh object holding only the "articles" field and writes it as UTF-8 to
	 * meta/articles.json within t. The file is replaced by this object, and DS.writeUTF8's result
	 * is returned unchanged.
	 */
	public static Result<None, DSErr> writeProjectArticles(DataSourceTransaction t, DTArticles dto) {
		JSONObject jsonObject = new JSONObject();
		dto.getValue().write(FNAME_ARTICLES, jsonObject);
		return DS.writeUTF8(t, Path.create("meta", "articles.json"), jsonObject.toString());
	}

	public static Result<None, DSErr> writeProjectOrderInformations(DataSourceTransaction t, DTOrderInformation infos) {
		JSONObject jsonObject = new JSONObject();
		infos.getValue().write(FNAME_ORDERINFORMATIONS, jsonObject);
		return DS.writeUTF8(t, Path.create("meta", "orderinfos.json"), jsonObject.toString());
	}

	/**
	 * The dependencies serializer writes into an empty object, which is then stored as
	 * meta/dependencies.json.
	 */
	public static Result<None, DSErr> writeProjectDependencies(DataSourceTransaction t, DTDependencies dependencies) {
		JSONObject obj = new JSONObject();
		DTDependencies.serializer().write(dependencies, obj);
		return DS.writeUTF8(t, Path.create("meta","dependencies.json"), obj.toString());
	}

	/**
	 * A null from the serializer is turned into an err value wrapping a JSONException via
	 * DSErr.auto, rather than being thrown.
	 */
	public static Result<DTDependencies, DSErr> readProjectDependencies(DataSourceTransaction t) {
		return DS.read(t, Path.create("meta","dependencies.json"),in ->{
			JSONObject obj = JSONObject.read(in);
			DTDependencies dto =DTDependencies.serializer().read(obj);
			if (dto!= null){
				return Result.ok(dto);
			}else{
				return Result.err(DSErr.auto(new JSONException("dependencies not parseable")));
			}
		});
	}

	/**
	 * Unlike readProjectDependencies, a file without articles makes the callback throw an
	 * IOException instead of returning an err value.
	 */
	public static Result<DTArticles, DSErr> readProjectArticles(DataSourceTransaction t) {
		return DS.read(t, Path.create("meta", "articles.json"), in -> {
			JSONObject obj = JSONObject.read(in);
			Optional<DTArticles> dto = wrap(DTArticles.CWArticles.read(FNAME_ARTICLES, obj));
			if (!dto.isPresent()) {
				throw new IOException("cannot read articles");
			}
			return Result.ok(dto.get());
		});
	}

	/**
	 * Mirrors readProjectArticles for meta/orderinfos.json, throwing an IOException when no order
	 * informations can be parsed.
	 */
	public static Result<DTOrderInformation, DSErr> readProjectOrderInformations(DataSourceTransaction t) {
		return DS.read(t, Path.create("meta", "orderinfos.json"), in -> {
			JSONObject obj = JSONObject.read(in);
			Optional<DTOrderInformation> dto = wrapInfos(DTOrderInformation.CWOrderInformations.read(FNAME_ORDERINFORMATIONS, obj));
			if (!dto.isPresent()) {
				throw new IOException("cannot read orderinfos");
			}
			return Result.ok(dto.get());
		});
	}

	/**
	 * Stores the id as the single "remoteProjectId" field; readRemoteProjectId reads it back with
	 * getString.
	 */
	public static Result<None, DSErr> writeRemoteProjectId(DataSourceTransaction t, String id) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(FNAME_REMOTEID, id);
		return DS.writeUTF8(t, Path.create("meta", "remoteProjectId.json"), jsonObject.toString());
	}

	public static Result<String, DSErr> readRemoteProjectId(final DataSourceTransaction t) {
		return DS.read(t, Path.create("meta", "remoteProjectId.json"), in -> {
			JSONObject obj = JSONObject.read(in);
			String remoteid = obj.getString(FNAME_REMOTEID);
			return Result.ok(remoteid);
		});
	}

	/**
	 * Stores the hash as the single "remoteProjectCommitHash" field; readRemoteProjectCommitHash
	 * reads it back with getString.
	 */
	public static Result<None, DSErr> writeRemoteProjectCommitHash(DataSourceTransaction t, String hash) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(FNAME_REMOTECOMMITHASH, hash);
		return DS.writeUTF8(t, Path.create("meta", "remoteProjectCommitHash.json"), jsonObject.toString());
	}

	public static Result<String, DSErr> readRemoteProjectCommitHash(final DataSourceTransaction t) {
		return DS.read(t, Path.create("meta", "remoteProjectCommitHash.json"), in -> {
			JSONObject obj = JSONObject.read(in);
			String hash = obj.getString(FNAME_REMOTECOMMITHASH);
			return Result.ok(hash);
		});
	}

	public static Result<None, DSErr> writeStoreLocation(DataSourceTransaction t, StoreLocation storeLocation) {
		JSONObject jsonObject = new JSONObject();
		// A null location is stored as null under the key. readStoreLocation then reports the file
		// as a NoData error instead of returning a value.
		jsonObject.put(FNAME_STORELOCATION, storeLocation == null ? null : storeLocation.toJSON());
		return DS.writeUTF8(t, Path.create("meta", "storeLocation.json"), jsonObject.toString());
	}

	public static Result<StoreLocation, DSErr> readStoreLocation(final DataSourceTransaction t) {
		return DS.read(t, Path.create("meta", "storeLocation.json"), in -> {
			JSONObject obj = JSONObject.read(in);
			// A missing or null "storeLocation" object is reported as DSErr type NoData, so
			// callers can tell an absent location from a parsing failure.
			if (obj.optJSONObject(FNAME_STORELOCATION) == null) {
				DSErr dsErr = new DSErr(DSErr.DSErrType.NoData);
				return Result.err(dsErr);
			}
			StoreLocation storeLocation = StoreLocation.fromJSON(obj.optJSONObject(FNAME_STORELOCATION));
			return Result.ok(storeLocation);
		});
	}


	/**
	 * Serializer for Field types whose value is a StoreLocation, stored as a nested JSON object
	 * under the configured field name. read returns null when StoreLocation.fromJSON yields null.
	 * write stores null for a null value.
	 */
	public static class DTOJSStoreLocation<T extends Field<StoreLocation>> extends DTOFactory.AbsDTOJS<T> {

		public DTOJSStoreLocation(Class<T> type, String fieldName, Function<T, StoreLocation> toJSFieldFn) {
			super(type, fieldName, toJSFieldFn);
		}

		@Override
		public T read(JSONObject jsonObject) {

			StoreLocation sl = StoreLocation.fromJSON(jsonObject.optJSONObject(getFieldName()));
			if (sl != null) {
				// Unchecked cast: the factory passed to the constructor must produce instances of
				// T.
				return (T) getFactory().apply(sl);
			}

			return null;
		}

		@Override
		public void write(T v, JSONObject jsonObject) {
			jsonObject.put(getFieldName(), v.getValue() == null ? null : v.getValue().toJSON());
		}
	}


}
