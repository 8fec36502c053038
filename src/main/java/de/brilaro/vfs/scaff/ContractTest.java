/*
 * Drives a VirtualFileSystem the way a client would and fails with an assertion or
 * RuntimeException when the service breaks the expected contract. testFull checks that the root
 * has no parent, then walks the whole tree, comparing each child with its re-wrapped URI,
 * downloading files and checking thumbnail sizes, and finally times two listing passes. The two
 * ignore flags relax the parent and download checks and must be set before testFull. The thumbnail
 * performance methods only print timings.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.core.lang.Assert;
import de.brilaro.core.lang.RefLong;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionThumbnail;
import de.brilaro.vfs.CancelledByUserException;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.UtilVFS;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

/**
 * This is a testing helper for programmable services. It provides a set of tests simulating some data access patterns
 * of a vfs client. An implementation should just use {@link ContractTest#testFull()}.
 * 
 */
public class ContractTest {


	private VirtualFileSystem vfs;
	private boolean ignoreDownloads;
	private boolean ignoreParentCheck;

	public ContractTest(VirtualFileSystem vfs) {
		super();
		this.vfs = vfs;
	}

	/**
	 * Builds the file system under the uid "testuid", which assertContainer later requires of
	 * every container URI it walks.
	 */
	public static ContractTest create(Class<? extends ServiceConnection> connectionClass, ServiceFrontend frontend, File storageDir)
			throws Exception {
		VFSScaff scaff = VFSScaff.create("testuid", connectionClass, frontend, storageDir);
		return new ContractTest(scaff);
	}

	public VirtualFileSystem getVFS() {
		return vfs;
	}

	public void testFull() throws Exception {
		VirtualDataObject root = vfs.getRoot();

		Assert.assertEquals("parent must be null", null, root.getParent());
		Assert.assertEquals("parent must be null", null, vfs.wrap(root.getURI()).getParent());

		assertCRUD();

		assertContainer(root, true, "");

		// Each of the two full listing passes must finish within 1000 ms; both run after the tree
		// has already been walked once by assertContainer.
		metaTestCache(vfs.getRoot());
		metaTestCache(vfs.getRoot());

	}

	public void ignoreParentCheck(boolean ignoreParentCheck) {
		this.ignoreParentCheck = ignoreParentCheck;
	}

	public void ignoreDownloads(boolean ignore) {
		ignoreDownloads = ignore;
	}

	private void assertCRUD() {
	}

	/**
	 * Recurses into every child container, adding two spaces of indent per level, and hands files
	 * to assertFile; the recursive flag is passed down unchanged.
	 */
	private void assertContainer(VirtualDataObject dir, boolean recursive, String indent) {
		Assert.assertNotNull("a vdo may not be null", dir);
		Assert.assertTrue("vdo must be a container", dir.isContainer());
		Assert.assertEquals("uid is wrong", "testuid", dir.getURI().getUID());

		for (VirtualDataObject child : dir.getChildren()) {

			System.out.println(indent
					+ child.getAbstraction(AbstractionDisplayName.class).getDisplayName()
					+ ": "
					+ child.getURI()
					+ " ("
					+ child.getId() + ")"
					+ "->"
					+ (child.isContainer() ? "dir"
							: ("file [" + child.getAbstraction(OperationMeta.class).getBlobSize()
									+ "," + new Date(child.getAbstraction(OperationMeta.class)
											.getLastModified()) + "]")));

			VFSURI uri = child.getURI();
			VirtualDataObject wrapped;
			// A cancelled wrap skips only this child: it is logged, the loop goes on with the next
			// one, and the child's subtree is not visited.
			try {
				wrapped = dir.getContext().wrap(uri);
			} catch (CancelledByUserException e) {
				LoggerFactory.getLogger(getClass()).warn("user canceled",e);
				continue;
			}

			Assert.assertEquals("ids must be equal", wrapped.getId(), child.getId());
			Assert.assertEquals("uris must be equal", wrapped.getURI(), child.getURI());

			// The re-wrapped child must report the directory being walked as its parent, by both
			// id and URI, unless ignoreParentCheck was set.
			if (!ignoreParentCheck) {
				VirtualDataObject id = wrapped.getParent();
				Assert.assertEquals("the id of the wrapped parent is wrong. Affected child " + uri, dir.getId(), id.getId());
				Assert.assertEquals("uris must be equal", dir.getURI(), id.getURI());
			}

			if (child.isContainer()) {
				assertContainer(child, recursive, indent + "  ");
			} else {
				assertFile(child);
			}
		}
	}

	private void assertFile(VirtualDataObject child) {

		String lowerFilename = child.getAbstraction(AbstractionDisplayName.class).getDisplayName().toLowerCase();

		if (!ignoreDownloads) {

			// The local copy from getFile must have exactly the length the metadata reports, e.g.
			// 2048 bytes on both sides.
			File localFile = child.getAbstraction(OperationLocalFile.class).getFile();
			Assert.assertEquals("file size differs,", child.getAbstraction(OperationMeta.class)
					.getBlobSize(), localFile.length());

			if (child.hasAbstraction(AbstractionThumbnail.class)) {
				// A thumbnail at tile size 16 must be strictly smaller than the original, and a
				// request at 10000000 must return the same File as the download, compared with
				// File.equals.
				File thumb = child.getAbstraction(AbstractionThumbnail.class).getThumbnailAsFile(16);
				if (thumb.length() >= localFile.length()) {
					throw new RuntimeException("a thumb of " + child.getId() +  " using 16x16 tile size should be smaller than the original file.");
				}
				Assert.assertEquals("original file and a way to large thumb must be equal", localFile, child.getAbstraction(AbstractionThumbnail.class).getThumbnailAsFile(10000000));
				System.out.println("thumbnails ok: " + lowerFilename);
				// This catches an empty thumbnail of a non-empty file, which the size check above
				// lets through; an empty source with an empty thumb has already failed above,
				// since 0 >= 0.
				if (localFile.length() > 0 && thumb.length() == 0) {
					throw new RuntimeException("the downloaded thumb has 0 bytes but the src file not: " + lowerFilename);
				}
			}

		}

	}

	/**
	 * Times one recursive listing pass in wall-clock milliseconds and fails above 1000 ms; the sum
	 * returned by justLoopChildren is discarded.
	 */
	private void metaTestCache(VirtualDataObject root) {
		long t0 = System.currentTimeMillis();
		justLoopChildren(root);
		long d = System.currentTimeMillis() - t0;
		System.out.println("metaTestCache duration=" + d);
		if (d > 1000) {
			throw new RuntimeException("metaTestCache needed more than a sec: " + d);
		}
	}

	/**
	 * Adds up the blob sizes of all files below root, depth first. A cancellation while listing
	 * this level is logged, and the sum gathered so far is returned, e.g. 300 after files of 100
	 * and 200.
	 */
	private long justLoopChildren(VirtualDataObject root) {
		long s = 0;
		try {
			for (VirtualDataObject o : root.getChildren()) {
				if (o.isContainer()) {
					s += justLoopChildren(o);
				} else {
					s += o.getAbstraction(OperationMeta.class).getBlobSize();
				}
			}
		} catch (CancelledByUserException e) {
			LoggerFactory.getLogger(getClass()).warn("user canceled",e);

		}

		return s;
	}

	public void testThumbPerformanceLinear() {
		System.out.println("measuring linear thumb performance...");
		VirtualDataObject root = vfs.getRoot();

		List<VirtualDataObject> vdos = UtilVFS.flatten(root);

		long t0 = System.currentTimeMillis();
		RefLong worstDuration = new RefLong();
		RefLong bestDuration = new RefLong();

		int i = 0;
		for (VirtualDataObject vdo : vdos) {
			if (vdo.hasAbstraction(AbstractionThumbnail.class)) {
				long td = System.currentTimeMillis();
				File localFile = vdo.getAbstraction(AbstractionThumbnail.class).getThumbnailAsFile(128);
				long d = System.currentTimeMillis() - td;
				worstDuration.set(Math.max(worstDuration.get(), d));
				bestDuration.set(Math.min(bestDuration.get(), d));
				i++;
				System.out.println("   ... access by " + localFile);

			}
		}

		long duration = System.currentTimeMillis() - t0;
		// With no thumbnails the average is reported as 0 instead of dividing by zero; otherwise,
		// e.g., 1200 ms over 4 thumbnails gives 300.0 ms.
		float avg = i == 0 ? 0 : (float) duration / i;
		System.out.println("linear needed in total " + duration + " ms for " + i + " entry, which is in avg " + avg + "ms per thumb. Best: " + bestDuration.get() + " worst: " + worstDuration.get());

	}

	public void testThumbPerformanceThread(int maxThreads) throws InterruptedException, ExecutionException {
		System.out.println("measuring thread thumb performance at level " + maxThreads + "...");
		VirtualDataObject root = vfs.getRoot();

		final List<VirtualDataObject> vdos = UtilVFS.flatten(root);
		// newFixedThreadPool rejects a maxThreads below 1 with IllegalArgumentException; every
		// entry becomes one task, whether or not it has a thumbnail.
		ExecutorService executorService = Executors.newFixedThreadPool(maxThreads);


		List<Future<Integer>> ls = new ArrayList<>();
		long t0 = System.currentTimeMillis();
		final RefLong worstDuration = new RefLong();
		final RefLong bestDuration = new RefLong();
		for (final VirtualDataObject vdo : vdos) {
			ls.add(executorService.submit(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					if (vdo.hasAbstraction(AbstractionThumbnail.class)) {
						long td = System.currentTimeMillis();
						File localFile = vdo.getAbstraction(AbstractionThumbnail.class).getThumbnailAsFile(128);
						long d = System.currentTimeMillis() - td;
						worstDuration.set(Math.max(worstDuration.get(), d));
						bestDuration.set(Math.min(bestDuration.get(), d));
						System.out.println("   ... access by " + localFile);
						return 1;
					}
					return 0;
				}
			}));
		}
		// shutdown refuses new submissions but lets queued tasks run, so the pool's non-daemon
		// threads end after the last task.
		executorService.shutdown();

		int i = 0;
		// get blocks in submission order and rethrows a task failure as ExecutionException; the 1s
		// and 0s add up to the number of thumbnails fetched, so the duration below covers all
		// tasks.
		for (Future<Integer> future : ls) {
			Integer integer = future.get();
			i += integer;

		}

		long duration = System.currentTimeMillis() - t0;
		float avg = i == 0 ? 0 : (float) duration / i;
		System.out.println("concurrent needed in total " + duration + " ms for " + i + " entry, which is in avg " + avg + "ms per thumb. Best: " + bestDuration.get() + " worst: " + worstDuration.get());
	}


}
