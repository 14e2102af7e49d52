/*
 * Holds a LinearLayout that callers fill with one row per PaymentMethod and later empty again.
 * insertPaymentMethod inflates a row, gives it a fresh view id, fills icon, payee, type with the
 * token's last four characters and expiry, appends it, and attaches optional listeners. The
 * returned view, or its id, is what removePaymentMethod takes back. The container is only set in
 * onCreateView, so rows can be inserted only after the view exists.
 */
package com.dalviro.customerportalapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.text.TextUtil;

public class PaymentMethodContainer extends Fragment {

    /**
     * Null until onCreateView runs.
     */
    private LinearLayout paymentMethodContainer;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method_container, container, false);

        paymentMethodContainer = view.findViewById(R.id.payment_method_container);

        return view;
    }

    public final LinearLayout getPaymentMethodContainer() {
        return paymentMethodContainer;
    }

    public final void removePaymentMethod(View child) {
        paymentMethodContainer.removeView(child);
    }

    public final void removePaymentMethod(int paymentMethodId) {
        // Works with ids from insertPaymentMethod, since each row gets a generated id there.
        removePaymentMethod(paymentMethodContainer.findViewById(paymentMethodId));
    }

    public final View insertPaymentMethod(PaymentMethod paymentMethod) {
        // The shorter overloads pass null listeners, leaving the row without click handling or a
        // more button.
        return insertPaymentMethod(paymentMethod, null,  null);
    }

    public final View insertPaymentMethod(PaymentMethod paymentMethod, View.OnClickListener clickListener) {
        return insertPaymentMethod(paymentMethod, clickListener, null);
    }

    public final View insertPaymentMethod(PaymentMethod paymentMethod, View.OnClickListener clickListener, View.OnClickListener moreListener) {

        // The method's source name picks the PaymentType that supplies the icon and type label.
        PaymentType type = PaymentType.fromName(paymentMethod.getSource());

        // Inflated with the container as parent for layout params but not attached yet; addView
        // below attaches it.
        View paymentMethodView = getLayoutInflater().inflate(R.layout.payment_method, paymentMethodContainer, false);
        // A generated id keeps rows apart so removePaymentMethod(int) finds exactly this one.
        paymentMethodView.setId(View.generateViewId());

        // Views
        final TextView tvCardDescription = paymentMethodView.findViewById(R.id.tv_card_description);
        final TextView tvCardExpiry = paymentMethodView.findViewById(R.id.tv_card_expiry);
        final TextView tvPayeeName = paymentMethodView.findViewById(R.id.tv_payee_name);

        final ImageView ivCardImage = paymentMethodView.findViewById(R.id.iv_card_image);

        String paymentToken = paymentMethod.getToken();

        // Data
        ivCardImage.setImageResource(type.getImageResourceId());

        // Create string
        String paymentType = getString(type.getNameResourceId());
        // Takes the last four characters of the token; a token shorter than four throws
        // StringIndexOutOfBoundsException.
        String lastFour = paymentToken.substring(paymentToken.length() - 4);
        tvPayeeName.setText(paymentMethod.getPayeeName());
        tvCardDescription.setText(getString(R.string.format_payment_method_desc, paymentType, lastFour));

        String expiration = paymentMethod.getExpirationDate();
        // The literal "null" counts as no date; INVISIBLE keeps the row height. Otherwise MMYY is
        // split, e.g. "0427" into "04" and "27".
        if (TextUtil.isEmpty(expiration) || expiration.equals("null"))
            tvCardExpiry.setVisibility(View.INVISIBLE);
        else
            tvCardExpiry.setText(getString(R.string.format_expires, expiration.substring(0, 2), expiration.substring(2, 4)));

        // Add view to container
        paymentMethodContainer.addView(paymentMethodView);

        // Click on the card
        if (clickListener != null)
            paymentMethodView.setOnClickListener(clickListener);

        // Click the more button
        if (moreListener != null) {
            // The more button is shown only when a listener for it was supplied.
            ImageView btnMore = paymentMethodView.findViewById(R.id.btn_more);
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setOnClickListener(moreListener);
        }

        // return reference
        return paymentMethodView;
    }
}
