/*
 * Stand-in for the payment processor's card-tokenizing SDK, written from its callers
 * (NewPaymentMethodActivity and com.mirivo.ccconsumersdk.BuildConfig). It works from its input
 * alone and calls no network.
 */
package com.mirivo.consumersdk;

import android.os.Handler;
import android.os.Looper;

import com.mirivo.consumersdk.domain.CCConsumerAccount;
import com.mirivo.consumersdk.domain.CCConsumerAccountType;
import com.mirivo.consumersdk.domain.CCConsumerCardInfo;
import com.mirivo.consumersdk.domain.CCConsumerError;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a card number, or a bank account given as "routing/account", into a token. The brand comes
 * from the number's leading digits, and the token is 16 digits: "9", eleven random digits and the
 * number's last four, e.g. 4111111111111111 gives "9xxxxxxxxxxx1111". The answer is posted to the
 * main thread, as the real SDK answers after its network call.
 */
public final class CCConsumerApi {

    /** Response code of every refused number. */
    public static final int ERROR_INVALID_NUMBER = 400;

    private static final Pattern CARD_NUMBER = Pattern.compile("[0-9]{13,19}");
    private static final Pattern BANK_ACCOUNT = Pattern.compile("([0-9]{9})/([0-9]{4,17})");
    private static final int TOKEN_RANDOM_DIGITS = 11;

    private final Random random = new Random();
    private String endPoint;

    CCConsumerApi() {}

    /**
     * Kept only for the caller's sake: the stand-in sends nothing to it.
     */
    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * A number that fails the Luhn check, has no known brand or is not a "routing/account" pair of
     * 9 and 4 to 17 digits gets onCCConsumerTokenResponseError with ERROR_INVALID_NUMBER.
     */
    public void generateAccountForCard(CCConsumerCardInfo cardInfo, CCConsumerTokenCallback callback) {
        String number = cardInfo.getCardNumber() == null ? "" : cardInfo.getCardNumber();
        CCConsumerAccountType type = null;
        String digits = null;
        String errorMessage;

        Matcher bankAccount = BANK_ACCOUNT.matcher(number);
        if (bankAccount.matches()) {
            type = CCConsumerAccountType.ACH;
            digits = bankAccount.group(2);
            errorMessage = null;
        } else if (number.contains("/")) {
            errorMessage = "Routing or account number is not valid";
        } else if (!CARD_NUMBER.matcher(number).matches() || !passesLuhn(number)) {
            errorMessage = "Card number is not valid";
        } else {
            type = CCConsumerAccountType.fromCardNumber(number);
            digits = number;
            errorMessage = "Card type is not supported";
        }

        // A new Handler per call, so the answer always goes to the current main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (type == null) {
            CCConsumerError error = new CCConsumerError();
            error.setResponseCode(ERROR_INVALID_NUMBER);
            error.setResponseMessage(errorMessage);
            mainHandler.post(() -> callback.onCCConsumerTokenResponseError(error));
            return;
        }

        CCConsumerAccount account = new CCConsumerAccount(createToken(digits), type);
        mainHandler.post(() -> callback.onCCConsumerTokenResponse(account));
    }

    private String createToken(String digits) {
        StringBuilder token = new StringBuilder("9");
        for (int i = 0; i < TOKEN_RANDOM_DIGITS; i++) {
            token.append(random.nextInt(10));
        }
        return token.append(digits.substring(digits.length() - 4)).toString();
    }

    /**
     * The Luhn check: from the right, every second digit is doubled (less 9 when over 9), and the
     * sum of all digits must end in 0, e.g. 4111111111111111 passes and 4111111111111112 fails.
     */
    public static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
