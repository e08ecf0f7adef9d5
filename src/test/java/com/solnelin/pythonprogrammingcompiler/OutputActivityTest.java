/*
 * Robolectric tests of OutputActivity, which shows a run's HTML output in a WebView, and of the
 * adView banner on the three screens that carry it. Each start passes the output, a server uid and
 * the number of output files as extras. The checks read the page the WebView last loaded, the menu
 * items' visibility, and the wordwrap, plotCount and unlock preferences.
 */
package com.solnelin.pythonprogrammingcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    OutputActivity start(String numFiles) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutputActivity.class)
                .putExtra("OUTPUT", "<pre>hello</pre>")
                .putExtra("SERVER_UID", "u1")
                .putExtra("NUM_FILES", numFiles);
        return Robolectric.buildActivity(OutputActivity.class, intent).setup().get();
    }

    String page(OutputActivity activity) {
        // The activity builds a full HTML page around the output and loads it with
        // loadDataWithBaseURL; this returns that page's markup.
        return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void wordWrapToggleIsKept() {
        OutputActivity activity = start("0");
        Menu menu = TestHelper.optionsMenu(activity);
        // With nothing saved, the text is 15px and wrapping is on, so only the item that turns
        // wrapping off is shown.
        assertTrue(page(activity).contains("font-size:15px"));
        assertTrue(page(activity).contains("pre-wrap"));
        assertFalse(menu.findItem(R.id.action_wordwrap_on).isVisible());

        // Turning wrapping off saves false under wordwrap and reloads the page without pre-wrap.
        shadowOf(activity).clickMenuItem(R.id.action_wordwrap_off);
        assertFalse(sharedPref.getBoolean("wordwrap", true));
        assertFalse(page(activity).contains("pre-wrap"));
        assertTrue(menu.findItem(R.id.action_wordwrap_on).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_wordwrap_on);
        assertTrue(sharedPref.getBoolean("wordwrap", false));
    }

    @Test
    public void outputFilesButtonHiddenWithoutFilesAndGatedPastTenPlots() {
        // With zero files the button is hidden but still takes its space: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, start("0").findViewById(R.id.fab).getVisibility());

        // Eleven recorded views is past the free limit of ten, so the click shows Upgrade and
        // starts nothing.
        sharedPref.edit().putInt("plotCount", 11).commit();
        OutputActivity activity = start("2");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Upgrade", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannersShowWhenLockedAndGoWhenUnlocked() {
        // Each screen is built anew after the preference changes, first locked and then unlocked,
        // and the banner's visibility is checked against the saved value.
        for (boolean unlock : new boolean[] {false, true}) {
            sharedPref.edit().putBoolean("unlock", unlock).commit();
            Activity[] screens = {start("0"),
                    Robolectric.buildActivity(PackageActivity.class).setup().get(),
                    Robolectric.buildActivity(ReferenceActivity.class).setup().get()};
            for (Activity screen : screens) {
                assertEquals(unlock ? View.GONE : View.VISIBLE, screen.findViewById(R.id.adView).getVisibility());
            }
        }
    }
}
