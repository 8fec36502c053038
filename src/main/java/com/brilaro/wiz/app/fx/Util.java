package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.tree.TreeEntryStatus;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.slf4j.LoggerFactory;

import std.Panic;

/**
 * Provides stateless static helpers for the JavaFX app, covering the host OS, XML persistence
 * through the java.beans encoder and decoder, error reporting and status display. The XML save and
 * load pair mirror each other: whatever write stores, read decodes back, falling back to a
 * caller-given default instead of failing. None of the helpers share state, so they can be called
 * in any order.
 */
public class Util {
    /**
     * Returns true, when running on a macOS operation system.
     */
    public static boolean isOSX() {
        // Matches on the os.name prefix, for example "Mac OS X"; a missing property gives false.
        String name = System.getProperty("os.name");
        return name != null && name.startsWith("Mac");
    }

    /**
     * Will save the given Object with xmlEncoder.
     */
    public static void write(File file,Object doc){
        // Both streams close when the block ends, which flushes the XML; a failure to open the
        // file is rethrown as Panic instead of a checked exception.
        try(FileOutputStream fos = new FileOutputStream(file); XMLEncoder xmlEncoder = new XMLEncoder(fos)){
            xmlEncoder.writeObject(doc);
        }catch(IOException e){
            throw new Panic(e);
        }
    }

    /**
     * Will load a Object with xmlDecoder.
     */
    public static <T> T read(File file, T defDoc){
        // A missing file, a null decoded object or any exception while decoding all return defDoc,
        // so callers get the default instead of an error; only the exception case is logged.
        if(!file.exists())return defDoc;
        try(FileInputStream fos = new FileInputStream(file); XMLDecoder xmlDecoder = new XMLDecoder(fos)){
            T decoded = (T) xmlDecoder.readObject();
            if(decoded == null)return defDoc;
            return decoded;
        }catch(Exception e){
            LoggerFactory.getLogger(Util.class).warn("failed to load: ", e);
            return defDoc;
        }
    }
    /**
     * Shows an error dialogue which asks the user nicely to report the error which occurred.
     */
    public static void showErrDlg(Throwable e){
        e.printStackTrace();
        LoggerFactory.getLogger(Util.class).warn("failed ", e);
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Whoops!");
        alert.setHeaderText("Whoops, something’s not right, the app stopped unexpectedly!");
        alert.setContentText("We want to fix this so it doesn’t happen again.  Please write a short description of what occurred.  It’s also useful if you provide your email so we can contact you for further diagnostics (if required), and we’ll let you know once it’s resolved. Not to worry, we will not use your email for marketing.\n" +
                "\n" +
                "Thanks so much for using our app and for working with us to make it even better!\n" +
                "Northwind Development Team");

// Create expandable Exception.
        StringWriter sw = new StringWriter();
        // Renders the full stack trace into a string for the expandable area below the message.
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("The exception stacktrace was:");

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded maximum sizes together with ALWAYS grow let the text area fill the dialog when
        // it is expanded.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

// Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);
        // Blocks until the user closes the dialog; JavaFX allows showAndWait only on the FX
        // application thread.
        alert.showAndWait();
    }


    /**
     * Maps each entry status to the marker shown next to it; a status outside the four handled
     * cases raises Panic, and a null status fails in the switch.
     */
    public static String getActionSymbol(TreeEntryStatus status){
        switch(status){
            case Modified:
                return "…";
            case Added:
                return "+";
            case Removed:
                return "-";
            case Unchanged:
                return " ";
            default:
                throw new Panic();
        }
    }
}
