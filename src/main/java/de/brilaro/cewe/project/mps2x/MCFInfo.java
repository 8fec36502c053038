/*
 * Extracts the metadata needed to list a project (title, project type, articles, last-saved time)
 * from a project data source. parse creates an instance and calls read, either in the caller's
 * transaction or in a new one it opens itself. read first tries project.xml; if that throws any
 * exception it falls back to scanning the root for .mcf files, and both paths then pass through
 * shared checks and defaults. A successful read always leaves a non-null type, article list and
 * title, and version 0; a project whose type cannot be determined is rejected with a
 * MigrationException.
 */
package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

/**
 * Tries to parse the mcf project into a basic structure (title, type, articles, last modification) so that the
 * project can already be listed to the user.
 */
class MCFInfo {
    /**
     * Values of the projectType attribute in project.xml; read maps each of them to a workspace
     * project type.
     */
    private static final int PROJECT_TYPE_PHOTOBOOK = 1;
    private static final int PROJECT_TYPE_CARD = 2;
    private static final int PROJECT_TYPE_PHOTOS_XTCI = 3;
    private static final int PROJECT_TYPE_PHOTOS_OMS = 4;
    private static final int PROJECT_TYPE_CALENDAR = 5;

    public static final String VERSION = "VERSION";
    public static final String PROJECT_ID = "PROJECT_ID";
    public static final String COMMIT_ID = "COMMIT_ID";
    public static final String TITLE = "TITLE";
    public static final String PROJECTMANAGER_ID = "PROJECTMANAGER_ID";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String LASTUPDATED_AT = "LASTUPDATED_AT";
    public static final String ARTICLE_ID = "ARTICLE_ID";
    public static final String NR_OF_ARTICLES = "NR_OF_ARTICLES";
    /**
     * Filled by read; after a successful read mArticles, mTitle and mType are all non-null.
     */
    private DTArticles.CWArticles mArticles;
    private long mLastUpdated;
    private String mTitle;
    private CWWorkspace.PhotoworldProjectType mType;
    private long mVersion;

    private MCFInfo() {

    }

    public DTArticles.CWArticles getArticles() {
        return mArticles;
    }

    public long getLastModified() {
        return mLastUpdated;
    }

    public String getTitle() {
        return mTitle;
    }

    public CWWorkspace.PhotoworldProjectType getType() {
        return mType;
    }

    public long getVersion() {
        return mVersion;
    }

    static MCFInfo parse(DataSourceTransaction in) throws CWWorkspace.MigrationException {
        MCFInfo ret = new MCFInfo();
        ret.read(in);
        return ret;
    }

    static MCFInfo parse(DataSource in) throws CWWorkspace.MigrationException {
        MCFInfo ret = new MCFInfo();
        // Opens its own transaction for the read; a MigrationException from read travels out as a
        // DSErr and is rethrown as a new MigrationException with it as cause.
        Result<None, DSErr> res = in.execute(DataSource.IsolationLevel.Default, txn -> {
            try {
                ret.read(txn);
                return Result.none();
            } catch (CWWorkspace.MigrationException e) {
                return Result.err(DSErr.auto(e));
            }
        });
        if (res.hasErr()) {
            throw new CWWorkspace.MigrationException("failed to read info", res.getErr().asException());
        }
        return ret;
    }

    /**
     * Returns the root element's lastSaved attribute as epoch milliseconds, or 0 when it is
     * missing, empty or does not match the pattern.
     */
    long parseDate(XMLDocument projectXml) {
        String d = projectXml.getDocumentElement().getAttribute("lastSaved");
        if (d == null || d.isEmpty()) {
            // no modified date is given, so no way to figure out
            return 0L;
        } else {
            // The pattern expects year, month and day separated by dots, a dash, then hours,
            // minutes and seconds separated by colons; SimpleDateFormat interprets it in the JVM's
            // default time zone.
            SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
            try {
                return f.parse(d).getTime();
            } catch (ParseException e1) {
                LoggerFactory.getLogger(getClass()).warn("corrupted date: ", e1);
                return 0L;
            }
        }

    }

    void read(DataSourceTransaction in) throws CWWorkspace.MigrationException {
        // Everything in this block, including the "no project.xml found" exception below, is
        // caught by the catch (Exception) handler, so a missing or unreadable project.xml leads to
        // the .mcf recovery path instead of failing directly.
        try {
            XMLDocument projectXml = readProjectXML(in);
            if (projectXml == null) {
                throw new CWWorkspace.MigrationException("no project.xml found");
            }
            mTitle = projectXml.getDocumentElement().getAttribute("title");
            // A root carrying a productname attribute gets an empty article list; print entries
            // are collected only when that attribute is absent.
            if (projectXml.getDocumentElement().getAttribute("productname") != null) {
                mArticles = DTArticles.CWArticles.empty();
            } else {
                List<DTArticles.CWArticle> pictures = new ArrayList<>();
                XMLElement el = projectXml.getDocumentElement().getChildElement("prints");
                if (el != null) {
                    // Each print element contributes its type as article id and its amount as
                    // count; a print whose amount is not an integer is logged and skipped while
                    // the others are kept.
                    for (XMLElement picture : el.getChildElements("print")) {
                        try {
                            String id = picture.getAttribute("type");
                            int count = picture.getAttributeAsInt("amount");
                            DTArticles.CWArticle article = new DTArticles.CWArticle(id, count);
                            pictures.add(article);
                        } catch (FormatException e) {
                            LoggerFactory.getLogger(getClass()).warn("failed parser: ", e);
                        }
                    }
                    // When there is no prints element, mArticles stays null here and is replaced
                    // by an empty list after the try block.
                    mArticles = DTArticles.CWArticles.merge(pictures);
                }

            }
            mLastUpdated = parseDate(projectXml);
            // projectType defaults to -1 when absent; -1 and any value outside 1 to 5 leave mType
            // null, which is rejected after the try block. Example: projectType="3" gives
            // PHOTODESK_XTCI.
            int projectType = readProjectXML(in).getDocumentElement()
                    .getAttributeAsInt("projectType", -1);
            switch (projectType) {
                case PROJECT_TYPE_PHOTOBOOK:
                    mType = CWWorkspace.PhotoworldProjectType.PHOTOBOOK;
                    break;
                case PROJECT_TYPE_CARD:
                    mType = CWWorkspace.PhotoworldProjectType.POSTCARD;
                    break;
                case PROJECT_TYPE_PHOTOS_XTCI:
                    mType = CWWorkspace.PhotoworldProjectType.PHOTODESK_XTCI;
                    break;
                case PROJECT_TYPE_PHOTOS_OMS:
                    mType = CWWorkspace.PhotoworldProjectType.PHOTODESK_OMS;
                    break;
                case PROJECT_TYPE_CALENDAR:
                    mType = CWWorkspace.PhotoworldProjectType.CALENDAR;

            }

        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to parse project.xml: ", e);
            LoggerFactory.getLogger(getClass()).warn("failed to parse project.xml, trying to recover from *.mcf...");
            // broken project.xml, try recovering from *.mcf
            Result<List<DTO>, DSErr> list = DS.list(in, Path.getRoot());
            if (list.hasErr()) {
                throw new CWWorkspace.MigrationException(list.getErr().asException());
            }
            XMLDocument all = XMLDocument.createEmpty();
            boolean foundMCF = false;
            for (DTO dto : list.get()) {
                Path p = dto.get(DTPath.class, null);
                if (p.getName().toLowerCase(Locale.US).endsWith(".mcf")) {
                    foundMCF = true;
                    // An .mcf that cannot be read or parsed is skipped, but it still counts as
                    // found, which is what separates the two errors below.
                    Result<XMLDocument, DSErr> mcf = DS.read(in, p, inputStream -> {
                        try {
                            return Result.ok(XML.load(inputStream));
                        } catch (SAXException | ParserConfigurationException e1) {
                            throw new IOException(e1);
                        }
                    });

                    if (mcf.isOk()) {
                        // The recovered document gets a root element named like the .mcf root and
                        // records the .mcf file name as its productFile attribute.
                        all.createDocumentElement(mcf.get().getDocumentElement().getName());
                        String productname = mcf.get().getDocumentElement().getAttribute("productname");
                        if (productname != null) {
                            productname = productname.toUpperCase(Locale.US);
                            all.getDocumentElement().setAttribute("productFile", p.getName());
                            // The type comes from the upper-cased productname prefix: "CAL" gives
                            // CALENDAR and "ALB" gives PHOTOBOOK; any other prefix leaves mType
                            // unset.
                            if (productname.startsWith("CAL")) {
                                mType = CWWorkspace.PhotoworldProjectType.CALENDAR;
                            }
                            if (productname.startsWith("ALB")) {
                                mType = CWWorkspace.PhotoworldProjectType.PHOTOBOOK;
                            }
                        }
                    }
                }
            }
            if (!foundMCF) {
                throw new CWWorkspace.MigrationException("cannot recover project, no MCF has been found");
            }
            if (all.getDocumentElement() == null) {
                throw new CWWorkspace.MigrationException("cannot recover project, no readable MCF has been found");
            }
            LoggerFactory.getLogger(getClass()).warn("TODO implement ALB->XTCI conversion for corrupted projects or mcf4.7 stuff -> mapping of article-ids to type");
            // Recovered projects always get an empty article list; title and last-saved time are
            // read from the assembled document rather than from the .mcf itself.
            mArticles = DTArticles.CWArticles.empty();
            mTitle = all.getDocumentElement().getAttribute("title");


            mLastUpdated = parseDate(all);


        }

        // Both paths meet here; a project without a detected type cannot be listed, so it is
        // rejected.
        if (mType == null) {
            throw new CWWorkspace.MigrationException("unable to detect project type");
        }

        if (mArticles == null) {
            mArticles = DTArticles.CWArticles.empty();
        }
        // The version is always 0 for projects read this way.
        mVersion = 0L;
        // A missing title becomes an empty string so callers never receive null.
        if (mTitle == null) {
            mTitle = "";
        }
    }

    @Nullable
    private XMLDocument readProjectXML(DataSourceTransaction src) throws CWWorkspace.MigrationException {
        // project.xml is looked up at the root of the transaction; null means it does not exist
        // there.
        return readOpt(src, Path.create("project.xml"));
    }

    /**
     * Read the xml file at path or return null if not exists.
     */
    @Nullable
    private XMLDocument readOpt(DataSourceTransaction src, Path path) throws CWWorkspace.MigrationException {
        // Parser errors are rethrown as IOException inside the reader so that DS.read reports them
        // as a DSErr.
        Result<XMLDocument, DSErr> read = DS.read(src, path, in -> {
            try {
                return Result.ok(XML.load(in));
            } catch (SAXException | ParserConfigurationException e) {
                throw new IOException(e);
            }
        });
        if (read.isOk()) {
            return read.get();
        }
        // Only a missing resource counts as absence; any other error, including malformed XML,
        // raises a MigrationException.
        if (read.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
            throw new CWWorkspace.MigrationException("failed to parse xml " + path, read.getErr().asException());
        }
        return null;
    }
}
