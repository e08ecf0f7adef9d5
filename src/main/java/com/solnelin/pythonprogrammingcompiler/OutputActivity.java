/*
 * Shows a run's output as HTML in a WebView and controls access to OutputFileActivity. onCreate
 * reads the OUTPUT, NUM_FILES and IS_ROOTED extras, and openBrowser forwards SERVER_UID. The
 * button is hidden when no files were produced. For users without unlock, banner and interstitial
 * ads load and a "plotCount" preference counts file views. Past the limit, an upgrade dialog
 * replaces the view. Otherwise an interstitial is shown first, and its close callback calls
 * openBrowser. Word wrap is a preference that the menu toggles, commits and re-renders.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.kaopiz.kprogresshud.KProgressHUD;

public class OutputActivity extends AppCompatActivity {
    String product_id = "com.solnelin.pythonprogrammingcompiler.upgrade";

    SharedPreferences sharedPref;

    WebView webView;

    /**
     * Holds the OUTPUT extra, which refreshWebView places into the page body as-is.
     */
    String output;

    private AdView mAdView;
    /**
     * Kept from onCreateOptionsMenu so that onOptionsItemSelected can swap the two word-wrap
     * items.
     */
    private Menu menu;

    private KProgressHUD hud;

    private InterstitialAd mInterstitialAd;

    /**
     * Decides which dialog appears once the view limit is reached.
     */
    boolean isRooted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String compilerVersion = sharedPref.getString("compilerVersion", "3.10");
        // Uses the same preference and default as the version check in InputActivity.run.
        setTitle("Python " + compilerVersion + " Output");

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2);

        webView = findViewById(R.id.webView);

        isRooted = getIntent().getBooleanExtra("IS_ROOTED", false);

        output = getIntent().getStringExtra("OUTPUT");
        // Must follow the assignments of sharedPref, webView and output, which refreshWebView
        // reads.
        refreshWebView();

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // The unlock preference or the test flag disables both the interstitial and the banner.
        Boolean unlock = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest ? true : false;
        if (!unlock) mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Closing an ad preloads the next one and then completes the button click by
                // opening the file view.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                openBrowser();
            }
        });

        mAdView = findViewById(R.id.adView);
        if (!unlock) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else
            mAdView.setVisibility(View.GONE);

        FloatingActionButton fab = findViewById(R.id.fab);

        // NUM_FILES must be an integer string. Zero hides the button, and INVISIBLE keeps its
        // space in the layout.
        int numFiles = Integer.parseInt(getIntent().getStringExtra("NUM_FILES"));
        if (numFiles == 0) fab.setVisibility(View.INVISIBLE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Boolean unlock = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest ? true : false;
                int numPlots = sharedPref.getInt("plotCount", 0);

                if (!unlock) {
                    // openBrowser increments the count, so counts 0 through 10 each allow a view.
                    // That gives 11 views before the count reaches 11 and blocks further ones.
                    if (numPlots > 10) {
                        if (isRooted) {
                            new MaterialDialog.Builder(OutputActivity.this)
                                    .title("Device is rooted")
                                    .content("Cannot connect to Google Play Store.")
                                    .negativeText("OK")
                                    .show();
                        }
                        else {
                            new MaterialDialog.Builder(OutputActivity.this)
                                    .title("Upgrade")
                                    .content("An upgrade is required to view unlimited plots.")
                                    .cancelable(false)
                                    .positiveText("Upgrade now!")
                                    .positiveColor(getResources().getColor(R.color.green))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Sets the shared GlobalVar.toUpgrade flag before
                                            // closing this screen.
                                            GlobalVar.toUpgrade = true;
                                            finish();
                                        }
                                    })
                                    .neutralText("Cancel")
                                    .neutralColor(getResources().getColor(R.color.gray))
                                    .show();
                        }
                    }
                    else if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                    else
                        openBrowser();
                }
                else
                    openBrowser();
            }
        });
    }

    /**
     * Only locked users' views are counted; commit stores each increment synchronously. The server
     * uid is forwarded so that OutputFileActivity can identify the run's files.
     */
    void openBrowser() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int numPlots = sharedPref.getInt("plotCount", 0);

        Boolean unlock = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest ? true : false;
        if (!unlock) {
            numPlots++;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("plotCount", numPlots);
            editor.commit();
        }

        Intent myIntent = new Intent(OutputActivity.this, OutputFileActivity.class);
        myIntent.putExtra("SERVER_UID", getIntent().getStringExtra("SERVER_UID"));
        startActivity(myIntent);
    }

    void refreshWebView() {
        // Word wrap CSS, used only when word wrap is enabled
        String wordWrap = sharedPref.getBoolean("wordwrap", true) ? " pre { overflow-x: auto;white-space: pre-wrap;white-space: -moz-pre-wrap;white-space: -pre-wrap;white-space: -o-pre-wrap;word-wrap: break-word;}" : "";

        // Defaults to 15 and is applied in px in the CSS.
        int fontSize = sharedPref.getInt("fontSize", 15);

        // Render the web view
        webView.loadDataWithBaseURL("",
                "<!doctype html> <html> <head> <meta charset=\"UTF-8\" name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=0\" /> <style> body {margin:0;padding:2px; background-color:#21221C;color:#32CD32;font-size:" + fontSize + "px} " + wordWrap + " </style> <body> " + output + " </body> </html>",
                "text/html",
                "UTF-8",
                "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_output, menu);

        MenuItem mi_wordwrap_on = menu.findItem(R.id.action_wordwrap_on);
        MenuItem mi_wordwrap_off = menu.findItem(R.id.action_wordwrap_off);

        // Each item shows the action that switches to the other state, and the toast reports the
        // current state whenever the menu is created.
        if (sharedPref.getBoolean("wordwrap", true)) {
            mi_wordwrap_on.setVisible(false);
            mi_wordwrap_off.setVisible(true);
            Toast.makeText(this, "Word wrap is enabled", Toast.LENGTH_SHORT).show();
        }
        else {
            mi_wordwrap_on.setVisible(true);
            mi_wordwrap_off.setVisible(false);
            Toast.makeText(this, "Word wrap is disabled", Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        SharedPreferences.Editor editor = sharedPref.edit();

        MenuItem mi_wordwrap_on = menu.findItem(R.id.action_wordwrap_on);
        MenuItem mi_wordwrap_off = menu.findItem(R.id.action_wordwrap_off);

        // Home also falls through to the commit and re-render below, with no preference changed.
        if (id == android.R.id.home) {
            finish();
        }
        else
        if (id == R.id.action_wordwrap_on) {
            mi_wordwrap_on.setVisible(false);
            mi_wordwrap_off.setVisible(true);
            editor.putBoolean("wordwrap", true);
        }
        else
        if (id == R.id.action_wordwrap_off) {
            mi_wordwrap_on.setVisible(true);
            mi_wordwrap_off.setVisible(false);
            editor.putBoolean("wordwrap", false);
        }
        else
            return super.onOptionsItemSelected(item);

        // Both toggles reach this point, so the choice is saved before the page is re-rendered
        // with it.
        editor.commit();
        refreshWebView();

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent resultData) {
    }

}
