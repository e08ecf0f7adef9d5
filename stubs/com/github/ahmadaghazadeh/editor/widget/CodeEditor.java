// Stand-in for the code editor library's widget, which no reachable registry serves:
// a frame holding one TextProcessor; only the members the app calls.
package com.github.ahmadaghazadeh.editor.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.github.ahmadaghazadeh.editor.processor.TextProcessor;

public class CodeEditor extends FrameLayout {
    public interface OnTextChange {
        void onTextChange(String text);
    }

    private final TextProcessor textProcessor;
    private OnTextChange onTextChange;
    private boolean syntaxHighlight;

    public CodeEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        textProcessor = new TextProcessor(context);
        addView(textProcessor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textProcessor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (onTextChange != null) onTextChange.onTextChange(s.toString());
            }
        });
    }

    public String getText() {
        return textProcessor.getText().toString();
    }

    // flag: the library's edit flag; the plain stand-in has no use for it
    public void setText(String text, int flag) {
        textProcessor.setText(text);
    }

    public void setOnTextChange(OnTextChange onTextChange) {
        this.onTextChange = onTextChange;
    }

    public TextProcessor getTextProcessor() {
        return textProcessor;
    }

    public void setSyntaxHighlight(boolean syntaxHighlight) {
        this.syntaxHighlight = syntaxHighlight;
    }
}
