/*
 * Sets the toolbar as the action bar with an up arrow, fills the title and the body from the
 * intent's resource-id extras, and closes when that arrow is pressed.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;

/**
 * Shows a long text, such as the terms or the privacy policy. The "title" and "message" extras
 * are string resource ids.
 */
public class TextActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra falls back to the app name as the title and to the generic error text as
        // the body.
        setTitle(getIntent().getIntExtra("title", R.string.app_name));
        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(getIntent().getIntExtra("message", R.string.error_generic));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes the activity rather than navigating to a declared parent; any
        // other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
