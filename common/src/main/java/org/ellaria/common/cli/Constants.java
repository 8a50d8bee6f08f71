package org.ellaria.common.cli;

/**
 * Constants and enums shared by the clients.
 */
public class Constants {

    /** Where find and replace logic is applied to CSV data. */
    public enum FindReplaceScope {
        NONE, FILE, HEADER_CELLS, DATA_CELLS;

        /**
         * Scope from its option text ('file', 'header-cells', 'data-cells'); blank means FILE.
         */
        public static FindReplaceScope toFindReplaceScope(String text) throws CliClient.ParameterClientException {
            if (text == null || text.trim().equals("")) {
                return FILE;
            }
            try {
                return valueOf(text.trim().toUpperCase().replace('-', '_'));
            } catch (IllegalArgumentException exception) {
                throw new CliClient.ParameterClientException("Invalid findReplaceScope: " + text
                        + ". Valid values are: file, header-cells, data-cells.");
            }
        }
    }

    /** Output types for converted data; HTML (a simple table) is the default. */
    public enum OUTPUT_TYPE {
        HTML, CSV, JSON;

        public static String getListOfValues() {
            StringBuilder builder = new StringBuilder();
            for (OUTPUT_TYPE type : values()) {
                builder.append(builder.length() == 0 ? "" : ", ").append(type.name().toLowerCase());
            }
            return builder.toString();
        }

        public static OUTPUT_TYPE toOutputType(String text) throws CliClient.ParameterClientException {
            if (text == null || text.trim().equals("")) {
                return HTML;
            }
            try {
                return valueOf(text.trim().toUpperCase());
            } catch (IllegalArgumentException exception) {
                throw new CliClient.ParameterClientException("Invalid outputType: " + text + ". Valid values are: " + getListOfValues() + ".");
            }
        }
    }
}
