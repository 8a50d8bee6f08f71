/*
 * Holds field metadata JSON and hands out FieldMeta wrappers, building each on first request and
 * caching it in map. Lookups fall back from the metadata JSON to an optional name-keyed map of
 * custom fields, whose own id then names the wrapper. find resolves user text against ids, names
 * and numeric custom ids in a fixed order, and getAllowedId turns a value into an allowed id or an
 * exception.
 */
package org.ellaria.jira.cli.fields;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

public class FieldsMeta {

  public enum METATYPE {
    EDIT, CREATE, ALL
  };

  /**
   * Cache of wrappers by requested key; a stored null is looked up again on the next call because
   * get tests the value rather than the key.
   */
  protected Map<String, FieldMeta> map = new HashMap<String, FieldMeta>();
  protected JSONObject metaJson;
  protected Map<String, JSONObject> customFieldNameMap;
  /**
   * Built once by getCustomFieldMetaSet; as a TreeSet without a comparator it needs FieldMeta to
   * be Comparable.
   */
  protected TreeSet<FieldMeta> customFieldMetaSet;
  protected METATYPE metaType;

  public FieldsMeta(JSONObject meta, METATYPE metaType) {
    this(meta, metaType, null);
  }

  public FieldsMeta(JSONObject meta, METATYPE metaType, Map<String, JSONObject> customFieldNameMap) {
    this.metaJson = meta;
    this.metaType = metaType;
    this.customFieldNameMap = customFieldNameMap;
  }

  public METATYPE getMetaType() {
    return metaType;
  }

  public FieldMeta get(String key) {
    if (map.get(key) == null) {
      JSONObject json = JsonUtils.getJson(metaJson, key);
      String id = key;
      if (json == null && customFieldNameMap != null) {
        json = customFieldNameMap.get(key);
        if (json != null) {
          id = JsonUtils.getString(json, "id");
        }
      }
      map.put(key, json == null ? null : new FieldMeta(id, json));
    }
    return map.get(key);
  }

  public Set<String> keySet() {
    // With metadata JSON present only its keys are listed, so keys resolved through
    // customFieldNameMap or added by put are left out.
    return (metaJson == null) ? map.keySet() : metaJson.keySet();
  }

  public TreeSet<FieldMeta> getCustomFieldMetaSet() {
    // Filled on the first call only; fields cached or added later do not appear.
    if (customFieldMetaSet == null) {
      customFieldMetaSet = new TreeSet<FieldMeta>();
      for (String key : keySet()) {
        FieldMeta fieldMeta = get(key);
        if (fieldMeta != null && fieldMeta.getCustom()) {
          customFieldMetaSet.add(fieldMeta);
        }
      }
    }
    return customFieldMetaSet;
  }

  public String getType(String fieldKey) throws CliClient.RemoteRestException {
    return (get(fieldKey) == null) ? null : get(fieldKey).getType();
  }

  public boolean hasAllowedValues(String fieldKey) throws CliClient.RemoteRestException {
    return (get(fieldKey) == null) ? false : get(fieldKey).hasAllowedValues();
  }

  public String getAllowedId(String fieldKey, String value) throws CliClient.RemoteRestException, CliClient.ClientException {
    String id = null;
    FieldMeta fieldMeta = get(fieldKey);
    if (fieldMeta != null) {
      id = get(fieldKey).getAllowedId(value);
      // Unknown values and unknown fields both end in an exception, so a returned id is never
      // null.
      if (id == null) {
        throw new CliClient.ClientException("'" + value + "' is not an allowed value for " + FieldConstants.toCliName(fieldKey) + ".");
      }
    } else {
      throw new CliClient.NotDefinedException("'" + FieldConstants.toCliName(fieldKey) + "'"
          + " is not a defined field or is not valid in this context (for instance, not being available on the appropriate screen).");
    }
    return id;
  }

  public FieldMeta find(String name) throws CliClient.RemoteRestException, CliClient.NotDefinedException {
    return find(name, false, false);
  }

  public FieldMeta find(String name, boolean caseInsensitiveCustomFieldCheck, boolean throwException)
      throws CliClient.RemoteRestException, CliClient.NotDefinedException {
    if (name != null) {
      // Try field ids first.
      for (Object object : metaJson.keySet()) {
        FieldMeta fieldMeta = get((String) object);
        // && binds before ||, so built-in fields match their id in any case while custom fields
        // need the exact id.
        if (!fieldMeta.getCustom() && name.equalsIgnoreCase(fieldMeta.getId()) || name.equals(fieldMeta.getId())) {
          return fieldMeta;
        }
      }

      // Try field names
      for (Object object : metaJson.keySet()) {
        FieldMeta fieldMeta = get((String) object);
        if (name.equals(fieldMeta.getName())) {
          return fieldMeta;
        }
      }

      // Try customfield_xyz
      if (StringUtils.isNumeric(name)) {
        for (Object object : metaJson.keySet()) {
          FieldMeta fieldMeta = get((String) object);
          if (name.equals(fieldMeta.getCustomIdString())) {
            return fieldMeta;
          }
        }
      }

      // Only when asked does a case-blind name match run, after every exact test has failed.
      if (caseInsensitiveCustomFieldCheck) {
        for (Object object : metaJson.keySet()) {
          FieldMeta fieldMeta = get((String) object);
          if (name.equalsIgnoreCase(fieldMeta.getName())) {
            return fieldMeta;
          }
        }
      }
    }
    // A null name skips all passes and lands here.
    if (throwException) {
      throw new CliClient.NotDefinedException("'" + name + "'"
          + " is not a defined field or is not valid in this context (for instance, not being available on the appropriate screen).");
    } else {
      return null;
    }
  }

  public int size() {
    // Counts the keys that keySet lists.
    return keySet().size();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  /**
   * A value put here is returned by get without consulting the metadata JSON, even for a key that
   * JSON also holds.
   */
  public FieldMeta put(String key, FieldMeta value) {
    return map.put(key, value);
  }

  public void debugLog() {
    System.out.println("\nDebug fields meta: \n");
    try {
      // An exception while formatting stops the listing early and is dropped; the closing blank
      // lines still print.
      for (Object key : metaJson.keySet()) {
        if (get((String) key) != null) {
          System.out.println(map.get(key).getFormattedOutput());
        }
      }
    } catch (Exception e) {
    }
    System.out.println("\n");
  }

}
