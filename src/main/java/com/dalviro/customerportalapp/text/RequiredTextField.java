package com.dalviro.customerportalapp.text;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.dalviro.customerportalapp.R;

/**
 * An input that must be filled. getText() marks a blank field with an error, gives it focus and
 * throws NullPointerException, so a form built from several fields stops at the first blank one.
 */
public class RequiredTextField {

    private final EditText view;
    @StringRes
    private final int errorRes;

    public RequiredTextField(EditText view) {
        this(view, R.string.error_missing_required_field);
    }

    private RequiredTextField(EditText view, @StringRes int errorRes) {
        this.view = view;
        this.errorRes = errorRes;
    }

    public static RequiredTextField from(Activity activity, @IdRes int id) {
        return new RequiredTextField(activity.findViewById(id));
    }

    /**
     * errorRes is the message shown on the field when it is blank.
     */
    public static RequiredTextField from(Activity activity, @IdRes int id, @StringRes int errorRes) {
        return new RequiredTextField(activity.findViewById(id), errorRes);
    }

    public static RequiredTextField from(View parent, @IdRes int id) {
        return new RequiredTextField(parent.findViewById(id));
    }

    /**
     * Returns the text as typed, untrimmed. Blank text (empty or only whitespace) sets the error on
     * the view, requests focus and throws NullPointerException.
     */
    @NonNull
    public String getText() {
        String text = view.getText().toString();
        if (TextUtil.isEmpty(text)) {
            view.setError(view.getContext().getString(errorRes));
            view.requestFocus();
            throw new NullPointerException("Required field is blank");
        }
        return text;
    }

    public EditText getView() {
        return view;
    }

}
