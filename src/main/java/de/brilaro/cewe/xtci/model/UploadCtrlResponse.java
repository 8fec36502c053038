/*
 * An uploadctrl_response message: the head and server timestamp inherited from XTCIResponse, then
 * a content element at order 2 that lists the uploads.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "uploadctrl_response")
public class UploadCtrlResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected UploadCtrlResponseContent content;


    public UploadCtrlResponseContent getContent() {
        return content;
    }

    public void setContent(UploadCtrlResponseContent content) {
        this.content = content;
    }

}
