/*
 * Dismisses the dialog whenever any of its buttons is clicked, whatever button index arrives in
 * which.
 */
package tv.privotia.android.api.ads.sponsorship;

import android.content.DialogInterface;

public class DismissClickListener  implements DialogInterface.OnClickListener{
    private final SponsorShipAdManager manager;

    public DismissClickListener(SponsorShipAdManager manager) {
        this.manager = manager;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
