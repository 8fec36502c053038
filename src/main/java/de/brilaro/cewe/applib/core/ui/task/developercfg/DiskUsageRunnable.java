/*
 * Console action that walks two data sources depth-first, adds up the blob sizes of the regular
 * entries below a start location, and logs one line per file and per directory. run builds the
 * recursive function g, the logging procedure p and one DUR pair per source. For each pair it runs
 * g inside a transaction with a fresh list, then hands that list to p.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.widget.Toast;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.log.Log;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Functions;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

final class DiskUsageRunnable implements ViewManagementConsole.Action.ActionRunnable
{

	final UIController controller;

	DiskUsageRunnable(UIController controller)
	{
		this.controller = controller;
	}


	@Override
	public void run(String param)
	{
		// g returns the byte total under id and appends entries to out in post-order: each file as
		// it is listed, and each directory only after its whole subtree. Example: a listing of a
		// 10-byte file, a subdirectory B holding a 5-byte file, then a 20-byte file yields 10, 5,
		// B=5, 20 and finally id=35.
		Functions.Function3<Long, DataSourceTransaction, Id, Collection<DiskUsageEntry>> g = new Functions
				.Function3<Long, DataSourceTransaction, Id, Collection<DiskUsageEntry>>()
		{
			@Override
			public Long apply(DataSourceTransaction dataSourceTransaction, final Id id, Collection<DiskUsageEntry> out)
			{
				long size = 0;
				Result<List<DTO>, DSErr> result = DS.list(dataSourceTransaction, id);

				// When listing fails the loop is skipped, but id is still recorded below with size
				// 0.
				if (result.isOk())
				{
					for (DTO dto : result.get())
					{
						// Only Directory and Regular entries count; any other entry type adds
						// nothing and gets no line.
						switch (dto.get(DTEntryType.class).get())
						{
							case Directory:
								size += apply(dataSourceTransaction, dto.get(DTId.class).get(), out);
								break;
							case Regular:
								Id entryId = dto.get(DTId.class).get();
								// A missing or failing blob size counts as 0 bytes, so the file is
								// still listed.
								long cursize = dto.get(DTBlobSize.class).ifErr(dsErr -> Result.ok((long)0)).get();
								size+=cursize;

								// out is a plain LinkedList, and every add to it goes through its
								// lock.
								synchronized (out)
								{
									String path = entryId.toString();
									DiskUsageEntry e = new DiskUsageEntry(DiskUsageRunnable.this, path, cursize);
									out.add(e);
								}
								break;
						}
					}
				}

				synchronized (out)
				{
					String path = id.toString();
					DiskUsageEntry e = new DiskUsageEntry(DiskUsageRunnable.this, path, size);
					out.add(e);
				}
				return size;
			}
		};

		Procedure<Collection<DiskUsageEntry>>p=new Procedure<Collection<DiskUsageEntry>>()
		{
			@NotNull
			@Override
			public void apply(@NotNull Collection<DiskUsageEntry> diskUsageEntries)
			{
				for(DiskUsageEntry e:diskUsageEntries)
				{
					// %60s right-aligns the path in a field of at least 60 characters; longer
					// paths are printed in full, not cut.
					Log.d(getClass(), String.format("%60s - %d", e.path,e.size));
				}
			}
		};
		// data sources and start paths whose disk usage is logged
		class DUR
		{
			DataSource datasource;
			String startPath;

			public DUR(DataSource datasource, String startPath)
			{
				this.datasource = datasource;
				this.startPath = startPath;
			}
		}


		DataSource ds[] = new DataSource[]{
				controller.getCEWE().getModule(CWMResources.class).getFactory().getResources(),
				VFS.getDefault()
		};

		// The resource source is walked from its root through an empty id, and the file source
		// from the app's files directory.
		DUR dur[] = new DUR[] {
				new DUR(ds[0], ""),
				new DUR(ds[1], controller.getContext().getFilesDir().getAbsolutePath())

		};


		for(DUR d:dur)
		{
			DS.executeTransaction(d.datasource, DataSource.IsolationLevel.Default,(tx)->{
					Collection<DiskUsageEntry> out = new LinkedList<>();
					// An empty start path selects Id.createEmpty for that source; any other path
					// is parsed as a Path and turned into an id of the same source.
					g.apply(tx, d.startPath.isEmpty() ? Id.createEmpty(d.datasource.getId()) : Path.parse(d.startPath).get().toId(d.datasource.getId()), out);
					p.apply(out);
					return Result.none();
			});
		}
		
		// The toast only says the loop over both sources has returned; the sizes themselves are in
		// the debug log.
		Toast.makeText(controller.getContext(),"Disk usage logged",Toast.LENGTH_SHORT).show();
	}
}
