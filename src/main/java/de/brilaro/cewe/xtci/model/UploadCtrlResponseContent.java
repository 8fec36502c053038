/*
 * Carries the upload entries of an upload control response as a list of Upload, read from repeated
 * upload elements. The getter hands out the list itself, which may be null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "upload_ctrl_response_content")
public class UploadCtrlResponseContent implements java.io.Serializable {

    @ElementList(entry = "upload", order = 1)
    protected List<Upload> uploads;


    public List<Upload> getUploads() {
        return uploads;
    }

    public void setUploads(List<Upload> uploads) {
        this.uploads = uploads;
    }

}
