package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.WrongNodeTypeException;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

/**
 * A Volume is a space to persist a set of Packs.
 */
public interface Volume extends NodeReader {

    /**
     * Shall close all connections/handles that the implementation uses.
     */
    void close() throws IOException;

    /**
     * Persist any outstanding changes to this Volume that are just not written to handles as yet.
     */
    void flush() throws IOException;

    /**
     * Returns the blob identified by the given Hash. The given consumer reads from the blob's InputStream.
     *
     * @param h        the hash which identifies the blob input stream.
     * @param consumer the consumer, which should consume from the given InputStream. The returned instance is the consumers return value
     * @return the blob stream which is reflected by the given hash or null if not found. The blob itself may be empty.
     * @throws IOException if anything goes wrong
     */
    @Nullable
    <R> BlobWriter.StreamInfo<R> getBlob(Hash h, ExceptionalFunction<R, InputStream, IOException> consumer) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException;


}
