package com.atlassian.jira.issue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.web.util.AttachmentException;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class AttachmentManager {
    protected final Map<Long, Attachment> attachments = new LinkedHashMap<Long, Attachment>();
    protected long nextId = 10000;

    public Attachment getAttachment(Long id) {
        return attachments.get(id);
    }

    public List<Attachment> getAttachments(Issue issue) {
        List<Attachment> list = new ArrayList<Attachment>();
        for (Attachment attachment : attachments.values()) {
            if (attachment.getIssueId().equals(issue.getId())) {
                list.add(attachment);
            }
        }
        return list;
    }

    /**
     * Stores the file under the attachment path as attachments/PROJECT/ISSUE/ID, as Jira does.
     */
    public ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws AttachmentException {
        if (bean.getFile() == null || !bean.getFile().isFile()) {
            throw new AttachmentException("File not found: " + bean.getFile());
        }
        Attachment attachment = new Attachment(nextId++, bean.getFilename(), bean.getContentType(), bean.getAuthor(), bean.getIssue().getId());
        File target = getAttachmentFile(bean.getIssue(), attachment.getId());
        try {
            target.getParentFile().mkdirs();
            Files.copy(bean.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!bean.getCopySourceFile()) {
                Files.delete(bean.getFile().toPath());
            }
        } catch (IOException exception) {
            throw new AttachmentException(exception.toString());
        }
        attachments.put(attachment.getId(), attachment);
        return new ChangeItemBean("jira", "Attachment", null, attachment.getFilename());
    }

    /** Where the file of an attachment of the issue is kept. */
    public File getAttachmentFile(Issue issue, Long id) {
        String path = ComponentAccessor.getComponent(AttachmentPathManager.class).getAttachmentPath();
        return new File(path, issue.getProjectObject().getKey() + "/" + issue.getKey() + "/" + id);
    }
}
