/*
 * Shows an on/off switch for automatic downloading of one slot. The switch's position and
 * visibility are always recomputed from the slot's sync mode in RemoteDataProgram rather than kept
 * locally. A toggle switches the slot to syncing or pinning, logs the choice through
 * FirebaseHelper and tells the host activity through DownloadControlCallback. In an instant app it
 * instead offers installation and pushes the switch back off. The mIgnoreChange flag keeps
 * setChecked calls made by the fragment itself from being handled as user toggles.
 */
package tv.privotia.android.gui.slot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.util.FirebaseHelper;

public class SlotDownlaodControlFragment extends Fragment {
    public String mSlotId;
    public SwitchCompat mSwitch;
    public DownloadControlCallback mCallback;
    public TextView mDownloadText;
    /**
     * True while the fragment itself changes the switch, so the listener ignores the change events
     * this produces.
     */
    private boolean mIgnoreChange;

    public interface DownloadControlCallback {
        void onDownloadControlChanged(boolean currentState);
    }

    public SlotDownlaodControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback; any other context fails here with a
            // message naming that context.
            mCallback = (DownloadControlCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DownloadControlCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Without arguments mSlotId stays null and is still used for the sync-mode lookup
            // below.
            mSlotId = getArguments().getString("mSlotId");
        }
        View view = inflater.inflate(R.layout.fragment_download_control, container, false);
        mDownloadText = (TextView) view.findViewById(R.id.downloadSwitchText);
        mSwitch = (SwitchCompat) view.findViewById(R.id.downloadSwitch);
        // Sets the initial state before the listener is attached, so this first setChecked call
        // reaches no handler.
        calcSwitchState();
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Skips events caused by calcSwitchState or the reset below, which would otherwise
                // re-enter this listener and run the sync or pin logic again.
                if (mIgnoreChange) {
                    return;
                }

                if (InstantAppHelper.isInstantApp()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.dialog_title_install_instant_app)
                            .setMessage(R.string.dialog_message_install_instant_app_auto_download)
                            .setPositiveButton(R.string.dialog_button_install_instant_app,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            InstantAppHelper.install(getActivity(), SlotActivity.RC_INSTALL_APP);

                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // Set before setChecked so the nested listener call for this reset returns at
                    // once; the flag stays set until the recompute below clears it.
                    mIgnoreChange = true;
                    mSwitch.setChecked(false);
                } else if (b) {
                    // Turning the switch on asks for the slot to be synced, turning it off asks
                    // for it to be pinned; either way the choice is logged and the host is told
                    // the new state.
                    RemoteDataProgram.getInstance().syncSlot(mSlotId);
                    FirebaseHelper.fireInfoSetAutoDownload(true);
                    if (mCallback != null) {
                        mCallback.onDownloadControlChanged(true);
                    }
                } else {
                    RemoteDataProgram.getInstance().pinSlot(mSlotId);
                    FirebaseHelper.fireInfoSetAutoDownload(false);
                    if (mCallback != null) {
                        mCallback.onDownloadControlChanged(false);
                    }
                }
                mIgnoreChange = true;
                // The shown state comes from the stored sync mode, not from the tap itself; if
                // syncSlot or pinSlot has not changed the mode yet, the switch returns to its
                // previous position.
                calcSwitchState();
                mIgnoreChange = false;
            }
        });
        return view;
    }

    private void calcSwitchState() {
        // Mode 1 shows the switch unchecked with the off text, mode 2 shows it checked with the on
        // text, and any other value hides both views while keeping their layout space, since
        // INVISIBLE is used rather than GONE.
        switch (RemoteDataProgram.getInstance().getSlotSyncMode(mSlotId)) {
            case 1:
                mSwitch.setChecked(false);
                mSwitch.setVisibility(View.VISIBLE);
                mDownloadText.setVisibility(View.VISIBLE);
                mDownloadText.setText(R.string.switch_download_off);
                break;
            case 2:
                mSwitch.setChecked(true);
                mSwitch.setVisibility(View.VISIBLE);
                mDownloadText.setVisibility(View.VISIBLE);
                mDownloadText.setText(R.string.switch_download_on);
                break;
            default:
                mSwitch.setVisibility(View.INVISIBLE);
                mDownloadText.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
