/*
 * Lists the Python packages that a remote compiler server reports as installed or queued for the
 * chosen interpreter version, filters that list as the user types, and sends install or upgrade
 * requests. getPackages downloads and parses the server's reply into allPackagesList, and
 * populateTable rebuilds the visible table from that list using the search box text. The Install
 * button and row taps post requests that share one progress HUD. When a reply contains
 * "successfully" and the user confirms the result dialog, getPackages runs again. Users without
 * the "unlock" preference, outside test mode, are sent to upgrade() before any validation or
 * network call.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import org.json.JSONObject;

public class PackageActivity extends AppCompatActivity {
    TableLayout tl;
    /**
     * Each entry is "name status" with exactly one space between them, where status is a version
     * or a marker such as "(Queued)". getPackages rebuilds it, populateTable filters it, and the
     * Install button checks it for duplicates.
     */
    ArrayList<String> allPackagesList = new ArrayList<String>();
    SharedPreferences sharedPref;
    EditText txtPackage;
    Button btnInstall;
    /**
     * Read from the IS_ROOTED intent extra, which defaults to false when absent; when true, the
     * upgrade paths show a message instead of offering an upgrade.
     */
    boolean isRooted;
    /**
     * One HUD is shared by every request on this screen, so each caller sets its label before
     * showing it.
     */
    private KProgressHUD hud;
    private AdView mAdView;
    ScrollView scrollView;
    String product_id = "com.solnelin.pythonprogrammingcompiler.upgrade";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "compilerVersion" key and its "3.10" default are repeated in every request, so the
        // title and the server calls always name the same version.
        this.setTitle("Packages for Python " + sharedPref.getString("compilerVersion", "3.10"));

        isRooted = getIntent().getBooleanExtra("IS_ROOTED", false);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading...")
                .setCancellable(false)
                .setAnimationSpeed(2);

        tl = findViewById(R.id.tableLayout);
        scrollView = findViewById(R.id.scrollView);
        scrollView.setScrollbarFadingEnabled(false);
        txtPackage = findViewById(R.id.txtPackage);
        // Every keystroke re-filters the cached list locally, without a network call.
        txtPackage.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Trimming here stops a stray leading or trailing space from making the substring
                // match in populateTable fail.
                populateTable(s.toString().trim());
            }

        });
        btnInstall = findViewById(R.id.btnInstall);
        // Install stays disabled until getPackages has parsed a list, so the duplicate check below
        // always has something to compare against.
        btnInstall.setEnabled(false);
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Boolean unlock = sharedPref.getBoolean("unlock", false);

                // The lock check comes before validation, so locked users never reach the name
                // checks or the network.
                if ((!unlock) && (!GlobalVar.isTest)) {
                    if (isRooted) {
                        new MaterialDialog.Builder(PackageActivity.this)
                                .title("Device is rooted")
                                .content("Cannot connect to Google Play Store.")
                                .negativeText("OK")
                                .show();
                    } else {
                        upgrade();
                    }
                    return;
                }

                String pName = txtPackage.getText().toString().trim();

                if (pName.length() == 0) {
                    new MaterialDialog.Builder(PackageActivity.this)
                            .title("Error")
                            .content("Please enter package name.")
                            .positiveText("OK")
                            .show();
                    return;
                }

                // Only ASCII letters, digits, dots and hyphens are allowed. For example, "numpy"
                // and "scikit-learn" pass, while "my_pkg" (underscore) and "numpy==1.2" fail.
                if (!pName.matches("^[a-zA-Z0-9.\\-]+$")) {
                    new MaterialDialog.Builder(PackageActivity.this)
                            .title("Error")
                            .content("Invalid package name.")
                            .positiveText("OK")
                            .show();
                    return;
                }

                // The match is case-insensitive on the first token of each entry, so "NumPy"
                // matches "numpy 1.26.4". Queued, unavailable and errored names count as present
                // too.
                for (String each : allPackagesList) {
                    String[] split = each.split(" ");
                    if (split[0].toLowerCase().equals(pName.toLowerCase())) {
                        new MaterialDialog.Builder(PackageActivity.this)
                                .title("Package Installation")
                                .content("This package is already installed.")
                                .positiveText("OK")
                                .show();
                        return;
                    }
                }

                hud.setLabel("Installing...");
                hud.show();

                // The body carries the interpreter version and the package name, and the JSON
                // reply must hold an "output" string that is shown to the user as is.
                AndroidNetworking.post("https://compiler-host.example/install_compilers/" + "install_package_python_A.php")
                        .addBodyParameter("compiler_version", sharedPref.getString("compilerVersion", "3.10"))
                        .addBodyParameter("name", pName)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    final String output = response.getString("output");

                                    // Clearing the box fires the TextWatcher, which redraws the
                                    // table unfiltered.
                                    txtPackage.setText("");
                                    new MaterialDialog.Builder(PackageActivity.this)
                                            .title("Package Installation")
                                            .content(output)
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // The list is refreshed only once the user presses
                                                    // OK, and only if the server text contains
                                                    // "successfully"; otherwise the table is left as it
                                                    // was.
                                                    if (output.contains("successfully")) {
                                                        getPackages();
                                                    }
                                                }
                                            })
                                            .show();

                                } catch (Exception e) {
                                }

                                // Dismissal sits after the try block, so the HUD closes even when
                                // the reply has no "output" field.
                                hud.dismiss();
                            }

                            @Override
                            public void onError(ANError error) {
                                new MaterialDialog.Builder(PackageActivity.this)
                                        .title("Internet Connection Error")
                                        .content("Please make sure that you are connected to the Internet.")
                                        .positiveText("OK")
                                        .show();

                                hud.dismiss();
                            }
                        });
            }
        });

        // First load of the list. It shows the HUD and, on success, enables Install.
        getPackages();

        // Ads load only when the user is locked and not in test mode; otherwise the ad view is
        // removed from the layout.
        Boolean unlock = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest;
        mAdView = findViewById(R.id.adView);
        if (!unlock) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

    }

    /**
     * One listener is shared by every row that populateTable creates. It reads the row's single
     * TextView to recover the name and status.
     */
    private View.OnClickListener tablerowOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TableRow row = (TableRow) view;
                    TextView tv = (TextView) row.getChildAt(0);
                    String text = tv.getText().toString();
                    // Row text is "name    status\n" from populateTable, and splitting on single
                    // spaces leaves empty strings in between. So "numpy    1.26.4\n" gives name
                    // "numpy" as the first piece and "1.26.4\n" as the last piece, keeping its
                    // newline. For a queued row the "version" is "(Queued)\n".
                    String[] split = text.split(" ");
                    final String name = split[0];
                    String version = split[split.length - 1];

                    new MaterialDialog.Builder(PackageActivity.this)
                            .title("Installed Package")
                            .content("Name: " + name + "\n" + "Version: " + version)
                            .positiveText("OK")
                            .negativeText("Upgrade")
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Upgrading needs the unlock too. Locked users go to
                                    // upgrade(), which handles the rooted case itself.
                                    Boolean unlock = sharedPref.getBoolean("unlock", false);
                                    if ((!unlock) && (!GlobalVar.isTest)) {
                                        upgrade();
                                        return;
                                    }

                                    hud.setLabel("Installing...");
                                    hud.show();

                                    // Same endpoint and body as a fresh install, with upgrade=1
                                    // added so the server treats it as an upgrade of an existing
                                    // name.
                                    AndroidNetworking.post("https://compiler-host.example/install_compilers/" + "install_package_python_A.php")
                                            .addBodyParameter("compiler_version", sharedPref.getString("compilerVersion", "3.10"))
                                            .addBodyParameter("name", name)
                                            .addBodyParameter("upgrade", "1")
                                            .build()
                                            .getAsJSONObject(new JSONObjectRequestListener() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        final String output = response.getString("output");

                                                        // The search box is cleared here too, even though
                                                        // the request came from a row, so the table returns
                                                        // to the full list.
                                                        txtPackage.setText("");
                                                        new MaterialDialog.Builder(PackageActivity.this)
                                                                .title("Package Upgrade")
                                                                .content(output)
                                                                .positiveText("OK")
                                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                    @Override
                                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                        if (output.contains("successfully")) {
                                                                            getPackages();
                                                                        }
                                                                    }
                                                                })
                                                                .show();

                                                    } catch (Exception e) {
                                                    }

                                                    hud.dismiss();
                                                }

                                                @Override
                                                public void onError(ANError error) {
                                                    new MaterialDialog.Builder(PackageActivity.this)
                                                            .title("Internet Connection Error")
                                                            .content("Please make sure that you are connected to the Internet.")
                                                            .positiveText("OK")
                                                            .show();

                                                    hud.dismiss();
                                                }
                                            });
                                }
                            })
                            .show();
                }
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * On a rooted device this shows a message only. Otherwise a non-cancelable dialog offers the
     * upgrade: confirming sets the shared GlobalVar.toUpgrade flag and closes this screen, while
     * Cancel just closes the dialog.
     */
    public void upgrade() {
        if (isRooted) {
            new MaterialDialog.Builder(this)
                    .title("Device is rooted")
                    .content("Cannot connect to Google Play Store.")
                    .negativeText("OK")
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title("Upgrade")
                    .content("An upgrade is required to install packages.")
                    .cancelable(false)
                    .positiveText("Upgrade now!")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            GlobalVar.toUpgrade = true;
                            finish();
                        }
                    })
                    .neutralText("Cancel")
                    .neutralColor(getResources().getColor(R.color.gray))
                    .show();
        }
    }

    private void getPackages() {
        hud.setLabel("Loading...");
        hud.show();

        // The host comes from GlobalVar.getServer at each call, so a changed server setting
        // applies on the next refresh.
        String server = "http://" + GlobalVar.getServer(getApplicationContext()) + "/";
        AndroidNetworking.post(server + "python/list_packages_version.php")
                .addBodyParameter("compiler_version", sharedPref.getString("compilerVersion", "3.10"))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Queued names and installed "name==version" entries are merged into one comma list
                            String queued = response.getString("queued");
                            String output = response.getString("output");
                            // Queued names come newline-separated and are turned into commas, then
                            // joined in front of the installed list. For a reply with queued
                            // "pandas\n" and output "['numpy==1.26.4', 'requests==2.31.0']", the
                            // replacements below give "pandas,,numpy  1.26.4, requests  2.31.0".
                            // Splitting that on commas gives "pandas", "", "numpy  1.26.4" and "
                            // requests  2.31.0".
                            output = queued.replace("\n", ",") + "," + output;
                            output = output.replace("'", "");
                            output = output.replace("[", "");
                            output = output.replace("]", "");
                            output = output.replace("=", " ");

                            String[] split = output.split(",");

                            tl.removeAllViews();
                            allPackagesList.clear();

                            for (int i = 0; i < split.length; i++) {
                                String each = split[i];

                                // Empty pieces from the joining comma or a trailing newline are
                                // skipped, and so are "." and ".." entries.
                                if ((each.length() == 0) || (each.equals(".")) || (each.equals("..")))
                                    continue;

                                String name = "";
                                String status = "";

                                // The first non-empty token becomes the name and the last
                                // non-empty token the status; any middle tokens are dropped. So "
                                // requests  2.31.0" gives "requests" and "2.31.0".
                                String[] eachSplit = each.split(" ");
                                for (int j = 0; j < eachSplit.length; j++) {
                                    String eachE = eachSplit[j];
                                    if (eachE.length() == 0) {
                                        continue;
                                    }

                                    if (name.length() == 0) {
                                        name = eachE;
                                        continue;
                                    }

                                    status = eachE;
                                }

                                if ((name.length() == 0) || (name.charAt(0) == '[')) {
                                    continue;
                                }

                                // A name with no second token is a queued entry, and a bare
                                // "Package" token is discarded. A "_un" or "_er" suffix is cut off
                                // and changes the marker, so "scipy_er" becomes "scipy (Error)".
                                // The length check keeps substring in range for names shorter than
                                // three characters.
                                if (status.length() == 0) {
                                    status = "(Queued)";

                                    if (name.equals("Package")) {
                                        continue;
                                    }

                                    if (name.length() >= 3) {
                                        String compare = name.substring(name.length() - 3);
                                        if (compare.equals("_un")) {
                                            status = "(Unavailable)";
                                            name = name.substring(0, name.length() - 3);
                                        } else if (compare.equals("_er")) {
                                            status = "(Error)";
                                            name = name.substring(0, name.length() - 3);
                                        }
                                    }
                                }

                                // Exactly one space is used here because populateTable reads token
                                // 1 as the status and the Install check reads token 0 as the name.
                                allPackagesList.add(name + " " + status);
                            }

                            // Re-applies whatever filter is in the box. This text is not trimmed,
                            // unlike the TextWatcher path.
                            populateTable(txtPackage.getText().toString());
                            // Install is enabled only after a parse that reached this point; if an
                            // exception is thrown above, the button keeps its previous state.
                            btnInstall.setEnabled(true);
                        } catch (Exception e) {
                        }
                        hud.dismiss();
                    }

                    @Override
                    public void onError(ANError error) {
                        // On a network failure the previous list and table stay on screen.
                        new MaterialDialog.Builder(PackageActivity.this)
                                .title("Internet Connection Error")
                                .content("Please make sure that you are connected to the Internet.")
                                .positiveText("OK")
                                .show();

                        hud.dismiss();
                    }
                });
    }

    /**
     * The filter is a case-sensitive substring test over the whole "name status" string, so a
     * version number also matches. For example, "req" matches "requests 2.31.0" but "Req" does
     * not, and an empty filter shows everything.
     */
    void populateTable(String entry) {
        tl.removeAllViews();

        ArrayList<String> list = new ArrayList<String>();
        if (entry.length() != 0) {
            for (String s : allPackagesList) {
                if (s.contains(entry)) {
                    list.add(s);
                }
            }
        } else {
            list = new ArrayList<String>(allPackagesList);
        }

        for (String each : list) {
            TableRow tableRow = new TableRow(this);

            TextView textView = new TextView(this);
            // Name and status are joined with four spaces and a trailing newline;
            // tablerowOnClickListener's split depends on that layout.
            textView.setText(each.split(" ")[0] + "    " + each.split(" ")[1] + "\n");
            textView.setTextColor(getResources().getColor(R.color.green));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTypeface(null, Typeface.BOLD);

            tableRow.addView(textView);
            tableRow.setOnClickListener(tablerowOnClickListener);
            tl.addView(tableRow);
        }

        tl.invalidate();
        tl.refreshDrawableState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_packages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_help) {
            new MaterialDialog.Builder(this)
                    .title("Package Installation")
                    .content("Kindly enter the name of the Python packages from the Python Package Index (PyPI) that you wish to install.\n\n" +
                            "If a package fails to install, kindly try re-installing it after changing the Python Interpreter Version in Settings.")
                    .positiveText("OK")
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
