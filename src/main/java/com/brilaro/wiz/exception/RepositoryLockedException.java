package com.brilaro.wiz.exception;

import java.io.File;
import java.io.IOException;

/**
 * RepositoryLockedException will indicate that a repository is already
 * locked by a thread or process.
 *
 */
public class RepositoryLockedException extends IOException{

	/**
	 * The message names the directory, and the cause keeps the underlying locking failure.
	 */
	public RepositoryLockedException(File baseDir, Throwable cause) {
		super("already open by thread or process: "+baseDir,cause);
	}


}
