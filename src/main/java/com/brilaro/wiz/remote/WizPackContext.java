package com.brilaro.wiz.remote;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.node.NodeWizMeta;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;

/**
 * Represents some general context for the pull/push.
 */
public interface WizPackContext {
    Options getOptions();

    /**
     * Returns all pack files that are available locally.
     */
    List<WizPackFile> getPacks();

    /**
     * Loads and inflates the requested pack file
     */
    <R> R getPack(String id, ExceptionalFunction<R, InputStream, ? extends IOException> inflater) throws IOException;

    /**
     * Adds the pack from the given stream. After inflation, the stream must NOT be closed.
     */
    void addPack(String packId, InputStream in) throws PullException;

    /**
     * Must be called with a normalized progress
     */
    void publishProgress(float p);

    NodeWizMeta.WizMeta getWizMeta() throws IOException;

}
