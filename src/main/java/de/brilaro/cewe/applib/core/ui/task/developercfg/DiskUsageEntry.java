/*
 * Holds one path and its size found by DiskUsageRunnable's traversal, plus its owner.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

class DiskUsageEntry
{

	final DiskUsageRunnable owner;
	String path;
	long size;

	public DiskUsageEntry(DiskUsageRunnable owner, String path, long size)
	{
		this.owner = owner;
		this.path = path;
		this.size = size;
	}
}
