/*
 * Wraps a list of Field entries as one multi-valued field and renders, serialises and clones it by
 * delegating to each entry in turn.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

import java.util.ArrayList;
import java.util.List;

public class FieldAsArray extends Field {
    
    public FieldAsArray(String externalName, List<? extends Field> value) {
        super(externalName, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getString(boolean withId, boolean needQuoted) {
       // Each entry's text is prefixed with the separator and the first separator is cut
       // afterwards, so entries "A" and "B" give ",A,B" and then "A,B". An entry that renders
       // empty still leaves its separator, as in "A,". A null or empty list gives "".
       List<Field> valueList = (List<Field>) value;
       StringBuilder result = new StringBuilder();
       if(valueList != null && valueList.size() > 0) {
           String separator = FieldConstants.ARRAY_FIELD_SEPARATOR;
           for(Field entry: valueList) {
                result.append(separator);
                result.append(entry.getString(withId, needQuoted));
           }
           if(result.length() > 0) {
               result.delete(0, separator.length());
           }
           
       }
        
        return result.toString();
    }
    
    @SuppressWarnings("unchecked")
    public List<Field> getList() {
        // Null when the value is not a List, including when it is null.
        return value instanceof List ? (List<Field>) getValue() : null;
    }
    
    public String[] getStringArray() {
        return getList() != null ? getList().toArray(new String[0]) : super.getStringArray(); 
    }
    
    public Integer getNumber() {
        return getList() == null ? null : getList().size(); 
    }

    @Override
    public FieldAsArray clone(Converter converter) {

        FieldAsArray newValue;
        
        // Without a converter the same instance is returned. Otherwise each entry is cloned with
        // the converter into a new list under the same name, and the new field's metadata is left
        // unset.
        if(converter == null ) {
            newValue = this;
        } else {
            @SuppressWarnings("unchecked")
            List<Field> fieldList = (List<Field>)value;
            List<Field> targetFieldList = new ArrayList<>();
            for(Field entry: fieldList) {
                targetFieldList.add(entry.clone(converter));
            }
            newValue = new FieldAsArray(this.name, targetFieldList);
        }
        
        return newValue;
    }

    @Override
    public Object getJsonValue() {
        List<Object> list = new ArrayList<>();
        // Always returns a list, which is empty when the value is not a List. Elements that are
        // not Field instances are skipped.
        if(value instanceof List) {
           List<?> fieldList = (List<?>) value;
           for(Object field:fieldList) {
               if(field instanceof Field) {
                   list.add(((Field)field).getJsonValue());
               }
           }
           
        }
        return list;
    }
    
    
}
