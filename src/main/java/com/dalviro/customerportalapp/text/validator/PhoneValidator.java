package com.dalviro.customerportalapp.text.validator;

import java.util.regex.Pattern;

/**
 * Accepts a North American phone number typed with or without punctuation, such as "(555)
 * 123-4567". Built with 1, the number must have its area code: ten digits, or eleven with the
 * leading country code 1. Built with 0, it must be a local seven-digit number without area code,
 * such as "123-4567".
 */
public class PhoneValidator {

    private static final Pattern PHONE_CHARACTERS = Pattern.compile("[0-9()+.\\- ]+");
    private static final int LOCAL_LENGTH = 7;
    private static final int AREA_CODE_LENGTH = 3;

    private final int areaCodes;

    /**
     * @param areaCodes 1 when the number must include an area code, 0 when it must not.
     */
    public PhoneValidator(int areaCodes) {
        this.areaCodes = areaCodes;
    }

    public boolean isValid(String phone) {
        if (phone == null || !PHONE_CHARACTERS.matcher(phone).matches())
            return false;
        String digits = phone.replaceAll("[^0-9]", "");
        int length = LOCAL_LENGTH + areaCodes * AREA_CODE_LENGTH;
        if (areaCodes > 0 && digits.length() == length + 1 && digits.charAt(0) == '1')
            return true;
        return digits.length() == length;
    }

}
