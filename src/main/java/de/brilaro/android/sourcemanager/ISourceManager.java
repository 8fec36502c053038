package de.brilaro.android.sourcemanager;

import android.view.View;

import java.util.List;

import std.Err;
import std.None;
import std.Optional;
import std.annotations.InMain;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Central registry of sources, their data sources and the listeners told about login changes,
 * alternative DTOs and fixed errors. Listener callbacks marked InMain run on the main thread.
 */
public interface ISourceManager {
	/**
	 * Will be called when the login status of a source-object changes
	 */
	interface OnLoginStatusChangedListener {
		/**
		 * The login status has been changed
		 * 
		 * @param source  the source of which the login status has been changed
		 * @param loggedIn <code>true</code> if the source is logged in now
		 */
		@InMain
		void onLoginStatusChanged(ISource source, boolean loggedIn);
	}
	
	/**
	 * Will be called on error fix.
	 */
	interface OnErrFixedListener {
		/**
		 * Internal ErrState has been fixed
		 * 
		 * @param id the id for which an error occurred
		 * @param dto [may be None] the DTO for which an error occurred 
		 * @param err the Err describing the error that has been fixed
		 */
		void onErrFixed(Id id, DTO dto, Err err);
	}
	
	/**
	 * Will be called the errHandler could find an equivalent DTO
	 */
	interface OnAlternativeDTOFoundListener {
		/**
		 * An alternative DTO has been found
		 * 
		 * @param original the original id
		 * @param alternatives a list of alternative DTOs
		 */
		@InMain
		void onAlternativeDTOFound(Id original, List<DTO> alternatives);
	}
	
	
	/**
	 * Represents a DS that is associated with a source
	 */
	interface ISource {
		/**
		 * The location is used to sort all sources ascending. If you register your source at a lower numbers, you
		 * will be lower in the the file dialog.
		 * 
		 * @return a unique location
		 */
		int getPreferredLocation();
		
		/**
		 * The id is unique
		 * 
		 * @return the source id (a domain)
		 */
		String getId();
		/**
		 * The string resource id for the display name.
		 * 
		 * @return the resource id for the display name
		 */
		int getResIdName();
		/**
		 * The resource id for the display icon resource
		 * 
		 * @return the resource id for the display icon
		 */
		int getResIdIcon();
		
		/**
		 * @return whether the icon which would be used for the given settings should be forbidden to be colored
		 */
		boolean isIconForbiddenToBeColored();
		
		/**
		 * Returns true if the source is visible
		 * @return true if the source is visible
		 */
		boolean isVisible();
		
		/**
		 * Returns the alias dataSource for this source
		 * @return the alias dataSource for this source
		 */
		DataSource getDataSource();
		
		/**
		 * Returns the root directory for this source
		 * @return the root directory for this source
		 */
		Id getRootDirectory();
		
		/**
		 * Returns the supported mime type for this source.
		 * @return the mime type for this source
		 */
		Optional<DTMimeType.MimeType.Filter> getFilterMimeType();
		
		/**
		 * Replaces the mime type filter reported by getFilterMimeType.
		 */
		void setFilterMimeType(DTMimeType.MimeType.Filter filter);
		
		/**
		 * Starts the login-process for this source
		 * @param contextProvider the context to be used for the login-process
		 * @return Task
		 */
		Task<None> login(ContextProvider contextProvider);
		
		/**
		 * Starts the reactivate-process for this source. <br>
		 * Will start the login process again and is for accounts withe expired password
		 * @param contextProvider the context to be used for the login-process
		 * @param err does not need to be of type DSErr
		 * @return Task
		 */
		Task<None>  reactivateExpiredAccount(ContextProvider contextProvider, Err err);
		
		/**
		 * Starts the logout-process for this source
		 * @param contextProvider the context to be used for the logout-process
		 * @return Task
		 */
		Task<None> logout(ContextProvider contextProvider);
		
		/**
		 * Returns the last known online status of this source.
		 * @return true if logged in
		 */
		Optional<Boolean> isOnlineLastKnown();
		
		/**
		 * True, if it should be used when online and throttled when offline.
		 * @return true, which is the default
		 */
		boolean isOnlineSource();
		
		/**
		 * This method checks for a valid authentication and returns its result as a Task.
		 * @param provider the AuthCacheProvider to be used to store credentials
		 * @param reload whether to by pass all caches
		 * @return a Task with a boolean about the latest update
		 */
		Task<Boolean> isOnline(AuthCacheProvider provider, boolean reload);
		
		/**
		 * The settings view which is used to add and/or edit sources
		 * @param contextProvider the context provider used to create the view
		 * @param iSourceObjectDS the owner of the settings view
		 * @return the settings view
		 */
		View getSettingsView(ContextProvider contextProvider, SettingsOwner iSourceObjectDS);
		
		/**
		 * Returns true if a metaDataApi implementation exists.
		 * @return true if a metaDataApi implementation exists
		 */
		boolean hasMetaDataAPI();
		
	}
	
	/**
	 * An interface for the settings view to handle the stuff
	 */
	interface SettingsOwner {
		
		/**
		 * Turns the loading state of the settings view on or off.
		 */
		void enabledLoading(boolean enabled);
		
		/**
		 * Reports whether the settings view is currently in its loading state.
		 */
		boolean isLoadingEnabled();
		
		/**
		 * Turns the loading state off.
		 */
		void disableLoading();
		
		/**
		 * Asks the owner to close the settings view.
		 */
		void closeSettings();
		
	}
	
	
	/**
	 * Returns the same listener it was given. The manager may hold listeners only weakly, so the
	 * caller must keep its own reference or the listener can stop receiving calls.
	 */
	ISourceManager.OnLoginStatusChangedListener registerOnLoginStatusChangedListener(ISourceManager.OnLoginStatusChangedListener listener);
	
	/**
	 * Returns true only if this listener was still registered and has now been removed.
	 */
	boolean unregisterListener(ISourceManager.OnLoginStatusChangedListener listener);
	
	/**
	 * Will be called when the login status of a source changes
	 * @param sourceId the sourceId 
	 * @param loggedIn whether the source is logged in or not
	 */
	@InMain
	void notifyOnLoginStatusChanged(String sourceId, boolean loggedIn);
	
	/**
	 * Will be called the errHandler could find an equivalent DTO
	 */
	
	OnAlternativeDTOFoundListener registerOnAlternativeDTOFoundListener(OnAlternativeDTOFoundListener listener);
	
	/**
	 * Returns true only if this listener was still registered and has now been removed.
	 */
	boolean unregisterListener(OnAlternativeDTOFoundListener listener);
	
	/**
	 * Notifies the registered listeners that alternative DTOs have been found
	 * @param id the Id which was missing
	 * @param alternatives the alternative DTOs
	 */
	@InMain
	void notifyOnAlternativeDTOFound(Id id, List<DTO> alternatives);
	
	
	/**
	 * Will be called the errHandler could fix the error (done means here, that the user has done what was necessary)
	 */
	
	OnErrFixedListener registerOnDSErrFixed(OnErrFixedListener listener);
	
	/**
	 * Returns true only if this listener was still registered and has now been removed.
	 */
	boolean unregisterListener(OnErrFixedListener listener);
	
	/**
	 * Will be called on an ErrFix
	 * @param id the missing id
	 * @param dto [may be None] the DTO for which an error occurred
	 * @param err the Err describing the error that has been fixed
	 */
	@InMain
	void notifyOnErrFixed(Id id, DTO dto, Err err);
	
	
	/**
	 * Will add a source for data retrieval/insertion etc.
	 * @param source the source
	 */
	void addSource(ISource source);
	
	
	/**
	 * Remove a given source from the data retrieval list
	 * @param source the source to be removed
	 */
	void removeSource(ISource source);
	
	
	/**
	 * Remove a given source from the data retrieval list
	 * @param sourceId the sourceId of the source to be removed
	 */
	void removeSourceBySourceId(String sourceId);
	
	
	/**
	 * Returns a source related to the given DataSourceId
	 * @param id the DS id
	 * @return Optional
	 */
	Optional<ISource> guessSourceByDataSourceId(String id);
	
	/**
	 * Returns a source related to the given sourceId
	 * @param sourceId the source id
	 * @return Optional
	 */
	Optional<ISource> getSourceBySourceId(String sourceId);
	
	/**
	 * The list of all sources
	 * @return a list of sources without any filtering
	 */
	List<ISource> getSources();
	
	/**
	 * The DataSourcePool
	 * @return the DS-Pool
	 */
	DataSourcePool getDataSourcePool();
	
	
	/**
	 * Returns an instance of the ErrHandler
	 * @param contextProvider contextProvider
	 * @param id id
	 * @param err cause
	 * @return Task
	 */
	Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err);
	
	
	/**
	 * Returns an instance of the ErrHandler with pre defined ErrHandlerSettings
	 * @param contextProvider contextProvider
	 * @param id id
	 * @param err cause
	 * @param settings the defined settings
	 * @return Task
	 */
	Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err, ErrHandlerSettings settings);
	
	
	/**
	 * Returns a List with the ids of all the accessible DSs
	 * @return List with ids of accessible DS 
	 */
	List<String> getDataSourceIds();
	
}
