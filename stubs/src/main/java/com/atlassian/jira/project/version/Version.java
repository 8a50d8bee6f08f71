package com.atlassian.jira.project.version;

import java.util.Date;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Version {
    protected Long id;
    protected String name;
    protected Long sequence;
    protected Date startDate;
    protected Date releaseDate;
    protected boolean released;
    protected boolean archived;

    public Version(Long id, String name, Long sequence, Date startDate, Date releaseDate, boolean released, boolean archived) {
        this.id = id;
        this.name = name;
        this.sequence = sequence;
        this.startDate = startDate;
        this.releaseDate = releaseDate;
        this.released = released;
        this.archived = archived;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSequence() {
        return sequence;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isArchived() {
        return archived;
    }
}
