/*
 * Builds its children in code: a full-size SurfaceView for the video and a bar of three image
 * buttons along the bottom. setPlayer moves the video surface from the old player to the new one
 * and refreshes the buttons. Prev and next are enabled from PlaybackManager's hasPrev and hasNext
 * and, when tapped, go to PlaybackManager, while play/pause toggles the attached player's
 * playWhenReady directly.
 */
package tv.privotia.android.gui.player.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

import tv.privotia.android.api.player.PlaybackManager;

/**
 * Shows a player's video with a control bar: previous and next clip (through PlaybackManager to
 * the playing screen) and play/pause.
 */
public class PrivotiaExoPlayerView extends FrameLayout implements View.OnClickListener {

    public SurfaceView mSurfaceView;
    public LinearLayout mController;
    public ImageButton mPrevButton;
    public ImageButton mPlayButton;
    public ImageButton mNextButton;
    /**
     * The player currently drawing into the surface, or null; set only through setPlayer.
     */
    public SimpleExoPlayer mPlayer;

    public PrivotiaExoPlayerView(Context context) {
        this(context, null);
    }

    public PrivotiaExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        // Added first so the control bar added after it draws on top of the video.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mController = new LinearLayout(context);
        mController.setGravity(Gravity.CENTER);
        mController.setBackgroundColor(0x80000000);
        // Buttons are added left to right in this order; the play button shows the pause icon
        // until setPlayer refreshes it.
        mPrevButton = addButton(android.R.drawable.ic_media_previous);
        mPlayButton = addButton(android.R.drawable.ic_media_pause);
        mNextButton = addButton(android.R.drawable.ic_media_next);
        addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Every button reports to this view's onClick, which tells them apart by identity.
     */
    private ImageButton addButton(int icon) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setOnClickListener(this);
        mController.addView(button);
        return button;
    }

    public void setUseController(boolean useController) {
        mController.setVisibility(useController ? View.VISIBLE : View.GONE);
    }

    /**
     * Attaches the video surface to the player; null detaches the current one.
     */
    public void setPlayer(SimpleExoPlayer player) {
        // Setting the same player again does nothing, not even a button refresh.
        if (mPlayer == player) {
            return;
        }
        if (mPlayer != null) {
            // Detaches the old player's video output from this surface before another player uses
            // it.
            mPlayer.clearVideoSurfaceView(mSurfaceView);
        }
        mPlayer = player;
        if (player != null) {
            player.setVideoSurfaceView(mSurfaceView);
        }
        // Prev and next availability is read only here, so it reflects the playlist at the time
        // the player was attached.
        mPrevButton.setEnabled(PlaybackManager.getInstance().hasPrev());
        mNextButton.setEnabled(PlaybackManager.getInstance().hasNext());
        updatePlayButton();
    }

    private void updatePlayButton() {
        // With no player the button shows the play icon.
        boolean playing = mPlayer != null && mPlayer.getPlayWhenReady();
        mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void onClick(View view) {
        if (view == mPrevButton) {
            PlaybackManager.getInstance().previous();
        } else if (view == mNextButton) {
            PlaybackManager.getInstance().next();
        } else if (view == mPlayButton && mPlayer != null) {
            mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
            updatePlayButton();
        }
    }
}
