/*
 * A Slide for the RecommendationClip template that carries one recommended clip and the slot it
 * belongs to. RecommendationHelper.parseRecommendSlidesFromJsonFile builds one instance per JSON
 * array element through the six-string constructor. The Slide getters then serve playlist code.
 * The display time is fixed at 5, the action starts as ACTION_PLAY and the commit timeout at 5000.
 * The Slide title and commit text are always null and the text is always empty.
 */
package tv.privotia.android.playlist.data;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class RecommendationClipSlide implements Slide {

    public TemplateName template = TemplateName.RecommendationClip;
    public int action = ACTION_PLAY;
    public long commitTimeout = 5000;

    public String actionString = "Jetzt abspielen";
    /**
     * Not set by the constructor, so it stays null until setId is called.
     */
    public String id;
    public String clipPreviewUrl, clipTitle, clipId, iconPath, slotTitle, slotId;
    public static final int ACTION_PLAY = 1;
    public int duration;
    public SoftReference<Bitmap> icon;

    /**
     * The parser passes the JSON slot_preview value as iconPath and converts the integer ids to
     * strings, so clipId and slotId hold decimal text such as "7".
     */
    public RecommendationClipSlide(String clipPreviewUrl, String clipTitle, String clipId, String iconPath,
                                   String slotTitle, String slotId) {
        this.clipPreviewUrl = clipPreviewUrl;
        this.clipTitle = clipTitle;
        this.clipId = clipId;
        this.slotTitle = slotTitle;
        this.iconPath = iconPath;
        this.slotId = slotId;
        duration = 5;
    }

    @Override
    public TemplateName getTemplate() {
        return template;
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public long getCommitTimeout() {
        return commitTimeout;
    }

    /**
     * Returns null, while getText returns an empty string, so callers that use the commit text or
     * title must handle null.
     */
    @Override
    public String getCommitText() {
        return null;
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Overwrites the ACTION_PLAY default; getAction returns whatever was last stored here.
     */
    @Override
    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public String getActionString() {
        return actionString;
    }

    public String getClipPreviewUrl() {
        return clipPreviewUrl;
    }

    public String getClipId() {
        return clipId;
    }

    public String getSlotTitle() {
        return slotTitle;
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    public String getClipTitle() {
        return clipTitle;
    }

    public String getId() {
        return id;
    }

    @Override
    public int getShowTimeSec() {
        return duration;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    public void setClipTitle(String clipTitle) {
        this.clipTitle = clipTitle;
    }

    public void setClipId(String clipId) {
        this.clipId = clipId;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setSlotTitle(String slotTitle) {
        this.slotTitle = slotTitle;
    }
}
