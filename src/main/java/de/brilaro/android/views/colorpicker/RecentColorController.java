/*
 * Keeps a most-recent-first list of at most five colors and mirrors it to a JSON file in a data
 * source. The constructor starts a background load whose result is merged into the list on the
 * main thread. Each addColor call reorders the list in memory and then starts a background write
 * of the whole list. Loading and saving both go through the CFGRecentColors property interface,
 * which the property library implements, serializes to a JSONObject and reads back.
 */
package de.brilaro.android.views.colorpicker;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.DefineCollection;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.SerializerErr;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class RecentColorController
{

	/**
	 * Index 0 is the newest color. Both addColor and the load merge check contains first, so the
	 * list holds no duplicates. Neither path lets it grow past MAX_ENTRIES.
	 */
	private List<Integer> mRecentColors = new ArrayList<>();
	private final int     MAX_ENTRIES = 5;
	private DataSource    mDataSource;
	private Path          mPersistFile;

	public RecentColorController(DataSource ds, Path persistFile)
	{
		mPersistFile = persistFile;
		mDataSource = ds;
		loadPersistedColors();
	}

	private void loadPersistedColors()
	{
		// check if file exists

		Task.create(Exec.inBackground(), () -> {
			try
			{
				// Any error from this lookup ends the load with that error instead of an
				// exception, so nothing is logged for it.
				Result<?, DSErr> ifEx = DS.get(mDataSource, mPersistFile);
				if(ifEx.hasErr())
				{
					return Result.err(ifEx.getErr());
				}

				// read content

				Result<JSONObject, DSErr> read = DS.read(mDataSource, mPersistFile, new ExceptionalFunction<Result<JSONObject, DSErr>, InputStream, IOException>()
				{
					@Override
					public Result<JSONObject, DSErr> apply(InputStream s) throws IOException
					{
						try
						{

							// Parse failures are wrapped as a DSErr here, so they come back
							// through the read result rather than escaping as an exception.
							return Result.ok(JSONObject.read(s));
						}
						catch(Throwable e)
						{
							return Result.err(DSErr.auto(e));
						}
					}
				});

				if(read.hasErr())
				{
					// A failed read is rethrown as IOException so the outer catch logs it and
					// returns the generic Unkown serializer error.
					throw new IOException(read.getErr().asException());
				}

				// deserialize
				try
				{
					// Properties.read returns its own Result. If it throws instead, the exception
					// is flattened into an Unkown serializer error.
					return Properties.read(CFGRecentColors.class, read.get());
				}
				catch(Exception e)
				{
					return Result.err(SerializerErr.fromEnum(SerializerErr.SerializerErrType.Unkown));
				}
			}
			catch(IOException e)
			{
				LoggerFactory.getLogger(RecentColorController.class).warn("failed to load persisted colors", e);
				return Result.err(SerializerErr.fromEnum(SerializerErr.SerializerErrType.Unkown));
			}
		}).whenDone(Exec.inMain(), result -> {
			if(result.isOk())
			{
				// Runs on the main thread after the background load; colors added before it
				// finished stay in front and the loaded ones are appended behind them.
				for(Integer loaded : result.get().recentColors().get())
				{
					if(mRecentColors.size() < MAX_ENTRIES && !mRecentColors.contains(loaded))
					{
						mRecentColors.add(loaded);
					}
				}
			}
			else
			{
				// Any load failure, including a missing file or unreadable JSON, keeps the current
				// list, which starts empty.
			}
			return Result.noValue();
		});

	}

	private void persistRecentColors()
	{
		Task.create(Exec.inBackground(), () -> {
			try
			{
				// Builds a fresh property object holding the current list, then serializes it to
				// JSON before the output is opened.
				CFGRecentColors tbp = Properties.autoImplement(CFGRecentColors.class);
				tbp.recentColors().set(mRecentColors);
				final Result<JSONObject, SerializerErr> write = Properties.write(CFGRecentColors.class, tbp, JSONObject.class);

				Result<?, DSErr> write1 = DS.write(mDataSource, mPersistFile, output -> {

					// The whole file is rewritten with the JSON text, encoded in the platform
					// default charset.
					output.write(write.get().toString().getBytes());
					return Result.none();
				});
				// Write errors are rethrown so they are logged like IO failures. Every path ends
				// the task with no value.
				if(write1.hasErr())
				{
					throw new IOException(write1.getErr().asException());
				}

			}
			catch(IOException e)
			{
				LoggerFactory.getLogger(RecentColorController.class).warn("failed to save persisted colors", e);
				return Result.noValue();
			}
			return Result.noValue();
		});

	}

	/**
	 * Moves c to the front. An existing entry is removed from its old place; otherwise a full list
	 * loses its last, oldest entry. E.g. [1,2,3,4,5] plus 6 gives [6,1,2,3,4], and plus 3 gives
	 * [3,1,2,4,5]. Each call triggers a save, even when c was already first.
	 */
	public void addColor(int c)

	{
		if(mRecentColors.contains(c))
		{
			// The cast selects remove(Object), which removes by value. A plain int would call
			// remove(int index) instead.
			mRecentColors.remove((Integer) c);
		}
		else if(mRecentColors.size() >= MAX_ENTRIES)
		{
			mRecentColors.remove(mRecentColors.size() - 1);
		}

		mRecentColors.add(0, c);
		persistRecentColors();

	}

	public List<Integer> getRecentColors()
	{
		// Returns the live list, so callers see later additions and the background merge without
		// fetching it again.
		return mRecentColors;
	}

	/**
	 * Persisted shape of the list. Properties.autoImplement supplies an instance, and the
	 * collection is mapped to and from JSON.
	 */
	public interface CFGRecentColors
	{
		@DefineCollection
		PropertyWrite<List<Integer>> recentColors();
	}

}
