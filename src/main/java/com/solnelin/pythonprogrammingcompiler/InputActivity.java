/*
 * Edits a program-input text file stored at a Uri, saves it back through the content resolver, and
 * sends it to a remote compile endpoint together with a source string taken from the launching
 * intent. onCreate fills the editor from the shared currentInputUri. Every menu action, and
 * onPause, first writes the editor text back to that Uri. Document-picker results replace the Uri,
 * then load, create or rewrite the file. A run posts the compiler version, source and input. A
 * zero "killed" code opens OutputActivity; other outcomes go to handleConnectionFailure, which
 * retries once through GlobalVar.retryConnection before giving up and calling
 * GlobalVar.swapServer.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnelin.pythonprogrammingcompiler.databinding.ActivityInputBinding;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class InputActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell picker results apart. The four values must
     * stay distinct.
     */
    public static int PICKFILE_RESULT_CODE = 100;
    public static int NEWFILE_RESULT_CODE = 101;
    public static int SAVEFILE_RESULT_CODE = 102;
    public static int SAVEFILEAS_RESULT_CODE = 103;

    /**
     * Static, so it is shared by every instance of this activity. loadFileUri and onActivityResult
     * replace it, and saveFile always writes to it.
     */
    static Uri currentInputUri;

    SharedPreferences sharedPref;

    private KProgressHUD hud;
    /**
     * Shown at the start of run. Every exit path dismisses it: the version check, onResponse and
     * onError.
     */
    private KProgressHUD hudCompile;

    ActivityInputBinding mViewDataBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default preferences hold the last Uri, the editor options, "unlock" and
        // "compilerVersion".
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String code = "";
        try {
            // Loaded before the binding is built so that CodeModel receives the text. If loading
            // fails, loadFileUri shows a dialog and returns "", so the editor starts empty.
            code = loadFileUri(currentInputUri);
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        CodeModel codeModel = new CodeModel(code, "txt");
        mViewDataBinding = DataBindingUtil.setContentView(this, R.layout.activity_input);
        // setVariable only attaches the model if 1 is the variable id generated for this layout.
        mViewDataBinding.setVariable(1, codeModel);
        mViewDataBinding.setLifecycleOwner(this);

        // On the first text change, move the cursor to the end and stop listening
        mViewDataBinding.editor.setOnTextChange(text -> {
            // The listener removes itself first, so later edits leave the cursor wherever the user
            // puts it.
            mViewDataBinding.editor.setOnTextChange(null);
            int len = mViewDataBinding.editor.getText().length();
            mViewDataBinding.editor.getTextProcessor().setSelection(len);
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait...")
                .setCancellable(false)
                .setAnimationSpeed(2);

        hudCompile = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Compiling...")
                .setCancellable(false)
                .setAnimationSpeed(2);

        // Must run after setContentView, because it configures mViewDataBinding.editor.
        loadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_input, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is routed through MenuAction, including home, before the default handling
        // runs.
        MenuAction(id);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the options menu and the Ctrl shortcuts in onKeyUp. Each call first writes the
     * editor to currentInputUri, so switching files, leaving or running never drops unsaved edits.
     * An id with no branch below, such as action_input, only performs that save.
     */
    public void MenuAction(int id) {
        saveFile(mViewDataBinding.editor.getText(), true);

        if (id == android.R.id.home) {
            finish();
        }
        else
        if (id == R.id.action_open) {
            // Any MIME type is accepted. EXTRA_INITIAL_URI asks the picker to start near the
            // current file.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (currentInputUri != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentInputUri);
            }
            try {
                startActivityForResult(intent, PICKFILE_RESULT_CODE);
            } catch (ActivityNotFoundException ex) {
                // No document picker available
            }
        }
        else
        if (id == R.id.action_new) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentInputUri);
            // Pre-fills the new document's name with only the ".txt" extension.
            intent.putExtra(Intent.EXTRA_TITLE, ".txt");
            try {
                startActivityForResult(intent, NEWFILE_RESULT_CODE);
            } catch (ActivityNotFoundException ex) {
                // No document picker available
            }
        }
        else
        if (id == R.id.action_save) {
            String code = mViewDataBinding.editor.getText();
            // A user-requested save. Failure shows the "Error saving file" dialog.
            saveFile(code, false);
        }
        else
        if (id == R.id.action_saveas) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("*/*");
            if (currentInputUri != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentInputUri);
            }
            // The title has the form "[Input] name". For example, "[Input] data.txt" becomes "
            // data.txt", leading space included, as the suggested name.
            String title = getTitle().toString().replace("[Input]","");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            try {
                startActivityForResult(intent, SAVEFILEAS_RESULT_CODE);
            } catch (ActivityNotFoundException ex) {
                // No document picker available
            }
        }
        else
        if (id == R.id.action_clear) {
            new MaterialDialog.Builder(this)
                    .title("Clear File")
                    .content("Are you sure you want to clear this file?")
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only the editor is emptied. The file itself is truncated on the next
                            // save or on onPause.
                            mViewDataBinding.editor.setText("", 1);
                        }
                    })
                    .negativeText("Cancel")
                    .show();
        }
        else
        if (id == R.id.action_run) {
            // The editor text becomes the stdin-style "input" field of the request.
            run (mViewDataBinding.editor.getText());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker delivers null data, so the early return leaves the current file and
        // editor untouched.
        if (resultData == null) return;

        if ( (requestCode == PICKFILE_RESULT_CODE ||
                requestCode == NEWFILE_RESULT_CODE ||
                requestCode == SAVEFILE_RESULT_CODE ||
                requestCode == SAVEFILEAS_RESULT_CODE
        )
                && resultCode == Activity.RESULT_OK)
        {
            // Every accepted result rebinds the shared Uri before loading or saving, so later
            // saves go to the chosen document.
            currentInputUri = resultData.getData();
            String code = "";
            // PICK loads the file. NEW writes an empty string, creating an empty document and
            // clearing the editor. SAVEFILE and SAVEFILEAS copy the current text into the new
            // document.
            if (requestCode == PICKFILE_RESULT_CODE)
                code = loadFileUri(currentInputUri);
            else
            if (requestCode == NEWFILE_RESULT_CODE)
                saveFile(code, true);
            else
            if (requestCode == SAVEFILE_RESULT_CODE)
            {
                code = mViewDataBinding.editor.getText();
                saveFile(code, true);
            }
            else
            if (requestCode == SAVEFILEAS_RESULT_CODE)
            {
                code = mViewDataBinding.editor.getText();
                saveFile(code, true);
            }
            // The editor is refreshed for every case and the cursor is placed after the last
            // character.
            mViewDataBinding.editor.setText(code, 1);
            int len = code.length();
            mViewDataBinding.editor.getTextProcessor().setSelection(len);
        }
    }

    /**
     * Reads the document as UTF-8 line by line and ends every line with "\n". For example,
     * "a\r\nb" becomes "a\nb\n". On success it retitles the activity, persists the Uri string and
     * sets currentInputUri. On any exception it shows an error dialog and returns "".
     */
    public String loadFileUri(Uri uri) {
        String code = "";

        try (InputStream is = getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();

            String fileName = getFileName(uri);
            setTitle("[Input] " + fileName);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("currentInputUri", uri.toString());
            // commit writes synchronously, so the stored Uri is on disk before the method returns.
            editor.commit();
            currentInputUri = uri;
            code = sb.toString();
        }
        catch (Exception ex) {
            new MaterialDialog.Builder(this)
                    .title("❌ Error ❌")
                    .content("Error opening file")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        }
        return code;
    }

    public String getFileName(Uri uri) {
        // Any Uri containing this package name is labelled "Sample Input" without querying.
        if (uri.toString().contains("com.solnelin.pythonprogrammingcompiler")) return "Sample Input";

        String result = null;
        // Content Uris are asked for DISPLAY_NAME. Other schemes, or a query with no row, fall
        // back to the last path segment.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            // For example, the path "/docs/in.txt" yields "in.txt". A path with no '/' is returned
            // whole.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    public void saveFile(String code, Boolean silent) {
        // Mode "rwt" truncates the document, so shorter text leaves no stale tail bytes from the
        // old content.
        try (OutputStream os = getContentResolver().openOutputStream(currentInputUri, "rwt")) {
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the decoding in loadFileUri.
            os.write(code.getBytes());
            os.flush();
            os.close();
            String fileName = getFileName(currentInputUri);
            setTitle("[Input] " + fileName);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("currentInputUri", currentInputUri.toString());
            editor.commit();
        }
        catch (Exception ex) {
            new MaterialDialog.Builder(this)
                    .title("❌ Error ❌")
                    .content("Error saving file")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        }
    }

    private void run(String input) {
        hudCompile.show();

        // Test builds bypass the unlock check. Without unlock, only version "3.10" may run, and
        // the HUD is dismissed before returning.
        Boolean unlock = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest;
        String compilerVersion = sharedPref.getString("compilerVersion", "3.10");

        if (!unlock && !compilerVersion.equals("3.10")) {
            new MaterialDialog.Builder(this)
                    .title("Upgrade")
                    .content("To use Python Interpreter " + compilerVersion + ", you need to upgrade. Otherwise, set the version to 3.10 in Settings.")
                    .positiveText("OK")
                    .show();
            hudCompile.dismiss();
            return;
        }

        // The host comes from GlobalVar, so a swapServer after a failure changes where the next
        // run is sent.
        String serverUrl = "https://" + GlobalVar.getServer(getApplicationContext())+ "/";

        // Captured by both callbacks to measure how long the request took.
        long tStart = System.currentTimeMillis();

        // Keeps the display awake while the request is pending; both callbacks clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AndroidNetworking.post(serverUrl + "python/compile_python_version_dir_acc.php")
                .addBodyParameter("compiler_version", compilerVersion)
                .addBodyParameter("source", getIntent().getStringExtra("SOURCE"))
                .addBodyParameter("input", input)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hudCompile.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        try {
                            Intent myIntent = new Intent(InputActivity.this, OutputActivity.class);
                            long tEnd = System.currentTimeMillis();
                            double tDelta = tEnd - tStart;
                            double elapsedSeconds = tDelta / 1000.0;

                            // The newline is stripped before parsing, so "0\n" parses as 0. A
                            // non-numeric value throws and falls into the catch below.
                            String killed = response.getString("killed").replace("\n", "");

                            if (Integer.parseInt(killed) == 0) {
                                // A success re-arms the single automatic retry for the next
                                // failure.
                                GlobalVar.retryConnection = true;
                                myIntent.putExtra("OUTPUT", response.getString("output"));
                                myIntent.putExtra("SERVER_UID", response.getString("uid"));
                                myIntent.putExtra("NUM_FILES", response.getString("num_files"));
                                myIntent.putExtra("IS_ROOTED", getIntent().getBooleanExtra("IS_ROOTED", false));
                                startActivity(myIntent);
                            }
                            else
                            if (Integer.parseInt(killed) == 137) {
                                // A 137 code counts as a resource kill only if at least 5 s
                                // passed. For example, 137 after 6.2 s shows the dialog, while 137
                                // after 2 s takes the retry path.
                                if (elapsedSeconds >= 5) {
                                    new MaterialDialog.Builder(InputActivity.this)
                                            .title("Error")
                                            .content("Your program is taking too much resources and has been terminated!")
                                            .positiveText("OK")
                                            .show();
                                }
                                else
                                    handleConnectionFailure(input);
                            }
                            else
                                handleConnectionFailure(input);
                        }
                        catch (Exception ex) {
                            // Malformed response: handled as a failed run
                            handleConnectionFailure(input);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        hudCompile.dismiss();

                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        long tEnd = System.currentTimeMillis();
                        double tDelta = tEnd - tStart;
                        double elapsedSeconds = tDelta / 1000.0;

                        // An error arriving between 20 and 30 s inclusive is reported as a
                        // resource kill. For example, 25 s shows the dialog, while 10 s or 31 s
                        // goes to handleConnectionFailure.
                        if (elapsedSeconds >= 20 && elapsedSeconds <= 30) {
                            new MaterialDialog.Builder(InputActivity.this)
                                    .title("Error")
                                    .content("Your program is taking too much resources and has been terminated!")
                                    .positiveText("OK")
                                    .show();
                        }
                        else
                            handleConnectionFailure(input);
                    }
                });
    }

    /**
     * The first failure clears retryConnection and reruns the same input. A second failure before
     * any success shows the abort dialog instead.
     */
    private void handleConnectionFailure(String input) {
        if (GlobalVar.retryConnection) {
            GlobalVar.retryConnection = false;
            run(input);
        }
        else {
            new MaterialDialog.Builder(InputActivity.this)
                    .title("Compilation Aborted")
                    .content("Possible causes: \n\n" +
                            "⚠️ Broken internet connection \n" +
                            "⚠️ Infinite loops in your codes \n" +
                            "⚠️ Your codes require input but no appropriate input entered in the Input tab \n" +
                            "⚠️ Your codes are taking too much resources\n" +
                            "⚠️ Our servers are temporarily down. Please try again after some minutes."
                    )
                    .cancelable(false)
                    .positiveText("OK")
                    .show();
            // After giving up, the shared server selection is switched for subsequent runs.
            GlobalVar.swapServer();
        }
    }

    private void loadSettings() {
        // Font size is in sp and defaults to 14.
        mViewDataBinding.editor.getTextProcessor().setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedPref.getInt("fontSize", 14));
        mViewDataBinding.editor.getTextProcessor().setHighlightCurrentLine(sharedPref.getBoolean("lineHighlight", true));
        // Word wrap and horizontal scrolling are inverses: wrap on means scrolling off.
        mViewDataBinding.editor.getTextProcessor().setHorizontallyScrolling(!sharedPref.getBoolean("wordWrap", true));
        mViewDataBinding.editor.getTextProcessor().setIndentLine(sharedPref.getBoolean("autoIndentation", true));
        mViewDataBinding.editor.setSyntaxHighlight(sharedPref.getBoolean("syntaxHighlight", true));
        mViewDataBinding.editor.getTextProcessor().setCodeCompletion(sharedPref.getBoolean("codeCompletion", true));
        mViewDataBinding.editor.getTextProcessor().setInsertBrackets(sharedPref.getBoolean("bracketCompletion", true));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists edits whenever the activity leaves the foreground, including when
        // OutputActivity is started.
        saveFile(mViewDataBinding.editor.getText(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The server choice is reset each time this screen returns to the foreground.
        GlobalVar.resetServer();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only Ctrl chords are handled here; everything else gets the default handling.
        if (!event.isCtrlPressed()) return super.onKeyUp(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_R:
                MenuAction(R.id.action_run);
                return true;
            case KeyEvent.KEYCODE_N:
                // Ctrl+Shift+N asks to clear the file, while plain Ctrl+N creates a new document.
                if (event.isShiftPressed())
                    MenuAction(R.id.action_clear);
                else
                    MenuAction(R.id.action_new);
                return true;
            case KeyEvent.KEYCODE_I:
                MenuAction(R.id.action_input);
                return true;
            case KeyEvent.KEYCODE_O:
                MenuAction(R.id.action_open);
                return true;
            case KeyEvent.KEYCODE_S:
                MenuAction(R.id.action_save);
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
