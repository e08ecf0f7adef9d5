// Stand-in for the code editor library's text view, which no reachable registry serves:
// a plain EditText (editing, selection, text size and wrapping are its own) that keeps the
// editor switches; highlighting and completion are not rebuilt.
package com.github.ahmadaghazadeh.editor.processor;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;

public class TextProcessor extends EditText {
    private boolean highlightCurrentLine;
    private boolean indentLine;
    private boolean codeCompletion;
    private boolean insertBrackets;

    public TextProcessor(Context context) {
        super(context);
        setGravity(Gravity.TOP | Gravity.START);
    }

    public void setHighlightCurrentLine(boolean highlightCurrentLine) {
        this.highlightCurrentLine = highlightCurrentLine;
    }

    public void setIndentLine(boolean indentLine) {
        this.indentLine = indentLine;
    }

    public void setCodeCompletion(boolean codeCompletion) {
        this.codeCompletion = codeCompletion;
    }

    public void setInsertBrackets(boolean insertBrackets) {
        this.insertBrackets = insertBrackets;
    }
}
