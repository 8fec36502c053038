/*
 * Thin wrapper that holds a DOM comment node and returns it unchanged through getDelegate.
 */
package de.brilaro.core.xml.dom;

import org.w3c.dom.Comment;

/**
 * A comment node.
 */
public class XMLComment {

    private final Comment mComment;

    public XMLComment(Comment comment) {
        mComment = comment;
    }

    public Comment getDelegate() {
        return mComment;
    }
}
