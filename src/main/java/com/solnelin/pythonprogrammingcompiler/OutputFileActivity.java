/*
 * Shows, in a full-screen WebView, the server page that lists the files a program run produced,
 * found by the SERVER_UID extra. The Up arrow only finishes the activity.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class OutputFileActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        setTitle("Output Files");

        // The host is whichever server GlobalVar's index currently selects, so after swapServer
        // the page comes from the next server in the list.
        String serverUrl = "https://" + GlobalVar.getServer(getApplicationContext()) + "/";
        // A missing SERVER_UID extra gives null, which the string concatenation writes into the
        // query as the text null.
        webView.loadUrl(serverUrl + "python/output_files.php?uid=" + getIntent().getStringExtra("SERVER_UID"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
