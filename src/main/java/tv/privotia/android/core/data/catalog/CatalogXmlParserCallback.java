/*
 * Single-method listener for being told that catalog parsing has finished.
 */
package tv.privotia.android.core.data.catalog;

public interface CatalogXmlParserCallback {
	public void onCatalogParsingFinished();
}
