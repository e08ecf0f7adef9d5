/*
 * A Robolectric test that starts MainActivity from the package's launch intent, clicks each menu
 * item and checks which activity is started. When no input URI is saved, Input points
 * InputActivity at input.txt in the app's files folder and passes the editor text as SOURCE.
 * InputActivity then titles that file Sample Input.
 */
package com.solnelin.pythonprogrammingcompiler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensInputPackagesAndReference() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.editor.setText("print(input())", 1);

        shadowOf(activity).clickMenuItem(R.id.action_input);
        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("print(input())", input.getStringExtra("SOURCE"));
        // The check reads the static that the menu handler sets, because a fresh test has no saved
        // URI in preferences.
        assertEquals(Uri.fromFile(new java.io.File(activity.getFilesDir(), "input.txt")), InputActivity.currentInputUri);

        InputActivity inputActivity = Robolectric.buildActivity(InputActivity.class, input).setup().get();
        // The app's own input file is titled Sample Input rather than by its file name, unlike a
        // picked file.
        assertEquals("[Input] Sample Input", inputActivity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_packages);
        assertEquals(PackageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_reference);
        assertEquals(ReferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
