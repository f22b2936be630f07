/*
 * Robolectric tests of the content screens that FragmentScreenActivity hosts (FAQ, more apps,
 * news, rate app), checked against the Firebase data in the database and the remote-config
 * defaults. open picks the fragment by name through an intent extra and drains the main looper, so
 * the database load has filled the grid. titles reads the grid's adapter, and layout forces a
 * measure and layout pass so the grid creates child views that can be clicked. Preference and
 * rating state persists between the calls within one test, and the news and rate tests depend on
 * that order.
 */
package com.draviria.apple1.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.draviria.apple1.account.RatingManager;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;
import com.draviria.apple1.ui.SettingsActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud-backed content screens and remote-config gates on the Firebase stand-in
 * (stubs/firebase/database.json, res/xml/remote_config_defaults.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * FragmentScreenActivity reads the fragment's simple class name from the extra_fragment extra.
     * The idle lets the database callbacks fill the grid before this method returns.
     */
    private static FragmentScreenActivity open(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", fragment);
        FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns an empty list when the fragment has not set an adapter yet, instead of throwing. The
     * cast requires every adapter item to be a ContentItem.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((ContentItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Robolectric never lays views out by itself, so a GridView has no children until this runs. A
     * 1000 by 2000 pixel exact size leaves room for the rows the tests click.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    @Test
    public void faqShowsTheActiveItemsInOrderAndTheFilterKeepsTapsOnTheShownItem() {
        FragmentScreenActivity activity = open("FAQFragment");
        GridView grid = activity.findViewById(R.id.content_list);
        // Only these three entries, in this order, come from the FAQ data.
        assertEquals(List.of("How do I edit the channel list?", "Why is my TV not found?", "How do I use infrared?"),
                titles(grid));

        ((EditText) activity.findViewById(R.id.search_faq)).setText("INFRARED");
        assertEquals(List.of("How do I use infrared?"), titles(grid));

        layout(grid);
        // Position 0 of the filtered grid is the infrared item. The opened URL is /faq/infrared,
        // not the channel-list entry that is first unfiltered, so the click follows the shown
        // list.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/faq/infrared", opened.getDataString());
    }

    @Test
    public void appsScreenShowsPicturesAndOpensTheTappedApp() {
        FragmentScreenActivity activity = open("MoreAppsFragment");
        GridView grid = activity.findViewById(R.id.content_list);
        assertEquals(List.of("Media Remote", "Channel Guide"), titles(grid));

        // The first layout asks the repository for the pictures; they arrive on the main looper.
        layout(grid);
        // The picture answers are posted to the main looper. After the idle, the second layout
        // rebinds the rows with the pictures.
        shadowOf(Looper.getMainLooper()).idle();
        layout(grid);
        View row = grid.getChildAt(1);
        assertEquals("Channel Guide", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // A BitmapDrawable in the background view shows that a decoded picture was set.
        assertTrue(((ImageView) row.findViewById(R.id.app_background)).getDrawable() instanceof BitmapDrawable);

        // Clicking position 1 opens the second app, Channel Guide, by its own URL.
        grid.performItemClick(row, 1, 1);
        assertEquals("https://example.com/apps/channel-guide", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newContentBadgeGoesOnceTheNewsAreSeen() {
        // The news were last seen before the current remote stamp.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("News", -1).commit();

        // The settings screen compares the stored News stamp with the remote one when it builds
        // its entries.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the news entry carries the new-content badge; the FAQ entry has none.
        assertNotNull(settings.findPreference(settings.getString(R.string.settings_key_news)).getIcon());
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_faq)).getIcon());

        // Opening the news screen records the current stamp as seen, so the settings screen built
        // next shows no badge.
        open("NewsFragment");

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_news)).getIcon());
    }

    @Test
    public void newsRowReusedForNewsWithoutTextShowsNoOtherNewsText() {
        // Removes the description of news2 for this test only. The finally block writes the text
        // back so other tests see the original data.
        DatabaseReference text = FirebaseDatabase.getInstance().getReference().child("News").child("news2").child("description");
        text.removeValue();
        try {
            FragmentScreenActivity activity = open("NewsFragment");
            GridView grid = activity.findViewById(R.id.content_list);
            // getView with a null convertView builds a fresh row for the first news item, which
            // has text.
            View row = grid.getAdapter().getView(0, null, grid);
            // The same row is reused for the item whose description was removed. The empty text
            // shows that binding clears the field instead of leaving the first item's text behind.
            row = grid.getAdapter().getView(1, row, grid);
            assertEquals("", ((TextView) row.findViewById(R.id.news_description)).getText().toString());
        } finally {
            text.setValue("Switch channels from your watch.");
        }
    }

    @Test
    public void ratePromptComesAtTheRemoteThresholdAndLaterStartsTheCountAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // RatingManager is a process-wide singleton, and every shouldShowRatingDialog call counts
        // one more time.
        RatingManager rating = RatingManager.getInstance();
        // RATE_APP_DIALOG_THRESHOLD is 5 in the remote config defaults.
        for (int i = 1; i < 5; i++) {
            assertFalse(rating.shouldShowRatingDialog(app));
        }
        assertTrue(rating.shouldShowRatingDialog(app));

        FragmentScreenActivity dialog = open("RateAppFragment");
        ((Button) dialog.findViewById(R.id.rate_app_postpone_button)).performClick();
        assertTrue(dialog.isFinishing());
        // Postponing closes the dialog and starts the count again, so the next call is false.
        assertFalse(rating.shouldShowRatingDialog(app));

        dialog = open("RateAppFragment");
        ((Button) dialog.findViewById(R.id.rate_app_reject_button)).performClick();
        // After a rejection, six calls (more than the threshold of 5) all return false.
        for (int i = 0; i < 6; i++) {
            assertFalse(rating.shouldShowRatingDialog(app));
        }
    }
}
