package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.TextActivity;

/**
 * The "I agree to the terms" checkbox that forms embed (as the terms_check_fragment fragment)
 * before they submit, with a link that shows the terms.
 */
public class TermsCheckFragment extends Fragment {

    private CheckBox cbTerms;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_check, container, false);

        cbTerms = view.findViewById(R.id.cb_terms);
        // The error set by requireChecked goes away once the box is ticked.
        cbTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbTerms.setError(null);
            }
        });

        view.findViewById(R.id.btn_read_terms).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            intent.putExtra("title", R.string.title_terms);
            intent.putExtra("message", R.string.terms_and_conditions);
            startActivity(intent);
        });

        return view;
    }

    /**
     * True when the box is ticked. Otherwise the box is shown if its host had hidden it, marked
     * with an error and scrolled into view, a toast says why, and false is returned.
     */
    public final boolean requireChecked() {
        if (cbTerms.isChecked()) {
            return true;
        }
        requireView().setVisibility(View.VISIBLE);
        String message = getString(R.string.error_terms_required);
        cbTerms.setError(message);
        cbTerms.requestRectangleOnScreen(new Rect(0, 0, cbTerms.getWidth(), cbTerms.getHeight()));
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        return false;
    }
}
