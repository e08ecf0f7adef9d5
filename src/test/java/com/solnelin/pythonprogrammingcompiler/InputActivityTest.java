/*
 * Robolectric tests of InputActivity, the screen that edits a program's standard input and runs
 * the program. Each test points the static InputActivity.currentInputUri at a fresh temporary file
 * holding two lines. It starts the activity with the program in the SOURCE extra, then drives it
 * through menu clicks, picker results, key events and dialogs. Tests that reach the network first
 * start the local HTTPS server through TestHelper, then idle the main looper until the answer has
 * been handled.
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
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ahmadaghazadeh.editor.processor.TextProcessor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InputActivityTest {
    /**
     * Each test gets a new folder, deleted afterwards, so files written by one test never show up
     * in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    SharedPreferences sharedPref;
    File inputFile;

    @Before
    public void setUp() throws Exception {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Two lines, six characters in all; the first test expects them as the editor text and as
        // the cursor position.
        inputFile = write("my_input.txt", "ab\ncd\n");
        // Set before the activity starts because, as in MainActivity, the file is handed over
        // through this static rather than an extra.
        InputActivity.currentInputUri = Uri.fromFile(inputFile);
        // Reset because static fields can carry over between tests, and the last test leaves this
        // flag false.
        GlobalVar.retryConnection = true;
    }

    File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    ActivityController<InputActivity> start(String source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputActivity.class).putExtra("SOURCE", source);
        // setup() runs create, start, resume and visible. Idling the main looper afterwards lets
        // posted work finish, such as the editor binding.
        ActivityController<InputActivity> controller = Robolectric.buildActivity(InputActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadsTheInputFileWithTheEditorSettings() {
        sharedPref.edit().putInt("fontSize", 20).putBoolean("wordWrap", false).commit();
        InputActivity activity = start("").get();
        TextProcessor text = activity.mViewDataBinding.editor.getTextProcessor();

        assertEquals("[Input] my_input.txt", activity.getTitle().toString());
        assertEquals("ab\ncd\n", activity.mViewDataBinding.editor.getText());
        // The cursor is placed after the loaded text: a, b, newline, c, d, newline makes 6.
        assertEquals(6, text.getSelectionStart());
        assertEquals(20f, text.getTextSize(), 0.01f);
        // Word wrap switched off shows up as horizontal scrolling being on.
        assertTrue(text.isHorizontallyScrollable());
    }

    @Test
    public void openAndSaveAsFollowThePickerResult() throws Exception {
        InputActivity activity = start("").get();
        File other = write("other.txt", "42\n");

        shadowOf(activity).clickMenuItem(R.id.action_open);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Hands the picker's answer back as if the user had chosen other.txt.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals("42\n", activity.mViewDataBinding.editor.getText());
        assertEquals("[Input] other.txt", activity.getTitle().toString());
        assertEquals(Uri.fromFile(other).toString(), sharedPref.getString("currentInputUri", null));

        File copy = write("copy.txt", ""); // the picker creates the document
        shadowOf(activity).clickMenuItem(R.id.action_saveas);
        Intent saveAs = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.getAction());
        shadowOf(activity).receiveResult(saveAs, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        // Save As writes the current editor text, which was loaded from other.txt, into the new
        // document.
        assertEquals("42\n", read(copy));
        assertEquals("[Input] copy.txt", activity.getTitle().toString());
    }

    @Test
    public void clearAfterConfirmAndCtrlSSave() throws Exception {
        ActivityController<InputActivity> controller = start("");
        InputActivity activity = controller.get();

        activity.mViewDataBinding.editor.setText("typed", 1);
        // A Ctrl+S key-up saves the editor text straight to the current input file.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON));
        assertEquals("typed", read(inputFile));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals("Clear File", dialog().getTitleView().getText().toString());
        // The text is cleared only after the dialog's positive button is pressed.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("", activity.mViewDataBinding.editor.getText());
        // The file is checked after pause, when the test expects the cleared text to have been
        // written.
        controller.pause();
        assertEquals("", read(inputFile));
    }

    @Test
    public void runOpensTheOutputAndItsFiles() throws Exception {
        TestHelper.startServer();
        // The program prints its standard input reversed and writes one file, result.txt.
        InputActivity activity = start("import sys\nprint(sys.stdin.read()[::-1])\nopen('result.txt', 'w').write('x')\n").get();

        // the run goes over https: a request in plain http goes to a proxy where nothing listens
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "1");
        try {
            shadowOf(activity).clickMenuItem(R.id.action_run);
            // The server's answer is handled on the main looper, so the looper is idled until the
            // activity has started the next screen.
            TestHelper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty("http.proxyHost");
        }
        Intent output = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutputActivity.class.getName(), output.getComponent().getClassName());
        // Worked example: "ab\ncd\n" reversed is "\ndc\nba", print adds a newline, and the
        // activity wraps the result in pre tags.
        assertEquals("<pre>\ndc\nba\n</pre>", output.getStringExtra("OUTPUT"));
        // One file, the result.txt that the program's last line writes.
        assertEquals("1", output.getStringExtra("NUM_FILES"));

        OutputActivity outputActivity = Robolectric.buildActivity(OutputActivity.class, output).setup().get();
        // The floating button opens the output files screen and adds one to plotCount.
        outputActivity.findViewById(R.id.fab).performClick();
        assertEquals(1, sharedPref.getInt("plotCount", 0));
        Intent files = shadowOf(outputActivity).getNextStartedActivity();
        OutputFileActivity filesActivity = Robolectric.buildActivity(OutputFileActivity.class, files).setup().get();
        String url = shadowOf(filesActivity.webView).getLastLoadedUrl();
        assertEquals("https://compiler-host.example/python/output_files.php?uid=" + output.getStringExtra("SERVER_UID"), url);
        // The URL is fetched from the local server to prove the page really lists the file.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("result.txt"));
    }

    @Test
    public void otherVersionNeedsTheUpgradeWhenLocked() {
        // A compiler version other than the default, with no unlock saved, makes Run show the
        // Upgrade dialog instead of compiling.
        sharedPref.edit().putString("compilerVersion", "3.11").commit();
        InputActivity activity = start("print(1)").get();

        shadowOf(activity).clickMenuItem(R.id.action_run);
        assertEquals("Upgrade", dialog().getTitleView().getText().toString());
        // Idling afterwards shows that no compile answer starts an activity later on.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void programPastTheTimeLimitIsTerminated() throws Exception {
        TestHelper.startServer();
        // An endless loop runs past the server's limit; the server stops it and replies with an
        // error that the activity shows in a dialog.
        InputActivity activity = start("while True: pass").get();

        shadowOf(activity).clickMenuItem(R.id.action_run);
        // The test waits for a MaterialDialog in particular, because a progress dialog of another
        // type can be the latest while the run is pending.
        TestHelper.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Error", dialog().getTitleView().getText().toString());
        assertTrue(dialog().getContentView().getText().toString().contains("taking too much resources"));
    }

    @Test
    public void unansweredServerIsRetriedOnceThenSwapped() throws Exception {
        InputActivity activity = start("print(1)").get();
        // Moves GlobalVar to the second server, which the tests do not serve, so every request to
        // it fails.
        GlobalVar.swapServer();
        assertEquals("backup.compiler-host.example", GlobalVar.getServer(activity));

        shadowOf(activity).clickMenuItem(R.id.action_run);
        TestHelper.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Compilation Aborted", dialog().getTitleView().getText().toString());
        // After the failed attempts the activity has cleared the retry flag and reset the index,
        // so the next run starts on the main server.
        assertFalse(GlobalVar.retryConnection);
        assertEquals("compiler-host.example", GlobalVar.getServer(activity));
    }
}
