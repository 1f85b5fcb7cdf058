package tv.privotia.android.gui.catalog;

import android.view.View;

/**
 * CatalogActivity implements this and opens a matching screen for each selection. itemView may be
 * null for deeplinks. Only the slot callback reads it, for the transition image.
 */
public interface OnCatalogSelectedListener {
    /**
     * Callback when a slot has been selected by the user
     * @param slotId     The selected slot id
     * @param itemView     The main view of the slot that has been selected
     */
    void onCatalogSlotSelected(String slotId, View itemView);

    /**
     * Callback when a provider has been selected by the user
     * @param providerId    The selected provider id
     * @param itemView      The main view of the provider that has been selected
     */
    void onCatalogProviderSelected(String providerId, View itemView);

    /**
     * Callback when a channel has been selected by the user
     * @param channelId The selected channel id
     * @param itemView  The main view of the channel that has been selected
     */
    void onCatalogChannelSelected(String channelId, View itemView);

    /**
     * Callback when a channel category has been selected by the user
     * @param categoryId The selected channel category id
     * @param itemView   The main view of the channel category that has been selected
     */
    void onCatalogCategorySelected(String categoryId, View itemView);
}
