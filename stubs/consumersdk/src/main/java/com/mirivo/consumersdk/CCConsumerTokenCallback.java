/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk;

import com.mirivo.consumersdk.domain.CCConsumerAccount;
import com.mirivo.consumersdk.domain.CCConsumerError;

/**
 * Receives the answer to generateAccountForCard on the main thread: the account with its token,
 * or the error.
 */
public interface CCConsumerTokenCallback {

    void onCCConsumerTokenResponse(CCConsumerAccount account);

    void onCCConsumerTokenResponseError(CCConsumerError error);
}
