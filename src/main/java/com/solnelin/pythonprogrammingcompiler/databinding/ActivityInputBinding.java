/*
 * Binds the activity_input layout. It finds the editor view once and, once given a CodeModel,
 * copies the model's code into that editor during the next binding pass. setVariable stores the
 * model and marks the binding dirty with a rebind request. The data-binding framework later calls
 * executeBindings, which clears the flag and sets the text.
 */
package com.solnelin.pythonprogrammingcompiler.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.ahmadaghazadeh.editor.widget.CodeEditor;
import com.solnelin.pythonprogrammingcompiler.CodeModel;
import com.solnelin.pythonprogrammingcompiler.R;

// The binding of layout activity_input, written by hand in the form the Android Gradle plugin generates
public class ActivityInputBinding extends ViewDataBinding {
    @NonNull
    public final CodeEditor editor;

    private CodeModel codeModel;
    private boolean dirty = true;

    public ActivityInputBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 tells ViewDataBinding there are no observable fields to track, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0);
        editor = root.findViewById(R.id.editor);
        setRootTag(root);
    }

    // Variable 1 is the CodeModel; its code goes into the editor on the next frame
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false, so the caller knows the variable was not taken.
        if (variableId != 1) return false;
        codeModel = (CodeModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // A null model leaves the editor's text as it was.
        if (codeModel != null) editor.setText(codeModel.getCode(), 1);
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
