package com.atlassian.jira.config.util;

import java.io.File;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class AttachmentPathManager {
    protected String attachmentPath = new File(System.getProperty("java.io.tmpdir"), "jira-attachments").getPath();

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }
}
