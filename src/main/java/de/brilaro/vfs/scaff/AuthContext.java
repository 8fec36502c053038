package de.brilaro.vfs.scaff;

import java.io.Serializable;

/**
 * This is the context information relayed by ServiceConnections throwing Authentication related exceptions (the
 * ServiceFrontends RequestAuthorization) with additional information on what should be achieved. It is used to tell
 * the service frontend what user may have access with respect to possibly dependent information.
 * 
 */
@Deprecated
public class AuthContext implements Serializable {

	/**
	 * Tells the frontend what the request needed the authorization for.
	 */
	public enum Action {
		READ, WRITE, PARENTS_OF, DETAILS_OF, OTHER, THUMB_OF, DELETE, INOTIFY, ROOT_LISTING
	}

	private final RSession session;
	private final REntry entry;
	private final Action action;

	private static final long serialVersionUID = -5681989248134751815L;

	/**
	 * Package-private; only code in this package builds contexts.
	 */
	AuthContext(RSession session, REntry entry, Action action) {
		super();
		this.session = session;
		this.entry = entry;
		this.action = action;
	}

	/**
	 * Used when only an id is known; the entry is a placeholder of type UNKOWN holding just that
	 * id.
	 */
	AuthContext(RSession session, String id, Action action) {
		super();
		this.session = session;
		this.entry = REntryUnkown.create(id);
		this.action = action;
	}

	public RSession getCurrentSession() {
		return session;
	}

	public REntry getEntry() {
		return entry;
	}

	public Action getAction() {
		return action;
	}

}
