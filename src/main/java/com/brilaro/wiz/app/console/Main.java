/*
 * Runs the wiz command-line tool: main passes the arguments to handleCMD, which picks a command by
 * the first argument and prints usage when there is none or it is unknown. Each repository command
 * first calls loadRepo, which searches from the working directory upward for a .wiz folder and
 * opens it into the shared wiz field, ending the process when none is found. The commands then
 * read heads, tags, tree nodes or pack files through that Wiz object and print plain text to
 * standard output.
 */
package com.brilaro.wiz.app.console;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Scandisk;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.Build;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;

import io.Base16;
import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Main {
    /**
     * The .wiz folder found by getRepo; set only by loadRepo.
     */
    private File repository;
    private Wiz wiz;

    public static void main(String[] args) throws IOException {
        new Main().handleCMD(args);
    }

    private void handleCMD(String[] args) throws IOException {
        if (args.length < 1) {
            // no argument, so print the usage
            printUsage();
            return;
        }
        // Only args[0] selects the command; further arguments are ignored, except the tree-ish
        // that ls-tree reads from args[1].
        switch (args[0]) {
            case "--help":
            case "help":
                printUsage();
                return;
            case "--version":
            case "version":
                System.out.printf("wiz version %s (%s %s on %s %s/%s)\n", Build.VERSION_NAME, System.getProperty("java.vm.name"), System.getProperty("java.version"), System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
                return;
            // status prints nothing; it only finds and opens the repository.
            case "status":
                showStatus();
                return;
            case "show-ref":
                showRefs();
                return;
            case "ls-tree":
                if(args.length > 1) {
                    lsTree(args[1]);
                } else {
                    System.out.printf("usage: wiz ls-tree <tree-ish>\n");
                }
                return;
            case "fsck":
                fsck();
                return;
            default:
                printUsage();
        }
    }

    @Nullable
    private File getRepo() {
        // Walks upward from the working directory and checks each level for a .wiz entry: from
        // /a/b it tries /a/b/.wiz, /a/.wiz, then /.wiz, and stops when getParentFile returns null
        // past the root.
        File path = new File(System.getProperty("user.dir"));
        File dotwiz = null;
        while (path != null) {
            dotwiz = new File(path, ".wiz");
            if (dotwiz.exists()) {
                break;
            }

            path = path.getParentFile();
        }

        // When the walk finds nothing, dotwiz holds the last candidate, the one at the filesystem
        // root, so this check reports the miss.
        if (!dotwiz.exists()) {
            System.out.printf("fatal: Not a wiz repository (or any of the parent directories): .wiz\n");
            return null;
        }

        // Returns the .wiz folder itself, not the working tree that contains it.
        return dotwiz;
    }

    private void loadRepo() throws IOException {
        repository = getRepo();
        if(repository == null) {
            // Exits with status 1 so no command goes on with a null wiz.
            System.exit(1);
        }

        wiz = Wiz.createOrOpen(repository);
    }

    /**
     * Handles the status command; currently only loads the repository.
     */
    private void showStatus() throws IOException {
        loadRepo();
    }

    private void showRefs() throws IOException {
        loadRepo();

        // Prints one line per ref as commit hash then ref path: heads first, then tags, then every
        // tag inside each tag list.
        for (String head : wiz.getHeads()) {
            Head h = wiz.getHead(head);
            System.out.printf("%s refs/heads/%s\n", h.getCommit(), h.getName());
        }

        for (String head : wiz.getTags()) {
            Tag h = wiz.getTag(head);
            System.out.printf("%s refs/tags/%s\n", h.getCommit(), h.getName());
        }

        for (String head : wiz.getTagLists()) {
            for (Tag t : wiz.getTagList(head).getTags()) {
                // Tags from a list are printed under refs/lists with the tag's own name, not the
                // list's name.
                System.out.printf("%s refs/lists/%s\n", t.getCommit(), t.getName());
            }
        }
    }

    private void lsTree(String ish)throws IOException {
        loadRepo();
        // The argument is decoded as hexadecimal into a Hash, so it must be a complete object id,
        // not a prefix or a ref name.
        Node node = wiz.getReader().readNode(new Hash(Base16.decode(ish)));
        // a commit is resolved to its root tree
        if(node instanceof NodeCommit) {
            node = wiz.getReader().readNode(((NodeCommit) node).getCommit().getTree());
        }

        // A null node or any node that is not a tree, including a commit whose tree id does not
        // read back as a tree, ends in the error message.
        if(node != null && node instanceof NodeTree) {
            NodeTree t = (NodeTree)node;
            // The visitor returns true for each entry, so the whole tree is listed as type, object
            // id and name.
            t.getTree().visit(tree -> {
                System.out.printf("%s %s\t%s\n", tree.getType(), tree.getObject(), tree.getName());
                return true;
            });

        } else {
            System.out.printf("fatal: not a tree object\n");
        }
    }

    private void fsck() throws IOException {
        loadRepo();
        List<File> files = Files.listRecursive(new File(wiz.getFolder(), "packs"));
        List<File> packs = new ArrayList<>();
        int dirCount = 0;
        for (File file : files) {
            // Files whose names start with a dot are not treated as packs; directories are only
            // counted.
            if (file.isFile() && !file.getName().startsWith(".")) {
                packs.add(file);
            } else if (file.isDirectory()) {
                dirCount++;
            }
        }

        System.out.printf("Checking pack directories: %d\n", dirCount);
        System.out.printf("Checking pack files: %d\n", packs.size());
        long nodes = 0;
        long bytes = 0;
        for (File file : packs) {
            // The carriage return moves back to the line start so the result line overwrites the
            // progress text.
            System.out.printf("\r");
            System.out.printf(String.format("Checking %s...", file));
            bytes += file.length();

            Scandisk.Stats stats = Scandisk.fsck(wiz.getOptions(), file);
            System.out.printf("\r");
            if (stats.isOk()) {
                // Only packs that pass add to the node total, while the byte total counts every
                // pack, passed or failed.
                nodes += stats.getNodesCount();
                System.out.printf("Ok: %s %6d Nodes\n", file, stats.getNodesCount());
            } else {

                System.out.printf("Failed: %s\n", file);
                System.out.println(stats.toString());
            }
        }

        System.out.printf("\n");

        System.out.printf("%10d Nodes\n", nodes);
        // Divides by 1024 twice: 3145728 bytes print as 3.00 MiB.
        System.out.printf("%10d Bytes (%.2f MiB)\n", bytes, (bytes / 1024f) / 1024f);

        // Heads are read straight from the refs/heads folder instead of through wiz.getHeads, and
        // each is printed with its commit.
        File refsHeads = new File(wiz.getFolder(), "refs/heads");
        List<String> heads = Head.getHeads(refsHeads);
        System.out.printf("\nChecking heads %d\n", heads.size());
        for (String head : heads) {
            Head h = Head.read(refsHeads, head);

            System.out.println(head + " -> " + h.getCommit());
        }
    }

    private void printUsage() {
        System.out.printf("usage: wiz [--version] <command> [<args>]\n");
        System.out.printf("\n");
        System.out.printf("These are common Wiz commands used in various situations:\n");
        System.out.printf("\n");
        System.out.printf("examine the history and state\n");
        System.out.printf("   %-10s %-20s\n", "status", "Show the working tree status");
        System.out.printf("   %-10s %-20s\n", "show-ref", "Displays references available in a local repository along with the associated commit IDs.");
        System.out.printf("   %-10s %-20s\n", "ls-tree", "Lists the contents of a given tree object.");
        System.out.printf("   %-10s %-20s\n", "fsck", "Verifies the connectivity and validity of the objects in the database.");
    }
}
