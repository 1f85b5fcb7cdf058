package tv.privotia.android.api.catalog;

/**
 * Callback interface on catalog state.
 */
public interface CatalogCallback {
	
	/**
	 * This method is called if new catalog is parsed and ready to use 
	 */
	public void onCatalogParsed(Catalog catalog);
	
	/**
	 * This method is called if Catalog is not loaded
	 */
	public void onCatalogNotLoaded();
}
