/*
 * Checks, under Robolectric, how JSONUtil fills models from portal JSON text through their setters
 * (toModel, toList) and turns a model back into a JSONObject through its getters (toJSONObject).
 * Each test builds a small JSON literal or a model by hand, runs it through JSONUtil and asserts
 * on the resulting getters or keys. The last test also feeds the produced JSON back into toModel,
 * so both directions are checked against each other. One test changes the default locale and
 * restores it in a finally block, so the other tests run under the device locale.
 */
package com.dalviro.customerportalapp;

import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.model.customerportal.StatementCharge;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.model.type.FeeType;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.ServiceStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules by which model/JSONUtil fills the app's models from the portal's JSON and back. */
@RunWith(RobolectricTestRunner.class)
public class JsonRulesTest {

    /** Each key goes to its setter: ints widen, enums by name, nested models, lists of models, null as null. */
    @Test
    public void toModelFillsSettersByKey() throws Exception {
        // The literal mixes a JSON integer (120) for a double getter, enum names as strings, an
        // explicit null, a nested object, and an array whose second id 9999999999 is above
        // Integer.MAX_VALUE (2147483647).
        PaymentState state = JSONUtil.toModel(PaymentState.class, "{\"currentBalance\": 120, \"pastDue\": 35.1,"
                + " \"autopay\": true, \"paymentRestriction\": \"CASH_AND_CARD_NO_CHECKS\", \"serviceStatus\": \"UNAVAILABLE\","
                + " \"authorizationCode\": null,"
                + " \"convenienceFee\": {\"allowed\": true, \"nonCheckingFee\": 2.5, \"nonCheckingApplicationType\": \"PERCENTAGE\"},"
                + " \"paymentMethods\": [{\"id\": 11, \"source\": \"VISA\", \"token\": \"9418594164274242\"},"
                + " {\"id\": 9999999999, \"source\": \"ECHK\", \"expirationDate\": null}]}");

        // 120 arrives as a JSON integer; the delta of 0 demands exactly the widened 120.0.
        assertEquals(120.0, state.getCurrentBalance(), 0);
        assertEquals(35.1, state.getPastDue(), 0);
        assertTrue(state.isAutopay());
        assertEquals(PaymentRestriction.CASH_AND_CARD_NO_CHECKS, state.getPaymentRestriction());
        assertEquals(ServiceStatus.UNAVAILABLE, state.getServiceStatus());
        assertNull(state.getAuthorizationCode());
        assertTrue(state.getConvenienceFee().isAllowed());
        assertEquals(FeeType.PERCENTAGE, state.getConvenienceFee().getNonCheckingApplicationType());
        // checkingFee is absent from the nested object, so the expectation is that it keeps the
        // primitive default 0.0 rather than failing.
        assertEquals(0.0, state.getConvenienceFee().getCheckingFee(), 0);

        List<PaymentMethod> methods = state.getPaymentMethods();
        assertEquals(2, methods.size());
        assertEquals(11L, methods.get(0).getId());
        assertEquals("9418594164274242", methods.get(0).getToken());
        // 9999999999 does not fit in an int, so this only passes if the id is read as a long all
        // the way through.
        assertEquals(9999999999L, methods.get(1).getId());
        assertNull(methods.get(1).getExpirationDate());

        // The keys are the same in any device locale; a whole number fills a Long wrapper too.
        Locale device = Locale.getDefault();
        // Turkish case rules map "I" and "i" differently from English (dotless ı, dotted İ), so a
        // key match that changes case with the default locale would behave differently here; the
        // assertion expects the same id as in any other locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(11L, JSONUtil.toModel(PaymentMethod.class, "{\"id\": 11}").getId());
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the Turkish locale set
            // for later tests in the same JVM.
            Locale.setDefault(device);
        }
        // The expected value is a Long object, so this setter takes the wrapper, and the JSON
        // integer 301 must still reach it.
        assertEquals(Long.valueOf(301), JSONUtil.toModel(NewPaymentModel.class, "{\"depositId\": 301}").getDepositId());
    }

    /** A missing or null list key gives an empty list; a non-object element ends the list there. */
    @Test
    public void listsFromArrays() throws Exception {
        // An empty object and an explicit null both expect a non-null empty list, so callers can
        // iterate getDeposits() without a null check.
        assertTrue(JSONUtil.toModel(PaymentState.class, "{}").getDeposits().isEmpty());
        assertTrue(JSONUtil.toModel(PaymentState.class, "{\"deposits\": null}").getDeposits().isEmpty());
        // The array holds an object, the number 7, then another object; the expected size of 1
        // shows reading stops at 7, so the deposit with id 302 is lost, not skipped over.
        PaymentState partial = JSONUtil.toModel(PaymentState.class,
                "{\"deposits\": [{\"id\": 301, \"balance\": 75}, 7, {\"id\": 302}]}");
        assertEquals(1, partial.getDeposits().size());
        assertEquals(301, partial.getDeposits().get(0).getId());
        assertEquals(75.0, partial.getDeposits().get(0).getBalance(), 0);

        // Unlike the toModel case above, toList is expected to skip non-objects: of six entries
        // (object, 3, "x", null, [], object) only the two objects remain, in order.
        List<PaymentMethod> methods = JSONUtil.toList(PaymentMethod.class,
                "[{\"id\": 1, \"source\": \"VISA\"}, 3, \"x\", null, [], {\"id\": 2, \"source\": \"ESAV\"}]");
        assertEquals(2, methods.size());
        // Index 1 is the last array element, proving the second object was kept after the skipped
        // entries.
        assertEquals("ESAV", methods.get(1).getSource());
    }

    /** A value of the wrong type anywhere fails the whole model. */
    @Test
    public void typeMismatchFailsTheModel() {
        // A string id, a fractional id 1.5 and a number for the string source must each throw; the
        // literal is the assertion message, so a failure names its case.
        for (String json : Arrays.asList("{\"id\": \"eleven\"}", "{\"id\": 1.5}", "{\"source\": 4242}")) {
            assertThrows(json, RuntimeException.class, () -> JSONUtil.toModel(PaymentMethod.class, json));
        }
        // These cover a null for autopay, an unknown enum name, a wrong type inside a nested model
        // and a wrong type inside a list element, each expected to fail the whole PaymentState.
        for (String json : Arrays.asList("{\"autopay\": null}", "{\"paymentRestriction\": \"none\"}",
                "{\"convenienceFee\": {\"allowed\": \"yes\"}}", "{\"paymentMethods\": [{\"id\": \"x\"}]}")) {
            assertThrows(json, RuntimeException.class, () -> JSONUtil.toModel(PaymentState.class, json));
        }
    }

    /** toJSONObject keys each getter, is-getters included, and turns lists into arrays of objects. */
    @Test
    public void toJSONObjectFromGetters() throws Exception {
        // Built through setters so the test controls which fields are set; statementDate is
        // deliberately left unset.
        StatementCharge charge = new StatementCharge();
        charge.setServiceType("WATER");
        charge.setTotal(42.15);
        StatementDetails details = new StatementDetails();
        details.setStatementFile("s-100");
        details.setStatementAmount(160.55);
        details.setPdfAvailable(true);
        details.setCharges(Arrays.asList(charge));

        JSONObject json = JSONUtil.toJSONObject(details);
        assertEquals("s-100", json.getString("statementFile"));
        assertEquals(160.55, json.getDouble("statementAmount"), 0);
        assertTrue(json.getBoolean("pdfAvailable"));
        // statementDate was never set, so the absent key shows that null getter values are left
        // out rather than written as JSON null.
        assertFalse(json.has("statementDate"));
        JSONArray charges = json.getJSONArray("charges");
        assertEquals("WATER", charges.getJSONObject(0).getString("serviceType"));
        assertEquals(42.15, charges.getJSONObject(0).getDouble("total"), 0);

        // The JSON just produced is parsed back, checking that the getter keys are the ones the
        // setters read, including the is-getter pdfAvailable.
        StatementDetails back = JSONUtil.toModel(StatementDetails.class, json.toString());
        assertTrue(back.isPdfAvailable());
        assertEquals(42.15, back.getCharges().get(0).getTotal(), 0);

        // Nested models go out as objects, enums by name, and both come back.
        PaymentState state = JSONUtil.toModel(PaymentState.class, "{\"paymentRestriction\": \"CASH_ONLY\","
                + " \"convenienceFee\": {\"allowed\": true, \"nonCheckingApplicationType\": \"FIXED\"}}");
        // The state goes out through toJSONObject and straight back through toModel; only the
        // top-level enum and the nested model's enum are compared.
        PaymentState copy = JSONUtil.toModel(PaymentState.class, JSONUtil.toJSONObject(state).toString());
        assertEquals(PaymentRestriction.CASH_ONLY, copy.getPaymentRestriction());
        assertEquals(FeeType.FIXED, copy.getConvenienceFee().getNonCheckingApplicationType());
    }
}
