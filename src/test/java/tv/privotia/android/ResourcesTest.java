/*
 * Checks, under Robolectric with a plain Application, that resource numbers kept as constants in
 * several id classes point at resources of the expected type and entry name, and that two of them
 * equal the numbers the generated R classes give.
 */
package tv.privotia.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.ids.DrawableIds;
import app.ui.ids.StringIds;
import app.ui.ids.ViewIds;
import ads.survey.ResourceIds;
import survey.session.LayoutIds;

/** The resource numbers written in the code resolve to the resources of those names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Looks the number up in the application's resources and compares the type first, so a number
     * that lands on a resource of another type fails even when the entry name matches; an unknown
     * number makes the lookup throw Resources.NotFoundException.
     */
    private static void assertResource(String type, String name, int id) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(type, res.getResourceTypeName(id));
        assertEquals(name, res.getResourceEntryName(id));
    }

    @Test
    public void pinnedIdsResolveToTheirNames() {
        assertResource("drawable", "ic_fullscreen_exit", DrawableIds.ic_fullscreen_exit);
        assertResource("drawable", "notification_bg", DrawableIds.notification_bg);
        assertResource("string", "app_name", StringIds.app_name);
        assertResource("string", "sas_preview_tab_ko_label", StringIds.sas_preview_tab_ko_label);
        assertResource("string", "abc_search_hint", ResourceIds.abc_search_hint);
        assertResource("id", "time", ViewIds.time);
        assertResource("id", "sas_close_button", ViewIds.sas_close_button);
        // Named in full because app.ui.ids.ViewIds is imported under the same simple name.
        assertResource("id", "participateButton", survey.session.ViewIds.participateButton);
        assertResource("layout", "iamde_invitation_dialog", LayoutIds.iamde_invitation_dialog);
    }

    @Test
    public void codeNamesShareThePinnedNumbers() {
        assertEquals(ViewIds.text, R.id.text);
        // The api package's R is named in full, since plain R here is this package's R.
        assertEquals(StringIds.app_name, tv.privotia.android.api.R.string.app_name);
    }
}
