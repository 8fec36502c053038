/*
 * Runs a fixed list of file checks and reports the first failure as a ProductionException tagged
 * with the check that raised it. check builds the list, which holds only the emoji font check, and
 * calls each Checker.validate in order; the first exception stops the loop and propagates. The
 * emoji check walks the object tree built by PDFParser and flags any object whose dictionary has a
 * /FontName containing "emoji" in any case. Files that fail to parse are logged and treated as
 * passing.
 */
package de.brilaro.cewe.ppm.checker;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.lang.RefBoolean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class CheckerFactory {

    private CheckerFactory() {
    }

    /**
     * Checks run in list order, and a failing check ends the run, so later checks are skipped for
     * that file.
     */
    public static void check(File file) throws ProductionException {
        List<Checker> list = new ArrayList<>();
        list.add(new CheckerEmojiPDF());


        for (Checker checker : list) {
            try {
                checker.validate(file);
            } catch (ProductionException e) {
                // Tagging the exception with the concrete class lets callers tell which check
                // rejected the file; the same exception instance is rethrown.
                e.setCheckerKind(checker.getClass());
                throw e;
            }
        }

    }


    public static class CheckerEmojiPDF implements Checker {

        @Override
        public void validate(File file) throws ProductionException {
            // A mutable holder is needed because the lambda below cannot assign a local variable.
            RefBoolean emojifound = new RefBoolean();
            try {
                PDFParser pdfDao = new PDFParser(file);
                try {
                    PDFParser.PDFElement pdfElement = pdfDao.parse();
                    // Returning true for every node makes forEach visit the whole tree; setting
                    // the flag does not cut the walk short.
                    pdfElement.forEach(f -> {
                        if (f.dictionary != null) {
                            Object fontname = f.dictionary.entries.get("/FontName");
                            // Locale.US keeps lower-casing independent of the default locale, so
                            // "/ColorEMOJI" becomes "/coloremoji" and matches on every system.
                            if (fontname != null && fontname.toString().toLowerCase(Locale.US).contains("emoji")) {
                                emojifound.set(true);
                            }
                        }


                        return true;
                    });

                } finally {
                    // Closing in finally releases both file handles even when parse throws.
                    pdfDao.close();
                }
            } catch (IOException e) {
                // This catch covers the header mismatch from the PDFParser constructor as well as
                // read errors and an invalid stream length; each of them ends the check without a
                // failure.
                LoggerFactory.getLogger(getClass()).warn("not a pdf ({}): {}", file, e.getMessage());
                return;//well, maybe its not a pdf at all, so we have to ignore that
            }

            if (emojifound.get()) {
                throw new ProductionException("An emoji could not be embedded properly. Please remove the emoji and also check if it has been used on other places.");
            }
        }
    }



    public interface Checker {
        void validate(File file) throws ProductionException;
    }

    /**
     * Being an IOException, it can pass through methods that only declare IOException. The
     * nullable fields are context added after construction and stay null until a setter is called.
     */
    public static class ProductionException extends IOException {
        @Nullable
        private Class<? extends Checker> checkerKind;
        @Nullable
        private Issue issue;
        @Nullable
        private String projectId;

        public ProductionException() {
            super();
        }

        public ProductionException(String message) {
            super(message);
        }

        public ProductionException(String message, Throwable cause) {
            super(message, cause);
        }

        public ProductionException(Throwable cause) {
            super(cause);
        }

        @Nullable
        public Issue getIssue() {
            return issue;
        }

        public void setIssue(@Nullable Issue issue) {
            this.issue = issue;
        }

        @Nullable
        public Class<? extends Checker> getCheckerKind() {
            return checkerKind;
        }

        public void setCheckerKind(@Nullable Class<? extends Checker> checkerKind) {
            this.checkerKind = checkerKind;
        }

        @Nullable
        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(@Nullable String projectId) {
            this.projectId = projectId;
        }
    }


}
