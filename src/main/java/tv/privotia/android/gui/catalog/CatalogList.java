/*
 * Declares a contract with a single method, showAd, taking and returning nothing.
 */
package tv.privotia.android.gui.catalog;

public interface CatalogList {
    void showAd();
}
