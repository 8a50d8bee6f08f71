/*
 * Converts date strings both ways between their internal JSON form and a given format.
 */
package org.ellaria.jira.cli.fields;

public interface DateConverter {

    String convertToInternalDateString(String timeString, String inputFormat);

    String convertToExternalDateString(String jsonDateString, String format);

}
