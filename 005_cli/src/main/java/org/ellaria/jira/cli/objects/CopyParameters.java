/*
 * Records, once at construction, which copy options the user named on the command line, and
 * exposes them as boolean flags that the copy code reads through accessors of the same names. A
 * flag is true only when the JSAP result reports that the user gave that option, so a default
 * value does not turn it on. Link copying is the only flag that can be changed after construction.
 */
package org.ellaria.jira.cli.objects;

import org.ellaria.jira.cli.JiraClient;

/**
 * This class contains all the parameters needed for copying issues from one project to another.
 */
public class CopyParameters {
   protected boolean doContinue;
   protected boolean replace;
   protected boolean copyVersions;
   protected boolean copyComponents;
   protected boolean copyRoleActors;
   protected boolean cloneIssues;
   protected boolean copyComments;
   protected boolean copySubtasks;
   protected boolean copyAttachments;
   protected boolean copyLinks;
   protected boolean copyEstimates;
   protected boolean copySubtaskEstimates;
   protected boolean copyWatchers;
   protected boolean useParentVersions;
   protected boolean quiet;

   /**
    * Each flag is read from client.getJsapResult() by a string option name, so renaming an option
    * means changing the literal here as well. Any option the user left out stays false.
    */
   public CopyParameters(JiraClient client) {
      doContinue = client.getJsapResult().userSpecified("doContinue");
      replace = client.getJsapResult().userSpecified("replace");
      copyVersions = client.getJsapResult().userSpecified("copyVersions");
      copyComponents = client.getJsapResult().userSpecified("copyComponents");
      copyRoleActors = client.getJsapResult().userSpecified("copyRoleActors");
      cloneIssues = client.getJsapResult().userSpecified("cloneIssues");
      copyComments = client.getJsapResult().userSpecified("copyComments");
      copySubtasks = client.getJsapResult().userSpecified("copySubtasks");
      copyAttachments = client.getJsapResult().userSpecified("copyAttachments");
      copyLinks = client.getJsapResult().userSpecified("copyLinks");
      copyEstimates = client.getJsapResult().userSpecified("copyEstimates");
      copySubtaskEstimates = client.getJsapResult().userSpecified("copySubtaskEstimates");
      copyWatchers = client.getJsapResult().userSpecified("copyWatchers");
      useParentVersions = client.getJsapResult().userSpecified("useParentVersions");
      quiet = client.getJsapResult().userSpecified("quiet");
   }

   public boolean doContinue() {
      return doContinue;
   }

   public boolean replace() {
      return replace;
   }

   public boolean quiet() {
      return quiet;
   }

   public boolean copyVersions() {
      return copyVersions;
   }

   public boolean copyComponents() {
      return copyComponents;
   }

   public boolean copyRoleActors() {
      return copyRoleActors;
   }

   public boolean cloneIssues() {
      return cloneIssues;
   }

   public boolean copyComments() {
      return copyComments;
   }

   public boolean copySubtasks() {
      return copySubtasks;
   }

   public boolean copyAttachments() {
      return copyAttachments;
   }

   public boolean copyLinks() {
      return copyLinks;
   }

   /**
    * This setter and copyLinks(boolean) both assign the same field. Either one lets a caller turn
    * link copying on or off after the command-line value has been read.
    */
   public void setCopyLinks(boolean link) {
      copyLinks = link;
   }

   public void copyLinks(boolean link) {
      copyLinks = link;
   }

   public boolean copyEstimates() {
      return copyEstimates;
   }

   public boolean copySubtaskEstimates() {
      return copySubtaskEstimates;
   }

   public boolean copyWatchers() {
      return copyWatchers;
   }

   public boolean useParentVersions() {
      return useParentVersions;
   }
}
