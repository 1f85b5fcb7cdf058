/*
 * Shows the Appboy news feed screen and sends feed card taps to the app's deep link parser.
 * onCreate sets the layout and a toolbar with an up arrow, then installs the click listener on the
 * shared feed manager, and onDestroy removes it again. The up arrow opens the configured program
 * activity and closes this one.
 */
package tv.privotia.android.extra.appboy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.appboy.models.cards.Card;
import com.appboy.ui.actions.IAction;
import com.appboy.ui.feed.AppboyFeedManager;
import com.appboy.ui.feed.listeners.IFeedClickActionListener;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.extra.R;

public class FeedFragmentActivity extends AppCompatActivity {

    private class SimpleSampleFeedCardClickListener implements IFeedClickActionListener {

        @Override
        public boolean onFeedCardClicked(Context context, Card cardWrapper, IAction action) {

            // The parser's boolean is returned unchanged, so the feed manager learns whether the
            // card URL was routed.
            boolean gEventRouted = DeepLinkManager.parseLinkAndStartActivity(context, cardWrapper.getUrl(), false);
            return gEventRouted;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = (Toolbar) findViewById(tv.privotia.android.R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // getSupportActionBar may return null, so the up arrow is only set when a bar exists.
        if(ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Route feed card clicks through the deep link handler.
        AppboyFeedManager.getInstance().setFeedCardClickActionListener(new SimpleSampleFeedCardClickListener());
    }

    @Override
    protected void onDestroy() {
        // The feed manager is a singleton, and the listener, as an inner class, holds this
        // activity, so clearing it here drops that reference.
        AppboyFeedManager.getInstance().setFeedCardClickActionListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, AppConfiguration.getInstance().getProgramActivityClass());
            this.startActivity(upIntent);
            // Finishing stops Back from returning to this feed.
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
