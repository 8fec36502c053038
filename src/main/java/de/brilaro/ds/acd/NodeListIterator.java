/*
 * Adapts one node fetched from a callable into the data source's forward-and-back iterator of
 * DTOs. The constructor calls revalidate, which re-runs the callable and resets the shared state:
 * the fetched node, the child list when the node is a folder, and a cursor that starts at -1. When
 * there is no child list, the iterator yields just that node; otherwise it walks the children by
 * index, and move clamps the cursor to the list bounds. getCurrent converts the selected node with
 * nodeAsDTO, which maps its path, name, ids and kind-specific metadata into DTO fields.
 */
package de.brilaro.ds.acd;

import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.ds.DTTypedExif;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.File;
import de.brilaro.acd.Folder;
import de.brilaro.acd.MetaData;
import de.brilaro.acd.Node;
import de.brilaro.acd.NodeList;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

public class NodeListIterator implements Iterator<DTO> {

    private Node node        = null;
    private NodeList nodeList = null;
    /**
     * A value of -1 means "before the first entry", so a fresh or revalidated iterator must be
     * moved forward before getCurrent has an entry to read.
     */
    private long position = -1L;
    /**
     * Called again on every revalidate, so the iterator reflects the node as it is at that moment.
     */
    private Callable<Result<Node, ACDErr>> nodeCallable;

    public NodeListIterator(Callable<Result<Node, ACDErr>> nodeCallable) throws NodeListIteratorException {

        this.nodeCallable = nodeCallable;

        // Loading happens in the constructor, and a failure surfaces as a checked exception that
        // carries the DSErr.
        Result<Iterator<DTO>, DSErr> iteratorResult = revalidate();
        if (iteratorResult.hasErr()) {
            throw new NodeListIteratorException(iteratorResult.getErr());
        }

    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (isSingleNode()) {
            return Result.ok(1L);
        } else {
            // For a folder this is its child count, which can be zero.
            return Result.ok((long) nodeList.getSize());
        }
    }


    @Override
    public Result<DTO, DSErr> getCurrent() {
        Node nodeToReturn;
        if (isSingleNode()) {
            nodeToReturn = node;
        } else {
            // The long cursor is narrowed to an int index into the child list.
            Result<Node, ACDErr> nodeResult = nodeList.get((int) position);

            if (nodeResult.isOk()) {
                nodeToReturn = nodeResult.get();
            } else {
                return DataSourceACD.mapErr(Result.err(nodeResult));
            }
        }

        // A null node yields NoData instead of reaching nodeAsDTO.
        if (nodeToReturn == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }

        return nodeAsDTO(nodeToReturn);
    }


    @Override
    public Result<Long, DSErr> move(long steps) {
        long moved = -1;

        if (isSingleNode()) {
            if (steps > 0) {
                // In single-node mode the only positions are -1 and 0, so any forward step from -1
                // lands on 0 and reports 1.
                if (position == -1) {
                    position = 0;
                    moved = 1;
                } else {
                    moved = 0;
                }
            } else if (steps < 0) {
                // Stepping back from 0 returns the cursor to -1 and reports the initial value of
                // moved, which is -1, meaning one step back.
                if (position == 0) {
                    position = -1;
                } else {
                    moved = 0;
                }
            } else {
                moved = 0;
            }

        } else {
            if (steps > 0) {
                long oldPosition = position;
                // The cursor is clamped to the last index. For example, with 5 children, position
                // -1 and steps 10, it becomes 4 and moved is 5. With no children, it stays at -1
                // and moved is 0.
                if (position + steps >= nodeList.getSize()) {
                    position = nodeList.getSize() - 1;
                } else {
                    position = position + steps;
                };
                moved = position - oldPosition;
            } else {
                moved = 0;
            }

            if (steps < 0) {
                long oldPosition = position;
                // A backward step is clamped to 0, not -1. For example, from 3 with steps -5, the
                // cursor goes to 0 and moved is -3.
                if (position + steps <= 0) {
                    position = 0;
                } else {
                    position = position + steps;
                }
                moved = position - oldPosition;
            }
        }

        return Result.ok(moved);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {


        //reset current values
        node = null;
        // State is cleared before the callable runs, so a failed call leaves no list from an
        // earlier load.
        nodeList = null;
        position = -1L;

        Result<Node, ACDErr> result = nodeCallable.call();


        if (result.isOk()) {
            node = result.get();
        } else {
            return Result.err(DataSourceACD.mapErr(result));
        }

        Node node = result.get();

        // Only folders get a child list; any other kind leaves nodeList null and stays in
        // single-node mode.
        switch (node.getKind()) {
            case FOLDER:
                Folder folder = (Folder) node;
                Result<NodeList, ACDErr> nodeListResult = folder.getChildren();
                if (nodeListResult.isOk()) {
                    nodeList = nodeListResult.get();
                } else {
                    return Result.err(DataSourceACD.mapErr(nodeListResult));
                }
                break;
            default:
                break;
        }

        return Result.ok(this);
    }

    private boolean isSingleNode() {
        return nodeList == null;
    }

    /**
     * Builds an "acd" DTO from a node; folders and files also get an entry type, and files may get
     * size and exif.
     */
    public static Result<DTO, DSErr> nodeAsDTO(Node node) {
        DTOBuilder builder = DTO.define("acd");

        builder.put(DTPath.class, new DTPath(node.getPath()));
        builder.put(DTDisplayName.class, new DTDisplayName(node.getName()));
        // The numeric version is stored as text.
        builder.put(DTRevision.class, new DTRevision(String.valueOf(node.getVersion())));
        builder.put(DTLastMod.class, new DTLastMod(node.getLastModifiedAt()));


        //parentId
        //parentPath
        //Id
        //path

        Id parentId;

        // A null parent id marks the root: it gets an id with no value and an empty parent id,
        // while an empty string gives an empty parent id but keeps the node's own id.
        if (node.getParentId() != null) {
            if (node.getParentId().isEmpty()) {
                parentId = Id.createEmpty("acd");
            } else {
                parentId = Id.create("acd", node.getParentId());
            }

            builder.put(DTId.class, new DTId(Id.create("acd", node.getId())));
            builder.put(DTParentPath.class, new DTParentPath(node.getPath().getParent().get()));
        } else {
            parentId = Id.createEmpty("acd");

            //set the root node as id
            builder.put(DTId.class, new DTId(Id.create("acd")));
        }

        // Set on every path, even if only as an empty id.
        builder.put(DTParentId.class, new DTParentId(parentId));





        //depending on node kind, othe values must be set


        switch (node.getKind()) {
            case FOLDER:
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
                break;
            case FILE:
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));

                File file = (File) node;

                Result<MetaData, ACDErr> metaDataResult = file.getMetaData();

                // If the metadata lookup fails, the DTO is still built, just without size, exif or
                // taken-at.
                if (metaDataResult.isOk()) {
                    MetaData metaData = metaDataResult.get();

                    builder.put(DTBlobSize.class, new DTBlobSize(metaData.getSize()));


                    if (metaData.getExif().isPresent()) {
                        MetaTags.IExifRead exifRead = metaData.getExif().get();
                        // The exif original date-time is also copied into the taken-at field.
                        builder.put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(exifRead)));


                        //map to taken at
                        builder.put(DTTakenAt.class, new DTTakenAt(exifRead.getDateTimeOriginal()));
                    }
                }


                break;
            default:
                break;

        }

        //todo fill more values

        return Result.ok(builder.create());
    }

}
