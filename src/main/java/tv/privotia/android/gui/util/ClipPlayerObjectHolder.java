/*
 * Binds the controls of an audio player row (title, fast-forward, rewind, stop, time labels and a
 * seek bar) and forwards their events to an AudioPlayerClickListener held through a weak
 * reference. Button taps and seek bar changes are dropped while no listener is set or after it has
 * been collected. While the user drags the seek bar, each user-driven progress change is reported
 * live, and the final value is reported again when the touch ends, with the dragging flag marking
 * the drag in between.
 */
package tv.privotia.android.gui.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.player.audio.AudioPlayerClickListener;

@SuppressWarnings("unused")
public class ClipPlayerObjectHolder extends RecyclerView.ViewHolder {

    public LinearLayout clipLayout;
    public TextView clipTitle;

    public ImageButton fastForwardButton;
    public ImageButton rewindButton;
    public ImageButton stopButton;
    public TextView durationText;
    public TextView positionText;
    public SeekBar seekBar;

    public WeakReference<AudioPlayerClickListener> myClickListener;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so other code can tell that
     * a touch drag is under way.
     */
    public boolean dragging = false;

    /**
     * Creates a holder without looking up any child views.
     */
    public ClipPlayerObjectHolder(View itemView, boolean unused) {
        // All view fields stay null and no listeners are attached, so this form fits a row without
        // these controls; the boolean is ignored and only selects this overload.
        super(itemView);
    }

    public ClipPlayerObjectHolder(View itemView) {
        super(itemView);

        this.clipLayout = (LinearLayout)itemView.findViewById(R.id.clipLayout);
        this.clipTitle = (TextView)itemView.findViewById(R.id.clipTitle);
        this.fastForwardButton  = (ImageButton)itemView.findViewById(R.id.ffwd);
        this.rewindButton  = (ImageButton)itemView.findViewById(R.id.rew);
        // The stop handler is bound to the view with id play.
        this.stopButton  = (ImageButton)itemView.findViewById(R.id.play);
        this.positionText  = (TextView)itemView.findViewById(R.id.time_current);
        this.durationText  = (TextView)itemView.findViewById(R.id.time);
        this.seekBar = (SeekBar)itemView.findViewById(R.id.mediacontroller_progress);

        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (myClickListener != null && myClickListener.get() != null) {
                    myClickListener.get().onFastForwardClicked();
                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (myClickListener != null && myClickListener.get() != null) {
                    myClickListener.get().onRewindClicked();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (myClickListener != null && myClickListener.get() != null) {
                    myClickListener.get().onStopClicked();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                // Programmatic progress updates arrive with fromUser false and are not echoed back
                // to the listener.
                if (fromUser) {
                    if (myClickListener != null && myClickListener.get() != null) {
                        myClickListener.get().onUserChangedProgress(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent before dragging is cleared, so the listener still sees the drag as active
                // while it handles the final position.
                if (myClickListener != null && myClickListener.get() != null) {
                    myClickListener.get().onUserChangedPostion(seekBar.getProgress());
                }
                dragging = false;
            }
        });
    }

    /**
     * called by the created clipViewHolder.
     * @param myClickListener The clickListener
     */
    public void setMyClickListener(AudioPlayerClickListener myClickListener) {
        this.myClickListener = new WeakReference<>(myClickListener);
    }
}
