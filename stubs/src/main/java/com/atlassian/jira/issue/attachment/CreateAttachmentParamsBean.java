package com.atlassian.jira.issue.attachment;

import java.io.File;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class CreateAttachmentParamsBean {
    protected final Builder builder;

    protected CreateAttachmentParamsBean(Builder builder) {
        this.builder = builder;
    }

    public File getFile() {
        return builder.file;
    }

    public String getFilename() {
        return builder.filename;
    }

    public String getContentType() {
        return builder.contentType;
    }

    public ApplicationUser getAuthor() {
        return builder.author;
    }

    public Issue getIssue() {
        return builder.issue;
    }

    public boolean getCopySourceFile() {
        return builder.copySourceFile;
    }

    /** Collects the settings of a new attachment. */
    public static class Builder {
        protected File file;
        protected String filename;
        protected String contentType;
        protected ApplicationUser author;
        protected Issue issue;
        protected boolean copySourceFile = false;

        public Builder(File file, String filename, String contentType, ApplicationUser author, Issue issue) {
            this.file = file;
            this.filename = filename;
            this.contentType = contentType;
            this.author = author;
            this.issue = issue;
        }

        public Builder attachmentProperties(Map<String, Object> properties) {
            return this;
        }

        public Builder copySourceFile(Boolean copy) {
            copySourceFile = Boolean.TRUE.equals(copy);
            return this;
        }

        public CreateAttachmentParamsBean build() {
            return new CreateAttachmentParamsBean(this);
        }
    }
}
