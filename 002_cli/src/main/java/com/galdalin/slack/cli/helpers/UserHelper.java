/*
 * Turns CLI parameters into user-related REST calls: create, delete, fetch, list, message, share a
 * link or file, change or remove a photo, and invite. Each action gets the request helper from the
 * client, sets the request type, content type or post data, and only then calls makeRequest on a
 * path built by RemoteUser or RemoteUserProfile. It then reads the response JSON. Listing pages
 * through the server's results and filters them by a regular expression. Messages longer than
 * SlackCommon.MAX_TEXT_SIZE go to a temporary file, which is shared instead of posted as text.
 */
package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.SlackCommon;
import com.galdalin.slack.cli.objects.RemoteUser;
import com.galdalin.slack.cli.objects.RemoteUserProfile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

public class UserHelper extends Helper {
    public UserHelper(SlackClient client) {
        super(client);
    }
    
    /**
     * Name and email are required. The mention name defaults to the name with every non-word
     * character removed, so "Ann Lee" becomes "AnnLee". The id read from the response and the
     * mention name are put into the client's replace map.
     */
    public String createUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        // gather all of the parameters
        String name = client.getRequiredString("name");
        String email = client.getRequiredString("email");
        String mentionName = generateMentionName(client.getString("mentionName", name));
        String userPassword = client.getString("userPassword");
        String title = client.getString("title");
        String timeZone = client.getString("timeZone");
        // userSpecified reports only whether the flag was given on the command line, so the mere
        // presence of isAdmin makes the user a group admin.
        boolean isAdmin = client.getJsapResult().userSpecified("isAdmin");

        // create the individual elements
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("mention_name", mentionName);
        // Blank optional values are left out of the JSON instead of being sent as empty strings.
        if (StringUtils.isNotBlank(title))
            json.put("title", title);
        if (StringUtils.isNotBlank(email))
            json.put("email", email);
        if (StringUtils.isNotBlank(userPassword))
            json.put("password", userPassword);
        if (StringUtils.isNotBlank(timeZone))
            json.put("timezone", timeZone);
        if (isAdmin)
            json.put("is_group_admin", true);

        // Request type and post data must be set on the helper before makeRequest, because the
        // request is built from whatever the helper holds at that moment.
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest(RemoteUserProfile.getRequestBase());
        JSONObject jsonResponse = helper.getResponseJsonLegacy();
        long id = JsonUtils.getLong(jsonResponse, "id");

        // replace map
        Map<String, String> map = client.getReplaceMap();
        map.put("userId", Long.toString(id));
        map.put("mentionName", mentionName);

        return "User created with id: " + id + ".";
    }

    /**
     * The target comes from getRequiredUserFromParameters, so a value given as mentionName is sent
     * with an "@" prefix.
     */
    public String deleteUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        return deleteUser(getRequiredUserFromParameters());
    }

    protected String deleteUser(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeRequest(RemoteUserProfile.getRequest(name));

        return CliUtils.quoteString(name) + " deleted.";
    }

    public String getUser() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser user = getUser(getRequiredUserFromParameters());
        String message = "Information for user: " + user.getName();
        return client.standardFinishNew(message, user.getFormattedOutput(client.getDateFormatHelper()));
    }

    /**
     * Fetches one profile by name and wraps the legacy response JSON without further checks.
     */
    protected RemoteUser getUser(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeRequest(RemoteUserProfile.getRequest(name));

        RemoteUser user = new RemoteUser(helper.getResponseJsonLegacy());

        return user;
    }

    /**
     * Pattern.LITERAL, together with matches(), means only names exactly equal to displayString
     * are kept. Guests and deleted users are excluded. No match, or more than one user with that
     * exact name, raises a ClientException.
     */
    protected RemoteUser lookupUser(String displayString) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteUser> userList = getUserList(Pattern.compile(displayString,
                Pattern.LITERAL), false, false, Integer.MAX_VALUE);
        if (userList.size() == 0)
            throw new CliClient.ClientException("No user found with name: " + displayString);
        else if (userList.size() > 1)
            throw new CliClient.ClientException("Could not find a unique user with name: " + displayString);
        else
            return userList.get(0);
    }

    /**
     * With userInfoLevel above 1, each row holds the listed record followed by a full record,
     * which costs one extra request per user. If that fetch fails, empty fields are written so the
     * columns stay aligned with the doubled header.
     */
    public String getUserList(int userInfoLevel, int maxResults, Pattern matchName) throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean includeGuests = client.getJsapResult().userSpecified("includeGuests");
        boolean includeDeleted = client.getJsapResult().userSpecified("includeDeleted");

        List<RemoteUser> userList = getUserList(matchName, includeGuests, includeDeleted, maxResults);
        StringBuilder results = new StringBuilder();

        // header for CSV
        if (!client.isExistingFileWithAppend()) {
            RemoteUser.appendCsvHeader(results);
            if (userInfoLevel > 1) {
                results.append(',');
                RemoteUser.appendCsvHeader(results);
            }
            results.append('\n');
        }

        for (RemoteUser user : userList) {
            user.appendCsv(results);

            if (userInfoLevel > 1) {
                try {
                    RemoteUser userFull = getUser(user.getName());
                    results.append(',');
                    userFull.appendCsv(results, client.getDateFormatHelper());
                } catch (CliClient.ClientException | CliClient.RemoteRestException ignored) {
                    RemoteUser.appendEmptyFields(results);
                }
            }
            results.append('\n');
        }

        String message = userList.size() + " users in list";
        // The second argument tells standardFinishNew whether any rows were produced.
        return client.standardFinishNew(message, userList.size() > 0, results);
    }

    /**
     * Pages are requested 1000 at a time, starting at index 0 and advancing by 1000 each pass.
     * Paging stops when a page comes back empty or when maxCount matching users have been
     * collected. For example, 2300 users with no limit take requests at 0, 1000, 2000 and 3000,
     * and the empty fourth page ends the loop.
     */
    protected List<RemoteUser> getUserList(Pattern matchName, boolean includeGuests,
                                            boolean includeDeleted, int maxCount) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteUser> userList = new ArrayList<>();

        // read from the server page by page
        boolean moreResults;
        int startAt = 0;
        final int MAX_RESULTS = 1000;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("include-guests", Boolean.toString(includeGuests));
        parameters.put("include-deleted", Boolean.toString(includeDeleted));
        parameters.put("max-results", Integer.toString(MAX_RESULTS));

        DefaultRequestHelper helper = client.getRequestHelper();

        do {
            // The same parameters map is reused, and only start-index changes from page to page.
            parameters.put("start-index", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeRequest(RemoteUserProfile.getRequestBase());
            List<JSONObject> itemList = JsonUtils.getJsonArray(helper.getResponseJsonLegacy(), "items");

            moreResults = (itemList.size() > 0);
            for (JSONObject jsonChannel : itemList) {
                RemoteUser user = new RemoteUser(jsonChannel);
                // A null pattern keeps every user. Otherwise the whole name must match, not just a
                // part of it.
                if (matchName == null || matchName.matcher(user.getName()).matches()) {
                    userList.add(user);
                    // The size is checked only after an add, so a maxCount of zero or less still
                    // returns the first matching user.
                    if (userList.size() >= maxCount) {
                        moreResults = false;
                        break;
                    }
                }
            }

            // This runs even after the early break, but moreResults is already false by then, so
            // the loop ends.
            startAt += MAX_RESULTS;
        } while (moreResults);

        return userList;
    }

    /**
     * With no file path, the call is handed to verifyRequired for message and file. With a file,
     * its content is read in the requested encoding, passed through findReplace, and appended to
     * msg. The returned text uses the same length test as the overload below to report "as a
     * file".
     */
    public String sendMessage(String mentionName, String msg, String filePath, String format)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String message = msg;
        if (filePath.equals(""))
            client.verifyRequired("message", "file");
        else {
            String content = client.getFileAsString(filePath, client.getString("encoding"));
            message += client.findReplace(content);
        }

        sendMessage(mentionName, message, format);
        return "Message sent to '" + mentionName + "'"
                + (message.length() > SlackCommon.MAX_TEXT_SIZE ? " as a file" : "") + ".";
    }

    /**
     * Text over MAX_TEXT_SIZE is written to a temporary file and shared as message-content.txt,
     * with an excerpt of the text as the accompanying message. Shorter text is posted as JSON.
     */
    public void sendMessage(String mentionName, String message, String format)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        // long messages are shared as a file instead
        if (message.length() > SlackCommon.MAX_TEXT_SIZE)
            shareFile(mentionName, SlackCommon.generateTempFile(message).getAbsolutePath(),
                    "message-content.txt", SlackCommon.getMessageExcerpt(message),
                    "text/plain");
        else {
            JSONObject json = new JSONObject();
            json.put("message", message);
            // notify is true only when the notify flag is present on the command line.
            json.put("notify", client.getJsapResult().userSpecified("notify"));
            if (StringUtils.isNotBlank(format))
                json.put("message_format", format);

            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeRequest(RemoteUser.getRequestForMessage(mentionName));
        }
    }

    /**
     * The length check runs before any request is made, so a message that is too long sends
     * nothing.
     */
    public String shareLink(String mentionName, String link, String message)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        if (message.length() > SlackCommon.MAX_TEXT_SIZE)
            throw new CliClient.ClientException(SlackCommon.getMessageTooLongError());

        // create the data to pass
        JSONObject json = new JSONObject();
        json.put("link", link);
        if (StringUtils.isNotBlank(message))
            json.put("message", message);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest(RemoteUser.getRequestForShareLink(mentionName));

        return "Link shared with user '" + mentionName + "'.";
    }

    /**
     * The file is sent as a multipart-related POST, and its body is built by getFilePostData from
     * the message, file, name and content type.
     */
    public String shareFile(String mentionName, String filePath, String filename,
                            String message, String contentType)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        if (message.length() > SlackCommon.MAX_TEXT_SIZE)
            throw new CliClient.ClientException(SlackCommon.getMessageTooLongError());

        File file = new File(filePath);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.MULTIPART_RELATED);
        helper.setPostData(getFilePostData(message, file, filename, contentType));
        helper.makeRequest(RemoteUser.getRequestForShareFile(mentionName));

        return "File shared with user '" + mentionName + "'.";
    }

    /**
     * The image is decoded and re-encoded in the format named by the file's extension, then sent
     * as a base64 string in a PUT request.
     */
    public String updatePhoto() throws CliClient.ClientException, CliClient.RemoteRestException {
        String name = getRequiredUserFromParameters();
        String filePath = client.getRequiredFileParameter();

        JSONObject json = new JSONObject();
        json.put("photo", imageFileToString(filePath));

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeRequest(RemoteUser.getRequestForPhoto(name));

        return "Photo updated for '" + name + "'.";
    }

    public String deletePhoto() throws CliClient.ClientException, CliClient.RemoteRestException {
        String mentionName = getRequiredUserFromParameters();

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeRequest(RemoteUser.getRequestForPhoto(mentionName));

        return "Photo deleted for '" + mentionName + "'.";
    }


    public String getRequiredUserFromParameters() throws CliClient.ClientException, CliClient.RemoteRestException {

        // rationalize the user name and check for mention alignment
        String name = client.getRequiredString("mentionName", "email", "name");
        boolean isNamePrimary = StringUtils.isBlank(client.getString("email"))
                                && StringUtils.isBlank(client.getString("mentionName"));

        // a plain name is left as given
        if (isNamePrimary) {
            if (!isMentionName(name)) {
            }
        } else if (StringUtils.isNotBlank(client.getString("mentionName"))) {
            if (!isMentionName(name))
                name = "@" + name;              // just add it without look up
        }

        return name;
    }

    protected String generateMentionName(String name) {
        // \W removes everything except letters, digits and underscores, so "Jo-Ann Smith" becomes
        // "JoAnnSmith".
        return name.replaceAll("\\W", "");
    }

    protected boolean isMentionName(String name) {
        return name.startsWith("@") &&
                name.substring("@".length()).equals(generateMentionName(name));
    }

    /**
     * ImageIO returns null for a file it cannot decode, and write returns false when no writer
     * exists for the extension. Both cases become a ClientException. The bytes that get encoded
     * are the re-encoded image, not the raw file.
     */
    public static String imageFileToString(String imagePath) throws CliClient.ClientException {
        String imageString = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        File file = new File(imagePath);
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null)
                throw new CliClient.ClientException("Error processing image. Unsupported image file: " + imagePath);
            if (!ImageIO.write(image, CliUtils.getExtension(imagePath), baos))
                throw new CliClient.ClientException("Error processing image. No writer for image format: " + CliUtils.getExtension(imagePath));

            byte[] imageBytes = baos.toByteArray();
            Base64 codec = new Base64();
            imageString = codec.encodeToString(imageBytes);
 
        } catch (IOException e) {
            // Any read or write failure is wrapped so callers only need to handle ClientException.
            throw new CliClient.ClientException("Error processing image. Exception: " + e.toString());
        } finally {
            try {
                if (baos!=null){
                    baos.close();
                }
            } catch (IOException ignored) {

            }
        }

        return imageString;
    }

    /**
     * Title and time zone are optional and are omitted when blank. The created user is parsed from
     * the legacy response and printed in the standard format.
     */
    public String inviteUserToGroup(String email, String name, String title, String timeZone)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("name", name);
        if (StringUtils.isNotBlank(title))
            json.put("title", title);
        if (StringUtils.isNotBlank(timeZone))
            json.put("timezone", timeZone);

        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeRequest(RemoteUser.getRequestForInvite());
        } catch (CliClient.RemoteRestException ex) {
            // rethrow depending on exception
            String message = ex.getMessage();
            // A "URL was not found" reply is turned into a ClientException saying the action is
            // unsupported. Every other remote error is rethrown unchanged.
            if (message.contains("URL was not found"))
                throw new CliClient.ClientException("Action not supported for Slack Server at this time.");
            else
                throw ex;
        }

        // get the result
        RemoteUser user = new RemoteUser(helper.getResponseJsonLegacy());

        // " Details" is appended only when a file parameter was given.
        String message = email + " invited to join group as '"
                            + name + "'." + (client.getJsapResult().userSpecified("file") ? " Details" : "");

        return client.standardFinishNew(message, user.getFormattedOutput(client.getDateFormatHelper()));
    }
}
