/*
 * Robolectric tests of PackageActivity, which lists the Python packages installed on the compile
 * server along with those in its install queue, and lets the user install or upgrade one. setUp
 * starts the local HTTPS server and refills the queue folder for 3.10 with three names. start
 * waits until the Install button is enabled, which marks the list as loaded. Rows are read back as
 * the trimmed text of each table row's first cell.
 */
package com.solnelin.pythonprogrammingcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageActivityTest {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestHelper.startServer();
        // Names waiting in the server's install queue, one of each state
        File queue = new File(TestHelper.DATA, "queue/3.10");
        // Creating the folder and deleting its old entries makes the queue the same on every run,
        // whatever earlier tests left there.
        queue.mkdirs();
        for (File old : queue.listFiles()) old.delete();
        // The suffix gives the state and is dropped from the shown name: none means Queued, _un
        // means Unavailable and _er means Error, as the first test's rows show.
        for (String name : new String[] {"waiting", "gone_un", "broken_er"}) new File(queue, name).createNewFile();
    }

    PackageActivity start() throws Exception {
        PackageActivity activity = Robolectric.buildActivity(PackageActivity.class).setup().get();
        // Install stays disabled until the list has arrived, so the test uses it as the loaded
        // signal.
        TestHelper.idleUntil(() -> activity.btnInstall.isEnabled());
        return activity;
    }

    static List<String> rows(PackageActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.tl.getChildCount(); i++) {
            // Each name cell holds the name, four spaces, and then either the version or the state
            // in brackets.
            rows.add(((TextView) ((TableRow) activity.tl.getChildAt(i)).getChildAt(0)).getText().toString().trim());
        }
        return rows;
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    // The shown MaterialDialog's title and content, empty while the progress dialog is the latest
    static String title() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog ? dialog().getTitleView().getText().toString() : "";
    }

    static String content() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog ? dialog().getContentView().getText().toString() : "";
    }

    @Test
    public void listsInstalledAndQueuedPackagesAndFilters() throws Exception {
        PackageActivity activity = start();
        List<String> rows = rows(activity);
        assertTrue(rows.contains("waiting    (Queued)"));
        assertTrue(rows.contains("gone    (Unavailable)"));
        assertTrue(rows.contains("broken    (Error)"));
        // An installed package shows a numeric version where a queued one shows its state.
        assertTrue(rows.stream().anyMatch(row -> row.matches("pip    [0-9.]+")));

        // Typing in the package field filters the table down to the rows that contain the text.
        activity.txtPackage.setText("pip");
        assertTrue(rows(activity).size() >= 1);
        assertTrue(rows(activity).stream().allMatch(row -> row.contains("pip")));
    }

    @Test
    public void helpAndLockedInstallShowTheirDialogs() throws Exception {
        PackageActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals("Package Installation", title());

        activity.txtPackage.setText("requests");
        // Without the unlock preference, Install answers with the Upgrade dialog.
        activity.btnInstall.performClick();
        assertEquals("Upgrade", title());
        assertEquals("An upgrade is required to install packages.", content());
    }

    @Test
    public void installRefusesBadNamesThenQueuesANewOne() throws Exception {
        // The unlock preference is saved so that Install gets as far as checking the name.
        sharedPref.edit().putBoolean("unlock", true).commit();
        PackageActivity activity = start();
        // Each refusal appears as dialog content. The cases are an empty name, a name with a space
        // and punctuation, and an installed name in other case, so the installed check ignores
        // case.
        String[][] refused = {{"", "Please enter package name."}, {"bad name!", "Invalid package name."},
                {"PIP", "This package is already installed."}};
        for (String[] each : refused) {
            activity.txtPackage.setText(each[0]);
            activity.btnInstall.performClick();
            assertEquals(each[1], content());
        }

        // A timestamp gives a name the queue has never held, so every run queues a new package.
        String name = "nosuchpkg" + System.currentTimeMillis();
        activity.txtPackage.setText(name);
        activity.btnInstall.performClick();
        TestHelper.idleUntil(() -> content().contains("successfully"));
        assertEquals("", activity.txtPackage.getText().toString());
        // Pressing OK on the success dialog reloads the list, where the new name appears with a
        // bracketed state.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestHelper.idleUntil(() -> rows(activity).stream().anyMatch(row -> row.startsWith(name + "    (")));
    }

    @Test
    public void rowUpgradeAsksTheServerForAnUpgrade() throws Exception {
        sharedPref.edit().putBoolean("unlock", true).commit();
        PackageActivity activity = start();
        for (int i = 0; i < activity.tl.getChildCount(); i++) {
            // Clicks the broken row; its dialog shows the name and, as the version, the state in
            // brackets.
            if (rows(activity).get(i).startsWith("broken ")) activity.tl.getChildAt(i).performClick();
        }
        assertEquals("Name: broken\nVersion: (Error)", content().trim());

        // The negative button asks for the upgrade, and the server's answer comes back in a
        // Package Upgrade dialog.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        TestHelper.idleUntil(() -> title().equals("Package Upgrade"));
        assertTrue(content().contains("queued successfully for upgrade"));
    }

    @Test
    public void unansweredServerShowsTheConnectionError() throws Exception {
        // Points at the second server, which the tests do not serve, so loading fails with the
        // connection dialog. resetServer in the finally block restores the main server for later
        // tests.
        GlobalVar.swapServer();
        try {
            Robolectric.buildActivity(PackageActivity.class).setup();
            TestHelper.idleUntil(() -> title().equals("Internet Connection Error"));
        } finally {
            GlobalVar.resetServer();
        }
    }
}
