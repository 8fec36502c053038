/*
 * Persists a list of order strings together with a state to a single XML file, so a later run can
 * warn about orders left unconfirmed or unfinished. putUnconfirmed replaces the file,
 * getUnconfirmed reads it into a caller's list, popUnconfirmed reads and then deletes it, and
 * handleUnconfirmedOrders shows a non-cancelable dialog whose OK button deletes it. The file path
 * is built from a static directory, so setDataDirectory must be called before any of these. File
 * access except setDataDirectory and handleUnconfirmedOrders is synchronized on the class.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.log.Log;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class UnconfirmedOrdersToken {

    /**
     * Null until setDataDirectory runs; meanwhile new File(null, name) resolves the file name
     * relative to the working directory.
     */
    private static File sDataDirectory;
    public final static String STATE_UNCONFIRMED = "unconfirmed";
    public final static String STATE_UNFINISHED = "unfinished";

    private static String sOrderFile = "unconfirmedOrders";

    /**
     * The old file is always deleted first, so a null or empty list just clears the state. Each
     * order becomes an order element with a string attribute; a write failure is only logged and
     * leaves no file.
     */
    public static synchronized void putUnconfirmed(String state, List<String> orders) {
        removeUnconfirmed();
        if (orders != null && !orders.isEmpty()) {
            XMLDocument doc = XMLDocument.createEmpty();
            XMLElement rootE = doc.createDocumentElement("UnconfirmedOrders");
            rootE.setAttribute("state", state);

            for (String s : orders) {
                XMLElement e = rootE.createChildElement("order");
                e.setAttribute("string", s);
            }
            try {
                doc.write(getOrderFile()); // spit it out
            } catch (IOException e) {
                LoggerFactory.getLogger(UnconfirmedOrdersToken.class).warn("Failed to write unconfirmed-orders file!", e);
            }
        }

    }

    /**
     * Appends the stored orders to dstList without clearing it and returns the state, or null when
     * there is no file. A file that cannot be parsed or has no order elements is deleted; an
     * unknown state is only logged and still returned, and order elements without a string
     * attribute are skipped.
     */
    public static synchronized String getUnconfirmed(List<String> dstList) {
        File f = getOrderFile();
        if (!f.exists()) {
            return null;
        }
        XMLDocument doc = XMLDocument.parse(f);
        if (doc == null || doc.getDocumentElement() == null || doc.getDocumentElement().getChildElements("order").size() == 0) {
            LoggerFactory.getLogger(UnconfirmedOrdersToken.class).warn("Found a malformed unconfirmed-orders-file! Deleting...");
            f.delete();
            return null;
        }

        String state = doc.getDocumentElement().getAttribute("state");

        if (!(state.equals(STATE_UNCONFIRMED) || state.equals(STATE_UNFINISHED))) {
            LoggerFactory.getLogger(UnconfirmedOrdersToken.class).warn("The Unconfirmed-Orders file designates an undefined state");
        }

        List<XMLElement> childElements = doc.getDocumentElement().getChildElements("order");

        for (XMLElement e : childElements) {
            String s = e.getAttribute("string");
            if (s != null) {
                dstList.add(s);
            } else {
                LoggerFactory.getLogger(UnconfirmedOrdersToken.class).warn("The Unconfirmed-Orders file contains malformed order-element");
            }
        }

        return state;
    }

    public static synchronized void removeUnconfirmed() {
        File f = getOrderFile();
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Holding the class lock across both calls keeps another writer from slipping in between the
     * read and the delete.
     */
    public static synchronized String popUnconfirmed(List<String> dstList) {
        String result = getUnconfirmed(dstList);
        removeUnconfirmed();
        return result;
    }

    /**
     * Creates the directory and any missing parents; a failed mkdirs is not reported.
     */
    public static void setDataDirectory(File dir) {
        sDataDirectory = dir;
        if (!sDataDirectory.exists()) {
            sDataDirectory.mkdirs();
        }
    }

    private static File getOrderFile() {
        return new File(sDataDirectory, sOrderFile);
    }

    /**
     * Reads without deleting, so the file and thus the dialog persist until OK is tapped; a null
     * or unknown state shows no dialog.
     */
    public static void handleUnconfirmedOrders(final UIController controller) {

        //ensure unconfirmed-orders warning
        List<String> ll = new LinkedList<String>();
        String o = getUnconfirmed(ll);
        if (o == null) {
            return;
        }

        if (STATE_UNFINISHED.equals(o)) {
            Log.w(UnconfirmedOrdersToken.class, "!!! Found unfinished order");
            DialogBuilderMessage uob = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
            uob.setCancelable(false);
            uob.setTitle(R.string.unconfirmed_order_unfinished_title);
            StringBuilder sb = new StringBuilder();
            for (String s : ll) {
                sb.append(s);
                sb.append("\n");
            }
            uob.setMessage(controller.getResources().getString(R.string.unconfirmed_order_unfinished_text));

            uob.addButtonOk(new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    UnconfirmedOrdersToken.removeUnconfirmed();
                    dialog.dismiss();
                }
            });
            uob.create().show();
        } else if (STATE_UNCONFIRMED.equals(o)) {
            Log.w(UnconfirmedOrdersToken.class, "!!! Found unconfirmed orders");

            DialogBuilderMessage uob = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
            uob.setCancelable(false);
            uob.setTitle(R.string.unconfirmed_order_unconfirmed_title);
            StringBuilder sb = new StringBuilder();
            for (String s : ll) {
                sb.append("\t").append(s).append("\n");
            }
            // Orders are appended one per line, tab-indented: orders A and B give the text
            // followed by "\tA\n\tB\n".
            uob.setMessage(controller.getResources().getString(R.string.unconfirmed_order_unconfirmed_text) + sb.toString());

            uob.addButtonOk(new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    UnconfirmedOrdersToken.removeUnconfirmed();
                    dialog.dismiss();
                }
            });
            uob.create().show();
        }
    }
}
