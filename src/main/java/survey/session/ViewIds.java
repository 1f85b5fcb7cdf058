/*
 * Exposes each widget id as a public static final int, so callers refer to names instead of raw
 * numbers.
 */
package survey.session;

// Resource ids of the library's views.
public final class ViewIds {

    public static final int surveyWebView = 2131296671;
    public static final int cancelSurveyButton = 2131296325;
    public static final int reloadButton = 2131296576;
    public static final int loadingBar = 2131296489;
    public static final int scrollingContent = 2131296608;
    public static final int agofLogo = 2131296297;
    /**
     * Fields assigned in the static block below are not compile-time constants. Code that uses
     * them reads the value at run time instead of having it inlined, and they cannot serve as
     * switch case labels.
     */
    public static final int customLogo;
    public static final int buttonContainerLayout = 2131296315;
    public static final int invitationTitle;
    public static final int invitationText;
    public static final int participateButton;
    public static final int doNotParticipateButton;
    public static final int neverParticipateButton;

    static {
        customLogo = 2131296362;
        invitationTitle = 2131296477;
        invitationText = 2131296476;
        participateButton = 2131296543;
        doNotParticipateButton = 2131296379;
        neverParticipateButton = 2131296524;
    }
}
