/*
 * Drives the app under Robolectric from its launcher screen through registration and catalog
 * loading, printing the visible text of each screen. start turns on the backend and Wi-Fi and
 * launches ProgramActivity. If that screen asked for WelcomeActivity for a result, start runs the
 * welcome screen, taps its dialog, waits for it to finish and hands RESULT_OK back before bringing
 * the program screen back. It then keeps starting the services the app asked for and advancing the
 * main looper until the catalog and tabs appear, pages through some tabs, and lists the explore
 * slots. print walks the view tree depth first.
 */
package tv.privotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.welcome.WelcomeActivity;
import tv.privotia.android.playlist.data.Cache;

/**
 * The program's start (README, tools/start.sh): the backend stand-in, then gui.App with the
 * launcher screen under Robolectric; prints what the screens show while the app registers and
 * lists its catalog. Not a test of the suite (its name matches no surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        TestBackend.network(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ProgramActivity> controller = Robolectric.buildActivity(ProgramActivity.class, launcher).setup();
        ProgramActivity program = controller.get();
        show("Program screen", program);

        // Null when the program screen started no activity for a result; then all welcome steps
        // are skipped.
        ShadowActivity.IntentForResult welcomeStart = shadowOf(program).getNextStartedActivityForResult();
        if (welcomeStart != null) {
            // Pauses and stops the program screen as a covering activity would, so the later
            // restart().resume() brings it back through the matching lifecycle calls.
            controller.pause().stop();
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeStart.intent).setup().get();
            show("Welcome screen", welcome);
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            // The latest dialog may be null, not an AlertDialog or already dismissed; only a
            // showing one is tapped.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println("  [tap] " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            }
            // At most 300 rounds of 100 ms looper time plus 50 ms real sleep, ending early once
            // the welcome screen is finishing.
            for (int i = 0; i < 300 && !welcome.isFinishing(); i++) {
                idle();
            }
            System.out.println("Registered: pid " + Cache.getProps().getPid() + ", cid " + Cache.getProps().getCid());
            // Delivers RESULT_OK for the request the program screen made, as the finished welcome
            // screen would.
            shadowOf(program).receiveResult(welcomeStart.intent, Activity.RESULT_OK, null);
            controller.restart().resume();
        }
        // Up to 200 rounds until the catalog is ready and the tab strip holds at least two tabs;
        // services are started each round because Robolectric only records them.
        for (int i = 0; i < 200 && (!Catalog.getInstance().isCatalogReady() || tabs(program) < 2); i++) {
            startServices();
            idle();
        }
        show("Program screen", program);
        ViewPager pager = program.findViewById(R.id.viewpager);
        // Visits every third page from page 1; with 7 pages it shows pages 1 and 4. It shows none
        // if the screen has no pager.
        for (int tab = 1; pager != null && tab < pager.getAdapter().getCount(); tab += 3) {
            pager.setCurrentItem(tab, false);
            for (int i = 0; i < 20; i++) {
                idle();
            }
            show("Program screen, tab " + pager.getAdapter().getPageTitle(tab), program);
        }
        StringBuilder explore = new StringBuilder("Explore tab lists:");
        for (tv.privotia.android.core.data.catalog.Slot slot : Catalog.getInstance().getExploreSlots()) {
            explore.append(" \"").append(slot.getTitle()).append('"');
        }
        System.out.println(explore);
    }

    /** Robolectric records started services; as the host, start them. */
    private static void startServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty, services started during the loop included.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // asSubclass throws ClassCastException if the named class is not a Service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                System.out.println("(service started: " + type.getSimpleName() + ")");
                // Runs onCreate, then onStartCommand with flags 0 and start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int tabs(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // 0 when the screen has no tab strip, which keeps the loop in start waiting.
        return tabs == null ? 0 : tabs.getTabCount();
    }

    private static void idle() throws InterruptedException {
        // idleFor moves the main looper's clock 100 ms ahead and runs what falls due; the real
        // sleep gives background threads time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    private static void show(String title, Activity activity) {
        System.out.println("=== " + title + ": " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of an invisible or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A tab strip prints as one line with the selected tab in brackets: tabs A, B and C with B
        // selected give "Tabs: A [B] C". Its children are not walked.
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            StringBuilder line = new StringBuilder(indent + "Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                line.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText()).append(i == tabs.getSelectedTabPosition() ? "]" : "");
            }
            System.out.println(line);
            return;
        }
        // A list prints its adapter's row count and still recurses into the rows it has laid out.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            System.out.println(indent + "(list of " + ((RecyclerView) view).getAdapter().getItemCount() + " rows)");
        }
        // Buttons are TextViews, so their labels print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the printout is flat, not nested.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
