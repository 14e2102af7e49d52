/*
 * Fetches the signed-in user's saved payment methods, sorts them into a credit-card child
 * container and a bank-account child container, and lets the user add methods through a launched
 * activity and delete them after a confirmation dialog. onCreate registers the activity-result
 * launcher, then onCreateView binds the views, shows the loader and starts the GET request. Its
 * response comes back through onTaskComplete to onGetPaymentMethods. insertPaymentMethod is shared
 * by the initial load and the add-result callback. A successful delete animates the row away and
 * collapses any section left empty.
 */
package com.dalviro.customerportalapp.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.NewPaymentMethodActivity;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethodState;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * This Fragment displays a user's payment methods information and supports the creation of new
 * payment methods and the deletion of existing ones.
 * <p/>
 * Upon creation of this Fragment, saved payment methods are displayed using nested
 * {@link PaymentMethodContainer}s, and an {@link ExtendedFloatingActionButton} is shown on
 * screen for creating a new payment method.
 * <p/>
 * If there are no payment methods to display, appropriate messaging will be displayed to the user.
 * <p/>
 * This fragment does not restrict the payment methods that can be created by the user.
 *
 * @see NewPaymentMethodActivity
 */
public class PaymentMethodsFragment extends DefaultFragment {

    private static final String TAG = "PaymentMethodsFragment";
    /**
     * Task id that onTaskComplete uses to send the GET response to onGetPaymentMethods; delete
     * requests pass their own inline listener instead.
     */
    private static final int TASK_GET_PAYMENT_METHODS = 3;

    /**
     * Child fragments found in onCreateView; if either is null, insertPaymentMethod logs and
     * returns null for methods of that kind.
     */
    private PaymentMethodContainer paymentMethodContainerCC;
    private PaymentMethodContainer paymentMethodContainerACH;
    /**
     * Section wrappers that are made visible when their first row is inserted and shrunk when
     * their container empties after a delete.
     */
    private View savedCreditCards;
    private View savedBankAccounts;
    private TextView tvNoPaymentInfo;
    private ExtendedFloatingActionButton fabNewPaymentMethod;
    private ActivityResultLauncher<Intent> newPaymentMethodLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here because activity-result launchers must be registered while the fragment
        // is being created, not later when the FAB is clicked.
        newPaymentMethodLauncher = registerNewPaymentMethodLauncher();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_methods, container, false);

        setTitle(R.string.title_payment_methods);

        tvNoPaymentInfo = rootView.findViewById(R.id.tv_no_payment_info);

        // The containers are declared in the layout, so they can be looked up from the child
        // fragment manager as soon as the layout is inflated.
        paymentMethodContainerCC = (PaymentMethodContainer) getChildFragmentManager().findFragmentById(R.id.frag_payment_methods_cc);
        paymentMethodContainerACH = (PaymentMethodContainer) getChildFragmentManager().findFragmentById(R.id.frag_payment_methods_ach);
        savedCreditCards = rootView.findViewById(R.id.saved_credit_cards);
        savedBankAccounts = rootView.findViewById(R.id.saved_bank_accounts);
        fabNewPaymentMethod = rootView.findViewById(R.id.fab_new_payment_method);

        // The loader stays visible until onTaskComplete hides it.
        showMenuLoader();
        getData();

        return rootView;
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse httpResponse) {
        // The response can arrive after the fragment is detached; the guard skips all UI work,
        // including hiding the loader, because getString and getContext need an attached fragment.
        if (isAdded()) {
            hideMenuLoader();

            switch (taskId) {
                case TASK_GET_PAYMENT_METHODS:
                    onGetPaymentMethods(httpResponse);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected final void getData() {
        // The route is formatted with the user id, and the result is delivered back to
        // onTaskComplete under TASK_GET_PAYMENT_METHODS.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_payment_methods, User.getInstance().getId())).listener(TASK_GET_PAYMENT_METHODS, this).execute();
    }

    private void onGetPaymentMethods(HttpResponse response) {
        // The FAB is shown whatever the status, but it only gets a click listener on a 200
        // response.
        fabNewPaymentMethod.show();
        switch (response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK: {
                PaymentMethodState state = JSONUtil.toModel(PaymentMethodState.class, response.optBodyAsJsonObject());

                // The host is captured from this response so every later FAB click passes it to
                // the new-method activity.
                final String paymentProviderHost = state.getPaymentProviderHost();

                fabNewPaymentMethod.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), NewPaymentMethodActivity.class);
                    // NONE is sent so the new-method activity does not limit which payment types
                    // can be created.
                    intent.putExtra("paymentRestriction", PaymentRestriction.NONE.name());
                    intent.putExtra("paymentProviderHost", paymentProviderHost);
                    newPaymentMethodLauncher.launch(intent);
                });

                List<PaymentMethod> paymentMethods = state.getPaymentMethods();

                // An empty list only shows the message; otherwise every inserted row is collected
                // first so they can be animated as one group.
                if (paymentMethods.size() == 0) {
                    tvNoPaymentInfo.setVisibility(View.VISIBLE);
                } else {
                    List<View> paymentViews = new ArrayList<>(paymentMethods.size());
                    for (PaymentMethod paymentMethod : paymentMethods) {
                        paymentViews.add(insertPaymentMethod(paymentMethod));
                    }

                    new ShowAnimator(getContext(), R.anim.item_animation_slide_down).animateMany(100, paymentViews.toArray(new View[0]));
                }

                break;
            }

            // Both statuses are answered by opening the login dialog rather than showing an error.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_SEE_OTHER:
                openLoginDialog();

                break;

            // Any other status shows the server error as a toast and offers a retry.
            default:
                response.displayErrorAsToast(getContext());
                showRetry();

                break;
        }
    }

    private View insertPaymentMethod(PaymentMethod paymentMethod) {
        // Cleared on every insert so a method added after the empty message was shown replaces
        // that message.
        tvNoPaymentInfo.setVisibility(View.GONE);

        PaymentType type = PaymentType.fromName(paymentMethod.getSource());
        final long id = paymentMethod.getId();
        final String typeName = getString(type.getNameResourceId());
        final String token = paymentMethod.getToken();
        // Keeps the last four characters for the delete prompt, so a token ending in "1234" gives
        // "1234"; the token must be at least four characters long.
        final String tokenSuffix = token.substring(token.length() - 4);

        // v is the row's options button, and v.getParent() is handed to the delete flow as the row
        // view, so the button must be a direct child of the row.
        View.OnClickListener optionsButtonListener = v -> {
            PopupMenu morePopup = new PopupMenu(getContext(), v);
            morePopup.setOnMenuItemClickListener(menuItem -> {

                if (menuItem.getItemId() == R.id.delete_payment_method) {
                    confirmDeletePaymentMethod(id, (View) v.getParent(), typeName, tokenSuffix);

                    return true;
                }

                return false;
            });

            morePopup.inflate(R.menu.payment_method_more_popup);
            morePopup.show();
        };

        // Types reporting isAch go to the bank-account container; every other type goes to the
        // credit-card container.
        if (type.isAch()) {
            if (paymentMethodContainerACH != null) {
                if (savedBankAccounts.getVisibility() == View.GONE) {
                    savedBankAccounts.setVisibility(View.VISIBLE);
                }

                return paymentMethodContainerACH.insertPaymentMethod(paymentMethod, null, optionsButtonListener);
            } else {
                Log.wtf(TAG, "paymentMethodContainerACH was null");
            }
        } else {
            if (paymentMethodContainerCC != null) {
                if (savedCreditCards.getVisibility() == View.GONE) {
                    savedCreditCards.setVisibility(View.VISIBLE);
                }

                return paymentMethodContainerCC.insertPaymentMethod(paymentMethod, null, optionsButtonListener);
            } else {
                Log.wtf(TAG, "paymentMethodContainerCC was null");
            }
        }

        // Reached only when the container for this type is missing.
        return null;
    }

    private ActivityResultLauncher<Intent> registerNewPaymentMethodLauncher() {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();

            if (result.getResultCode() == FragmentActivity.RESULT_OK && data != null) {
                // The new method comes back as JSON in the createdToken extra and is parsed and
                // inserted directly, without fetching the list again; a parse failure is only
                // logged.
                if (data.getStringExtra("createdToken") != null) {
                    try {
                        insertPaymentMethod(JSONUtil.toModel(PaymentMethod.class, data.getStringExtra("createdToken")));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException inserting newly created payment method", e);
                    }
                }
            }
        });
    }

    /**
     * Shows a cancelable confirmation whose delete button sends a DELETE for this id. The inline
     * listener with id -1 handles the response here instead of in onTaskComplete.
     */
    private void confirmDeletePaymentMethod(final long id, final View paymentMethodView, String typeName, String tokenSuffix) {
        if (getContext() != null) {
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> dialog.cancel());
            builder.setPositiveButton(getString(R.string.action_delete), (dialog, which) -> new HttpTask(HttpRequestMethod.DELETE, getString(R.string.route_payment_method, User.getInstance().getId(), id)).listener(-1, (taskId, httpResponse) -> {
                // Same attachment guard as onTaskComplete, since the user may leave before the
                // DELETE completes.
                if (isAdded()) {
                    switch (httpResponse.getResponseStatus().getCode()) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_NO_CONTENT: {
                            Toast.makeText(getContext(), R.string.toast_payment_method_deleted, Toast.LENGTH_SHORT).show();

                            // The row's parent is captured now so the row can be removed from it
                            // once the shrink animation ends.
                            final ViewGroup paymentMethodContainer = (ViewGroup) paymentMethodView.getParent();

                            // Scales the row to zero over 500 ms; removal and the section checks
                            // wait for onAnimationEnd so the row stays on screen while it shrinks.
                            paymentMethodView.animate().scaleY(0).scaleX(0).setDuration(500).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (paymentMethodContainer != null) {

                                        paymentMethodContainer.removeView(paymentMethodView);

                                        // Counts are read after removal. For example, with one
                                        // card and two bank accounts, deleting the card gives CC 0
                                        // and ACH 2, so only the credit-card section shrinks and
                                        // the empty message stays hidden.
                                        int countPaymentMethodsACH = paymentMethodContainerACH.getPaymentMethodContainer().getChildCount();
                                        int countPaymentMethodsCC = paymentMethodContainerCC.getPaymentMethodContainer().getChildCount();

                                        ViewAnimator shrinkAnimator = new HideAnimator(getContext(), R.anim.view_shrink);
                                        if (countPaymentMethodsACH == 0) {
                                            shrinkAnimator.animateView(savedBankAccounts);
                                        }

                                        if (countPaymentMethodsCC == 0) {
                                            shrinkAnimator.animateView(savedCreditCards);
                                        }

                                        // The empty message fades back in only when both
                                        // containers have no rows left.
                                        if (countPaymentMethodsCC == 0 && countPaymentMethodsACH == 0) {
                                            new ShowAnimator(getContext(), R.anim.view_fade_in).animateView(tvNoPaymentInfo);
                                        }
                                    }
                                }
                            }).start();

                            break;
                        }

                        // A 400 shows the server's errors in a dialog titled with the
                        // delete-failure string.
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            if (getContext() != null) {
                                httpResponse.displayErrorsAsDialog(getContext(), R.string.error_deleting_payment_method);
                            }

                            break;

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                            openLoginDialog();

                            break;

                        // Any other status shows the response status text as a short toast.
                        default:
                            Toast.makeText(getContext(), httpResponse.getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }).execute());

            // The title names the payment type and the last four token characters so the user can
            // tell which method will be deleted.
            builder.setTitle(getString(R.string.prompt_delete_payment_method, typeName, tokenSuffix));

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
