/*
 * Maps one split element onto an object through the reflection serializer. Its three attributes,
 * no, filename and filesize, become an int, a String and an int field, which are read and written
 * through plain getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "split")
public class Split implements java.io.Serializable {

    @Attribute(name = "no")
    protected int no;

    @Attribute(name = "filename")
    protected String filename;

    @Attribute(name = "filesize")
    protected int filesize;


    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

}
