/*
 * Runs the first step of a multistep payment flow: it loads the account's payment state, shows the
 * balances, offers amounts to pay, and lets the user pick a date and a payment method before
 * continuing. The payment state and the payment being built (a NewPaymentModel holding amount,
 * deposit id, date and method) live in a PaymentViewModel scoped to the hosting activity, so later
 * steps read what this step writes. The state is fetched once by an HttpTask and cached in the
 * view model; its handler fills the statement views and adds amount options. It also wires the
 * payment method button, so a method can only be chosen once the state has arrived. The selector
 * activity's result updates the cached method list and the chosen method. The Continue button
 * checks the amount against the limits for that method's type and then asks the parent activity
 * for the next step.
 */
package com.dalviro.customerportalapp.fragment.payment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.ConvenienceFee;
import com.dalviro.customerportalapp.model.customerportal.Deposit;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextAdapter;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.text.format.TextFormatter;
import com.dalviro.customerportalapp.view.PaymentRadioButton;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Fragment with the user step showing balance of the account and allowing the user to select payment amount
 */
public class PaymentStep1Fragment extends DefaultFragment {
	private static final String TAG = "PaymentStep1";

	/**
	 * Hosting activity cast to MultistepActivity and used for every step change; a host of another
	 * type fails the cast in onCreateView.
	 */
	private MultistepActivity parent;

	// View references
	private TextView tvCurrentBalance, tvTotal, tvPaymentDue, tvNoBalanceWarning, tvPaymentsTitle,
			tvPayments, tvTotalTitle, tvPastDue, tvPastDueTitle, tvPaymentLimits;

	/**
	 * Amount options are inserted before this group's last child, so the child the layout puts
	 * last stays at the end whatever is added.
	 */
	private RadioGroup rgPaymentAmount;
	private RadioButton rbOther;
	private EditText etOther, etDate;
	private TextView convFeeBlurb;
	private Button btnSelectPaymentMethod, btnContinue, btnStatementDetails;

	private View otherGroup;

	/**
	 * Scoped to the activity rather than this fragment, so the payment data and cached state
	 * survive between steps.
	 */
	private PaymentViewModel paymentViewModel;
	private ActivityResultLauncher<Intent> paymentMethodSelectLauncher;

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay.
	 */
	public PaymentStep1Fragment () {}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// After a restore this is skipped and the view model stays null until the fallback in
		// onCreateView fetches it.
		if (savedInstanceState == null) {
			if (getActivity() != null) paymentViewModel = new ViewModelProvider(getActivity()).get(PaymentViewModel.class);
		}
		super.onCreate(savedInstanceState);
		// Activity result launchers must be registered before the fragment is started, which
		// registering in onCreate ensures.
		paymentMethodSelectLauncher = registerPaymentMethodSelectLauncher();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment_step1, container, false);

		FragmentActivity activity = getActivity();
		parent = (MultistepActivity) activity;
		if (activity != null) {
			hideLoaderDialog();

			// A missing key counts as enabled, so only an explicit false sends the user back a
			// step.
			if (!requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE)
					.getBoolean("sitePaymentsEnabled", true)) {
				Log.wtf(TAG, "Payments are not enabled");
				parent.goToPreviousStep();
			}

			if (paymentViewModel == null) {
				Log.w(TAG, "PaymentViewModel was null");
				paymentViewModel = new ViewModelProvider(activity).get(PaymentViewModel.class);
			}

			// Each new view starts a fresh payment, so amount, method and date chosen in an
			// earlier view are dropped here.
			NewPaymentModel payment = new NewPaymentModel();
			paymentViewModel.setPaymentData(payment);

			// Set view references
			tvCurrentBalance = rootView.findViewById(R.id.tv_current_balance);
			tvPastDue = rootView.findViewById(R.id.tv_past_due);
			tvTotal = rootView.findViewById(R.id.tv_total);
			tvPaymentDue = rootView.findViewById(R.id.tv_payment_due);
			rbOther = rootView.findViewById(R.id.rb_other);
			etDate = rootView.findViewById(R.id.et_date);
			btnContinue = rootView.findViewById(R.id.btn_continue);
			otherGroup = rootView.findViewById(R.id.other_group);
			tvNoBalanceWarning = rootView.findViewById(R.id.tv_no_balance_warning);
			tvPaymentsTitle = rootView.findViewById(R.id.tv_payments_title);
			tvPayments = rootView.findViewById(R.id.tv_payments);
			tvTotalTitle = rootView.findViewById(R.id.tv_balance_due_title);
			tvPastDueTitle = rootView.findViewById(R.id.tv_past_due_title);
			btnStatementDetails = rootView.findViewById(R.id.btn_statement_details);
			convFeeBlurb = rootView.findViewById(R.id.tv_convenience_fee_blurb);
			tvPaymentLimits = rootView.findViewById(R.id.tv_payment_limits);

			// Set today's date as default payment date
			final Calendar calendar = Calendar.getInstance();

			// The friendly format is only for display. The ISO string is what is stored on the
			// payment, in Locale.US so that its digits are the ones the server reads.
			SimpleDateFormat displayDateFormat = new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()),
					postDateFormat = new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US);

			etDate.setText(displayDateFormat.format(calendar.getTime()));
			// Both texts come from the same instant, so the shown date and the stored date agree.
			payment.setPaymentDate(postDateFormat.format(calendar.getTime()));

			rgPaymentAmount = rootView.findViewById(R.id.rg_payment_amount);
			etOther = rootView.findViewById(R.id.et_other);
			// Disabling first blocks double submits; each early return in submitStep1 re-enables
			// the button, and this catch re-enables it for any exception and reports the
			// information as missing.
			btnContinue.setOnClickListener(btn -> {
				btnContinue.setEnabled(false);
				try {
					submitStep1();
				} catch (Exception ex) {
					Log.w(TAG, ex);
					btnContinue.setEnabled(true);
					Toast.makeText(getContext(), R.string.error_payment_information_missing, Toast.LENGTH_LONG).show();
				}
			});

			// Open calendar view on date field click
			etDate.setOnClickListener(view -> {
				// The picker opens on the date captured when the view was built, not on the last
				// pick.
				DatePickerDialog dpd = new DatePickerDialog (
					activity, R.style.AppTheme_Dialog_Alert,
					(picker, year, month, dayOfMonth) -> {
						Calendar newCal = Calendar.getInstance();
						// Calendar months are zero-based, as the picker delivers them; the time of
						// day stays that of the current moment.
						newCal.set(year, month, dayOfMonth);
						// Only the ISO date goes into the payment; the friendly format below is
						// for the field alone.
						paymentViewModel.getPaymentData().setPaymentDate(
							new SimpleDateFormat(
								"yyyy-MM-dd",
								Locale.US
							).format(newCal.getTime())
						);
						etDate.setText(displayDateFormat.format(newCal.getTimeInMillis()));
					},
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
				dpd.setTitle(R.string.title_select_payment_date);
				// Setting the minimum to the captured moment keeps past days unselectable.
				dpd.getDatePicker().setMinDate(calendar.getTimeInMillis());
				dpd.show();
			});

			// 'Other' radio button selects only when field is filled
			View.OnClickListener otherClickListener = view -> {
				// Clearing the group first unchecks any amount option, so only Other ends up
				// selected.
				rgPaymentAmount.clearCheck();
				rbOther.setChecked(true);
			};
			rbOther.setOnClickListener(otherClickListener);

			((TextView) rootView.findViewById(R.id.tv_account_number_payment))
				.setText(User.getInstance().getAccountName());

			// Select radio button when entering payment
			etOther.addTextChangedListener(new TextAdapter() {
				@Override
				public void afterTextChanged (Editable s) {
					// Typing any amount selects Other; an emptied field leaves the selection as it
					// is.
					String amount = s.toString();
					if (!amount.isEmpty()) {
						rgPaymentAmount.clearCheck();
						rbOther.setChecked(true);
						// Format to amount after done typing
						if (Pattern.matches("[0-9]+[.][0-9]{2}[0-9]+", amount)) {
							etOther.setText(String.format(Locale.US, "%.2f",
								Double.parseDouble(amount)));
							// setText moves the cursor to the start, so it is put back at the end
							// for further typing.
							etOther.setSelection(etOther.getText().length());
						}
					}
				}
			});

			btnSelectPaymentMethod = rootView.findViewById(R.id.btn_select_payment_method);

			// Options, statement views and the method button all wait on this state.
			getPaymentState(parent);
		}

		return rootView;
	}

	/**
	 * Reads the amount from Other when it is checked. Otherwise it relies on the amount and
	 * deposit id that the checked option's listener already stored. It then enforces the limits
	 * and advances only if a payment method is set.
	 */
	private void submitStep1 () {
		FragmentActivity activity = getActivity();
		Context context = getContext();
		if (activity != null && context != null) {
			NewPaymentModel paymentData = paymentViewModel.getPaymentData();

			// Check for amount from custom text entry
			if (rbOther.isChecked()) {
				try {
					paymentData.setAmount(Double.parseDouble(etOther.getText().toString()));
					// A typed amount is not tied to any deposit.
					paymentData.setDepositId(null);
				} catch (NumberFormatException nex) {
					etOther.setError(getString(R.string.error_invalid_amount));
					etOther.requestFocus();
					btnContinue.setEnabled(true);
					return;
				}
			}

			// Check that amount is within payment limit
			PaymentState paymentState = paymentViewModel.getPaymentState();
			double minAmount, maxAmount;

			// ACH
			if (PaymentType.fromName(
					paymentData
							.getPaymentMethod()
							.getSource()
			).isAch()) {
				minAmount = paymentState.getCheckingMinimum();
				maxAmount = paymentState.getCheckingMaximum();

			// Credit/Debit
			} else {

				// With monthly limits off, MAX_VALUE lets the card maximum alone decide.
				double remainingMonthly = Double.MAX_VALUE;
				if (paymentState.isEnableMonthlyLimit()) {
					remainingMonthly = paymentState.getCcMonthlyLimit() - paymentState.getCcMonthlyPaymentSum();
				}

				minAmount = paymentState.getNonCheckingMinimum();
				// Example: monthly limit 1000, already paid 700, card maximum 500 gives a maximum
				// of min(300, 500) = 300.
				maxAmount = Math.min(remainingMonthly, paymentState.getNonCheckingMaximum());
			}
			double paymentAmount = paymentData.getAmount();

			MaterialAlertDialogBuilder errorDialogBuilder = new MaterialAlertDialogBuilder(getContext());

			Log.d(TAG, String.format("Amount: %.2f, Min: %.2f, Max: %.2f", paymentAmount, minAmount, maxAmount));

			if (paymentAmount < minAmount) {
				errorDialogBuilder.setMessage(getString(R.string.error_amount_below_minimum, minAmount));
				errorDialogBuilder.create().show();
				btnContinue.setEnabled(true);
				return;

			} else if (paymentAmount > maxAmount) {
				// When the remaining monthly room is below the minimum, for example minimum 10 and
				// room 5, no amount can pass, so a separate message is shown.
				if (maxAmount >= minAmount) {
					errorDialogBuilder.setMessage(getString(R.string.error_amount_above_maximum, maxAmount));
				} else {
					errorDialogBuilder.setMessage(getString(R.string.error_payment_limit_below_minimum));
				}

				errorDialogBuilder.create().show();
				btnContinue.setEnabled(true);
				return;
			}

			if (paymentData.getPaymentMethod() != null) {
				parent.goToNextStep();
			}

			else {
				Toast.makeText(getContext(), R.string.error_payment_method_required, Toast.LENGTH_LONG).show();
				btnContinue.setEnabled(true);
			}
		}
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		hideLoaderDialog();
	}

	/**
	 * Fetches only when nothing is cached. Otherwise it passes a wrapped empty body so the same
	 * handler rebuilds the view; its OK branch then reads the cached state and ignores the body.
	 */
	private void getPaymentState (MultistepActivity parent) {
		if (paymentViewModel.getPaymentState() == null) {
			// Request the payment state only if it isn't cached yet. The answer is handled when it
			// arrives; the main thread does not wait for it.
			new HttpTask(
				HttpRequestMethod.GET,
				getString(R.string.route_payment_state, User.getInstance().getAccountName())
			)
			.listener(-1, (taskId, response) -> onGetPaymentState(parent, response))
			.execute();
		} else onGetPaymentState(parent, HttpResponse.wrapBody("{}"));
	}

	/**
	 * Runs when the response arrives. It may run after the fragment has lost its context or been
	 * detached, which the checks below guard against. Any exception shows its message and steps
	 * back.
	 */
	private void onGetPaymentState(MultistepActivity parent, HttpResponse response) {
		Context context = getContext();
		if (context == null) return;

		try {
			if (getActivity() != null && isAdded()) {
				switch (response.getResponseStatus().getCode()) {
					// A redirect or an unauthorized answer means the session is gone, so login is
					// offered instead of parsing.
					case HttpURLConnection.HTTP_SEE_OTHER:
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						openLoginDialog();
						break;
					case HttpURLConnection.HTTP_OK:
						PaymentState paymentState;
						// The body is parsed only on a fresh fetch; a cached state is reused as
						// is.
						if (paymentViewModel.getPaymentState() == null)
							paymentState = JSONUtil.toModel(PaymentState.class, response.getBodyAsJsonObject());
						else paymentState = paymentViewModel.getPaymentState();

						// Store this in the viewmodel
						paymentViewModel.setPaymentState(paymentState);

						// Report problems of the payment service to the user
						switch (paymentState.getServiceStatus()) {
							// Non-cancelable, so leaving this step is the only way out.
							case UNAVAILABLE:
								hideMenuLoader();
								MaterialAlertDialogBuilder alertDialogBuilder =
									new MaterialAlertDialogBuilder(context);
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.setTitle(R.string.title_payment_unavailable);
								alertDialogBuilder.setMessage(R.string.error_payment_unavailable);
								alertDialogBuilder.setPositiveButton(
									R.string.action_go_back,
									(dialog, which) -> parent.goToPreviousStep());
								alertDialogBuilder.create().show();
								break;

							case EXPERIENCING_INTERMITTENT_ISSUES:
								// Indefinite, so the message stays until the empty OK action
								// dismisses it.
								Snackbar.make(
									getActivity().findViewById(R.id.main_layout),
									R.string.info_payment_intermittent_issues,
									Snackbar.LENGTH_INDEFINITE
								).setAction(R.string.action_ok, view -> {

								}).show();
								break;
							default:
								break;
						}

						// Redirect user if payments are forbidden
						if (paymentState.getPaymentRestriction() == PaymentRestriction.CASH_ONLY) {
							hideMenuLoader();
							MaterialAlertDialogBuilder paymentForbidden = new MaterialAlertDialogBuilder(context);
							paymentForbidden.setCancelable(false);
							paymentForbidden.setTitle(R.string.title_payment_forbidden);
							paymentForbidden.setMessage(R.string.error_cash_only);
							paymentForbidden.setPositiveButton(R.string.action_go_back, (dialog, which) -> parent.goToPreviousStep());
							paymentForbidden.create().show();
						}

						// Redirect user if the account already has an autopay scheduled
						if (paymentState.isAutopay()) {
							hideMenuLoader();
							// An autopay flag with no autopay source is treated as inconsistent
							// state. The handler returns here, so fees, limits, options and the
							// method button are never set up.
							if (paymentState.getAutopaySource() == AutopaySource.NONE) {
								Log.wtf(TAG, "Autopay is enabled while autopay is disabled");
								Toast.makeText(getContext(), getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
								parent.goToPreviousStep();
								return;
							}

							MaterialAlertDialogBuilder enabledDialogBuilder = new MaterialAlertDialogBuilder(context);
							enabledDialogBuilder.setCancelable(false);
							enabledDialogBuilder.setTitle(R.string.title_payment_forbidden);
							enabledDialogBuilder.setMessage(R.string.error_autopay_enabled);
							enabledDialogBuilder.setPositiveButton(
								R.string.action_go_back,
								(dialog, which) -> parent.goToPreviousStep()
							);
							enabledDialogBuilder.setNegativeButton(
								R.string.action_manage_autopay,
								(dialog, which) -> {
									Intent intent = new Intent(getActivity(), ManageAutopayActivity.class);
									// Leaves this flow first and then opens autopay management.
									parent.goToPreviousStep();
									startActivity(intent);
								}
							);
							enabledDialogBuilder.create().show();
						}

						// Show convenience fee messages
						ConvenienceFee convenienceFee = paymentState.getConvenienceFee();
						if (convenienceFee != null && convenienceFee.isAllowed()) {
							double checkingFeeAmount = convenienceFee.getCheckingFee();
							double nonCheckingFeeAmount = convenienceFee.getNonCheckingFee();

							if (nonCheckingFeeAmount > 0) {
								switch (convenienceFee.getNonCheckingApplicationType()) {
									case FIXED:
										convFeeBlurb.append(getString(
											R.string.info_cc_fee_flat,
											nonCheckingFeeAmount
										));
										break;
									case PERCENTAGE:
										convFeeBlurb.append(getString(
											R.string.info_cc_fee_percent,
											nonCheckingFeeAmount
										));
										break;
								}
							}
							if (checkingFeeAmount > 0) {
								convFeeBlurb.append("\n");
								switch (convenienceFee.getCheckingApplicationType()) {
									case FIXED:
										convFeeBlurb.append(getString(
											R.string.info_ach_fee_flat,
											checkingFeeAmount
										));
										break;
									case PERCENTAGE:
										convFeeBlurb.append(getString(
											R.string.info_ach_fee_percent,
											checkingFeeAmount
										));
										break;
								}
							}
							convFeeBlurb.setVisibility(View.VISIBLE);
						}

						// Setup monthly payment limits
						if (paymentState.isEnableMonthlyLimit()) {
							double monthlyLimit = paymentState.getCcMonthlyLimit();
							double monthlyPaymentSum = paymentState.getCcMonthlyPaymentSum();

							tvPaymentLimits.append(getString(
							    R.string.info_cc_monthly_limit,
								monthlyLimit
							));

							if (monthlyPaymentSum > 0.0) {
								String month = new SimpleDateFormat("MMMM", Locale.getDefault())
									.format(Calendar.getInstance().getTime());

								tvPaymentLimits.append(" ");
								tvPaymentLimits.append(getString(
								    R.string.info_cc_monthly_limit_balance,
									monthlyLimit - monthlyPaymentSum,
									month
								));
							}

							tvPaymentLimits.setVisibility(View.VISIBLE);
						}

						// Wired only now, because the selector reads the payment methods, provider
						// host and restriction from the loaded state.
						btnSelectPaymentMethod.setOnClickListener(btn -> launchPaymentMethodSelector());
						setStatementDetails(paymentState);
						break;

					default:
						response.displayErrorAsToast(context);
						parent.goToPreviousStep();
						break;
				}
			}
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
			parent.goToPreviousStep();
			Log.e(TAG, "Exception getting payment state", ex);
		}
	}

	/**
	 * Fills the balance views and builds the amount options. A negative amount due, such as a
	 * credit of -25, is clamped to 0, so it counts as nothing due.
	 */
	private void setStatementDetails (PaymentState state) {
		if (getContext() == null) return;

		double processingPayments = state.getProcessingPaymentTotal();
		double currentBalance = state.getCurrentBalance();
		double pastDue = state.getPastDue();
		double totalDue = Math.max(0, state.getAmountDue());
		List<Deposit> depositOptions = state.getDeposits();

		boolean hasDeposits = false;
		if (depositOptions != null && depositOptions.size() > 0) hasDeposits = true;

		// Set the statement payment due date
		StatementDetails statementDetails = state.getStatementDetails();

		if (statementDetails != null) {
			String dueDate = statementDetails.getStatementDueDate();
			final String statementUuid = statementDetails.getStatementFile();

			// A missing file or the "N/A" value means there is no statement, so the due date, past
			// due, total and details button are hidden.
			if (statementUuid != null && !statementUuid.equals("N/A")) {
				tvPaymentDue.setText(getString(R.string.info_payment_due_date, dueDate));

				// The details button sends the statement details as JSON together with the
				// statement file value.
				btnStatementDetails.setOnClickListener(btn -> {
					Intent statementDetailIntent = new Intent(getActivity(), StatementDetailActivity.class);
					statementDetailIntent.putExtra(
						"statementDetails",
						JSONUtil.toJSONObject(state.getStatementDetails()).toString()
					);
					statementDetailIntent.putExtra(
						"statementFile",
						statementUuid
					);
					startActivity(statementDetailIntent);
				});
			} else {
				tvPastDue.setVisibility(View.GONE);
				tvPastDueTitle.setVisibility(View.GONE);
				tvPaymentDue.setVisibility(View.GONE);
				tvTotal.setVisibility(View.GONE);
				tvTotalTitle.setVisibility(View.GONE);
				btnStatementDetails.setVisibility(View.GONE);
			}

		} else {
			tvPastDue.setVisibility(View.GONE);
			tvPastDueTitle.setVisibility(View.GONE);
			tvPaymentDue.setVisibility(View.GONE);
			tvTotal.setVisibility(View.GONE);
			tvTotalTitle.setVisibility(View.GONE);
			btnStatementDetails.setVisibility(View.GONE);
		}

		CurrencyFormatter currencyFormatter = new CurrencyFormatter(CurrencyFormatter.DOLLARS);

		if (processingPayments > 0) {
			tvPaymentsTitle.setVisibility(View.VISIBLE);
			tvPayments.setVisibility(View.VISIBLE);
			// Payments still processing are shown as a negative amount, as a deduction from the
			// balance.
			tvPayments.setText(currencyFormatter.format(-processingPayments));
		}

		tvCurrentBalance.setText(currencyFormatter.format(currentBalance));
		tvPastDue.setText(currencyFormatter.format(pastDue));

		tvTotal.setText(currencyFormatter.format(totalDue));

		// Show payment options if deposit is not required
		if ( ! state.isDepositRequired()) {

			if (totalDue > 0) { // Balance due greater than zero
				// Create and set payment option for total balance due
				PaymentRadioButton totalOption = createPaymentOption(
					totalDue,
					null,
					getString(R.string.select_total_due, totalDue)
				);
				// Total due goes in first, and the past due option is inserted after it, both
				// ahead of the group's last child.
				rgPaymentAmount.addView(totalOption, rgPaymentAmount.getChildCount() - 1);

				if (state.isAllowPastDue() && pastDue > 0) {
					PaymentRadioButton pastDueOption = createPaymentOption(
						pastDue,
						null,
						getString(R.string.select_past_due, pastDue)
					);
					rgPaymentAmount.addView(pastDueOption, rgPaymentAmount.getChildCount() - 1);
				}

			} else if ( ! hasDeposits ) // Balance due is zero or negative, no deposits
				tvNoBalanceWarning.setVisibility(View.VISIBLE);

			if (state.isAllowPartial())
				otherGroup.setVisibility(View.VISIBLE);
		}

		// Create and set payment option for each of the deposits (in addition to the total balance due amount)
		if (hasDeposits) {
			TextFormatter nameFormatter = new CapitalizeWordsFormatter();

			// Each deposit with a positive balance becomes its own option carrying its id, so
			// paying it records the deposit id in the payment.
			for (Deposit deposit : depositOptions) {
				if (deposit != null) {
					String displayName = nameFormatter.format(deposit.getServiceType().toLowerCase());

					if (deposit.getBalance() > 0) {
						PaymentRadioButton option = createPaymentOption(
							deposit.getBalance(),
							deposit.getId(),
							getString(
								R.string.label_deposit_option,
								displayName,
								deposit.getBalance()
							)
						);
						rgPaymentAmount.addView(
							option,
							rgPaymentAmount.getChildCount() - 1
						);
					}
				}
			}
		}

		// No partial payments, no deposits and zero balance
		if (totalDue <= 0 && !state.isAllowPartial() && !hasDeposits) {
			MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getContext());
			alertDialog.setTitle(getString(R.string.title_payment_forbidden));
			alertDialog.setMessage(getString(R.string.error_payment_forbidden));
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(
			    getString(R.string.action_go_back),
			    (dialog, which) -> parent.goToStep(0)
			);
			alertDialog.setOnDismissListener(dialogInterface -> parent.goToStep(0));
			alertDialog.create().show();
			btnContinue.setEnabled(false);
		}

		// Select the first (most likely) option as the default selection
		try {
			// Checking the first child runs its listener, which writes its amount and deposit id
			// into the payment. An empty group or a first child that is not a RadioButton throws
			// here, and that is ignored.
			RadioButton firstOption = (RadioButton) rgPaymentAmount.getChildAt(0);
			firstOption.setChecked(true);
		} catch (Exception ignored) {}
	}

	/**
	 * Create and initialize a payment option (radio button)
	 * @param amount Amount displayed and transmitted as payment
	 * @param depositId Id of the deposit paid with this option, or null
	 * @param label RadioButton label
	 * @return Completed RadioButton object, or null if the fragment has no context
	 */
	private PaymentRadioButton createPaymentOption (Double amount, Integer depositId, String label) {
		Context context = getContext();

		if (context != null) {
			final PaymentRadioButton option = new PaymentRadioButton(
				context,
				String.valueOf(amount),
				depositId != null ? String.valueOf(depositId) : ""
			);
			option.setText(label);
			option.setTextSize(16f);
			option.setLayoutParams(new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT));
			// Choosing an option unchecks Other and copies this option's amount and deposit id
			// into the shared payment. A null deposit id is passed to the button as an empty
			// string.
			option.setOnCheckedChangeListener((button, checked) -> {
				if (checked) {
					// Clear "Other" field
					rbOther.setChecked(false);
					etOther.clearFocus();

					NewPaymentModel paymentData = paymentViewModel.getPaymentData();
					paymentData.setAmount(option.getAmount());
					paymentData.setDepositId(option.getDepositId());
				}
			});
			return option;
		}

		Log.e(TAG, "Context was null");
		return null;
	}

	/**
	 * The chosen method is shown in a child fragment. Its old views are removed first so only one
	 * method appears, and tapping it reopens the selector.
	 */
	private void insertPaymentMethod (PaymentMethod paymentMethod) {
		PaymentMethodContainer container = (PaymentMethodContainer) getChildFragmentManager()
				.findFragmentById(R.id.frag_selected_payment_method);

		if (container != null) {
			container.getPaymentMethodContainer().removeAllViews();
			container.insertPaymentMethod(paymentMethod, v -> launchPaymentMethodSelector());
		} else Log.wtf(TAG, "paymentMethodContainer was null");
	}

	/**
	 * Needs a loaded payment state, because the method list, provider host and restriction name
	 * are all read from it and passed to the selector as extras.
	 */
	public void launchPaymentMethodSelector () {
		Intent selectPaymentMethodIntent = new Intent(getActivity(), SelectPaymentMethodActivity.class);

		PaymentState paymentState = paymentViewModel.getPaymentState();
		String hostUrl = paymentState.getPaymentProviderHost();
		String paymentRestriction = paymentState.getPaymentRestriction().name();

		selectPaymentMethodIntent.putExtra(
				"paymentMethods",
			JSONUtil.toJSONArray(paymentState.getPaymentMethods())
				.toString()
		);
		selectPaymentMethodIntent.putExtra("paymentRestriction", paymentRestriction);
		selectPaymentMethodIntent.putExtra("paymentProviderHost", hostUrl);
		paymentMethodSelectLauncher.launch(selectPaymentMethodIntent);
	}

	/**
	 * On RESULT_OK the selector may return an updated method list, which replaces the cached one.
	 * It may also return the chosen method, which is stored in the payment and displayed. The
	 * select button is then hidden and Continue enabled. JSON errors are only logged, leaving the
	 * previous choice in place.
	 */
	private ActivityResultLauncher<Intent> registerPaymentMethodSelectLauncher () {
		return registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				try {
					Intent data = result.getData();

					if (result.getResultCode() == Activity.RESULT_OK && data != null) {
						if (data.getStringExtra("paymentMethods") != null) {
							paymentViewModel.getPaymentState().setPaymentMethods(
								JSONUtil.toList(PaymentMethod.class, data.getStringExtra("paymentMethods"))
							);
						}

						String selectedMethodString = data.getStringExtra("paymentMethod");

						if (selectedMethodString != null) {
							PaymentMethod selectedMethod = JSONUtil.toModel(PaymentMethod.class, selectedMethodString);
							paymentViewModel.getPaymentData().setPaymentMethod(selectedMethod);
							insertPaymentMethod(selectedMethod);

							btnSelectPaymentMethod.setVisibility(View.GONE);
							btnContinue.setEnabled(true);
						}
					}

				} catch (JSONException jsonEx) {
					Log.e(TAG, "JSONException on selecting payment method", jsonEx);
				}
			}
		);
	}

}
