/*
 * Bean holding the recent commit messages, newest first, for persistence by the XMLEncoder.
 */
package com.brilaro.wiz.app.fx.task.workingdir;

import java.util.ArrayList;
import java.util.List;

/**
 * The last commit messages, newest first, as stored in commitMessageHistory.xml by the XMLEncoder.
 */
public class MessageHistory {
    private List<String> messages = new ArrayList<>();

    public MessageHistory() {
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        // Null is replaced by an empty list, so getMessages never returns null.
        this.messages = messages == null ? new ArrayList<>() : messages;
    }
}
