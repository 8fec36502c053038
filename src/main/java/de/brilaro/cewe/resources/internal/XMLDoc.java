/*
 * Wraps an XML document read through a data-source transaction together with the path it came
 * from, so that save writes the same document back to that path. parse(tx) probes two fixed file
 * names and delegates to parse(tx, path). Callers edit the document through getDocument or match
 * and then call save.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * An XML document read from a transaction. Saving writes it back to the path it was read from.
 */
public class XMLDoc {
    private final XMLDocument mDoc;
    private final Path mPath;

    private XMLDoc(XMLDocument doc, Path path) {
        mDoc = doc;
        mPath = path;
    }

    /**
     * Parses the given file. If not found or broken, null is returned
     */
    public static XMLDoc parse(DataSourceTransaction tx, Path path) {
        final Result<XMLDocument, DSErr> result = DS.read(tx, path, in -> {
            try {
                return Result.ok(XML.load(in));
            } catch (Exception e) {
                // A parse failure is rethrown wrapped in an IOException.
                throw new IOException(e);
            }

        });

        // Logs the failure, if there is one, before the result is checked.
        result.logErr();
        if (result.isOk()) {
            return new XMLDoc(result.get(), path);
        } else {
            return null;
        }
    }

    public static XMLDoc parse(DataSourceTransaction tx) {
        Path[] probe = new Path[]{Path.create("project.ppm"), Path.create("prints.xml")};
        // project.ppm is checked before prints.xml, so when both exist the first is used; a failed
        // existence check is treated as missing and the next name is tried.
        for (Path path : probe) {
            Result<Boolean, DSErr> existRes = DS.exists(tx, path);
            if (existRes.isOk() && existRes.get()) {
                return parse(tx, path);
            }
        }

        // neither file exists
        return null;
    }


    public Result<None, DSErr> save(DataSourceTransaction tx) {
        return DS.write(tx, mPath, out -> {
            XML.write(mDoc, out);
            return Result.none();
        });
    }

    public XMLDocument getDocument() {
        return mDoc;
    }

    public List<XMLElement> match(String selectorExpression) {
        return mDoc.match(selectorExpression);
    }
}
