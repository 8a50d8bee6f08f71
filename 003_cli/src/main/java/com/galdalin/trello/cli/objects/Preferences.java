package com.galdalin.trello.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * <p>Class for Trello Preferences</p>
 *
 */
public class Preferences {

    /**
     * Constants are held internally as PRIVATE, PUBLIC and ORG, while users see "private",
     * "public" and "team". toVisibility and toExternalString convert between the two, so each
     * external name maps back to the same constant.
     */
    @SuppressWarnings("unused")
    public enum VISIBILITY {

        PRIVATE,
        PUBLIC,
        ORG;

        /**
         * Lists the external names, so it must stay in step with toExternalString and the "TEAM"
         * alias in toVisibility.
         */
        public static String getListOfValues() {
            return "private, public, team";
        }

        /**
         * Matching ignores case. Both "team" and "org" give ORG. Null or any other text gives null
         * instead of throwing, so callers must check for null.
         */
        public static VISIBILITY toVisibility(String visibility) {
            if (visibility != null) {
                visibility = visibility.toUpperCase();
                try {
                    // "team" has no constant of its own, so it is mapped by hand before valueOf.
                    if (visibility.equals("TEAM")) {
                        return ORG;
                    }
                    return valueOf(visibility.toUpperCase());
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Internal form, for example ORG gives "org". Use toExternalString for anything shown
            // to users.
            return name().toLowerCase();
        }

        /**
         * External string uses "team" for ORG.
         *
         * @return Generated external string.
         */
        public String toExternalString() {
            // "team" is the name users type, so toVisibility(toExternalString()) gives back the
            // same constant.
            if (this.equals(ORG)) {
                return "team";
            }
            return toString();
        }

    };

    /**
     * The string preferences keep whatever value the JSON held. They are not checked against a
     * fixed list.
     */
    protected String comments;
    protected String voting;
    protected VISIBILITY visibility;
    protected String cardAging;
    protected String invitations;

    protected String background;
    protected String backgroundBrightness;
    protected String backgroundColor;
    protected String backgroundImage;
    protected String backgroundImageScaled;

    /**
     * Boolean preferences stay null when their key is absent, so null means unknown rather than
     * false.
     */
    protected Boolean backgroundTiled;
    protected Boolean canBeOrganization;
    protected Boolean canBePublic;
    protected Boolean canBePrivate;
    protected Boolean canInvite;
    protected Boolean calendarFeedEnabled;
    protected Boolean cardCovers;
    protected Boolean selfJoin;

    /*
     * Public methods.
     */

    /**
     * Create a new Preferences object from a Trello API JSONObject.
     *
     * @param json A Preferences JSONObject.
     */
    @SuppressWarnings("unused")
    public Preferences(JSONObject json) {

        background = JsonUtils.getString(json, "background");
        backgroundBrightness = JsonUtils.getString(json, "backgroundBrightness");
        backgroundColor = JsonUtils.getString(json, "backgroundColor");
        backgroundImage = JsonUtils.getString(json, "backgroundImage");
        backgroundImageScaled = JsonUtils.getString(json, "backgroundImageScaled");
        comments = JsonUtils.getString(json, "comments");
        voting = JsonUtils.getString(json, "voting");
        // The JSON key is "permissionLevel". An unknown or missing level leaves visibility null
        // rather than failing the whole object.
        visibility = VISIBILITY.toVisibility(JsonUtils.getString(json, "permissionLevel"));
        cardAging = JsonUtils.getString(json, "cardAging");
        invitations = JsonUtils.getString(json, "invitations");

        backgroundTiled = JsonUtils.getBooleanOrNull(json, "backgroundTiled");
        // The JSON key is "canBeOrgs", not the field name.
        canBeOrganization = JsonUtils.getBooleanOrNull(json, "canBeOrgs");
        canBePublic = JsonUtils.getBooleanOrNull(json, "canBePublic");
        canBePrivate = JsonUtils.getBooleanOrNull(json, "canBePrivate");
        canInvite = JsonUtils.getBooleanOrNull(json, "canInvite");
        calendarFeedEnabled = JsonUtils.getBooleanOrNull(json, "calendarFeedEnabled");
        cardCovers = JsonUtils.getBooleanOrNull(json, "cardCovers");
        selfJoin = JsonUtils.getBooleanOrNull(json, "selfJoin");
    }

    /**
     * Append this object as formatter output.
     *
     * @param builder The string builder object to build the object string in.
     * @param indent The indenting level to use.
     */
    public void appendFormattedOutput(StringBuilder builder, int indent) {

        // Every line uses the same indent and the caller picks the level. For example, RemoteBoard
        // passes 1 to nest these lines under its "Preferences" line.
        PrettyUtils.appendLine(builder, "Visibility", getVisibilityAsExternalString(), indent);

        PrettyUtils.appendLine(builder, "Invitations", getInvitations(), indent);
        PrettyUtils.appendLine(builder, "Comments", getComments(), indent);
        PrettyUtils.appendLine(builder, "Voting", getVoting(), indent);

        PrettyUtils.appendLine(builder, "Card aging", getCardAging(), indent);
        PrettyUtils.appendLine(builder, "Card covers", CliUtils.getYesNo(getCardCovers()), indent);
        PrettyUtils.appendLine(builder, "Self join", CliUtils.getYesNo(getSelfJoin()), indent);

        PrettyUtils.appendLine(builder, "Can be public", CliUtils.getYesNo(getCanBePublic()), indent);
        PrettyUtils.appendLine(builder, "Can be private", CliUtils.getYesNo(getCanBePrivate()), indent);
        PrettyUtils.appendLine(builder, "Can invite", CliUtils.getYesNo(getCanInvite()), indent);
        PrettyUtils.appendLine(builder, "Calendar feed enabled", CliUtils.getYesNo(getCalendarFeedEnabled()), indent);

        PrettyUtils.appendLine(builder, "Background", getBackground(), indent);
        PrettyUtils.appendLine(builder, "Background color", getBackgroundColor(), indent);
        PrettyUtils.appendLine(builder, "Background brightness", getBackgroundBrightness(), indent);
        PrettyUtils.appendLine(builder, "Background image", getBackgroundImage(), indent);
        PrettyUtils.appendLine(builder, "Background image scaled", getBackgroundImageScaled(), indent);
    }

    /*
     * Getters and setters.
     */

    /**
     * @return background string.
     */
    public String getBackground() {
        return background;
    }

    /**
     * @param background New background string.
     */
    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * @return backgroundBrightness string.
     */
    public String getBackgroundBrightness() {
        return backgroundBrightness;
    }

    /**
     * @param backgroudBrightness New backgroundBrightness string.
     */
    public void setBackgroundBrightness(String backgroudBrightness) {
        this.backgroundBrightness = backgroudBrightness;
    }

    /**
     * @return backgroundColor string.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroudColor New backgroundColor string.
     */
    public void setBackgroundColor(String backgroudColor) {
        this.backgroundColor = backgroudColor;
    }

    /**
     * @return backgroundImage string.
     */
    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * @param backgroundImage New backgroundImage string.
     */
    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * @return backgroundImageScaled string.
     */
    public String getBackgroundImageScaled() {
        return backgroundImageScaled;
    }

    /**
     * @param backgroundImageScaled New backgroundImageScaled string.
     */
    public void setBackgroundImageScaled(String backgroundImageScaled) {
        this.backgroundImageScaled = backgroundImageScaled;
    }

    /**
     * @return Comments string.
     */
    public String getComments() {
        return comments;
    }

    /**
     * @param comments New Comment string.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * @return Voting string.
     */
    public String getVoting() {
        return voting;
    }

    /**
     * @param voting New Voting string.
     */
    public void setVoting(String voting) {
        this.voting = voting;
    }

    /**
     * @return Visibility.
     */
    @SuppressWarnings("unused")
    public VISIBILITY getVisibility() {
        return visibility;
    }

    /**
     *
     * @return Visibility as External String.
     */
    public String getVisibilityAsExternalString() {
        // Null when no visibility is set or the stored text was not recognised.
        return visibility == null ? null : visibility.toExternalString();
    }

    /**
     * @param visibility New Visibility.
     */
    @SuppressWarnings("unused")
    public void setVisibility(VISIBILITY visibility) {
        // Because of the String overload, a bare null argument is ambiguous and will not compile.
        // Cast it to VISIBILITY or String.
        this.visibility = visibility;
    }

    /**
     * @param visibility New Visibility string.
     */
    public void setVisibility(String visibility) {
        // Unrecognised text silently clears visibility to null. Call VISIBILITY.toVisibility first
        // to detect that case.
        this.visibility = VISIBILITY.toVisibility(visibility);
    }

    /**
     * @return Card Aging string.
     */
    public String getCardAging() {
        return cardAging;
    }

    /**
     * @param cardAging New CardAging string.
     */
    public void setCardAging(String cardAging) {
        this.cardAging = cardAging;
    }

    /**
     * @return Invitations string.
     */
    public String getInvitations() {
        return invitations;
    }

    /**
     * @param invitations New Invitations string.
     */
    public void setInvitations(String invitations) {
        this.invitations = invitations;
    }

    /**
     * @return backgroundTiled Boolean.
     */
    public Boolean getBackgroundTiled() {
        return backgroundTiled;
    }

    /**
     * @param backgroundTiled New backgroundTiled Boolean.
     */
    public void setBackgroundTiled(Boolean backgroundTiled) {
        this.backgroundTiled = backgroundTiled;
    }

    /**
     * @return canBeOrganization Boolean.
     */
    @SuppressWarnings("unused")
    public Boolean getCanBeOrganization() {
        return canBeOrganization;
    }

    /**
     * @param canBeOrganization New canBeOrganization Boolean.
     */
    @SuppressWarnings("unused")
    public void setCanBeOrganization(Boolean canBeOrganization) {
        this.canBeOrganization = canBeOrganization;
    }

    /**
     * @return canBePublic Boolean.
     */
    public Boolean getCanBePublic() {
        return canBePublic;
    }

    /**
     * @param canBePublic New canBePublic Boolean.
     */
    @SuppressWarnings("unused")
    public void setCanBePublic(Boolean canBePublic) {
        this.canBePublic = canBePublic;
    }

    /**
     * @return canBePrivate Boolean.
     */
    public Boolean getCanBePrivate() {
        return canBePrivate;
    }

    /**
     * @param canBePrivate New canBePrivate Boolean.
     */
    @SuppressWarnings("unused")
    public void setCanBePrivate(Boolean canBePrivate) {
        this.canBePrivate = canBePrivate;
    }

    /**
     * @return Can invite Boolean.
     */
    public Boolean getCanInvite() {
        return canInvite;
    }

    /**
     * @param canInvite New canInvite Boolean.
     */
    @SuppressWarnings("unused")
    public void setCanInvite(Boolean canInvite) {
        this.canInvite = canInvite;
    }

    /**
     * @return calendarFeedEnabled Boolean.
     */
    public Boolean getCalendarFeedEnabled() {
        return calendarFeedEnabled;
    }

    /**
     * @param calendarFeedEnabled New calendarFeedEnabled Boolean.
     */
    @SuppressWarnings("unused")
    public void setCalendarFeedEnabled(Boolean calendarFeedEnabled) {
        this.calendarFeedEnabled = calendarFeedEnabled;
    }

    /**
     * @return cardCovers Boolean.
     */
    public Boolean getCardCovers() {
        return cardCovers;
    }

    /**
     * @param cardCover New cardCovers Boolean.
     */
    @SuppressWarnings("unused")
    public void setCardCovers(Boolean cardCover) {
        this.cardCovers = cardCover;
    }

    /**
     * @return selfJoin Boolean.
     */
    public Boolean getSelfJoin() {
        return selfJoin;
    }

    /**
     * @param selfJoin New selfJoin Boolean.
     */
    @SuppressWarnings("unused")
    public void setSelfJoin(Boolean selfJoin) {
        this.selfJoin = selfJoin;
    }

}
