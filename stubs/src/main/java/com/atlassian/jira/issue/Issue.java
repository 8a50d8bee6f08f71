/*
 * In Jira, Issue is an interface whose values come from the stored issue and which has no setters.
 * This stub is a plain class: each getter returns only what was set, or null for a field that was
 * never set.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Issue {
    protected Long id;
    protected String key;
    protected Project projectObject;
    protected IssueType issueType;
    protected String summary;
    protected Long number;
    protected Long parentId;
    protected Long workflowId;
    protected String description;
    protected String environment;
    protected Priority priority;
    protected Status status;
    protected Resolution resolution;
    protected String reporterId;
    protected String assigneeId;
    protected Collection<ProjectComponent> components = new ArrayList<ProjectComponent>();
    protected Collection<Issue> subTaskObjects = new ArrayList<Issue>();
    protected Collection<Version> affectedVersions = new ArrayList<Version>();
    protected Collection<Version> fixVersions = new ArrayList<Version>();
    protected Set<Label> labels = new LinkedHashSet<Label>();
    protected Long securityLevelId;
    protected Timestamp dueDate;
    protected Timestamp created;
    protected Timestamp updated;
    protected Timestamp resolutionDate;
    protected Long votes = 0L;
    protected Long watches = 0L;
    protected Long timeSpent;
    protected Long estimate;
    protected Long originalEstimate;
    protected Map<CustomField, Object> customFieldValues = new HashMap<CustomField, Object>();

    public Issue(Long id, String key, Project projectObject, IssueType issueType, String summary) {
        this.id = id;
        this.key = key;
        this.projectObject = projectObject;
        this.issueType = issueType;
        this.summary = summary;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return projectObject;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public String getSummary() {
        return summary;
    }

    public Long getNumber() {
        return number;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public String getDescription() {
        return description;
    }

    public String getEnvironment() {
        return environment;
    }

    public Priority getPriority() {
        return priority;
    }

    public Status getStatus() {
        return status;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public String getReporterId() {
        return reporterId;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public Collection<ProjectComponent> getComponents() {
        return components;
    }

    public Collection<Issue> getSubTaskObjects() {
        return subTaskObjects;
    }

    public Collection<Version> getAffectedVersions() {
        return affectedVersions;
    }

    public Collection<Version> getFixVersions() {
        return fixVersions;
    }

    public Set<Label> getLabels() {
        return labels;
    }

    public Long getSecurityLevelId() {
        return securityLevelId;
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    public Long getVotes() {
        return votes;
    }

    public Long getWatches() {
        return watches;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Long getEstimate() {
        return estimate;
    }

    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public Map<CustomField, Object> getCustomFieldValues() {
        return customFieldValues;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public void setReporterId(String reporterId) {
        this.reporterId = reporterId;
    }

    public void setAssigneeId(String assigneeId) {
        this.assigneeId = assigneeId;
    }

    public void setComponents(Collection<ProjectComponent> components) {
        this.components = components;
    }

    public void setSubTaskObjects(Collection<Issue> subTaskObjects) {
        this.subTaskObjects = subTaskObjects;
    }

    public void setAffectedVersions(Collection<Version> affectedVersions) {
        this.affectedVersions = affectedVersions;
    }

    public void setFixVersions(Collection<Version> fixVersions) {
        this.fixVersions = fixVersions;
    }

    public void setLabels(Set<Label> labels) {
        this.labels = labels;
    }

    public void setSecurityLevelId(Long securityLevelId) {
        this.securityLevelId = securityLevelId;
    }

    public void setDueDate(Timestamp dueDate) {
        this.dueDate = dueDate;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    public void setResolutionDate(Timestamp resolutionDate) {
        this.resolutionDate = resolutionDate;
    }

    public void setVotes(Long votes) {
        this.votes = votes;
    }

    public void setWatches(Long watches) {
        this.watches = watches;
    }

    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setEstimate(Long estimate) {
        this.estimate = estimate;
    }

    public void setOriginalEstimate(Long originalEstimate) {
        this.originalEstimate = originalEstimate;
    }

    public void setCustomFieldValues(Map<CustomField, Object> customFieldValues) {
        this.customFieldValues = customFieldValues;
    }

    /**
     * This reads only the map filled by setCustomFieldValue or setCustomFieldValues. When the
     * issue holds no value of its own, Jira instead asks the field for its stored value.
     */
    public Object getCustomFieldValue(CustomField field) {
        return customFieldValues.get(field);
    }

    public void setCustomFieldValue(CustomField field, Object value) {
        customFieldValues.put(field, value);
    }
}
