/*
 * A Robolectric test of ReferenceActivity, a WebView screen that opens on the Quick Intro page and
 * switches between it and the Python tutorial from the menu. The menu shows only the item for the
 * page that is not on screen. The test also checks the Keyboard Shortcuts dialog, and that Back
 * walks the WebView's history before it finishes the activity.
 */
package com.solnelin.pythonprogrammingcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.Menu;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReferenceActivityTest {
    static final String QUICK_INTRO = "https://compiler-host.example/pythoncompiler/quick_intro_android.html";
    static final String TUTORIAL = "https://docs.python.org/3/tutorial/index.html";

    @Test
    public void quickIntroTutorialShortcutsAndBack() {
        ReferenceActivity activity = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        // Read after setup; TestHelper idles the looper first so the menu has been built and
        // prepared.
        Menu menu = TestHelper.optionsMenu(activity);
        assertEquals(QUICK_INTRO, webView.getLastLoadedUrl());
        assertEquals("Quick Intro", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_tutorial);
        assertEquals(TUTORIAL, webView.getLastLoadedUrl());
        assertEquals("Tutorial", activity.getTitle().toString());
        assertTrue(menu.findItem(R.id.action_quick_intro).isVisible());
        assertFalse(menu.findItem(R.id.action_tutorial).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_quick_intro);
        assertEquals(QUICK_INTRO, webView.getLastLoadedUrl());
        assertEquals("Quick Intro", activity.getTitle().toString());
        assertTrue(menu.findItem(R.id.action_tutorial).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_keyboard_shortcuts);
        assertEquals("Keyboard Shortcuts", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // a link followed in the page adds to the web view's history
        webView.pushEntryToHistory(QUICK_INTRO);
        webView.pushEntryToHistory("https://compiler-host.example/pythoncompiler/lists.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, Back returns to the previous page and keeps the activity open.
        // With one left, there is nothing to go back to, and the activity finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(QUICK_INTRO, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
