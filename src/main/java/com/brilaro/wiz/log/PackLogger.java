/*
 * Contract for recording pack and head changes and replaying them. forEach hands every entry to
 * the visitor in order until the visitor returns false; entry subtypes carry the fields of their
 * event kind.
 */
package com.brilaro.wiz.log;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import java.io.IOException;

import std.Function;

public interface PackLogger {

    interface LogEntry {
        long getTimeMillis();
    }


    interface LogEntryPackAdd extends LogEntry {
        Hash getPackHash();

        long getSize();
    }

    interface LogEntryPackRemove extends LogEntry {
        Hash getPackHash();
    }

    interface LogEntryHead extends LogEntry {
        String getHead();

        Hash getCommitHash();
    }

    void addPack(Hash packHash, long size);

    void removePack(Hash packHash);

    void setHead(String name, Hash commitHash);

    void forEach(Options options, Function<Boolean, LogEntry> visitor) throws IOException;

    void close();
}
