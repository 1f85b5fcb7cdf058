/*
 * Explains why a slot has no clips, choosing the text from the integer "NO_CLIPS_REASON" argument
 * and, for one case, a millisecond timestamp in "NO_CLIPS_AVAILBLE_DATE". The text is set from
 * both onAttach and onCreateView, but only once the info view has been found.
 */
package tv.privotia.android.gui.slot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import tv.privotia.android.R;
import tv.privotia.android.util.Util;

public class NoClipsFragment extends Fragment {

    public NoClipsFragment() {

    }

    public TextView mInfoTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On the first attach mInfoTextView is still null, so this does nothing; onCreateView
        // repeats the call after the view exists.
        updateInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View noClipsView = inflater.inflate(R.layout.fragment_no_clips, container, false);
        mInfoTextView = noClipsView.findViewById(R.id.noClipsInfo);
        updateInfo();
        return noClipsView;
    }

    private void updateInfo() {
        if (mInfoTextView != null && getArguments() != null) {
            // A missing key reads as 0, which falls into the default branch and shows either the
            // offline text or the empty-list text.
            int infoResId = getArguments().getInt("NO_CLIPS_REASON");
            long nextPassNoClipsDate = getArguments().getLong("NO_CLIPS_AVAILBLE_DATE");
            switch (infoResId) {
                case -103:
                    mInfoTextView.setText(R.string.no_clips_info_text_all_deleted);
                    break;

                case 1:
                    mInfoTextView.setText(R.string.txt_server_slot_offline_description);
                    break;

                case 2:
                    mInfoTextView.setText(R.string.txt_server_slot_location_description);
                    break;

                case 5:
                    mInfoTextView.setText(R.string.txt_server_slot_auto_guarded);
                    break;

                case 3:
                    mInfoTextView.setText(R.string.txt_server_slot_format_description);
                    break;

                case -100:
                    mInfoTextView.setText(R.string.no_clips_info_text_offline);
                    break;

                case -101:
                // 99 is matched here, so only codes strictly above 99 reach the
                // waiting-for-content text in the default branch.
                case 99:
                    mInfoTextView.setText(R.string.no_clips_info_text_empty_list);
                    break;

                case 4:
                    mInfoTextView.setText(R.string.txt_server_slot_watcher_description);
                    break;

                case -102:
                    mInfoTextView.setText(R.string.no_clips_info_text_empty_list_not_available);
                    break;

                case -1:
                    // A positive timestamp that is still in the future is formatted into the
                    // message as a Date; a past or missing timestamp falls back to the plain
                    // empty-list text.
                    if (nextPassNoClipsDate > 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(nextPassNoClipsDate);
                        Date availbleDate = calendar.getTime();
                        if (availbleDate.after(new Date())) {
                            String message = mInfoTextView.getContext().getString(R.string.no_clips_info_text_empty_list_clip_available, new Date(nextPassNoClipsDate));
                            mInfoTextView.setText(message);
                        } else {
                            mInfoTextView.setText(R.string.no_clips_info_text_empty_list);
                        }
                    } else {
                        mInfoTextView.setText(R.string.no_clips_info_text_empty_list);
                    }
                    break;

                case -104:
                    mInfoTextView.setText(R.string.no_clips_info_error);
                    break;

                default:
                    // For example, reason 150 shows the waiting-for-content text, while an
                    // unmatched code such as 7 checks connectivity and shows the offline text only
                    // when Util reports no connection.
                    if (infoResId > 99) {
                        mInfoTextView.setText(R.string.txt_server_slot_waiting_for_content);
                    } else if (!Util.isOnline()) {
                        mInfoTextView.setText(R.string.no_clips_info_text_offline);
                    } else {
                        mInfoTextView.setText(R.string.no_clips_info_text_empty_list);
                    }
                    break;
            }
        }
    }
}
