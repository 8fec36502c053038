package de.brilaro.android.sourcemanager;

import android.content.Context;

import std.Err;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Provides references to some frequently used methods around the SourceManager
 */
public class SM {
	
	/**
	 * Pool shared with the source manager singleton.
	 */
	public static DataSourcePool getDSP() {
		return SourceManager.get()
							.getDataSourcePool();
	}
	
	
	/**
	 * Blocks the caller, so it must not run on the main thread.
	 */
	@NotInMain
	public static Result<DTO, DSErr> getDTO(Id id) {
		return SourceManager.getDTO(id);
	}
	
	
	@NotInMain
	public static String getMostReadablePath(Id id) {
		return SourceManager.getMostReadablePath(id);
	}
	
	
	@NotInMain
	public static String guessMostReadableSourceAndPath(Context context, Id id) {
		return SourceManager.guessMostReadableSourceAndPath(context, id);
	}
	
	
	public static Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err) {
		return SourceManager.get()
							.getErrHandler(contextProvider, id, err);
	}
	
	
	public static Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err, ErrHandlerSettings errHandlerSettings) {
		return SourceManager.get()
							.getErrHandler(contextProvider, id, err, errHandlerSettings);
	}
	
	
	/**
	 * Converts the Err to an exception so it uses the same handler path as thrown errors.
	 */
	public static Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Err err, ErrHandlerSettings errHandlerSettings) {
		return SourceManager.get()
							.getErrHandler(contextProvider, id, err.asException(), errHandlerSettings);
	}
	
	
	public static ISourceManager get() {
		return SourceManager.get();
	}
	
	
	/**
	 * Ensures that the DTO is valid.
	 * @param contextProvider the context provider
	 * @param id the id
	 * @param settings the err handler settings
	 * @return the Task
	 */
	public static Task<DTO> ensureDTO(final ContextProvider contextProvider, final Id id, ErrHandlerSettings settings) {
		// Delegates to the source manager, which resolves the DTO and may involve the error
		// handler with the given settings.
		return SourceManager.ensureDTO(contextProvider, id, settings);
	}
	
	
	/**
	 * Ensures that the DTO is valid.
	 * @param contextProvider the context provider
	 * @param id the id
	 * @return the Task
	 */
	public static Task<DTO> ensureDTO(final ContextProvider contextProvider, final Id id) {
		return SourceManager.ensureDTO(contextProvider, id);
	}
	
}
