/*
 * Checks every pack file by comparing the hash derived from its fan-out file with the entries hash
 * stored inside the pack. A mismatch or an open failure is reported as an error, and the check
 * moves on to the next file.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.pack.PackFileReader;

import java.io.File;
import java.io.IOException;

/**
 * Walks over all potential pack files and checks if each name fits to the pack's intrinsic signature. An error
 * indicates a filesystem corruption, like overwritten or truncated files.
 */
class VerifyPackNames implements Verifier {

	@Override
	public void verify(Options options, File baseDir, PrintOut printOut) throws IOException {
		Iterable<File> files = Util.getPackFiles(baseDir);
		int count = 0;
		for (File file : files) {
			count++;
			// This lookup sits outside the try, so an IOException here ends the whole verify
			// instead of being reported for this one file.
			Hash fanOutHash = Util.getHashFromFanOutFile(options, file);
			printOut.verbose("found pack: {}", file);
			try {
				PackFileReader reader = PackFileReader.open(options, file);
				try {
					Hash entriesHash = reader.getEntriesHash();
					if (!entriesHash.equals(fanOutHash)) {
						printOut.err("failed: {}: pack signature failure. Expected {} but is {}", fanOutHash, fanOutHash, entriesHash);
					}else{
						printOut.verbose("ok: {}",fanOutHash);
					}
				} finally {
					// Closed before the next file is handled, even if reading the entries hash
					// fails.
					reader.close();
				}
			} catch (IOException e) {
				printOut.err("failed to open {}. Trace: {}",file,e);
			}


		}

		// The count includes packs that failed to open or did not match.
		printOut.verbose("total {} packs",count);
	}

	@Override
	public String getDescription() {
		return "Walks over all potential pack files (/packs/*) and checks if each name fits to the pack's intrinsic signature. " +
				"An error indicates a filesystem corruption, like overwritten or truncated files.";
	}

}
