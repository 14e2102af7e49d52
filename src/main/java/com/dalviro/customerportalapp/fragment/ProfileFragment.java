/*
 * Shows the signed-in user's profile and lets them edit the name, email, cell phone and the SMS
 * and email notification flags, each with its own save button. On view creation it binds the
 * views, wires buttons that open other activities, shows the paperless billing card only when it
 * applies, and then requests the profile with getData. Every request reports back to
 * onTaskComplete, which routes by task id: the profile load goes to onGetProfile, and updates go
 * through shared status handling. Two bundles hold the shared state: state keeps the values last
 * confirmed by the server, while stateChanges keeps values that were sent and are not yet
 * confirmed. Text watchers and switch listeners compare the current input against state to show or
 * hide each save button.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.AddAccountActivity;
import com.dalviro.customerportalapp.activity.BillingPreferencesActivity;
import com.dalviro.customerportalapp.activity.ChangePasswordActivity;
import com.dalviro.customerportalapp.activity.DeactivateProfileActivity;
import com.dalviro.customerportalapp.activity.ManageAccountsActivity;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.UserProfile;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.TextAdapter;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends DefaultFragment {
    private static final String TAG = "ProfileFragment";

    /**
     * Task ids passed as each request's listener id, so onTaskComplete can tell which request a
     * response belongs to; the values only need to be distinct from one another.
     */
    private static final int TASK_GET_PROFILE = 1;
    private static final int TASK_SET_PHONE = 2;
    private static final int TASK_SET_EMAIL = 3;
    private static final int TASK_SET_NAME = 4;
    private static final int TASK_SET_NOTIFICATIONS = 5;

    private EditText etName;
    private EditText etEmail;
    private EditText etCellPhone;

    private SwitchCompat allowSmsSwitch;
    private SwitchCompat allowEmailSwitch;

    private TextView tvDateCreated;

    private ImageButton btnSaveEmail;
    private ImageButton btnSaveName;
    private ImageButton btnSavePhone;
    private ImageButton btnSaveNotifications;

    private CardView cardPersonalInfo;
    private CardView cardAccountDetails;
    private CardView cardContactInfo;
    private CardView cardNotificationInfo;
    private CardView cardAccountManagement;
    private CardView cardDeactivateProfile;

    /**
     * Last values confirmed by the server, filled by setProfileInformation and updated in
     * onTaskComplete on success; every save-button check and every "has it changed" test compares
     * against it, and onSaveInstanceState copies it into the outgoing bundle.
     */
    private Bundle state;
    /**
     * Values sent with a pending update, stored under the same keys as state. They are copied into
     * state only when the matching task succeeds, so a failed request leaves state at the last
     * confirmed values.
     */
    private Bundle stateChanges;

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile,
                container,
                false);

        setTitle(R.string.title_profile);
        etName = view.findViewById(R.id.tv_name);
        etEmail = view.findViewById(R.id.tv_twitter);
        etCellPhone = view.findViewById(R.id.tv_cell_phone);
        tvDateCreated = view.findViewById(R.id.tv_date_created);
        allowSmsSwitch = view.findViewById(R.id.switch_sms);
        allowEmailSwitch = view.findViewById(R.id.switch_email);
        btnSaveEmail = view.findViewById(R.id.btn_save_email);
        btnSaveName = view.findViewById(R.id.btn_save_name);
        btnSavePhone = view.findViewById(R.id.btn_save_phone);
        btnSaveNotifications = view.findViewById(R.id.btn_save_notifications);
        cardPersonalInfo = view.findViewById(R.id.card_personal_info);
        cardAccountDetails = view.findViewById(R.id.card_account_details);
        cardContactInfo = view.findViewById(R.id.card_contact_info);
        cardNotificationInfo = view.findViewById(R.id.card_notification_info);
        cardAccountManagement = view.findViewById(R.id.card_account_management);
        cardDeactivateProfile = view.findViewById(R.id.card_deactivate_profile);
        // Both bundles start empty on each view creation; savedInstanceState is not read here, so
        // the profile is always reloaded by getData at the end of this method.
        state = new Bundle();
        stateChanges = new Bundle();

        view.findViewById(R.id.btn_password).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ChangePasswordActivity.class)));

        final Button btnDeactivateProfile = view.findViewById(R.id.btn_deactivate_profile);
        btnDeactivateProfile.setOnClickListener(
                v -> startActivity(new Intent(getContext(), DeactivateProfileActivity.class)));

        view.findViewById(R.id.btn_add_account).setOnClickListener(v ->
                startActivity(new Intent(getContext(), AddAccountActivity.class)));

        view.findViewById(R.id.btn_view_accounts).setOnClickListener(v ->
                startActivity(new Intent(getContext(), ManageAccountsActivity.class)));

        // Each save button follows the same pattern: start the update, then shrink the button
        // away. The button is hidden even when the update method returns early because of failed
        // validation or an unchanged value.
        btnSaveNotifications.setOnClickListener(v -> {

            final ViewAnimator hideAnimator = new HideAnimator(getContext(), R.anim.view_shrink);
            updateNotifications();
            hideAnimator.animateView(btnSaveNotifications);
        });

        btnSaveEmail.setOnClickListener(v -> {

            final ViewAnimator hideAnimator = new HideAnimator(getContext(), R.anim.view_shrink);
            hideKeyboard();
            updateEmail();
            hideAnimator.animateView(btnSaveEmail);
        });

        btnSaveName.setOnClickListener(v -> {

            final ViewAnimator hideAnimator = new HideAnimator(getContext(), R.anim.view_shrink);
            hideKeyboard();
            updateName();
            hideAnimator.animateView(btnSaveName);
        });

        btnSavePhone.setOnClickListener(v -> {

            final ViewAnimator hideAnimator = new HideAnimator(getContext(), R.anim.view_shrink);
            hideKeyboard();
            updatePhoneNumbers();
            hideAnimator.animateView(btnSavePhone);
        });

        // Formats the number as the user types; the change watcher added later in
        // setProfileInformation normalizes the text with RawPhoneFormatter before comparing, so
        // this formatting does not count as a change on its own.
        etCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        if (getContext() != null) {
            final SharedPreferences preferences = getContext().getSharedPreferences("config",
                    Context.MODE_PRIVATE);

            // Stays true only if every authorized account is prepay or external prepay; an empty
            // account list also leaves it true. Example: one prepay and one non-prepay account
            // make the loop break at the second account with allPrepay false, so the card is shown
            // if the preference is on.
            boolean allPrepay = true;

            for (AccountDetail accountDetail : User.getInstance().getAuthorizedUserAccountList()) {

                if (!accountDetail.isExternalPrepay() &&
                        !accountDetail.isPrepay()) {

                    allPrepay = false;
                    break;
                }
            }

            // The card is made visible only when the config preference is set and at least one
            // account is not prepay; otherwise it keeps the visibility given in the layout.
            if (preferences.getBoolean("paperlessBillingEnabled", false) && !allPrepay) {

                view.findViewById(R.id.card_paperless_billing).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_manage_paperless).setOnClickListener(v -> {

                    Intent intent = new Intent(getContext(), BillingPreferencesActivity.class);
                    // The extras choose the layout and theme that BillingPreferencesActivity uses
                    // for this entry point.
                    intent.putExtra("layout", R.layout.activity_billing_preference_review_2);
                    intent.putExtra("theme", R.style.AppTheme_DialogWhenLarge_NoActionBar);
                    startActivity(intent);
                });
            }
        }

        // The loader shown here is hidden in onTaskComplete, which runs for the profile response
        // whether or not it succeeded.
        showMenuLoader();
        getData();

        return view;
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        // Add our current state, then let the parent add its own
        outState.putAll(state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called after a successful profile load. Values go into state before the views are filled,
     * and the views are filled before the watchers below are added, so populating the fields does
     * not trigger any show animation.
     */
    private void setProfileInformation(String email,
                                       String createDate,
                                       String phoneCell,
                                       String name,
                                       boolean allowSms,
                                       boolean allowEmail) {

        state.putString("email", email);
        state.putString("name", name);
        state.putString("createDate", createDate);
        state.putString("phoneCell", phoneCell);
        state.putBoolean("allowSms", allowSms);
        state.putBoolean("allowEmail", allowEmail);

        etName.setText(name);
        etCellPhone.setText(phoneCell);
        etEmail.setText(email);
        tvDateCreated.setText(createDate);
        allowSmsSwitch.setChecked(allowSms);
        allowEmailSwitch.setChecked(allowEmail);

        // All save buttons start hidden because every field now matches state.
        btnSaveEmail.setVisibility(View.GONE);
        btnSaveName.setVisibility(View.GONE);
        btnSavePhone.setVisibility(View.GONE);
        btnSaveNotifications.setVisibility(View.GONE);

        final ShowAnimator showAnimator = new ShowAnimator(getContext(), R.anim.view_grow);
        final HideAnimator hideAnimator = new HideAnimator(getContext(), R.anim.view_shrink);

        // Shows the save button while the text differs from the confirmed email and hides it when
        // they match, so typing the original value back hides the button again.
        etEmail.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().equals(state.getString("email"))) {

                    hideAnimator.animateView(btnSaveEmail);

                } else {

                    showAnimator.animateView(btnSaveEmail);
                }
            }
        });

        etCellPhone.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {

                // The text is normalized with the same RawPhoneFormatter that updatePhoneNumbers
                // applies before sending, so after a successful save state holds the value in the
                // form this comparison expects.
                final RawPhoneFormatter formatter = new RawPhoneFormatter();

                if (formatter.format(s.toString()).equals(state.getString("phoneCell"))) {

                    hideAnimator.animateView(btnSavePhone);

                } else {

                    showAnimator.animateView(btnSavePhone);
                }
            }
        });

        etName.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().equals(state.getString("name"))) {

                    hideAnimator.animateView(btnSaveName);

                } else {

                    showAnimator.animateView(btnSaveName);
                }
            }
        });

        // One listener serves both switches: the button shows if either switch differs from state.
        // Example: turning SMS off and back on leaves both equal to state, so the button hides.
        final View.OnClickListener listener = v -> {

            boolean changesExist = state.getBoolean("allowSms") != allowSmsSwitch.isChecked() ||
                    state.getBoolean("allowEmail") != allowEmailSwitch.isChecked();

            if (changesExist) {

                showAnimator.animateView(btnSaveNotifications);

            } else {

                hideAnimator.animateView(btnSaveNotifications);
            }
        };

        allowSmsSwitch.setOnClickListener(listener);
        allowEmailSwitch.setOnClickListener(listener);

        // The cards are animated in as a group, passing 150L to animateMany, and are then made
        // visible.
        final ShowAnimator cardAnimator = new ShowAnimator(getContext(), R.anim.item_animation_fall_down);

        cardAnimator.animateMany(150L,
                cardPersonalInfo,
                cardAccountDetails,
                cardContactInfo,
                cardNotificationInfo,
                cardAccountManagement,
                cardDeactivateProfile);

        cardAccountDetails.setVisibility(View.VISIBLE);
        cardPersonalInfo.setVisibility(View.VISIBLE);
        cardContactInfo.setVisibility(View.VISIBLE);
        cardNotificationInfo.setVisibility(View.VISIBLE);
        cardAccountManagement.setVisibility(View.VISIBLE);
        cardDeactivateProfile.setVisibility(View.VISIBLE);
    }

    /**
     * Sends both flags whenever either one differs from state, as the strings "true" or "false".
     */
    private void updateNotifications() {

        final boolean allowEmail = state.getBoolean("allowEmail");
        final boolean allowSms = state.getBoolean("allowSms");

        final boolean newAllowSms = allowSmsSwitch.isChecked();
        final boolean newAllowEmail = allowEmailSwitch.isChecked();

        final boolean changesExist = newAllowSms != allowSms || newAllowEmail != allowEmail;

        if (!changesExist) {

            // If the user is not changing the permissions
            // then don't perform the PATCH request
            // and just end the method
            return;
        }

        final Map<String, String> formData = new HashMap<>(1);

        formData.put("allowSms", String.valueOf(newAllowSms));
        formData.put("allowEmail", String.valueOf(newAllowEmail));

        // Recorded so onTaskComplete can commit both flags into state once the PATCH succeeds.
        stateChanges.putBoolean("allowSms", newAllowSms);
        stateChanges.putBoolean("allowEmail", newAllowEmail);

        showMenuLoader();
        new SubmitFormTask(HttpRequestMethod.PATCH,
                getString(R.string.route_update_user_preferences, User.getInstance().getId()))
                .asType(FormType.URL_ENCODED)
                .formData(formData)
                .listener(TASK_SET_NOTIFICATIONS, this).execute();
    }

    private void updateEmail() {

        // A context is needed to build the confirmation dialog, so nothing happens without one.
        if (getContext() == null) {

            return;
        }

        // checkEmail puts an error on the field when the text is invalid; only a valid email that
        // differs from state reaches the confirmation dialog.
        if (checkEmail(etEmail)) {
            final String newEmail = etEmail.getText().toString();

            if (!newEmail.equals(state.getString("email"))) {

                final MaterialAlertDialogBuilder builder =
                        new MaterialAlertDialogBuilder(getContext());

                builder.setTitle(R.string.title_update_email);
                builder.setMessage(getString(R.string.info_email_change_warning, newEmail));

                // Cancel puts the confirmed email back into the field, which fires the email
                // watcher and hides the save button.
                builder.setNegativeButton(R.string.action_cancel,
                        (dialog, which) -> etEmail.setText(state.getString("email")));

                // The request is built only when the user confirms, so stateChanges is written
                // only for an email that is actually sent.
                builder.setPositiveButton(R.string.action_update_email, (dialog, which) -> {

                    final Map<String, String> formData = new HashMap<>(1);

                    formData.put("updatedEmail", newEmail);

                    stateChanges.putString("email", newEmail);

                    showMenuLoader();
                    new SubmitFormTask(HttpRequestMethod.PATCH,
                            getString(R.string.route_profile_email, User.getInstance().getId()))
                            .asType(FormType.URL_ENCODED)
                            .formData(formData)
                            .listener(TASK_SET_EMAIL, this).execute();
                });

                builder.create().show();
            }
        }
    }

    /**
     * No validation is applied to the name: any text that differs from state, an empty one
     * included, is sent. The user singleton takes the new name at once, and the failure branch of
     * onTaskComplete puts the confirmed name back.
     */
    private void updateName() {

        final String updatedName = etName.getText().toString();

        if (!updatedName.equals(state.getString("name"))) {

            final Map<String, String> formData = new HashMap<>(1);

            formData.put("updatedProfileName", updatedName);

            stateChanges.putString("name", updatedName);

            User.getInstance().setName(updatedName);

            showMenuLoader();
            new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_update_profile_name,
                    User.getInstance().getId()))
                    .asType(FormType.URL_ENCODED)
                    .formData(formData)
                    .listener(TASK_SET_NAME, this).execute();
        }
    }

    /**
     * The phone must pass checkPhoneNumber first; then its normalized form is compared with state,
     * so a number that differs only in formatting sends no request.
     */
    private void updatePhoneNumbers() {

        if (checkPhoneNumber(etCellPhone)) {

            final RawPhoneFormatter formatter = new RawPhoneFormatter();
            final String rawPhoneCell = formatter.format(etCellPhone.getText().toString());

            if (!rawPhoneCell.equals(state.getString("phoneCell"))) {

                final Map<String, String> formData = new HashMap<>(1);
                formData.put("updatedMobilePhone", rawPhoneCell);

                stateChanges.putString("phoneCell", rawPhoneCell);

                showMenuLoader();
                new SubmitFormTask(HttpRequestMethod.PATCH,
                        getString(R.string.route_profile_phone, User.getInstance().getId()))
                        .asType(FormType.URL_ENCODED)
                        .formData(formData)
                        .listener(TASK_SET_PHONE, this).execute();
            }
        }
    }

    /**
     * Returns true only when EmailValidator accepts the text. An invalid email sets the field's
     * error and focuses it, while a NullPointerException from reading the field returns false
     * without setting an error.
     */
    private boolean checkEmail(@NonNull EditText etEmail) {

        try {

            final String email = new RequiredTextField(etEmail).getText();

            if (new EmailValidator().isValid(email)) {

                return true;

            } else {

                etEmail.setError(getString(R.string.error_invalid_email));
                etEmail.requestFocus();
            }

        } catch (NullPointerException ignored) {
            // Treated as invalid input
        }

        return false;
    }

    /**
     * Two validators are tried in order, and only the one built with 1 leads to true. If only the
     * one built with 0 accepts the text, the field shows the no-area-code error; if neither
     * accepts it, the field shows the generic invalid-number error. A NullPointerException returns
     * false with no error shown.
     */
    private boolean checkPhoneNumber(@NonNull EditText etCellPhone) {

        try {

            final String phoneCell = new RequiredTextField(etCellPhone).getText();
            final PhoneValidator hasAreaCode = new PhoneValidator(1);
            final PhoneValidator noAreaCode = new PhoneValidator(0);

            if (hasAreaCode.isValid(phoneCell)) {

                return true;

            } else if (noAreaCode.isValid(phoneCell)) {

                etCellPhone.setError(getString(R.string.error_no_area_code));
                etCellPhone.requestFocus();

            } else {

                etCellPhone.setError(getString(R.string.error_invalid_phone_number));
                etCellPhone.requestFocus();
            }

        } catch (NullPointerException ignored) {
            // Treated as invalid input
        }

        return false;
    }

    @Override
    public final void onTaskComplete(int taskId, @NonNull HttpResponse response) {

        // Responses can arrive after the fragment is detached, when getString and the view updates
        // below would fail.
        if (!isAdded()) {

            // Fragment is no longer attached to an activity
            return;
        }

        // The loader is hidden for every task, whatever its outcome.
        hideMenuLoader();

        // The profile load checks its own status codes in onGetProfile; all update tasks share the
        // status checks that follow.
        if (taskId == TASK_GET_PROFILE) {

            onGetProfile(response);
        } else if (response.getResponseStatus().isOK()) {

            Toast.makeText(getContext(), R.string.toast_update_success, Toast.LENGTH_SHORT).show();

            switch (taskId) {
                case TASK_SET_PHONE:

                    // Each case commits only the keys that its own request wrote into
                    // stateChanges.
                    state.putString("phoneCell", stateChanges.getString("phoneCell"));
                    break;

                case TASK_SET_EMAIL:

                    state.putString("email", stateChanges.getString("email"));

                    User.getInstance().setEmail(state.getString("email"));
                    break;

                case TASK_SET_NAME:

                    state.putString("name", stateChanges.getString("name"));

                    User.getInstance().setName(state.getString("name"));

                    // The hosting activity's navigation header shows the user name, so it is
                    // refreshed here when an activity is attached.
                    final FragmentActivity activity = getActivity();

                    if (activity != null) {

                        ((TextView) activity.findViewById(R.id.tv_nav_username)).setText(User.getInstance().getName());
                    }

                    break;

                case TASK_SET_NOTIFICATIONS:

                    state.putBoolean("allowSms", stateChanges.getBoolean("allowSms"));
                    state.putBoolean("allowEmail", stateChanges.getBoolean("allowEmail"));
                    state.putBoolean("allowPaperlessBilling", stateChanges.getBoolean("allowPaperlessBilling"));
                    break;
            }

        } else if (response.getResponseStatus().isRedirect() ||
                response.getResponseStatus().getCode() == (HttpURLConnection.HTTP_UNAUTHORIZED)) {

            openLoginDialog();

        } else if (getContext() != null) {

            // Profile field errors are shown in a dialog, while notification errors are shown as a
            // toast. In both cases state keeps the old values, and the switches are not reset.
            switch (taskId) {

                case TASK_SET_PHONE:
                case TASK_SET_EMAIL:
                case TASK_SET_NAME:

                    if (taskId == TASK_SET_NAME) {
                        // The user took the new name when it was sent; it goes back to the saved one.
                        User.getInstance().setName(state.getString("name"));
                    }
                    response.displayErrorsAsDialog(getContext(), R.string.error_updating_profile);
                    break;

                case TASK_SET_NOTIFICATIONS:

                    response.displayErrorAsToast(getContext());
                    break;
            }
        }
    }

    @Override
    protected final void getData() {
        // The route is built from the current user id; the response returns to onTaskComplete
        // under TASK_GET_PROFILE.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_profile_settings,
                User.getInstance().getId()))
                .listener(TASK_GET_PROFILE, this)
                .execute();
    }

    private void onGetProfile(@NonNull HttpResponse response) {

        // 200 fills the views, and 401 or 303 asks the user to log in again. Every other code,
        // whether listed or not, shows the error as a toast and offers a retry.
        switch (response.getResponseStatus().getCode()) {

            case HttpURLConnection.HTTP_OK:

                final UserProfile profile = JSONUtil.toModel(UserProfile.class,
                        response.optBodyAsJsonObject());

                // An empty phone value from the server is passed as null, so state stores null for
                // phoneCell rather than an empty value.
                setProfileInformation(profile.getEmail(),
                        profile.getCreateDate(),
                        TextUtil.isEmpty(profile.getPhoneCell()) ?
                                null : profile.getPhoneCell(),
                        profile.getFullName(),
                        profile.isAllowSms(),
                        profile.isAllowEmail());
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_SEE_OTHER:

                openLoginDialog();
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
            default:

                response.displayErrorAsToast(getContext());
                showRetry();
        }
    }
}
