/*
 * Presents the attachments of one ticket as a virtual file system tree. The tree is built lazily
 * from the server's file list on the first getRoot or wrap, and cached in root until invalidate
 * clears it. Each node wraps a TicketFile. Folders only allow creating children, while files can
 * be read, written and queried for size and times, with reads and writes going straight to the
 * server by the node's URI path. Children created locally exist only in memory until a file node's
 * write stream is closed and uploaded.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VFSAttachments implements VirtualFileSystem {

    private final Supportiety supportiety;
    private final String session;
    private final long ticketId;
    private final Server server;
    private String uid;
    /**
     * Cached tree root; null means the file list must be fetched again on the next access.
     */
    private VDOAttachment root;


    public VFSAttachments(Supportiety supportiety, Server server, String session, long ticketId, String uid) {
        this.supportiety = supportiety;
        this.session = session;
        this.ticketId = ticketId;
        this.server = server;
        this.uid = uid;
    }


    /**
     * Forces the next getRoot or wrap to fetch the file list again, e.g. after attachments changed
     * on the server.
     */
    public void invalidate() {
        root = null;
    }

    private void ensureTree() {
        if (root != null) {
            return;
        }

        List<TicketFile> files = supportiety.getTicketFiles(server, session, ticketId);
        // A synthetic folder named / serves as root, giving the flat list a container to hang
        // under.
        TicketFile dummy = new TicketFile();
        dummy.setFolder(true);
        dummy.setName("/");

        VDOAttachment dummyVDO = new VDOAttachment(dummy, VFSURI.create(getUID(), "/"));
        fillTree(dummyVDO, files, 0);
        root = dummyVDO;
    }

    /**
     * Turns the flat list into nested nodes. Entries are added to parent in order until a folder
     * appears, and that folder then takes all remaining entries as its descendants. E.g. the list
     * [a, F, b, G, c] gives / holding a and F, F holding b and G, and G holding c.
     */
    private void fillTree(VDOAttachment parent, List<TicketFile> file, int idx) {
        for (int i = idx; i < file.size(); i++) {
            TicketFile f = file.get(i);
            VDOAttachment child = new VDOAttachment(f, VFSURI.create(getUID(), parent.getURI().getPath(), f.getName()));
            parent.children.add(child);
            child.parent = parent;
            if (f.isFolder()) {
                //consume next
                fillTree(child, file, i + 1);
                // Stops here because the recursive call already placed every later entry under the
                // folder.
                break;
            }
        }
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        ensureTree();
        return root;
    }

    public String getUID() {
        return uid;
    }

    @Override
    public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException {
        if (vfsuri == null) {
            return null;
        }
        if (!vfsuri.getUID().equals(getUID())) {
            throw new FileSystemException("unsupported uri " + vfsuri);
        }

        ensureTree();
        return null;
    }

    public void destroy() throws Exception {

    }

    public boolean isDestroyed() {
        return false;
    }

    private class VDOAttachment implements VirtualDataObject, OperationCreate, OperationStreamRead, OperationStreamWrite, OperationMeta {
        private TicketFile file;
        private VDOAttachment parent;
        private List<VDOAttachment> children = new ArrayList<>();
        private final VFSURI uri;

        public VDOAttachment(TicketFile file, VFSURI uri) {
            this.file = file;
            this.uri = uri;
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> aClass) {
            // Folders expose only OperationCreate; files expose read, write and meta, never
            // create.
            if (file.isFolder()) {
                return (aClass == OperationCreate.class);
            } else {
                return (aClass == OperationStreamRead.class || aClass == OperationStreamWrite.class || aClass == OperationMeta.class);
            }
        }

        @Override
        public <E> E getAbstraction(Class<E> aClass) throws UnkownAbstractionException, FileSystemException {
            if (!hasAbstraction(aClass)) {
                throw new UnkownAbstractionException(this, aClass);
            }

            // The node itself implements every abstraction it reports, so returning this cast to E
            // is enough.
            return (E) this;
        }

        @Override
        public VirtualDataObject getChild(String s) throws FileSystemException {
            // Linear search by id, which is the file name. Returns null if nothing matches, and
            // throws for a non-folder via getChildren.
            for (VirtualDataObject c : getChildren()) {
                if (c.getId().equals(s)) {
                    return c;
                }
            }
            return null;
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("not a container");
            }
            // Returns the node's own list object, so changes made through it change this node's
            // children.
            return (List) children;
        }

        @Override
        public VirtualFileSystem getContext() {
            return VFSAttachments.this;
        }

        @Override
        public String getId() {
            return file.getName();
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            return parent;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return uri;
        }

        public boolean hasChild(String name) throws FileSystemException {
            return getChild(name) != null;
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return file.isFolder();
        }

        public OutputStream writeStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }

            // Buffers all written bytes in memory; nothing reaches the server until close.
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    super.close();
                    // Only the first count bytes of the backing buffer are uploaded, under this
                    // node's URI path.
                    ByteArrayInputStream bis = new ByteArrayInputStream(getBackingBuffer(),0,count);
                    TicketFile f=supportiety.attachFile(server,session,ticketId,getURI().getPath(),bis);
                    // Replaces the node's TicketFile with the one the server returned, so later
                    // getBlobSize and getLastModified read the returned metadata.
                    file=f;

                }
            };

        }

        public InputStream readStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }
            // Downloads from the server on each call; nothing is cached.
            return supportiety.downloadAttachment(server,session,ticketId,getURI().getPath());
        }

        public VirtualDataObject createChild(String s, boolean isContainer) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("only on a container");
            }

            // New folders and files are added only to this in-memory list. A new file gets its
            // path from the new URI, so a later write uploads under it.
            if (isContainer){
                TicketFile newFile=new TicketFile();
                newFile.setFolder(true);
                newFile.setName(s);
                VDOAttachment newVDO = new VDOAttachment(newFile, VFSURI.create(getUID(), getURI().getPath(), s));
                children.add(newVDO);
                return newVDO;
            }else{
                VFSURI newURI=VFSURI.create(getUID(),getURI().getPath(),s);

                TicketFile newFile=new TicketFile();
                newFile.setFolder(false);
                newFile.setName(s);
                newFile.setPath(newURI.getPath());

                VDOAttachment newVDO = new VDOAttachment(newFile,newURI);
                children.add(newVDO);
                return newVDO;
            }

        }

        @Override
        public long getBlobSize() throws FileSystemException {
            return file.getSize();
        }

        public long getCreatedAt() {
            // The creation time is reported as the last modification time.
            return getLastModified();
        }

        @Override
        public long getLastModified() {
            return file.getLastMod();
        }

        public void destroy() throws Exception {

        }

        public boolean isDestroyed() {
            return false;
        }
    }
}
