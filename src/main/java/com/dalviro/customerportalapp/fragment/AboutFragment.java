/*
 * Builds the about screen and shows the app name and build version through a format string. It
 * inflates the layout, sets the title and hides the menu loader before filling anything in. Three
 * buttons open other screens. Terms and privacy both open TextActivity, passing string resource
 * ids as "title" and "message" extras, and support opens ContactUsActivity. The click handlers are
 * attached only when a host activity exists while the view is created.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.BuildConfig;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ContactUsActivity;
import com.dalviro.customerportalapp.activity.TextActivity;

/**
 * Fragment displaying app information and version.
 */

public class AboutFragment extends DefaultFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        setTitle(R.string.title_about);
        hideMenuLoader();

        String appName = getString(R.string.app_name);
        String versionName = BuildConfig.VERSION_NAME;
        // The format resource takes the app name and the version name, in that order, as its two
        // arguments.
        String appVersion = getString(R.string.format_app_version, appName, versionName);
        TextView tvVersion = view.findViewById(R.id.about_app_name);
        tvVersion.setText(appVersion);

        final FragmentActivity activity = getActivity();
        // The activity is the context for every intent; without it the three buttons are left
        // without click handlers.
        if (activity != null) {
            Button btnTerms = view.findViewById(R.id.about_terms_button);
            btnTerms.setOnClickListener(v -> {
                Intent intent = new Intent(activity, TextActivity.class);
                // The extras are int resource ids, not resolved strings, so the receiving screen
                // gets ids to look up.
                intent.putExtra("title", R.string.title_terms);
                intent.putExtra("message", R.string.terms_and_conditions);
                startActivity(intent);
            });

            Button btnPrivacy = view.findViewById(R.id.about_privacy_button);
            btnPrivacy.setOnClickListener(v -> {
                Intent intent = new Intent(activity, TextActivity.class);
                intent.putExtra("title", R.string.title_privacy);
                intent.putExtra("message", R.string.privacy_policy);
                startActivity(intent);
            });

            Button btnSupport = view.findViewById(R.id.about_support_button);
            btnSupport.setOnClickListener(v -> {
                Intent intent = new Intent(activity, ContactUsActivity.class);
                startActivity(intent);
            });
        }
        return view;
    }
}
