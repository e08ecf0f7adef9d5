/*
 * Shows a help web view that switches between a hosted quick-intro page and the official Python
 * tutorial, with a progress HUD covering each page load. The WebViewClient's onPageFinished
 * reveals the view and dismisses the HUD after every load. The menu choices flip which of the two
 * pages is offered, and the back key steps through the web view's history before closing the
 * screen. Ads appear only when the "unlock" preference is false and test mode is off.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kaopiz.kprogresshud.KProgressHUD;

public class ReferenceActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Saved in onCreateOptionsMenu; toggleMenuItem reads it, so that toggle only works once the
     * menu has been created.
     */
    private Menu menu;
    private KProgressHUD hud;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        this.setTitle("Quick Intro");

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2);

        webView = findViewById(R.id.webView);
        webView.loadUrl("https://compiler-host.example/pythoncompiler/quick_intro_android.html");
        hud.show();
        // The view stays hidden until the first page finishes, so no partly rendered page is
        // shown. Later loads happen with the view already visible and the HUD drawn over it.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
                hud.dismiss();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean unlock = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest;

        mAdView = findViewById(R.id.adView);
        if (!unlock) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_reference, menu);
        return true;
    }

    /**
     * Inverts the visibility of both items. If exactly one is visible, the page just chosen
     * disappears from the menu and the other one is offered.
     */
    private void toggleMenuItem() {
        MenuItem quickIntro = menu.findItem(R.id.action_quick_intro);
        MenuItem tutorial = menu.findItem(R.id.action_tutorial);
        quickIntro.setVisible(!quickIntro.isVisible());
        tutorial.setVisible(!tutorial.isVisible());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

            return true;
        } else if (id == R.id.action_quick_intro) {
            this.setTitle("Quick Intro");
            hud.show();
            webView.loadUrl("https://compiler-host.example/pythoncompiler/quick_intro_android.html");
            toggleMenuItem();

            return true;
        } else if (id == R.id.action_tutorial) {
            this.setTitle("Tutorial");
            hud.show();
            webView.loadUrl("https://docs.python.org/3/tutorial/index.html");
            toggleMenuItem();

            return true;
        } else if (id == R.id.action_keyboard_shortcuts) {
            // An informational dialog only; its OK callback does nothing beyond closing it.
            new MaterialDialog.Builder(this)
                    .title("Keyboard Shortcuts")
                    .content("When using an external keyboard, you may also use the following keyboard shortcuts:\n\n" +
                            "Run:   Ctrl+R\n" +
                            "Run Selection:   Ctrl+Shift+R\n" +
                            "Input:  Ctrl+I\n" +
                            "New:   Ctrl+N\n" +
                            "Open:  Ctrl+O\n" +
                            "Save:  Ctrl+S\n" +
                            "Clear: Ctrl+Shift+N"
                    )
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web view's history, including links followed inside a page; once
        // there is no history left, it closes the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    // Returning true consumes the key, so the default back handling does not also
                    // close the activity after goBack.
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

}
