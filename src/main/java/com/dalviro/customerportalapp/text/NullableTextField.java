package com.dalviro.customerportalapp.text;

import android.widget.EditText;

import androidx.annotation.Nullable;

/**
 * An optional input. getText() gives null for a blank field, so the value can be left out.
 */
public class NullableTextField {

    private final EditText view;

    public NullableTextField(EditText view) {
        this.view = view;
    }

    /**
     * Returns the text as typed, or null when it is empty or only whitespace.
     */
    @Nullable
    public String getText() {
        String text = view.getText().toString();
        return TextUtil.isEmpty(text) ? null : text;
    }

}
