/*
 * Reads a Photoworld project's metadata from a data source and holds it: title, project type, last
 * update time, project manager version and articles. Both parse entry points create an empty
 * instance and run read inside one transaction. read loads meta/summary.xml, meta/project.xml and
 * then either data/project.ppm or data/prints.xml, always through readOpt, which turns a missing
 * resource into null and any other read or parse failure into a MigrationException.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace.MigrationException;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTArticles.CWArticle;
import de.brilaro.cewe.project.DTArticles.CWArticles;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/** Internal and low level representation of our Photoworld project layout */
class CWX1Info {
    /**
     * Matched against PROJECTMANAGER_ID from the summary; read throws when no type matches, so a
     * parsed instance always has a type.
     */
    private PhotoworldProjectType mType;
    /**
     * Value of LASTUPDATED_AT as a long, or 0 when it is missing, empty or not a number.
     */
    private long mLastUpdated;
    private String mTitle;
    private DTArticles.CWArticles mArticles;
    /**
     * Set to 0 when project.xml is absent or its version cannot be parsed.
     */
    private long mVersion; // read from meta/project.xml

    private CWX1Info() {

    }

    public CWArticles getArticles() {
        return mArticles;
    }

    public long getLastModified() {
        return mLastUpdated;
    }

    public String getTitle() {
        return mTitle;
    }

    public PhotoworldProjectType getType() {
        return mType;
    }

    public long getVersion() {
        return mVersion;
    }

    /**
     * Reads within a transaction the caller already owns, so commit and rollback stay with the
     * caller and failures propagate unchanged.
     */
    static CWX1Info parse(DataSourceTransaction tx) throws MigrationException {
        CWX1Info info = new CWX1Info();
        info.read(tx);
        return info;
    }

    /**
     * Opens its own transaction at the default isolation level; a checked MigrationException
     * cannot leave the lambda, so it travels out as a DSErr and is rethrown with that error's
     * exception as the cause.
     */
    static CWX1Info parse(final DataSource ds) throws MigrationException {
        final CWX1Info info = new CWX1Info();
        Result<None, DSErr> res = ds.execute(DataSource.IsolationLevel.Default, tx -> {
            try {
                info.read(tx);
                return Result.none();
            } catch (MigrationException e) {
                return Result.err(DSErr.auto(e));
            }
        });
        if (res.hasErr()) {
            throw new MigrationException("failed to read info", res.getErr().asException());
        }
        return info;
    }

    /** meta/summary.xml */
    public static final String TITLE = "TITLE";
    /**
     * Each constant is a value of an entry's name attribute in the summary; read looks up TITLE,
     * PROJECTMANAGER_ID and LASTUPDATED_AT.
     */
    public static final String PROJECTMANAGER_ID = "PROJECTMANAGER_ID";
    public static final String LASTUPDATED_AT = "LASTUPDATED_AT";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String PROJECT_ID = "PROJECT_ID";
    public static final String COMMIT_ID = "COMMIT_ID";
    public static final String NR_OF_ARTICLES = "NR_OF_ARTICLES";
    public static final String VERSION = "VERSION";
    public static final String ARTICLE_ID = "ARTICLE_ID";

    /**
     * Fills the fields in a fixed order: the summary first (required), then project.xml
     * (optional), then articles from project.ppm or, only if that is absent, from prints.xml.
     * Throws when the summary is missing, the project type is unknown, or no article source is
     * found.
     */
    void read(DataSourceTransaction tx) throws MigrationException {
        XMLDocument sumXml = readSummary(tx);
        if (sumXml == null) {
            throw new MigrationException("failed to load summary.xml");
        }

        Map<String, String> map = new HashMap<>();
        //<entry name="TITLE" value="Sample Cards" />

        Iterable<XMLElement> entries = sumXml.getDocumentElement().getChildElements("entry");
        for (XMLElement e : entries) {
            String name = e.getAttribute("name");

            String value = e.getAttribute("value");
            // When a name appears twice, the later entry's value wins.
            map.put(name, value);
        }

        String title = map.get(TITLE);
        // A missing title becomes the empty string, so getTitle returns a non-null value after a
        // successful read.
        if (title == null) {
            mTitle = "";
        } else {
            mTitle = title;
        }

        String pmid = map.get(PROJECTMANAGER_ID);
        // Linear search over every type by id; a null pmid matches nothing, so mType stays null
        // and the exception below is thrown.
        for (PhotoworldProjectType p : PhotoworldProjectType.values()) {
            if (p.getId().equals(pmid)) {
                mType = p;
                break;
            }
        }
        if (mType == null) {
            throw new MigrationException("unsupported project type: " + pmid);
        }

        String val = map.get(LASTUPDATED_AT);
        // Example: "1234" parses to 1234; "abc" logs a warning and yields 0, as does an absent or
        // empty value.
        if (val != null && !val.isEmpty()) {
            try {
                mLastUpdated = Long.parseLong(val);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to parse date " + val + ": ", e);
                mLastUpdated = 0;
            }
        } else {
            mLastUpdated = 0;
        }

        //parse meta/project.xml
        XMLDocument projXml = readProjectXML(tx);
        if (projXml != null) {
            try {
                // Expects a project child under the document element and reads its
                // projectManagerVersion as a long; a FormatException from that read falls back to
                // 0.
                XMLElement projectElement = projXml.getDocumentElement().getChildElement("project");
                mVersion = projectElement.getAttributeAsLong("projectManagerVersion");
            } catch (FormatException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to parse version, assuming full migration needed: ", e);
                mVersion = 0;
            }
        } else {
            mVersion = 0;
        }

        XMLDocument projectPPM = readProjectPPM(tx);
        XMLDocument prints = null;
        // project.ppm takes precedence: its root articleId alone defines the articles, and
        // prints.xml is then not read.
        if (projectPPM != null) {
            mArticles = DTArticles.CWArticles.create(projectPPM.getDocumentElement().getAttribute("articleId"));
        } else {
            prints = readPrints(tx);
            if (prints != null) {
                //<print articleId="280" quantity="1" usage="printORPapersize" />
                ArrayList<CWArticle> tmp = new ArrayList<>();
                Iterable<XMLElement> printEntries = prints.getDocumentElement().getChildElements("print");
                for (XMLElement e : printEntries) {
                    String articleId = e.getAttribute("articleId");
                    // A print entry without a quantity counts as 1.
                    int quantity = e.getAttributeAsInt("quantity", 1);
                    tmp.add(new CWArticle(articleId, quantity));
                }

                // The collected print entries are combined into a single CWArticles by merge.
                mArticles = DTArticles.CWArticles.merge(tmp);
            } else {
                prints = null;
            }
        }

        if (mArticles == null) {
            throw new MigrationException("failed to parse any article id from project");
        }

        if (projectPPM == null && prints == null) {
            throw new MigrationException("not a project.ppm or a prints.xml");
        }

    }

    /**
     * Each of these readers returns null only when its file does not exist; other failures throw.
     */
    @Nullable
    private XMLDocument readProjectXML(DataSourceTransaction tx) throws MigrationException {
        return readOpt(tx, Path.create("meta", "project.xml"));
    }

    @Nullable
    private XMLDocument readProjectPPM(DataSourceTransaction tx) throws MigrationException {
        return readOpt(tx, Path.create("data", "project.ppm"));
    }

    @Nullable
    private XMLDocument readSummary(DataSourceTransaction tx) throws MigrationException {
        return readOpt(tx, Path.create("meta", "summary.xml"));
    }

    @Nullable
    private XMLDocument readPrints(DataSourceTransaction tx) throws MigrationException {
        return readOpt(tx, Path.create("data", "prints.xml"));
    }

    /** Returns the parsed document or null if the resource does not exist. */
    @Nullable
    private XMLDocument readOpt(DataSourceTransaction tx, Path path) throws MigrationException {
        // Parser failures are rewrapped as IOException so they leave the loader the same way read
        // errors do.
        Result<XMLDocument, DSErr> res1 = DS.read(tx, path, i -> {
            try {
                return Result.ok(XML.load(i));
            } catch (SAXException | ParserConfigurationException e) {
                throw new IOException(e);
            }
        });

        if (res1.isOk()) {
            return res1.get();
        } else if (res1.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
            return null;
        }

        throw new MigrationException("failed to parse xml " + path, res1.getErr().asException());
    }
}
