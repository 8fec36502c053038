/*
 * Builds the commit panel from a toolbar with an author label and history menu, a wrapping text
 * area, and a bar holding a Commit button. Past messages are kept in a MessageHistory that is
 * loaded from commitMessageHistory.xml in the app's home folder at construction and written back
 * each time a message is remembered. The toolbar's history menu is rebuilt from the shared
 * messageHistory after loading and after every remember, and choosing an entry copies its text
 * into the text area. The Commit button is handed out to callers, who wire and enable it.
 */
package com.brilaro.wiz.app.fx.task.workingdir;

import com.brilaro.wiz.app.fx.Util;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.node.NodeCommit;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The commit message based on history information.
 */
public class ViewCommitMessage extends VBox {

    private final WizApp app;

    private final ViewToolbar toolbar;
    private final TextArea textArea;
    private final ViewBtnBar btnBar;

    /**
     * Newest message first: index 0 is the most recent, and the last index is dropped when the
     * list grows too long.
     */
    private MessageHistory messageHistory;

    public ViewCommitMessage(WizApp app) {
        this.app = app;

        toolbar = new ViewToolbar();
        getChildren().add(toolbar);
        VBox.setMargin(toolbar, new Insets(18, 18, 0, 4));


        textArea = new TextArea();
        textArea.setWrapText(true);
        getChildren().add(textArea);
        VBox.setMargin(textArea, new Insets(18, 18, 18, 22));


        btnBar = new ViewBtnBar();
        getChildren().add(btnBar);
        VBox.setMargin(btnBar, new Insets(0, 18, 18, 22));

        // Must be assigned before toolbar.refreshHistory below, which iterates messageHistory; the
        // toolbar is built earlier but does not read the history in its constructor.
        messageHistory = readMessageHistory();

        toolbar.refreshHistory();
        setFillWidth(true);

        VBox.setVgrow(textArea, Priority.ALWAYS);
    }

    private MessageHistory readMessageHistory() {
        return Util.read(new File(app.getFolderHome(), "commitMessageHistory.xml"), new MessageHistory());
    }

    private void writeMessageHistory(MessageHistory messageHistory) {
        Util.write(new File(app.getFolderHome(), "commitMessageHistory.xml"), messageHistory);
    }

    public NodeCommit.CommitMessage getCommitMessage() {
        // Author name and email are fixed literals; only the message body comes from the text
        // area, untrimmed, unlike the remembered copy.
        return new NodeCommit.CommitMessage("Jane Doe", "Jane.Doe@mail.example", textArea.getText());
    }

    /**
     * does remember the commit message and clears the display.
     */
    public void clearAndRememberCommitMessage() {
        // Trimmed so whitespace-only text is ignored and the same message with different padding
        // counts as a duplicate.
        String message = textArea.getText().trim();

        if (message.isEmpty()) {
            return;
        }

        // remove, if we have it, to avoid duplicates
        if (messageHistory.getMessages().contains(message)) {
            messageHistory.getMessages().remove(message);
        }

        // Checked after the duplicate removal: with 21 stored messages the last one is removed
        // before the insert, giving 21 again, while 20 messages simply grow to 21.
        if (messageHistory.getMessages().size() > 20) {
            // drop the oldest message to limit the history
            messageHistory.getMessages().remove(messageHistory.getMessages().size() - 1);
        }

        messageHistory.getMessages().add(0, message);

        // Saved to disk before clearing, so the remembered text is there again when the history is
        // read at the next construction.
        writeMessageHistory(messageHistory);
        textArea.setText("");
        toolbar.refreshHistory();
    }

    public Button getButtonCommit() {
        return btnBar.btnCommit;
    }

    class ViewToolbar extends HBox {
        private final Label author;
        private final MenuButton btnHistory;

        ViewToolbar() {
            ImageView imgAuthor = new ImageView();
            imgAuthor.setImage(app.getResources().getIconAccount());
            imgAuthor.setPreserveRatio(true);
            imgAuthor.setFitWidth(18);
            imgAuthor.setSmooth(true);
            getChildren().add(imgAuthor);

            author = new Label();
            author.setText("Jane Doe <jane.doe@mail.example>");
            getChildren().add(author);

            Region region = new Region();
            getChildren().add(region);
            HBox.setHgrow(region, Priority.ALWAYS);

            btnHistory = new MenuButton();
            ImageView imgHistory = new ImageView();
            imgHistory.setImage(app.getResources().getIconHistory());
            imgHistory.setPreserveRatio(true);
            imgHistory.setFitWidth(18);
            imgHistory.setSmooth(true);
            btnHistory.setGraphic(imgHistory);

            getChildren().add(btnHistory);

            setAlignment(Pos.CENTER);
        }

        private void refreshHistory() {
            btnHistory.getItems().clear();

            for (String message : messageHistory.getMessages()) {
                MenuItem item = new MenuItem(message.trim());
                // Sets the trimmed label text rather than the stored string; for messages stored
                // by clearAndRememberCommitMessage these are the same.
                item.setOnAction(event -> textArea.setText(item.getText()));
                btnHistory.getItems().add(item);
            }
        }


    }

    private class ViewBtnBar extends HBox {
        private final Button btnCommit;

        ViewBtnBar() {
            Region region = new Region();
            getChildren().add(region);
            HBox.setHgrow(region, Priority.ALWAYS);

            btnCommit = new Button("Commit");
            // Starts disabled; enabling it is left to code that obtains it through
            // getButtonCommit.
            btnCommit.setDisable(true);

            getChildren().add(btnCommit);
        }
    }


}
