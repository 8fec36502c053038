/*
 * Runs a fixed sequence of verifiers over one directory and tallies their warnings and errors.
 * Each verifier reports through a wrapping PrintOut that increments the shared counters, forwards
 * to the optional caller-supplied PrintOut and logs through SLF4J under the verifier's class.
 * check resets the counters on each call, so getErrors and getWarnings reflect only the latest
 * run.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public final class WizCheck {
	public enum VerifierResult {
		OK, WARNINGS, ERRORS
	}

	private final File baseDir;
	private final Options options;
	private final List<Verifier> verifiers;

	@Nullable
	private Verifier.PrintOut printOut;

	private int warnings;
	private int errors;

	public WizCheck(Options options, File directory) {
		baseDir = directory;
		this.options = options;
		verifiers = new ArrayList<>();
		// Verifiers run in this order: pack names, pack log, pack integrity, then cryptography.
		// Each one runs even if an earlier one reported errors or threw.
		verifiers.add(new VerifyPackNames());
		verifiers.add(new VerifyPackLog());
		verifiers.add(new VerifyPackIntegrity());
		verifiers.add(new VerifyCryptography());
	}

	/**
	 * May be null, in which case output goes only to the SLF4J loggers.
	 */
	public void setPrintOut(@Nullable Verifier.PrintOut printOut) {
		this.printOut = printOut;
	}

	public VerifierResult check() {
		  warnings = 0;
		  errors = 0;
		  for (Verifier verifier : verifiers) {
		    try {
		      if (printOut != null) {
		        printOut.verbose("executing {} ({})",verifier.getClass().getSimpleName(),verifier.getDescription());
		      }
		      LoggerFactory.getLogger(getClass()).info("executing {} ({})",verifier.getClass().getSimpleName(),verifier.getDescription());

		      // These locals snapshot the running totals, so the per-verifier counts can be taken
		      // as differences afterwards; for example, with 2 errors before and 3 reported, 5 - 2
		      // gives 3.
		      int warnings = this.warnings;
		      int errors = this.errors;
		      verifier.verify(options, baseDir, new Verifier.PrintOut() {
		        @Override
		        public void verbose(Object msg, Object... args) {
		          if (printOut != null) {
		            printOut.verbose(msg, args);
		          }

		          LoggerFactory.getLogger(verifier.getClass()).info(msg.toString(), args);
		        }

		        @Override
		        public void warn(Object msg, Object... args) {
		          WizCheck.this.warnings++;
		          if (printOut != null) {
		            printOut.warn(msg, args);
		          }
		          LoggerFactory.getLogger(verifier.getClass()).warn(msg.toString(), args);
		        }

		        @Override
		        public void err(Object msg, Object... args) {
		          WizCheck.this.errors++;
		          if (printOut != null) {
		            printOut.err(msg, args);
		          }
		          LoggerFactory.getLogger(verifier.getClass()).error(msg.toString(), args);
		        }
		      });
		      // A verifier that added any error gets its completion line through err; otherwise
		      // the line goes through verbose.
		      if(this.errors - errors > 0){
		        if (printOut != null) {
		          printOut.err("completed {} ({} errors, {} warnings)",verifier.getClass().getSimpleName(),this.errors - errors, this.warnings - warnings);
		        }
		      }else {
		        if (printOut != null) {
		          printOut.verbose("completed {} ({} errors, {} warnings)",verifier.getClass().getSimpleName(),this.errors - errors, this.warnings - warnings);
		        }
		      }

		      LoggerFactory.getLogger(getClass()).info("completed {} ({} errors, {} warnings)",verifier.getClass().getSimpleName(),this.errors - errors, this.warnings - warnings);
		    } catch (Exception e) {
		      // This increments the field, since the try-block snapshots are out of scope here.
		      // The exception counts as one error, on top of any err calls made before it was
		      // thrown.
		      errors++;

		      Verifier.PrintOut out = printOut;
		      if (out != null) {
		        out.err("verifier {} failed miserably. Reason: {}", verifier.getClass(), e);
		      }
		      LoggerFactory.getLogger(verifier.getClass()).error("failed to verify: ", e);
		    }

		  }

		  if (printOut != null) {
		    printOut.verbose("fsck completed ({} errors, {} warnings) => {}",errors,warnings,(errors == 0 && warnings == 0) ? "Ok" : "There are warnings or errors, check details" );
		  }
		  LoggerFactory.getLogger(getClass()).info("fsck completed ({} errors, {} warnings) => {}",errors,warnings,(errors == 0 && warnings == 0) ? "Ok" : "There are warnings or errors, check details" );

		  // Errors take precedence over warnings in the result.
		  if(getErrors()>0){
		    return VerifierResult.ERRORS;
		  }else if(getWarnings() > 0){
		    return  VerifierResult.WARNINGS;
		  }

		  return VerifierResult.OK;
	}

	public int getErrors() {
		return errors;
	}

	public int getWarnings() {
		return warnings;
	}
}
