/*
 * Counts how many items of each kind succeeded, failed or warned while one issue was copied, and
 * turns those counts into text for the user. The constructor puts a zero in all three maps for
 * every KEY. The increment, getter and merge methods unbox the map values directly, so they rely
 * on those zeros being present. Results from sub-copies can be added in with mergeResults, and a
 * map from each source subtask to its clone is kept alongside the counts.
 */
package org.ellaria.jira.cli.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the results of a copy operation.
 */
public class CopyResult {
   /**
    * getMessage and logDebug report the keys in declaration order. Each constant's lower-cased
    * name becomes the noun in a message, so ATTACHMENTS becomes "attachments".
    */
   public enum KEY {
      SUBTASKS, ATTACHMENTS, LINKS, COMMENTS, WATCHERS
   }

   /**
    * This may be null; success messages then leave out the " to KEY" suffix.
    */
   protected final RemoteIssue issue;
   protected Map<KEY, Integer> successCount = new HashMap<KEY, Integer>();
   protected Map<KEY, Integer> failedCount = new HashMap<KEY, Integer>();
   protected Map<KEY, Integer> warningCount = new HashMap<KEY, Integer>();

   // Maps each source subtask to its clone.
   protected Map<RemoteIssue, RemoteIssue> subtaskCloneMap = new HashMap<RemoteIssue, RemoteIssue>();

   public void addSubtaskClone(RemoteIssue sourceSubtask, RemoteIssue clonedSubtask) {
      subtaskCloneMap.put(sourceSubtask, clonedSubtask);
   }

   public Map<RemoteIssue, RemoteIssue> getSubtaskCloneMap() {
      return subtaskCloneMap;
   }

   /**
    * Adds the other result's counts into this one, key by key: 2 failed links here plus 1 there
    * gives 3. The other result's subtask clone map is not merged.
    */
   public void mergeResults(CopyResult result) {
      for (KEY key : KEY.values()) {
         successCount.put(key, successCount.get(key) + result.getSuccessCount(key));
         failedCount.put(key, failedCount.get(key) + result.getFailedCount(key));
         warningCount.put(key, warningCount.get(key) + result.getWarningCount(key));
      }
   }

   public CopyResult(RemoteIssue issue) {
      this.issue = issue;
      for (KEY key : KEY.values()) {
         successCount.put(key, 0);
         failedCount.put(key, 0);
         warningCount.put(key, 0);
      }
   }

   public RemoteIssue getIssue() {
      return this.issue;
   }

   public void incrementSuccessCount(KEY key) {
      successCount.put(key, successCount.get(key) + 1);
   }

   public void incrementFailedCount(KEY key) {
      failedCount.put(key, failedCount.get(key) + 1);
   }

   public void incrementWarningCount(KEY key) {
      warningCount.put(key, warningCount.get(key) + 1);
   }

   public int getSuccessCount(KEY key) {
      return successCount.get(key);
   }

   public int getFailedCount(KEY key) {
      return failedCount.get(key);
   }

   public int getWarningCount(KEY key) {
      return warningCount.get(key);
   }

   public boolean hasFailed(KEY key) {
      return failedCount.get(key) > 0;
   }

   /**
    * Returns true as soon as any key has a failure. wasSuccessful is its negation, so warnings
    * alone still count as success.
    */
   public boolean hasFailed() {
      for (KEY key : KEY.values()) {
         if (failedCount.get(key) > 0) {
            return true;
         }
      }
      return false;
   }

   public boolean wasSuccessful() {
      return !hasFailed();
   }

   public boolean hasWarnings(KEY key) {
      return warningCount.get(key) > 0;
   }

   public boolean hasWarnings() {
      for (KEY key : KEY.values()) {
         if (warningCount.get(key) > 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns an empty string when there are no failures. Otherwise 3 failed COMMENTS gives "3
    * comments failed to be copied. ", and the trailing space lets the parts be joined directly.
    */
   public String getFailedMessage(KEY key) {
      return !hasFailed(key) ? "" : getFailedCount(key) + " " + key.toString().toLowerCase() + " failed to be copied. ";
   }

   public String getFailedMessage(KEY key, boolean suppressFailedZero) {
      return suppressFailedZero && getFailedCount(key) == 0 ? "" : getFailedMessage(key);
   }

   /**
    * With 2 LINKS copied to an issue with key K, this gives "2 links copied to K. ". Unlike the
    * failure text, a zero count still produces a message here.
    */
   public String getSuccessMessage(KEY key) {
      return getSuccessCount(key) + " " + key.toString().toLowerCase() + " copied" + (issue == null ? "" : " to " + issue.getKey()) + ". ";
   }

   public String getSuccessMessage(KEY key, boolean suppressSuccessZero) {
      return suppressSuccessZero && getSuccessCount(key) == 0 ? "" : getSuccessMessage(key);
   }

   public String getWarningMessage(KEY key) {
      return getWarningCount(key) + " " + key.toString().toLowerCase() + " warnings.";
   }

   public String getWarningdMessage(KEY key) {
      return getWarningCount(key) == 0 ? "" : getWarningMessage(key);
   }

   /**
    * For each key, appends the failure text, then the success text (only if showSuccess is set,
    * and with zero counts hidden unless showEmptySuccessCounts), then any warning text.
    */
   public String getMessage(boolean showEmptyFailedCounts, boolean showSuccess, boolean showEmptySuccessCounts) {
      StringBuilder buff = new StringBuilder();
      for (KEY key : KEY.values()) {
         buff.append(getFailedMessage(key, !showEmptyFailedCounts));
         if (showSuccess) {
            buff.append(getSuccessMessage(key, !showEmptySuccessCounts));
         }
         buff.append(getWarningdMessage(key));
      }
      return buff.toString();
   }

   /**
    * Prints a success line and a failure line for every key; a key with no failures prints an
    * empty line.
    */
   public void logDebug(String description) {
      System.out.println("Log copy result: " + description);
      for (KEY key : KEY.values()) {
         System.out.println(getSuccessMessage(key, false));
         System.out.println(getFailedMessage(key, false));
      }
   }
}
