/*
 * Helpers for project upload jobs: they resolve a project's resource access, map MD5 hex strings
 * to cloud photo ids, look up photos already online by hash, and compute a resource's MD5.
 * getCmpIdCache fills its map through the photo variant of putCmpId. getOnlinePhotosByHashes
 * returns photos keyed by their MD5 hash, so both results can be matched by hash. getHash chooses
 * how to find a hash from the id's data source id and stores a newly computed MD5 back into the
 * data source cache.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.collections.Collections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.HashCalculator;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class UtilProjectJob
{
	/**
	 * Resolves the {@link ProjectResourceAccess} abstraction, from a supported model implementation or an abstraction
	 *
	 * @param prj
	 * @return the access instance
	 * @throws ProcessingException if the project has no model
	 */
	@Nullable
	public static ProjectResourceAccess getResourceAccess(CWProject<?> prj) throws ProcessingException
	{
		// asNullable turns an absent model into null, so the missing-model case throws before any
		// type check.
		Object model = prj.getModel().asNullable();
		if(model == null)
		{
			throw new ProcessingException("Project has no model");
		}

		// A model that implements the interface itself is returned as is; only otherwise is the
		// project asked for a registered abstraction.
		if(model instanceof ProjectResourceAccess)
		{
			return (ProjectResourceAccess) model;
		}

		ProjectResourceAccess acc = prj.getAbstraction(ProjectResourceAccess.class).asNullable();
		// An unsupported model is only logged at info level, and null is returned, so callers must
		// handle null rather than an exception.
		if(acc == null)
		{
			LoggerFactory.getLogger(UtilProjectJob.class).info("the project model is unsupported: {}", model);
		}
		return acc;
	}

	public static void putCmpId(Map<String, String> map2hash, CMPPartialUpload part)
	{
		// An entry is added only when both hash and id exist; a later part with the same hash
		// overwrites the earlier id.
		if(part.getMd5Hash() == null || part.getId() == null)
		{
			return;
		}
		map2hash.put(part.getMd5Hash(), part.getId());
	}

	public static void putCmpId(Map<String, String> map2hash, @Nullable CMPPhoto photo)
	{
		// Only the photo and its hash are checked, so the id is stored as returned, and duplicate
		// hashes keep the last photo's id.
		if(photo == null || photo.getMD5Hash() == null)
		{
			return;
		}
		map2hash.put(photo.getMD5Hash(), photo.getId());
	}

	/**
	 * key is md5 hex string, value is cmp id
	 *
	 * @param dataToUpload
	 */
	public static Map<String, String> getCmpIdCache(@Nullable List<DataToTransfer> dataToUpload)
	{
		Map<String, String> map2hash = new HashMap<>();
		// A null list yields an empty map, and entries without an existing cloud photo are dropped
		// by putCmpId's null check.
		if(dataToUpload != null)
		{
			for (DataToTransfer dt : dataToUpload)
			{
				putCmpId(map2hash, dt.getCMPExisting().asNullable());
			}
		}
		return map2hash;
	}

	/**
	 * @param session
	 * @param hashes
	 * @throws ProcessingException if the search fails
	 */
	public static Map<String, CMPPhoto> getOnlinePhotosByHashes(ISession session, Iterable<String> hashes) throws
			ProcessingException
	{
		// Null hashes are filtered out and duplicates removed through a set before searching the
		// "md5Hash" field; a failed search is rethrown as ProcessingException wrapping its cause.
		return Collections.associateBy(session.search("md5Hash", Collections.<String>asList(Collections
				.asSet(Collections.filterNotNull(hashes)))).getOrThrowCause(ProcessingException::new), CMPPhoto::getMD5Hash);
	}

	@Nullable
	public static String getHash(DataSourcePool ds, Id id) throws Exception
	{
		String md5;
		switch (id.getDataSourceId())
		{
			// Ids from "cwcloud" and "cw" get no hash, so callers receive null for them.
			case "cwcloud":
			case "cw":
				return null;
			case "hr":
				// "hr" ids are hashed by DataSourceHashResources directly, without looking up a
				// data source.
				md5 = DataSourceHashResources.getMD5HashHex(id);
				break;
			default:
				DataSource dataSource = ds.getDataSource(id).asNullable();
				if(dataSource == null)
				{
					LoggerFactory.getLogger(UtilProjectJob.class).info("ignore: no datasource to resolve {}", id);
					return null;
				}

				// Refreshing the cached DTO first lets a stored MD5 be returned without reading
				// the content.
				Result<DTO, DSErr> res = DataSourceCache.updateId(VFS.getCache(), dataSource, id);
				DTO dto;
				if(res.isOk())
				{
					md5 = res.get().get(DTHashMD5.class, null);
					if(md5 != null)
					{
						return md5;
					}
				}

				// Fallback path: the MD5 is computed from the data source's content, and a failure
				// is thrown rather than returned as null.
				Result<String, DSErr> md5Result = DS.getHash(dataSource, id, HashCalculator.HashAlgorithm.MD5);
				if(md5Result.logErr().hasErr())
				{
					LoggerFactory.getLogger(UtilProjectJob.class).info("ignore: unable to calculate MD5 from {}", id);
					throw md5Result.getErr().asException();
				}
				//we updated the dto for dataSource.id and have not overwritten all, ergo just merge it again
				if(res.isOk())
				{
					dto = DTOBuilder.define(res.get()).put(DTHashMD5.class, new DTHashMD5(md5Result.get())).create();
					DataSourceCache.putDTO(VFS.getCache(), dto).logErr();
				}
				md5 = md5Result.get();
		}
		return md5;
	}

}
