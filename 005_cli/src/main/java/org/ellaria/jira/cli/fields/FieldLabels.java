/*
 * Renders a list of label fields as text, with every comma in the inherited rendering replaced by
 * a space.
 */
package org.ellaria.jira.cli.fields;

import java.util.List;

public class FieldLabels extends FieldAsArray {

	public FieldLabels(String customFieldId, List<? extends Field> labels) {
		super(customFieldId, labels);
	}
	
	@Override
	public String getBaseString(){
		// For example, "x,y" becomes "x y".
		return super.getBaseString().replace(",", " ");
	}
	
	@Override
	public String getString(boolean withId, boolean needQuoted){
		return super.getString(withId, needQuoted).replace(",", " ");
	}

}
