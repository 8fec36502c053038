/*
 * Builds a small repository in a folder and returns its newest commit for other tests to inspect.
 * Each commit is made through its own Stage: blobs are written through a callback that returns
 * None.NIL, then the stage commits a tree and is discarded on success. The first commit has no
 * parents and gets the tag v1. The second names the first as its parent and becomes master.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.tree.MergeTree;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import std.None;

/**
 * Creates a small repository: two commits on "master" and a tag on the first one.
 * Usage: WizExample &lt;folder&gt; (e.g. a ".wiz" folder for the wiz command line).
 */
public class WizExample {

    public static void main(String[] args) throws IOException {
        // Without an argument, the repository goes to .wiz in the working directory.
        NodeCommit head = create(new File(args.length > 0 ? args[0] : ".wiz"));
        System.out.println("master -> " + head.getHash());
    }

    /**
     * Returns the second commit.
     */
    public static NodeCommit create(File folder) throws IOException {
        Wiz wiz = Wiz.createOrOpen(folder);
        try {
            // first commit: one file
            Stage stage = wiz.getStages().create();
            stage.putBlob(NamePath.wrap(Name.create("docs"), Name.create("readme.txt")), out -> {
                out.write("hello wiz".getBytes(StandardCharsets.UTF_8));
                return None.NIL;
            });
            NodeCommit first = stage.commit(1000L, Collections.emptyList(), "first", stage.getTree(), Stage.OnCommitOption.DiscardOnSuccess);
            wiz.setTag("v1", first.getHash(), "the first version");

            // second commit: the staged change merged onto the tree of the first commit
            stage = wiz.getStages().create();
            stage.putBlob(NamePath.wrap(Name.create("notes.txt")), out -> {
                out.write("second file".getBytes(StandardCharsets.UTF_8));
                return None.NIL;
            });
            // Committing stage.getTree() here would give a tree holding only notes.txt. Loading
            // the first commit's tree and merging the staged root into it keeps docs/readme.txt as
            // well.
            MergeTree tree = MergeTree.load(wiz.getReader(), first.getCommit());
            tree.getRoot().mergeTree(stage.getTree().getRoot());
            NodeCommit second = stage.commit(2000L, Collections.singletonList(first.getHash()), "second", tree, Stage.OnCommitOption.DiscardOnSuccess);
            wiz.setHead("master", second.getHash());
            return second;
        } finally {
            wiz.close();
        }
    }
}
