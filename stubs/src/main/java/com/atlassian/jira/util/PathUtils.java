package com.atlassian.jira.util;

import java.io.File;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class PathUtils {

    public static String joinPaths(String... paths) {
        File file = null;
        for (String path : paths) {
            file = file == null ? new File(path) : new File(file, path);
        }
        return file == null ? "" : file.getPath();
    }
}
