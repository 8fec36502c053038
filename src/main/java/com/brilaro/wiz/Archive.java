package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.RefObject;

/**
 * Functions for handling and converting an archive pack file.
 * <p>
 * Converting a wiz to an archive means, that the nodes are repacked into a pack file and the
 * meta data (heads, tags and tag lists) is appended to it.
 * <p>
 * To convert an archive back to a working wiz, the pack file is placed into a new wiz and the
 * meta data is written from the latest meta data entry of the pack file.
 */
public class Archive {
  /**
   * Returns true, if the file can be opened as an archive without errors. Uses
   * {@link PackFileReader#open(Options, File)} internally to open the packfile.
   *
   * @param options options to use
   * @param file    the pack file
   * @return true on success
   */
  public static boolean isArchive(Options options, File file) {
    // Opening the pack and reading the newest live WizMeta node both have to succeed. Any
    // IOException is logged and turned into false.
    try {
      PackFileReader reader = PackFileReader.open(options, file);
      try {
        RefObject<NodeIndex.IndexEntry> wizMetaEntry = new RefObject<>();
        reader.forEach((NodeIndex.IndexEntry it) -> {
          if (!it.isDeleted() && it.getType() == NodeType.WizMeta) {
            // The entry with the largest offset wins, so the most recently appended metadata is
            // the one used.
            if (wizMetaEntry.get() == null || wizMetaEntry.get().getOffset() < it.getOffset()) {
              wizMetaEntry.set(it);
            }
          }

          return VisitResult.Continue;
        });

        if (wizMetaEntry.get() == null) {
          throw new IOException("the pack file does not contain 'NodeWizMeta' which is needed to rebuild a repository");
        }

        NodeWizMeta wizMeta = (NodeWizMeta) reader.readNode(wizMetaEntry.get().getHash());

        // The result is unused; the call just checks that the metadata can be decoded.
        wizMeta.getWizMeta();

      } finally {
        reader.close();
      }
      return true;
    } catch (IOException e) {
      LoggerFactory.getLogger(Archive.class).debug("not an awiz archive: {}. Reason: {}", file, e.toString());
    }
    return false;
  }

  /**
   * Converts the local repository dir in place into an archive. The biggest pack file gets the meta data appended
   * and is moved to "archive.awiz" inside the dir, everything else in the dir is deleted.
   *
   * @param options options to use
   * @param file    the local repository dir
   * @return the archive containing the repository data
   * @throws IOException any unexpected error
   */
  public static File asArchiveInPlace(Options options, File file) throws IOException {
    Wiz wiz = Wiz.createOrOpen(options, file);
    try {
      // repack into the (hopefully) biggest pack file. Since we append data only,
      // we don't care whether to take the latest etc
      wiz.repack(Repack.toSingleFileAppend());

      // Only regular files count. If the repack left no pack file, this panics.
      List<File> packFileCandidates = Files.listRecursive(new File(file, "packs"));
      File maxFile = null;
      for (File it : packFileCandidates) {
        if (!it.isDirectory()) {
          if (maxFile == null || maxFile.length() < it.length()) {
            maxFile = it;
          }
        }
      }

      if (maxFile == null) {
        throw new std.Panic();
      }

      PackFileWriter packFileWriter = PackFileWriter.append(wiz.getOptions(), maxFile);
      try {
        packFileWriter.writeWizMeta(NodeWizMeta.WizMeta.create(wiz));
      } finally {
        packFileWriter.close();
      }

      File mainFile = new File(file, "archive.awiz");
      // Everything except the archive is deleted afterwards, so the move must come first or the
      // pack file would be lost.
      Files.move(maxFile, mainFile, Files.MoveOption.MoveOrReplace);
      for (File f : Files.listChildren(file)) {
        if (!f.equals(mainFile)) {
          Files.delete(f);
        }
      }

      return mainFile;
    } finally {
      wiz.close();
    }
  }

  /**
   * Converts the given wiz into an archive format readable file. If the archive file already exists
   * it will be overwritten.
   */
  public static void asArchive(Wiz wiz, File outFile) throws IOException {
    // The temp file sits in the target's folder so the final move stays on the same file system.
    // The finally block deletes it, which has no effect once the move succeeded.
    File tmpFile = new File(outFile.getParentFile(), "nodes.pack." + UUID.randomUUID());
    try {
      Files.mkdirs(outFile.getParentFile());
      wiz.repack(Repack.toExternalFile(tmpFile, false));
      PackFileWriter packFileWriter = PackFileWriter.append(wiz.getOptions(), tmpFile);
      try {
        packFileWriter.writeWizMeta(NodeWizMeta.WizMeta.create(wiz));
      } finally {
        packFileWriter.close();
      }

      Files.move(tmpFile, outFile, Files.MoveOption.MoveOrReplace);

    } finally {
      Files.delete(tmpFile);
    }

  }

  /**
   * Converts the archive into a wiz in the target dir. The target dir is deleted first.
   *
   * @param options   options to use
   * @param archive   the archive file
   * @param targetDir the dir to write the wiz file to
   * @param option    whether to move or copy the archive file
   * @throws IOException any i/o error
   */
  public static void asWiz(Options options, File archive, File targetDir, ConvertOption option) throws IOException {
    // Existing content of targetDir is wiped before anything is read, even if the archive later
    // turns out to be invalid.
    Files.delete(targetDir);
    Files.mkdirs(targetDir);
    // find the latest WizMeta entry and set up global vars
    PackFileReader packFileReader = PackFileReader.open(options, archive);
    NodeWizMeta.WizMeta wizMeta;
    try {
      RefObject<NodeIndex.IndexEntry> wizMetaEntry = new RefObject<>();
      packFileReader.forEach((NodeIndex.IndexEntry it) -> {
        if (!it.isDeleted() && it.getType() == NodeType.WizMeta) {
          if (wizMetaEntry.get() == null || wizMetaEntry.get().getOffset() < it.getOffset()) {
            wizMetaEntry.set(it);
          }
        }

        return VisitResult.Continue;
      });

      if (wizMetaEntry.get() == null) {
        throw new IOException("the pack file does not contain 'NodeWizMeta' which is needed to rebuild a repository");
      }

      NodeWizMeta wizMetaNode = (NodeWizMeta) packFileReader.readNode(wizMetaEntry.get().getHash());

      wizMeta = wizMetaNode.getWizMeta();

      packFileReader.getEntriesHash();

    } finally {
      packFileReader.close();
    }
    // The reader is closed before the archive is moved or copied, so the file is not held open
    // during the move.
    File tmpFile = new File(targetDir, archive.getName());
    switch (option) {
      case MoveOrCopy:
        Files.move(archive, tmpFile, Files.MoveOption.MoveOrReplace);
        break;
      case Copy:
        Files.copyFile(archive, tmpFile);
        break;
      default:
        throw new std.Panic();
    }
    Repack.finish(options, new File(targetDir, "packs"), tmpFile, null);
    deployMetaData(options, targetDir, wizMeta);
  }

  static void deployMetaData(Options options, File targetDir, NodeWizMeta.WizMeta wizMeta) throws IOException {
    deployMetaData(options, targetDir, wizMeta, null);
  }

  /**
   * With specificHead set, only the head of that name is written; tags and tag lists are always
   * written in full.
   */
  static void deployMetaData(Options options, File targetDir, NodeWizMeta.WizMeta wizMeta, @Nullable String specificHead) throws IOException {
    // start writing:
    Wiz wiz = Wiz.createOrOpen(options, targetDir);
    try {
      //TODO: use a batch access
      for (Head e : wizMeta.getHeads()) {
        if (specificHead != null) {
          if (e.getName().equals(specificHead)) {
            wiz.setHead(e.getName(), e.getCommit());
          }
        } else {
          wiz.setHead(e.getName(), e.getCommit());
        }
      }

      for (Tag e : wizMeta.getTags()) {
        wiz.setTag(e.getName(), e.getCommit(), e.getMessage());
      }

      for (TagList e : wizMeta.getTagLists()) {
        wiz.setTagList(e.getName(), e.getTags(), e.getMessage());
      }
    } finally {
      wiz.close();
    }
  }

  /**
   * Describes how to handle the archive file when creating a wiz directory. MoveOrCopy moves the
   * archive file into the wiz directory, Copy leaves it in place and copies it.
   */
  public enum ConvertOption {
    MoveOrCopy, Copy;
  }
}
