package survey.session;

// Resource ids of the library's layouts.
public final class LayoutIds {

    public static final int iamde_activity_interrogare_survey = 2131493016;
    public static final int iamde_invitation_dialog;

    static {
        iamde_invitation_dialog = 2131493017;
    }
}
