/*
 * Holds the current user's session and, on request, login statistics taken from a REST session
 * response, and prints them as labelled lines. The constructor always reads the user name and the
 * nested session object's name and value. It reads the nested loginInfo object only when verbose
 * is true. appendFormattedOutput then prints each group only when its data is present, converting
 * login times through the caller's DateFormatHelper; getFormattedOutput wraps it in a fresh
 * builder.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteLoginInfo
{
   protected String user;
   protected String sessionName;
   protected String token;
   protected String lastLogin;
   protected String lastFailedLogin;
   /**
    * Boxed Longs, so a value not read in non-verbose mode stays null instead of 0.
    */
   protected Long   loginCount;
   protected Long   failedLoginCount;

   public RemoteLoginInfo(JSONObject jsonObject, boolean verbose)
   {
      this.user = JsonUtils.getString(jsonObject, "name");

      JSONObject session = JsonUtils.getJson(JsonUtils.getString(jsonObject, "session"));
      this.sessionName = JsonUtils.getString(session, "name");
      this.token = JsonUtils.getString(session, "value");

      // Without verbose the four login fields stay null, which appendFormattedOutput treats as
      // missing data.
      if (verbose)
      {
         JSONObject loginInfo = JsonUtils.getJson(JsonUtils.getString(jsonObject, "loginInfo"));
         this.lastLogin = JsonUtils.getString(loginInfo, "previousLoginTime");
         this.lastFailedLogin = JsonUtils.getString(loginInfo, "lastFailedLoginTime");
         this.loginCount = JsonUtils.getLong(loginInfo, "loginCount");
         this.failedLoginCount = JsonUtils.getLong(loginInfo, "failedLoginCount");
      }
   }

   public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateHelper)
   {
      if (StringUtils.isNotBlank(getUser()))
         PrettyUtils.appendLine(builder, "User", getUser());
      // Name and token are printed together, keyed only on the session name being non-blank.
      if (StringUtils.isNotBlank(getSessionName()))
      {
         PrettyUtils.appendLine(builder, "Session name", getSessionName());
         PrettyUtils.appendLine(builder, "Session token", getToken());
      }
      // The failed-login time is printed only alongside a last login time. When the last login is
      // blank, which includes every non-verbose case, a single "Not available" line is shown
      // instead.
      if (StringUtils.isNotBlank(getLastLogin()))
      {
         PrettyUtils.appendLine(builder, "Last login", getLastLogin(dateHelper));
         PrettyUtils.appendLine(builder, "Last failedLogin", getLastFailedLogin(dateHelper));
      }
      else
         PrettyUtils.appendLine(builder, "Last login", "Not available");
      // A null or zero login count hides both count lines, so a failed count of 3 with a login
      // count of 0 is not shown.
      if (getLoginCount() != null && getLoginCount() > 0)
      {
         PrettyUtils.appendLine(builder, "Login count", getLoginCount());
         PrettyUtils.appendLine(builder, "Failed login count", getFailedLoginCount());
      }
   }

   public String getFormattedOutput(DateFormatHelper dateHelper)
   {
      StringBuilder loginInfo = new StringBuilder();
      // Builds into a new StringBuilder, so each call returns a fresh string; callers adding to
      // existing output use appendFormattedOutput directly.
      appendFormattedOutput(loginInfo, dateHelper);
      return loginInfo.toString();
   }

   /*****************************************************************
    * 
    * Accessors
    * 
    ****************************************************************/

   /**
    * @return the user
    */
   public String getUser()
   {
      return user;
   }

   /**
    * @param user
    *           the user to set
    */
   public void setUser(String user)
   {
      this.user = user;
   }

   /**
    * @return the sessionName
    */
   public String getSessionName()
   {
      return sessionName;
   }

   /**
    * @param name
    *           the sessionName to set
    */
   public void setSessionName(String name)
   {
      this.sessionName = name;
   }

   /**
    * @return the token
    */
   public String getToken()
   {
      return token;
   }

   /**
    * @param token
    *           the token to set
    */
   public void setToken(String token)
   {
      this.token = token;
   }

   /**
    * @return the lastLogin
    */
   public String getLastLogin()
   {
      return lastLogin;
   }

   public String getLastLogin(DateFormatHelper dateHelper)
   {
      // Passes the raw JSON date string to the helper for display formatting; the failed-login
      // time goes through the same call.
      return dateHelper.getJsonDateAsString(getLastLogin(), true);
   }

   /**
    * @param lastLogin
    *           the lastLogin to set
    */
   public void setLastLogin(String lastLogin)
   {
      this.lastLogin = lastLogin;
   }

   /**
    * @return the lastFailedLogin
    */
   public String getLastFailedLogin()
   {
      return lastFailedLogin;
   }

   public String getLastFailedLogin(DateFormatHelper dateHelper)
   {
      return dateHelper.getJsonDateAsString(getLastFailedLogin(), true);
   }

   /**
    * @param lastFailedLogin
    *           the lastFailedLogin to set
    */
   public void setLastFailedLogin(String lastFailedLogin)
   {
      this.lastFailedLogin = lastFailedLogin;
   }

   /**
    * @return the loginCount
    */
   public Long getLoginCount()
   {
      return loginCount;
   }

   /**
    * @param loginCount
    *           the loginCount to set
    */
   public void setLoginCount(Long loginCount)
   {
      this.loginCount = loginCount;
   }

   /**
    * @return the failedLoginCount
    */
   public Long getFailedLoginCount()
   {
      return failedLoginCount;
   }

   /**
    * @param failedLoginCount
    *           the failedLoginCount to set
    */
   public void setFailedLoginCount(Long failedLoginCount)
   {
      this.failedLoginCount = failedLoginCount;
   }

}
