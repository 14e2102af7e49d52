/*
 * Exercises the text helpers directly, with no screen open. It covers blank checks, the required
 * and nullable field wrappers over EditText, the email and phone validators, and the formatters
 * for names, phones and amounts. The field helper builds an EditText holding the given text, so
 * the wrappers are tried against real views.
 */
package com.dalviro.customerportalapp;

import android.content.Context;
import android.widget.EditText;

import com.dalviro.customerportalapp.text.NullableTextField;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.text.format.PhoneFormatter;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The text rules that the forms of the sign-in, review, profile and payment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Blank is null, empty or only whitespace; a required field refuses it, a nullable one drops it. */
    @Test
    public void blankFieldsAreRefusedOrLeftOut() {
        assertTrue(TextUtil.isEmpty(null));
        // Whitespace alone counts as empty, while content with surrounding spaces does not.
        assertTrue(TextUtil.isEmpty(" \n\t"));
        assertFalse(TextUtil.isEmpty(" a "));
        assertTrue(TextUtil.hasValue("a"));
        assertFalse(TextUtil.hasValue(""));

        EditText blank = field("   ");
        try {
            new RequiredTextField(blank).getText();
            fail("a blank required field gave a value");
        } catch (NullPointerException expected) {
            assertEquals(context.getString(R.string.error_missing_required_field), String.valueOf(blank.getError()));
        }
        EditText filled = field(" Rivers2024! ");
        // A filled required field returns its text untrimmed and leaves no error.
        assertEquals(" Rivers2024! ", new RequiredTextField(filled).getText());
        assertNull(filled.getError());

        // A nullable field gives null for blank text instead of failing.
        assertNull(new NullableTextField(field("  ")).getText());
        assertEquals("100", new NullableTextField(field("100")).getText());
    }

    /** Emails; phones with area code (1, optionally led by country code 1) or local only (0). */
    @Test
    public void emailsAndPhonesAreValidated() {
        EmailValidator email = new EmailValidator();
        assertTrue(email.isValid("sam.taylor@example.com"));
        assertFalse(email.isValid("sam.taylor@"));
        assertFalse(email.isValid(null));

        PhoneValidator withAreaCode = new PhoneValidator(1);
        assertTrue(withAreaCode.isValid("(503) 555-0188"));
        assertTrue(withAreaCode.isValid("+1 503.555.0188"));
        // Eleven digits are refused unless they start with 1, and 555-0188 lacks the area code
        // this validator requires.
        assertFalse(withAreaCode.isValid("25035550188"));
        assertFalse(withAreaCode.isValid("555-0188"));
        // A letter O in place of a zero fails.
        assertFalse(withAreaCode.isValid("503-555-O188"));

        // PhoneValidator(0) takes a seven-digit local number only, refusing one with an area code
        // and one with eight digits.
        PhoneValidator local = new PhoneValidator(0);
        assertTrue(local.isValid("555-0188"));
        assertFalse(local.isValid("(503) 555-0188"));
        assertFalse(local.isValid("15550188"));
    }

    /** Names, phones and amounts as the screens show them and the portal takes them. */
    @Test
    public void valuesAreFormatted() {
        // Each word is capitalised and the double space is kept; null formats as empty.
        assertEquals("Water Sewer  Fee", new CapitalizeWordsFormatter().format("water sewer  fee"));
        assertEquals("", new CapitalizeWordsFormatter().format(null));

        assertEquals("5035550188", new RawPhoneFormatter().format("(503) 555-0188"));
        assertEquals("", new RawPhoneFormatter().format(null));

        PhoneFormatter phone = new PhoneFormatter();
        // Ten digits format as (area) exchange-line and eleven starting with 1 gain +1. Fourteen
        // digits put the last four after ext., and seven are left as they are.
        assertEquals("(503) 555-0100", phone.format("5035550100"));
        assertEquals("+1 (503) 555-0100", phone.format("15035550100"));
        assertEquals("(503) 555-0100, ext. 1234", phone.format("50355501001234"));
        assertEquals("5550100", phone.format("5550100"));
        assertEquals("", phone.format(""));

        CurrencyFormatter dollars = new CurrencyFormatter(CurrencyFormatter.DOLLARS);
        assertEquals("$1,234.50", dollars.format(1234.5));
        // Negative amounts are wrapped as ( amount ) instead of taking a minus sign. NONE and the
        // null character both leave out the currency symbol.
        assertEquals("( $1,234.50 )", dollars.format(-1234.5));
        assertEquals("0.00", new CurrencyFormatter(CurrencyFormatter.NONE).format(0.0));
        assertEquals("( 3.00 )", new CurrencyFormatter('\0').format(-3.0));
    }

    private EditText field(String text) {
        EditText view = new EditText(context);
        view.setText(text);
        return view;
    }
}
