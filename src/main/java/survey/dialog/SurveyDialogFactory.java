/*
 * Builds the invitation either as a bare Dialog or wrapped in a DialogFragment, and attaches one
 * click listener per button. Each listener reports its answer through the SurveyRequest and then
 * dismisses the dialog. On the fragment path, the SurveyDetails live in the fragment's arguments
 * and the factory is held in a plain field. Both paths build the view in createDialog, so they
 * show the same screen.
 */
package survey.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import survey.model.DeviceInfo;
import survey.model.SurveyRequest;
import survey.request.SurveyDetails;
import survey.request.SurveyEvent;
import survey.session.InvitationResponse;
import survey.session.LayoutIds;
import survey.session.ViewIds;

/**
 * Builds the survey invitation (layout iamde_invitation_dialog). Each button sends its answer
 * through the request; taking part opens the survey URL.
 */
public class SurveyDialogFactory {

    public final Context context;
    public final SurveyRequest request;

    public SurveyDialogFactory(Context context, SurveyRequest request) {
        this.context = context;
        this.request = request;
    }

    public static SurveyDialogFactory create(Context context, SurveyRequest request) {
        return new SurveyDialogFactory(context, request);
    }

    public DialogFragment createFragment(SurveyDetails details) {
        InvitationFragment fragment = new InvitationFragment();
        Bundle args = new Bundle();
        // The details go in the arguments bundle rather than a field, so they are still there when
        // the system re-creates the fragment from saved state.
        args.putSerializable("survey", details);
        fragment.setArguments(args);
        // Only this path assigns the field, so a fragment the system re-creates starts with it
        // null.
        fragment.factory = this;
        return fragment;
    }

    public Dialog createDialog(SurveyDetails details) {
        Dialog dialog = new Dialog(context);
        // The title bar is removed before setContentView, because Android requires window features
        // to be requested before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated with a null parent, so layout params on the root element of the
        // XML are not applied.
        View view = LayoutInflater.from(context).inflate(LayoutIds.iamde_invitation_dialog, null);
        ((TextView) view.findViewById(ViewIds.invitationTitle)).setText(details.getTitle());
        ((TextView) view.findViewById(ViewIds.invitationText)).setText(details.getDescription());
        onAnswer(view, ViewIds.participateButton, InvitationResponse.PARTICIPATE, dialog, details);
        onAnswer(view, ViewIds.doNotParticipateButton, InvitationResponse.DOES_NOT_PARTICIPATE, dialog, details);
        onAnswer(view, ViewIds.neverParticipateButton, InvitationResponse.OPT_OUT, dialog, details);
        dialog.setContentView(view);
        return dialog;
    }

    public final void onAnswer(View view, int buttonId, final InvitationResponse response, final Dialog dialog,
            final SurveyDetails details) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request.send(SurveyEvent.create(response, context));
                // With an empty URL nothing is opened, but the answer is still sent and the dialog
                // still dismissed.
                if (response == InvitationResponse.PARTICIPATE && details.getUrl().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.getUrl()));
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK. From an Activity, the viewer joins that activity's
                    // task instead.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
                // Every button, whatever its answer, closes the dialog as the last step after
                // reporting.
                dialog.dismiss();
            }
        });
    }

    /**
     * Hosts the invitation; after a re-creation it answers through a new DeviceInfo.
     */
    public static class InvitationFragment extends DialogFragment {

        public SurveyDialogFactory factory;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (factory == null) {
                // getActivity() serves both as the dialog's context and as the DeviceInfo's
                // context.
                factory = create(getActivity(), new DeviceInfo(getActivity()));
            }
            return factory.createDialog((SurveyDetails) getArguments().getSerializable("survey"));
        }
    }
}
