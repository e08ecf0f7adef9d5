/*
 * Shows a code editor that fills the screen and sends each menu choice to another activity. Input
 * first sets InputActivity.currentInputUri, a static that InputActivity uses. It takes the URI
 * saved in preferences or, when none is saved, the app's own input file. The editor's text goes
 * along as the SOURCE extra.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ahmadaghazadeh.editor.widget.CodeEditor;

import java.io.File;
import java.io.IOException;

// The launcher: the Python source editor, with the Input, Packages and Reference screens in its menu
public class MainActivity extends AppCompatActivity {
    CodeEditor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor is built in code with a null attribute set rather than inflated from a
        // layout, and it becomes the whole content view.
        editor = new CodeEditor(this, null);
        setContentView(editor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_input) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // InputActivity stores the chosen document under this key after an open, as its test
            // shows. Null means no document has ever been chosen.
            String savedUri = sharedPref.getString("currentInputUri", null);
            if (savedUri != null) {
                InputActivity.currentInputUri = Uri.parse(savedUri);
            }
            else {
                // The app's own input file
                File file = new File(getFilesDir(), "input.txt");
                try {
                    // createNewFile leaves an existing file alone, so earlier input survives. If
                    // it fails, only the stack trace is printed and the URI is set anyway.
                    file.createNewFile();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                InputActivity.currentInputUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(this, InputActivity.class);
            // The program travels in the Intent, so InputActivity can run it with the input being
            // edited.
            intent.putExtra("SOURCE", editor.getText());
            startActivity(intent);
        }
        else
        if (id == R.id.action_packages) {
            startActivity(new Intent(this, PackageActivity.class));
        }
        else
        if (id == R.id.action_reference) {
            startActivity(new Intent(this, ReferenceActivity.class));
        }
        else
            return super.onOptionsItemSelected(item);

        return true;
    }
}
