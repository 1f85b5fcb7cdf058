/*
 * Interface for a mediated network: lifecycle calls, identifier getters, revenue, and an SdkType
 * tag separating PrimarySDK from ThirdPartySDK.
 */
package app.mediation;

public interface AdNetwork {
    void initialize();
    void loadAd();
    String getNetworkName();
    String getAdUnitId();
    String getPlacementId();
    String getAppKey();
    void release();
    SdkType getSdkType();
    double getRevenue();

    enum SdkType {
        PrimarySDK,
        ThirdPartySDK
    }
}
