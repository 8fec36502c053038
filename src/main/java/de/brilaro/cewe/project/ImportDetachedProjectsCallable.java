/*
 * Wraps one detached-project import as a Callable: call passes the workspace, project, list,
 * counter, progress and results given to the constructor unchanged to importDetachedProject and
 * returns its result.
 */
package de.brilaro.cewe.project;

import java.util.List;
import java.util.concurrent.Callable;

import std.RefInt;
import std.concurrent.Progress;

public final class ImportDetachedProjectsCallable implements Callable {
	private final CWWorkspace workspace;
	private final CWWorkspace.CWDetachedProject project;
	private final List list;
	private final RefInt counter;
	private final Progress progress;
	private final List results;

	public ImportDetachedProjectsCallable(CWWorkspace workspace, CWWorkspace.CWDetachedProject project, List list, RefInt counter, Progress progress, List results) {
		this.workspace = workspace;
		this.project = project;
		this.list = list;
		this.counter = counter;
		this.progress = progress;
		this.results = results;
	}

	/**
	 * Callables built with the same list, counter, progress and results objects all work on those
	 * shared instances.
	 */
	@Override
	public final Object call() throws Exception {
		return workspace.importDetachedProject(project, list, counter, progress, results);
	}
}
