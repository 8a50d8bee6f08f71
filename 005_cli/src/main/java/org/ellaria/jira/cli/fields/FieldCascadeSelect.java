/*
 * Two-level option field: the inherited value is the parent id, and a nested FieldAsId named
 * "child" holds the child id. Both levels use the same OptionConverter.
 */
package org.ellaria.jira.cli.fields;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;

public class FieldCascadeSelect extends FieldAsId {

    protected FieldAsId child;

    public FieldCascadeSelect(String externalName, String valueId, String childValueId,
            OptionConverter converter) {
        super(externalName, valueId);
        this.converter = converter;
        // No child is created when the parent id is null, so a child id without a parent is
        // dropped.
        this.child = valueId == null ? null : new FieldAsId("child", childValueId, converter);

    }

    @Override
    public String getString(boolean withId, boolean needQuoted) {
        // Both levels render unquoted whatever needQuoted says. Parent "Europe" and child "France"
        // give "Europe - France", and a blank child string adds nothing.
        String result = super.getString(withId, false);
        if (this.child != null) {
            String childString = child.getString(withId, false);
            if (StringUtils.isNotBlank(childString)) {
                result += " - " + childString;
            }
        }
        return result;
    }

    /** The parent option alone. */
    public String getStringForParent(boolean withId, boolean needQuoted) {
        return super.getString(withId, false);
    }

    /** The child option alone; "" when there is none. */
    public String getStringForChild(boolean withId, boolean needQuoted) {
        return this.child == null ? "" : child.getString(withId, false);
    }

    @Override
    public JSONObject getJsonValue() {
        JSONObject json = super.getJsonValue();
        // The child object nests inside the parent's, as {"id":"10","child":{"id":"11"}}. It is
        // left out when the parent or child id is null.
        if (json != null && this.child != null) {
            JSONObject childJson = this.child.getJsonValue();
            if (childJson != null) {
                json.put("child", childJson);
            }
        }
        return json;
    }

}
