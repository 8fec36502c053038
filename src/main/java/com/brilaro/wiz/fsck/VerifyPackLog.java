/*
 * Cross-checks the pack directory and head references against a replay of pack.log. Pack files on
 * disk and heads under refs/heads are collected into maps, and the log is replayed into expected
 * pack sizes and expected head commits. The two sides are then compared in both directions.
 * Missing, extra or wrongly sized packs become warnings, head mismatches become errors, and the
 * totals are reported only as verbose output.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.log.PackLogger;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import std.Lang;
import std.Panic;

/**
 * Loops over the entire pack-log and compares the actual existings pack-files with those which are expected. Also
 * validates the expected heads with the actual heads. An error indicates a corruption at the filesystem level.
 */
class VerifyPackLog implements Verifier {

	@Override
	public void verify(Options options, File baseDir, PrintOut printOut) throws IOException {
		File packsDir = new File(baseDir, "packs");
		File packLog = new File(baseDir, "pack.log");

		// Either missing input ends the check early with a warning, so no comparison runs unless
		// both the pack directory and the log exist.
		if (!packsDir.isDirectory()) {
			printOut.warn("not a directory: {}", packsDir);
			return;
		}
		if (!packLog.exists()) {
			printOut.warn("pack.log is missing, expected: {}", packLog);
			return;
		}

		Map<Hash, File> packFiles = new HashMap<>();

		// Packs are keyed by the hash taken from their fan-out file. If two files give the same
		// hash, only the last one stays in the map.
		for (File file : Util.getPackFiles(baseDir)) {
			Hash entriesHash = Util.getHashFromFanOutFile(options, file);
			packFiles.put(entriesHash, file);
		}

		Map<String, Hash> headFiles = new HashMap<>();
		for (String headName : Head.getHeads(new File(baseDir, "refs/heads"))) {
			Head head = Head.read(new File(baseDir, "refs/heads"), headName);
			// An unparsable head is reported as an error and left out of the map, so it is not
			// compared against the log below.
			if (head == null) {
				printOut.err("failed to parse head {}", headName);
			} else {
				headFiles.put(headName, head.getCommit());
			}
		}

		Map<Hash, Long> packLoggerFiles = new HashMap<>();
		Map<String, Hash> packLoggerHeads = new HashMap<>();

		PackLogger packLogger = options.getPackLoggerFactory().createLogger(packLog);
		try {
			// The log is replayed in order: an add records the pack's size, a remove drops it, and
			// a later head entry overwrites an earlier one for the same name. The maps therefore
			// end up holding the final expected state. Any other entry type aborts with a Panic.
			packLogger.forEach(options, entry -> {
				printOut.verbose(entry);
				Lang.match(entry,
						Lang.unmatched_(e -> {
							throw new Panic("unexpected log-type: " + e);
						}),
						Lang.is_(PackLogger.LogEntryPackAdd.class, e -> {
							packLoggerFiles.put(e.getPackHash(), e.getSize());
						}),
						Lang.is_(PackLogger.LogEntryPackRemove.class, e -> {
							packLoggerFiles.remove(e.getPackHash());
						}),
						Lang.is_(PackLogger.LogEntryHead.class, e -> {
							packLoggerHeads.put(e.getHead(), e.getCommitHash());
						}));
				return true;
			});
		}finally {
			// The logger is closed even when the replay throws.
			packLogger.close();
		}

		long packTotalSize = 0;
		for (Map.Entry<Hash, File> h : packFiles.entrySet()) {
			if (!packLoggerFiles.containsKey(h.getKey())) {
				printOut.warn("extra pack which is missing in pack-log: {}", h.getKey());
			}
			// The total counts every pack on disk, including extra ones that are absent from the
			// log.
			packTotalSize += h.getValue().length();
		}


		for (Map.Entry<Hash, Long> h : packLoggerFiles.entrySet()) {
			if (!packFiles.containsKey(h.getKey())) {
				printOut.warn("missing pack which is expected from pack-log: {} ({} bytes)", h.getKey(), h.getValue());
			}else{
				File file = packFiles.get(h.getKey());
				// A pack present on both sides still gets a warning when its length differs from
				// the logged size.
				if(file.length() != h.getValue()){
					printOut.warn("pack {} has wrong file size. Expected {} bytes but got {} bytes",h.getKey(),h.getValue(),file.length());
				}
			}
		}

		for (Map.Entry<String, Hash> entry : headFiles.entrySet()) {
			// A head absent from the log yields null from get, which never equals the commit, so
			// it is reported as an error with null as the expected value.
			if(!entry.getValue().equals(packLoggerHeads.get(entry.getKey()))){
				printOut.err("{} should be {} but is {}",entry.getKey(),packLoggerHeads.get(entry.getKey()),entry.getValue());
			}
		}

		for (Map.Entry<String, Hash> entry : packLoggerHeads.entrySet()) {
			if(!headFiles.containsKey(entry.getKey())){
				printOut.err("{} is missing, should be {}",entry.getKey(),entry.getValue());
			}
		}


		printOut.verbose("having {} pack files, expected {} pack files", packFiles.size(), packLoggerFiles.size());
		printOut.verbose("having {} heads, expected {} heads", headFiles.size(), packLoggerHeads.size());
		// Bytes are converted by dividing twice by 1024; for example, 3145728 bytes print as 3.00
		// MiB.
		printOut.verbose("having {} bytes ({} MiB) in pack files", packTotalSize,
				new DecimalFormat("0.00").format(packTotalSize / 1024f / 1024f));

	}

	@Override
	public String getDescription() {
		return "Loops over the entire pack-log (/pack.log) and compares the actual existings pack-files (/packs/*) with those which are expected. " +
				"Also validates the expected heads with the actual heads. " +
				"An error indicates a corruption at the filesystem level, e.g. deleted pack files.";
	}

}
