/*
 * Keeps an in-memory list of per-project DTOs for one workspace index definition, backed by a JSON
 * file in the workspace index directory, and serves it as a DataSource by handing every
 * transaction to a data source built over that list. The list is loaded from the file at
 * construction. A refresh sorts each indexed project into keep, rescan or drop by checking its
 * master head on disk, scrapes projects not yet indexed, then swaps in the new list and saves it.
 * Scraping runs the definition's scrapers on a project in parallel and rates the project's health
 * by how many failed. The definition object is the lock that guards the list and the delegate data
 * source.
 */
package de.brilaro.projectmanager;

import com.brilaro.wiz.root.Head;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import io.Base64;
import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import me.doubledutch.lazyjson.LazyArray;
import me.doubledutch.lazyjson.LazyException;
import me.doubledutch.lazyjson.LazyObject;

import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.Strings;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

/**
 * An {@link ImplIndexDatasource} scrapes all projects of a workspace and stores the result in one json file.
 */
class ImplIndexDatasource implements DataSource
{
	private final WorkspaceIndexBuilder.WorkspaceIndexDefinition mDefinition;
	private final ImplWizWorkspace mWorkspace;
	private final File mIndexFile;
	/**
	 * Chosen once in the constructor; decides how an already indexed project is classified during
	 * a refresh.
	 */
	private VerifyIndexMode mIndexVerifier;
	/**
	 * Rebuilt from mIndex on every updateIndex, so it always wraps the most recently installed
	 * list.
	 */
	private DataSource mDataSourceIndex;
	/**
	 * Read and replaced only while holding the mDefinition monitor, except in saveIndex's
	 * conversion jobs.
	 */
	private List<DTO> mIndex;

	ImplIndexDatasource(ImplWizWorkspace workspace, WorkspaceIndexBuilder.WorkspaceIndexDefinition definition)
	{
		mDefinition = definition;
		mWorkspace = workspace;
		// The file name combines definition id and revision, so a new revision reads and writes a
		// separate file. getId returns this same name.
		mIndexFile = new File(mWorkspace.getDirIndex(), mDefinition.getId() + "_" + mDefinition.getRevision());
		mIndexVerifier = VerifyIndexMode.CompareHeadLastMod;
		// Every handled path through loadIndex ends in updateIndex, so mDataSourceIndex is set
		// before execute can be called.
		loadIndex();
	}

	/**
	 * Swaps the list and rebuilds the delegate under the lock. Saving happens after the lock is
	 * released, and saveIndex takes the lock again itself.
	 */
	private void updateIndex(List<DTO> index, boolean save)
	{
		synchronized (mDefinition)
		{
			mIndex = index;
			mDataSourceIndex = DS.asDataSource(getId(), mIndex);
		}
		if (save)
		{
			saveIndex();
		}
	}

	Result<ImplIndexDatasource, DSErr> refresh()
	{
		// Passes every project folder with markUnknownAsDeleted set, so indexed entries whose
		// folder is not listed are dropped.
		return selectiveRefresh(mWorkspace.getProjects().getProjectsFolders(), true);
	}

	/**
	 * With a subset of dirs and markUnknownAsDeleted false, entries outside that subset are kept
	 * unchanged instead of being dropped.
	 */
	Result<ImplIndexDatasource, DSErr> selectiveRefresh(List<File> dirs, boolean markUnknownAsDeleted)
	{
		long start = System.currentTimeMillis();
		try
		{
			List<DTOCheckContainer> containers;
			synchronized (mDefinition)
			{
				// Wrapping a snapshot can throw Panic if an entry's local dir name differs from
				// its id.
				containers = DTOCheckContainer.wrap(mIndex);
			}

			List<File> unknownDirs = buildCheckStatusAndLookForUnknownProjects(containers, dirs, markUnknownAsDeleted);
			final List<DTO> newDTOs = new CopyOnWriteArrayList<>();
			// pre-fill with placeholders, removed again after the jobs have run
			for (int i = 0; i < containers.size(); i++)
			{
				newDTOs.add(null);
			}

			ArrayList<Forked.Job> jobs = new ArrayList<>();
			for (int i = 0; i < containers.size(); i++)
			{
				final int index = i;
				// One job per container. NeedsDeletion adds nothing, so only the null placeholders
				// stand for deleted entries and are removed afterwards.
				jobs.add(() ->
				{
					final DTOCheckContainer container = containers.get(index);
					switch (container.status)
					{

						case NeedsDeletion:
							break;
						case NeedsUpdate:
							// The placeholders keep the list at least containers.size() long, so
							// add at this index never throws for being past the end.
							newDTOs.add(index, runScrapers(container.id));
							break;
						case Unchanged:
							newDTOs.add(index, container.dto);
							break;
						default:
							throw new Panic();
					}
				});
			}

			try
			{
				// Runs on four workers. On interruption the flag is restored and the refresh goes
				// on with whatever the jobs produced.
				Forked.forked(jobs, 4);
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			// Walks backwards so that removing an element does not shift the indices still to be
			// checked.
			for (int i = newDTOs.size() - 1; i >= 0; i--)
			{
				if (newDTOs.get(i) == null)
				{
					newDTOs.remove(i);
				}
			}

			// projects unknown to the index have to be fully scanned (expensive operation)
			long start2 = System.currentTimeMillis();
			try
			{
				for (File unknownDir : unknownDirs)
				{
					// New projects are scraped one after another, after the parallel phase, and
					// appended at the end.
					newDTOs.add(runScrapers(unknownDir.getName()));
				}
			} finally
			{
				long end2 = System.currentTimeMillis();
				Log.d(getClass(), "unknown " + (end2 - start2));
			}

			// Installs the result and writes it to the index file.
			updateIndex(newDTOs, true);
			return Result.ok(this);
		} finally
		{
			long end = System.currentTimeMillis();
			Log.d(getClass(), "selectiveRefresh took " + (end - start));
		}
	}

	/**
	 * Matches each id against the last segment of a DTO's id. Only the first match per id is
	 * removed, and ids with no match are ignored.
	 */
	Result<ImplIndexDatasource, DSErr> deleteIdsFromIndex(List<String> ids)
	{
		List<DTO> delete = new ArrayList<>();

		List<DTO> index;
		synchronized (mDefinition)
		{
			index = new ArrayList<>(mIndex);
		}
		for (String id : ids)
		{
			// Searches a copy taken under the lock, so the scan itself does not block other users
			// of the index.
			for (DTO dto : index)
			{
				Result dtid = dto.getAbstraction(DTId.class);
				if (dtid.isOk() && ((DTId) dtid.get()).getValue().getLastSegment().equals(id))
				{
					delete.add(dto);
					break;
				}
			}
		}

		// This edits a fresh copy of the current list under the mDefinition lock and swaps it in.
		synchronized (mDefinition)
		{
			index = new ArrayList<>(mIndex);
			index.removeAll(delete);
			updateIndex(index, true);
		}
		return Result.ok(this);
	}

	/**
	 * Dirs found in the index get their status from the verifier, and the rest are returned for a
	 * full scan. Containers not matched by any dir, or left Unkown by the verifier, are settled
	 * afterwards.
	 */
	private List<File> buildCheckStatusAndLookForUnknownProjects(List<DTOCheckContainer> containers, List<File>
			dirs, boolean markUnknownAsDeleted)
	{
		List<File> unknown = new ArrayList<>();

		// prepare all changed or new
		for (File dir : dirs)
		{
			Optional<DTOCheckContainer> hit = DTOCheckContainer.byId(containers, dir.getName());
			if (hit.isPresent())
			{
				mIndexVerifier.updateStatus(dir, hit.get());
			} else
			{
				unknown.add(dir);
			}
		}

		//the linear scan of remaining containers is brute force and to be optimized
		for (DTOCheckContainer container : containers)
		{
			if (container.status == CheckStatus.Unkown)
			{
				if (markUnknownAsDeleted)
				{
					container.status = CheckStatus.NeedsDeletion;
				} else
				{
					container.status = CheckStatus.Unchanged;
				}
			}
		}

		return unknown;
	}


	/**
	 * Scrapes first without the lock, since scraping is costly, then replaces the entry whose
	 * local dir name equals the project id, or appends it if none matches.
	 */
	DTO rebuild(Project project)
	{
		DTO dto = runScrapers(project);
		synchronized (mDefinition)
		{
			//linear scan
			for (DTO existing : new ArrayList<>(mIndex))
			{
				File file = existing.get(DTLocalFile.class, null);
				if (file != null && project.getId().equals(file.getName()))
				{
					// Only the first match is removed; mIndex is then modified in place and
					// reinstalled, which also saves it.
					mIndex.remove(existing);
					break;
				}
			}
			mIndex.add(dto);
			updateIndex(mIndex, true);
		}

		return dto;
	}

	private static File getHeadFile(File projectDir, String branchName)
	{
		// The branch name is Base64-encoded to form the ref file name, so a branch name with any
		// characters maps to a single file under refs/heads.
		final String encName = io.Base64.encode(Strings.toModifiedUTF8(branchName));
		return new File(projectDir, "refs/heads/" + encName);
	}

	private DTOBuilder createBasicDTO(String projectId)
	{
		File projectDir = getProjectLocalDir(projectId);
		//the head file of the master is used as change marker
		long masterHeadLastModified = getHeadFile(projectDir, "master").lastModified();
		DTOBuilder builder = DTOBuilder.define(getId());
		builder.put(DTId.class, new DTId(Id.create(getId(), projectId)));
		builder.put(DTLocalFile.class, new DTLocalFile(projectDir));
		// the modification time of the master head file triggers updates
		builder.put(DTCount.class, new DTCount(masterHeadLastModified));
		// Every DTO gets an empty parent id in this data source's namespace. loadIndex sets the
		// same value again on read.
		builder.put(DTParentId.class, new DTParentId(Id.createEmpty(getId())));
		return builder;
	}

	/**
	 * Used when the project cannot be opened. The health status is not OK, so either verifier
	 * marks the entry NeedsUpdate on the next refresh.
	 */
	private DTOBuilder createFailDTO(String projectId, DTProjectHealthStatus.ProjectHealthStatus status)
	{
		return createBasicDTO(projectId)
				.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(status))
				.put(DTProjectStatus.class, new DTProjectStatus(DTProjectStatus.ProjectStatus.Normal));
	}

	private File getProjectLocalDir(String projectId)
	{
		return new File(mWorkspace.getDirProjects(), projectId);
	}

	DTO runScrapers(Project project)
	{
		File projectDir = getProjectLocalDir(project.getId());
		final DTOBuilder builder = createBasicDTO(project.getId());

		//parse head to pin it for consistency
		try
		{
			// The revision is read before the scrapers run. If the head is missing or unreadable,
			// no DTRevision is stored, and CompareHead will then ask for a rebuild.
			Head refHeadMaster = Head.read(new File(projectDir, "refs/heads"), "master");
			if (refHeadMaster != null)
			{
				builder.put(DTRevision.class, new DTRevision(refHeadMaster.getCommit().toString()));
			}
		} catch (IOException e)
		{
			LoggerFactory.getLogger(getClass()).warn("failed to parse head 'master'");
		}


		// run all scrapers, counting the failed ones
		AtomicInteger failCounter = new AtomicInteger();
		ArrayList<Forked.Job> jobs = new ArrayList<>(8);
		for (Scraper scraper : mDefinition.getInternalDefinitions())
		{
			jobs.add(() ->
			{
				// A successful result holds an Optional field. An empty one stores nothing and
				// does not count as a failure.
				final Result result = project.run(scraper);
				if (result.isOk())
				{
					Field field = (Field) ((Optional) result.get()).asNullable();
					if (field != null)
					{
						// All jobs write to the same builder, so writes are serialized on it.
						synchronized (builder)
						{
							builder.put(scraper.getSerializer().getType(), field);
						}
					}
				} else
				{
					failCounter.incrementAndGet();
				}
			});
		}

		try
		{
			Forked.forked(jobs, 4);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		float cnt = failCounter.get();
		// For example, 3 of 8 failures give 37.5 (OK), 4 of 8 give 50 (OK, since the test is
		// strictly greater), and 5 of 8 give 62.5 (DAMAGED). With no scrapers, 0/0 is NaN, the
		// comparison is false, and the result is OK.
		float percentFail = cnt / (float) mDefinition.getInternalDefinitions().size() * 100f;

		if (percentFail > 50)
		{
			builder.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED));
		} else
		{
			builder.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.OK));
		}

		return builder.create();
	}

	/**
	 * Always returns a DTO and never throws; every failure becomes a DTO marked LOCKED or DAMAGED.
	 */
	DTO runScrapers(String projectId)
	{
		try
		{
			Result<Project, DSErr> result = mWorkspace.getProjects().get(projectId);
			if (result.isOk())
			{
				try
				{
					return runScrapers(result.get());
				} finally
				{
					// The opened project is destroyed even when scraping throws.
					result.get().destroy();
				}
			} else
			{
				LoggerFactory.getLogger(getClass()).warn("failed to runScraper on {}, reason: {}", projectId, result.getErr().asException());
				// A locked project is marked LOCKED instead of DAMAGED, so it can be told apart.
				// Both states are retried on the next refresh.
				if (result.isErr(DSErr.DSErrType.ResourceLocked))
				{
					return createFailDTO(projectId, DTProjectHealthStatus.ProjectHealthStatus.LOCKED).create();
				} else
				{
					return createFailDTO(projectId, DTProjectHealthStatus.ProjectHealthStatus.DAMAGED).create();
				}
			}
		} catch (Exception e)
		{
			LoggerFactory.getLogger(getClass()).warn("failed to runScraper on {}, reason: {}", projectId, e);
			// Built without a project status, unlike createFailDTO.
			return createBasicDTO(projectId).put(DTProjectHealthStatus.class, new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED)).create();
		}
	}

	void saveIndex()
	{
		try
		{
			// Each DTO is converted to JSON in parallel on eight workers and stored at its own
			// index in the projects array.
			Streams.writeFile(mIndexFile, stream ->
			{
				final JSONObject index = new JSONObject();
				final JSONArray projects = new JSONArray();
				final ArrayList<Forked.Job> jobs = new ArrayList<>(32);

				index.put("projects", projects);

				// The lock is held only while the jobs are queued. The jobs themselves read mIndex
				// when they run.
				synchronized (mDefinition)
				{
					for (int i = 0; i < mIndex.size(); i++)
					{
						final int idx = i;
						jobs.add(() ->
						{
							final JSONObject json = DTOFactory.getFactory().toJson(mIndex.get(idx));
							synchronized (projects)
							{
								projects.put(idx, json);
							}
						});
					}
				}

				try
				{
					Forked.forked(jobs, 8);
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				} finally
				{
					// Writes the document even after an interruption, so the file may hold fewer
					// projects.
					index.write(stream);
				}
				return None.NIL;
			});

		} catch (IOException e)
		{
			// Write failures are only logged, so callers cannot tell that the file is out of date.
			LoggerFactory.getLogger(getClass()).info("failed to write index: " + mIndexFile, e);
		}
	}

	void loadIndex()
	{
		if (mIndexFile.exists())
		{
			try
			{
				FileInputStream in = new FileInputStream(mIndexFile);
				long start = System.currentTimeMillis();
				try
				{
					// The whole file is read as UTF-8. The lazy parser only locates the projects
					// array, and each element is parsed fully inside a job.
					final LazyObject indexJSON = new LazyObject(new String(Streams.readFully(in), "UTF-8"));
					final LazyArray projects = indexJSON.getJSONArray("projects");
					final List<DTO> newDTOs = new ArrayList<>(projects.length());
					// pre-fill with placeholders, removed again after the jobs have run
					for (int i = 0; i < projects.length(); i++)
					{
						newDTOs.add(null);
					}

					final ArrayList<Forked.Job> jobs = new ArrayList<>(projects.length());
					for (int i = 0; i < projects.length(); i++)
					{
						final int idx = i;
						// Each element's text is taken on the calling thread, so the jobs share no
						// parser state.
						final String json = projects.getJSONObject(i).toString();
						jobs.add(() ->
						{
							JSONObject o = new JSONObject(new JSONTokener(json));
							final DTO dto = DTOBuilder.define(DTOFactory.getFactory().fromJson(o))
									.put(DTParentId.class, new DTParentId(Id.createEmpty(getId())))
									.create();
							synchronized (newDTOs)
							{
								newDTOs.add(idx, dto);
							}
						});
					}
					try
					{
						Forked.forked(jobs, 8);
					} catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}

					// drop the placeholders
					synchronized (newDTOs)
					{
						for (int i = newDTOs.size() - 1; i >= 0; i--)
						{
							if (newDTOs.get(i) == null)
							{
								newDTOs.remove(i);
							}
						}
					}

					updateIndex(newDTOs, false);
				} finally
				{
					in.close();
					long end = System.currentTimeMillis();
					Log.d(getClass(), "loadIndex() took " + (end - start));
				}

			} catch (IOException | JSONException | LazyException | ArrayIndexOutOfBoundsException e)
			{
				LoggerFactory.getLogger(getClass()).info("failed to load index from: " + mIndexFile, e);
				updateIndex(new ArrayList<>(0), false);
			}
		} else
		{
			//no index yet, provide empty
			LoggerFactory.getLogger(getClass()).info("no index available: {}", mIndexFile);
			updateIndex(new ArrayList<>(0), false);
		}
	}

	@Override
	public String getId()
	{
		// Equal to the index file name, for example definition id x with revision 3 gives x_3.
		return mIndexFile.getName();
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction)
	{
		// Reads the current delegate without the lock, so a transaction runs against whichever
		// list was installed last.
		return mDataSourceIndex.execute(isolationLevel, transaction);
	}

	private enum CheckStatus
	{
		/**
		 * Unkown is the starting state and is always replaced before any job looks at the status.
		 */
		Unkown, Unchanged, NeedsUpdate, NeedsDeletion
	}

	/**
	 * Pairs an indexed DTO with the values the verifiers compare, together with the status decided
	 * for it during one refresh.
	 */
	private static class DTOCheckContainer
	{
		final DTO dto;
		final File localDir;
		final String id;
		final Optional<String> commitHash;
		final Optional<Long> lastMod;
		final Optional<DTProjectHealthStatus.ProjectHealthStatus> healthStatus;
		CheckStatus status = CheckStatus.Unkown;

		DTOCheckContainer(DTO dto)
		{
			this.dto = dto;
			// The id's last segment must equal the local dir name, since refresh matches project
			// folders to entries by folder name.
			localDir = dto.get(DTLocalFile.class).assertOk().get();
			id = dto.get(DTId.class).assertOk().get().getLastSegment();

			if (!localDir.getName().equals(id))
			{
				throw new Panic("violation: " + id + " vs " + localDir.getName());
			}

			commitHash = Optional.some(dto.get(DTRevision.class, null));
			lastMod = Optional.some(dto.get(DTCount.class, null));
			healthStatus = Optional.some(dto.get(DTProjectHealthStatus.class, null));
		}

		static List<DTOCheckContainer> wrap(List<DTO> dtos)
		{
			List<DTOCheckContainer> res = new ArrayList<>(dtos.size());
			for (DTO dto : dtos)
			{
				res.add(new DTOCheckContainer(dto));
			}
			return res;
		}

		/**
		 * Linear search that returns the first container with the id.
		 */
		static Optional<DTOCheckContainer> byId(List<DTOCheckContainer> list, String id)
		{
			for (DTOCheckContainer c : list)
			{
				if (c.id.equals(id))
				{
					return Optional.some(c);
				}
			}
			return Optional.none();
		}

	}

	private enum VerifyIndexMode
	{
		CompareHead
				{
					@Override
					void updateStatus(File projectDir, DTOCheckContainer container)
					{
						// Any health status other than OK forces a rescan, so LOCKED and DAMAGED
						// entries are retried on every refresh.
						if (container.healthStatus.asNullable() != DTProjectHealthStatus.ProjectHealthStatus.OK)
						{
							container.status = CheckStatus.NeedsUpdate;
							return;
						}
						//check the commit status of head 'master'
						Head refHeadMaster = null;
						try
						{
							refHeadMaster = Head.read(new File(projectDir, "refs/heads"), "master");
						} catch (IOException e)
						{
							LoggerFactory.getLogger(getClass()).warn("failed to parse head 'master'");
							// Leaves the status Unkown, so the caller later sets NeedsDeletion or
							// Unchanged depending on markUnknownAsDeleted.
							return;
						}
						if (refHeadMaster != null)
						{
							if (container.commitHash.isPresent())
							{
								if (refHeadMaster.getCommit().toString().equals(container.commitHash.get()))
								{
									container.status = CheckStatus.Unchanged;
								} else
								{
									container.status = CheckStatus.NeedsUpdate;
								}
							} else
							{
								// we have no valid status, so lets rebuild
								container.status = CheckStatus.NeedsUpdate;
							}
						} else
						{
							container.status = CheckStatus.NeedsDeletion;
						}
					}
				}, CompareHeadLastMod
		{
			@Override
			void updateStatus(File projectDir, DTOCheckContainer container)
			{
				if (container.healthStatus.asNullable() != DTProjectHealthStatus.ProjectHealthStatus.OK)
				{
					container.status = CheckStatus.NeedsUpdate;
					return;
				}
				//a project is identified by the file of its master head; if that file is gone, the project is
				//dropped from the index

				final File refHeadMaster = getHeadFile(projectDir, "master");
				long lastMod = refHeadMaster.lastModified();
				// A value of 0 alone is ambiguous, so existence is checked too before the entry is
				// dropped.
				if (lastMod == 0 && !refHeadMaster.exists())
				{
					container.status = CheckStatus.NeedsDeletion;
					return;
				}

				//compare the modification time of head 'master'
				if (container.lastMod.isPresent())
				{
					// Exact millisecond equality with the DTCount saved at scrape time. For
					// example, 1000 stored and 1000 read gives Unchanged, while any touch of the
					// head file triggers a rescan.
					if (lastMod == container.lastMod.get())
					{
						container.status = CheckStatus.Unchanged;
					} else
					{
						container.status = CheckStatus.NeedsUpdate;
					}
				} else
				{
					// we have no valid status, so lets rebuild
					container.status = CheckStatus.NeedsUpdate;
				}
			}
		};

		/**
		 * Sets the container's status from the project directory on disk.
		 */
		abstract void updateStatus(File projectDir, DTOCheckContainer dto);
	}
}
