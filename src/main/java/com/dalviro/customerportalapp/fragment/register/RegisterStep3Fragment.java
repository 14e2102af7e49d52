/*
 * Third registration step: shows the address the activation email was sent to, advances the wizard
 * on Continue, and lets the user ask for the email again after confirming in a dialog. The address
 * comes from the activity-scoped RegisterViewModel, which the previous step fills in before
 * submitting.
 */
package com.dalviro.customerportalapp.fragment.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.viewmodel.RegisterViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class RegisterStep3Fragment extends Fragment {

    private static final String TAG = "RegisterStep3";

    public RegisterStep3Fragment() {}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step3, container, false);
        // Without an activity the layout is returned with no text set and no button listeners.
        if (getActivity() != null) {
            RegisterViewModel registerViewModel = new ViewModelProvider(getActivity()).get(RegisterViewModel.class);
            TextView tvActivationEmail = view.findViewById(R.id.tv_activation_email);
            // The format string receives the stored email as its single argument.
            tvActivationEmail.setText(getString(R.string.info_activation_email_sent, registerViewModel.getEmail()));

            Button btnContinue = view.findViewById(R.id.btn_continue);
            btnContinue.setOnClickListener(btn -> {
                MultistepActivity multistepActivity = (MultistepActivity) getActivity();
                if (multistepActivity != null) {
                    multistepActivity.goToNextStep();
                }
            });

            Button btnResendEmail = view.findViewById(R.id.btn_resend_email);
            btnResendEmail.setOnClickListener(btn -> {
                if (getContext() == null) {
                    return;
                }

                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getContext());
                alertBuilder.setTitle(R.string.title_resend_email);
                alertBuilder.setMessage(R.string.info_resend_email);
                // The resend POST carries no form data and no listener, so its result is never
                // checked; the toast appears as soon as the task starts.
                alertBuilder.setPositiveButton(R.string.action_resend_email, (dialog, i) -> {
                    new HttpTask(HttpRequestMethod.POST, getString(R.string.route_resend_activation))
                            .execute();
                    Toast.makeText(getContext(), R.string.toast_email_resent, Toast.LENGTH_SHORT).show();
                });

                // A null listener just dismisses the dialog.
                alertBuilder.setNegativeButton(R.string.action_cancel, null);

                alertBuilder.create().show();
            });
        }

        return view;
    }
}
