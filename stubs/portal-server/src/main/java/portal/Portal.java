// Replacement for the utility's customer-portal server, written from the app's calls.
package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import portal.Call.Errors;
import portal.Call.Fail;

/**
 * The routes of the app's routes.xml, one handler each, dispatched by method and path. A handler
 * returns the 200 body (a JSON object or array, or PDF bytes) or throws Fail with the status and
 * error array the screens read. Routes marked with a session need the PLAY_SESSION cookie, and a
 * {user} or {account} in their path must belong to the signed-in user.
 */
final class Portal {

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(String method, String[] parts, boolean session, Handler handler) {
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final List<String> CARDS = List.of("VISA", "MASTERCARD", "AMEX", "DISCOVER");
    private static final List<String> BANKS = List.of("ECHK", "ESAV");

    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    Portal(Store store) {
        this.store = store;
        // No session needed
        on("GET", "/api/utilities/{number}", false, this::utilityDetails);
        on("POST", "/api/login", false, this::login);
        on("GET", "/api/logout", false, this::logout);
        on("POST", "/api/password/forgot", false, this::forgotPassword);
        on("GET", "/api/contacts", false, c -> store.contacts);
        on("GET", "/api/registration/settings", false, c -> store.registration);
        on("POST", "/api/registration/verify", false, this::verifyAccount);
        on("POST", "/api/registration", false, this::signUp);
        on("POST", "/api/registration/resend", false, this::resendActivation);
        // Session
        on("GET", "/api/keep-alive", true, this::keepAlive);
        on("GET", "/api/user", true, this::userInfo);
        on("GET", "/api/accounts/{account}/refresh", true, this::refresh);
        on("GET", "/api/accounts/{account}/home", true, this::homeState);
        on("GET", "/api/accounts/{account}/autopay", true, this::autopay);
        on("POST", "/api/accounts/{account}/autopay/manage", true, this::manageAutopay);
        on("GET", "/api/accounts/{account}/payment-state", true, this::paymentState);
        on("POST", "/api/accounts/{account}/payments/new", true, this::makePayment);
        on("POST", "/api/accounts/{account}/payments", true, this::payments);
        on("PATCH", "/api/accounts/{account}/payments/{payment}/cancel", true, this::cancelPayment);
        on("POST", "/api/accounts/{account}/statements", true, this::statements);
        on("GET", "/api/accounts/{account}/statements/{statement}", true, c -> details(statement(c)));
        on("GET", "/api/accounts/{account}/statements/{statement}/pdf", true, this::statementPdf);
        on("POST", "/api/accounts/{account}/service-requests", true, this::requestService);
        on("GET", "/api/accounts/{account}/documents", true, this::documents);
        on("GET", "/api/accounts/{account}/documents/{document}", true, this::document);
        on("GET", "/api/accounts/{account}/usage/settings", true, this::usageSettings);
        on("GET", "/api/accounts/{account}/usage/{service}/{interval}/{start}/{end}", true, c -> chart(c, "consumption"));
        on("GET", "/api/accounts/{account}/cost/{service}/{interval}/{start}/{end}", true, c -> chart(c, "cost"));
        on("GET", "/api/accounts/{account}/demand/{interval}/{start}/{end}", true, c -> chart(c, "demand"));
        on("GET", "/api/accounts/{account}/roc/{interval}/{start}/{end}", true, c -> chart(c, "roc"));
        on("GET", "/api/users/{user}/profile", true, c -> profile(c.user));
        on("POST", "/api/users/{user}/profile/name", true, this::updateName);
        on("PATCH", "/api/users/{user}/profile/email", true, this::updateEmail);
        on("PATCH", "/api/users/{user}/profile/phone", true, c -> updatePhone(c, false));
        on("PATCH", "/api/users/{user}/profile/review", true, c -> updatePhone(c, true));
        on("PATCH", "/api/users/{user}/preferences", true, this::updatePreferences);
        on("PATCH", "/api/users/{user}/bill-delivery", true, this::billDelivery);
        on("PATCH", "/api/users/{user}/password", true, this::changePassword);
        on("POST", "/api/users/{user}/deactivate", true, this::deactivate);
        on("POST", "/api/users/{user}/accounts/add", true, this::addAccount);
        on("GET", "/api/users/{user}/accounts", true, c -> profileAccounts(c.user));
        on("PATCH", "/api/users/{user}/accounts/{customerId}/default", true, this::setDefault);
        on("PATCH", "/api/users/{user}/accounts/{customerId}/detach", true, this::detach);
        on("GET", "/api/users/{user}/payment-methods", true, this::paymentMethods);
        on("GET", "/api/users/{user}/payment-methods/{method}", true, c -> new JSONArray().put(methodJson(method(c))));
        on("DELETE", "/api/users/{user}/payment-methods/{method}", true, this::deleteMethod);
        on("PUT", "/api/users/{user}/payment-methods/new/card", true, c -> newMethod(c, true));
        on("PUT", "/api/users/{user}/payment-methods/new/bank", true, c -> newMethod(c, false));
    }

    private void on(String method, String template, boolean session, Handler handler) {
        routes.add(new Route(method, template.substring(1).split("/"), session, handler));
    }

    void handle(HttpExchange exchange) {
        int status = 500;
        try {
            Call call = new Call(exchange);
            Object out;
            try {
                synchronized (store) {
                    out = dispatch(call);
                }
                status = 200;
            } catch (Fail fail) {
                out = fail;
            }
            if (out instanceof Fail fail) {
                status = fail.status;
                call.sendJson(fail.status, fail.body);
            } else if (out instanceof byte[] pdf) {
                call.send(200, "application/pdf", pdf);
            } else {
                call.sendJson(200, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the answer was already started
            }
        } finally {
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        }
    }

    private Object dispatch(Call c) throws Exception {
        if (c.bodyError != null) throw c.bodyError;
        String[] segments = c.path.substring(1).split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!matches(route.parts, segments, c)) continue;
            pathKnown = true;
            if (!route.method.equals(c.method)) continue;
            if (route.session) authorize(c);
            return route.handler.handle(c);
        }
        throw pathKnown ? Fail.of(405, "method", c.method + " is not allowed on " + c.path)
                : Fail.of(404, "path", "No route " + c.path);
    }

    private static boolean matches(String[] parts, String[] segments, Call c) {
        if (parts.length != segments.length) return false;
        c.vars.clear();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{")) {
                c.vars.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
            } else if (!parts[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    private void authorize(Call c) {
        Store.Session session = store.session(c.cookie("PLAY_SESSION"));
        if (session == null) throw Fail.of(401, "session", "Your session has ended. Sign in again.");
        c.session = session;
        c.user = store.users.get(session.userId);
        String user = c.vars.get("user");
        if (user != null && !user.equals(String.valueOf(session.userId))) {
            throw Fail.of(403, "user", "This profile belongs to another user.");
        }
        String account = c.vars.get("account");
        if (account != null && !c.user.getJSONArray("accounts").toList().contains(account)) {
            throw Fail.of(403, "account", "Account " + account + " is not on your profile.");
        }
    }

    // Sign-in, session, utility

    private Object utilityDetails(Call c) {
        if (!c.vars.get("number").equals(store.utility.getString("number"))) {
            throw Fail.of(404, "number", "No utility has number " + c.vars.get("number") + ".");
        }
        return store.utility;
    }

    private Object login(Call c) {
        String email = c.text("email");
        String password = c.raw("password");
        Errors errors = new Errors();
        if (email.isEmpty()) errors.add("email", "Enter your email address.");
        if (password.isEmpty()) errors.add("password", "Enter your password.");
        errors.check();
        JSONObject user = store.userByEmail(email);
        if (user == null || user.getString("status").equals("DEACTIVATED") || !user.getString("password").equals(password)) {
            throw Fail.of(400, "password", "The email address or password is incorrect.");
        }
        if (user.getString("status").equals("PENDING")) {
            throw Fail.of(400, "email", "This profile is not activated yet. Use the link in the activation email.");
        }
        Store.Session session = store.openSession(user.getLong("id"));
        c.setCookie("PLAY_SESSION", session.token, false);
        return new JSONObject().put("id", user.getLong("id")).put("name", user.getString("fullName"))
                .put("email", user.getString("email"))
                .put("multiLocation", user.getJSONArray("accounts").length() > 1)
                .put("passwordExpired", user.getBoolean("passwordExpired"))
                .put("reviewRequired", user.getBoolean("reviewRequired"));
    }

    private Object logout(Call c) {
        boolean ended = store.sessions.remove(String.valueOf(c.cookie("PLAY_SESSION"))) != null;
        c.setCookie("PLAY_SESSION", "", true);
        return new JSONObject().put("signedOut", ended);
    }

    private Object keepAlive(Call c) {
        c.setCookie("PLAY_SESSION", c.session.token, false);
        return new JSONObject().put("active", true).put("lastSeen", c.session.lastSeen.toString());
    }

    /** ForgotPasswordActivity reads its error as one JSON object, not an array. */
    private Object forgotPassword(Call c) {
        String email = c.text("email");
        if (!EMAIL.matcher(email).matches()) {
            throw new Fail(400, Fail.error("email", "Enter a valid email address."));
        }
        JSONObject user = store.userByEmail(email);
        if (user == null || user.getString("status").equals("DEACTIVATED")) {
            throw new Fail(400, Fail.error("email", "No profile uses this email address."));
        }
        user.put("passwordResetRequested", Instant.now().toString());
        return new JSONObject().put("email", user.getString("email"));
    }

    private Object userInfo(Call c) {
        JSONArray accounts = new JSONArray();
        for (JSONObject account : store.userAccounts(c.user)) accounts.put(accountDetail(account, c.user));
        return new JSONObject().put("id", c.user.getLong("id")).put("name", c.user.getString("fullName"))
                .put("email", c.user.getString("email")).put("multiLocation", accounts.length() > 1)
                .put("defaultAccount", c.user.getString("defaultAccount")).put("accounts", accounts);
    }

    private Object refresh(Call c) {
        JSONObject account = account(c);
        account.put("refreshedAt", Instant.now().toString());
        return new JSONObject().put("status", "COMPLETE").put("account", account.getString("key"))
                .put("refreshedAt", account.getString("refreshedAt"));
    }

    // Account summary, payments, autopay

    private Object homeState(Call c) {
        JSONObject account = account(c);
        JSONObject latest = Store.latestStatement(account);
        List<JSONObject> scheduled = withStatus(account, "Pending");
        double scheduledTotal = 0;
        for (JSONObject p : scheduled) scheduledTotal += p.getDouble("amount");
        JSONObject home = new JSONObject()
                .put("budgetCustomer", account.getBoolean("budgetCustomer"))
                .put("scheduledPaymentCount", scheduled.size())
                .put("scheduledPaymentTotal", Store.money(scheduledTotal))
                .put("processingPaymentTotal", Store.total(account, "Processing", false))
                .put("processingDepositPaymentTotal", Store.total(account, "Processing", true))
                .put("depositBalance", Store.money(depositsOwed(account).stream().mapToDouble(d -> d.getDouble("balance")).sum()))
                .put("inWork", false)
                .put("accountAmountDue", account.getBoolean("prepay") ? -account.getDouble("balance") : account.getDouble("balance"));
        if (!scheduled.isEmpty()) home.put("scheduledPaymentDate", Store.shown(scheduled.get(0).getString("date")));
        if (latest != null) {
            home.put("statementFile", latest.getString("id")).put("statementBalance", latest.getDouble("total"))
                    .put("dueDate", Store.shown(latest.getString("dueDate")));
        }
        return home;
    }

    private Object autopay(Call c) {
        JSONObject account = account(c);
        JSONObject enrollment = account.getJSONObject("autopay");
        boolean active = enrollment.getBoolean("active");
        JSONObject method = active ? Store.method(c.user, enrollment.getLong("paymentTokenId")) : null;
        List<JSONObject> scheduled = withStatus(account, "Pending");
        JSONObject fee = store.payments.getJSONObject("convenienceFee");
        JSONObject result = new JSONObject().put("active", active)
                .put("paymentTokenId", method == null ? 0 : method.getLong("id"))
                .put("source", method == null ? "" : method.getString("source"))
                .put("description", method == null ? "" : Store.describe(method))
                .put("paymentRestriction", store.payments.getString("paymentRestriction"))
                .put("autopaySource", store.payments.getString("autopaySource"))
                .put("paymentProviderHost", store.payments.getString("paymentProviderHost"))
                .put("paymentMethods", methodsJson(c.user, true))
                .put("convenienceFee", fee)
                .put("existingPaymentCount", scheduled.size())
                .put("existingPaymentTotal", Store.money(scheduled.stream().mapToDouble(p -> p.getDouble("amount")).sum()))
                .put("enableMonthlyLimit", store.payments.getBoolean("enableMonthlyLimit"))
                .put("ccMonthlyLimit", store.payments.getDouble("ccMonthlyLimit"));
        JSONObject latest = Store.latestStatement(account);
        if (active && latest != null) result.put("nextAutopayDate", Store.shown(latest.getString("dueDate")));
        return result;
    }

    private Object manageAutopay(Call c) {
        JSONObject account = account(c);
        String active = c.text("active");
        if (!active.equals("true") && !active.equals("false")) {
            throw Fail.of(400, "active", "Say whether autopay is on or off.");
        }
        JSONObject enrollment = account.getJSONObject("autopay");
        if (active.equals("true")) {
            JSONObject method = c.has("id") ? Store.method(c.user, number(c.text("id"), "id")) : null;
            if (method == null || !autopayAllows(method)) {
                throw Fail.of(400, "id", "Choose a saved payment method for autopay.");
            }
            enrollment.put("active", true).put("paymentTokenId", method.getLong("id"));
        } else {
            enrollment.put("active", false).put("paymentTokenId", 0);
        }
        return autopay(c);
    }

    private Object paymentState(Call c) {
        JSONObject account = account(c);
        JSONObject settings = store.payments;
        double processing = Store.total(account, "Processing", false);
        double scheduled = Store.total(account, "Pending", false);
        double balance = account.getDouble("balance");
        String code = store.token().substring(0, 12).toUpperCase();
        c.session.authorizationCodes.put(account.getString("key"), code);
        JSONArray deposits = new JSONArray();
        double depositTotal = 0;
        for (JSONObject d : depositsOwed(account)) {
            deposits.put(d);
            depositTotal += d.getDouble("balance");
        }
        JSONObject state = new JSONObject()
                .put("applicationUserFullName", c.user.getString("fullName"))
                .put("autopay", account.getJSONObject("autopay").getBoolean("active"))
                .put("authorizationCode", code)
                .put("paymentMethods", methodsJson(c.user, false))
                .put("processingPaymentTotal", processing)
                .put("scheduledPaymentTotal", scheduled)
                .put("currentBalance", balance)
                .put("pastDue", account.getDouble("pastDue"))
                .put("amountDue", Store.money(balance - processing - scheduled))
                .put("depositRequired", false)
                .put("deposits", deposits)
                .put("totalDepositBalance", Store.money(depositTotal))
                .put("feeType", settings.getJSONObject("convenienceFee").getString("nonCheckingApplicationType"))
                .put("ccMonthlyPaymentSum", cardPaymentsThisMonth(account))
                .put("inWork", false);
        for (String key : new String[]{"nonCheckingMinimum", "nonCheckingMaximum", "checkingMinimum", "checkingMaximum",
                "allowPartial", "allowPastDue", "paymentRestriction", "convenienceFee", "paymentProviderHost",
                "serviceStatus", "enableMonthlyLimit", "ccMonthlyLimit", "futurePaymentEnabled", "autopaySource"}) {
            state.put(key, settings.get(key));
        }
        JSONObject latest = Store.latestStatement(account);
        if (latest != null) state.put("statementDetails", details(latest));
        return state;
    }

    /** Multipart form from PaymentViewModel.getPaymentMap. */
    private Object makePayment(Call c) {
        JSONObject account = account(c);
        JSONObject settings = store.payments;
        String key = account.getString("key");
        if (!c.text("authorizationCode").equals(c.session.authorizationCodes.get(key))) {
            throw Fail.of(400, "authorizationCode", "This payment form has expired. Start the payment again.");
        }
        Errors errors = new Errors();
        JSONObject method = c.has("paymentMethodId") ? Store.method(c.user, number(c.text("paymentMethodId"), "paymentMethodId")) : null;
        if (method == null) errors.add("paymentMethodId", "Choose a payment method.");
        double amount = 0;
        try {
            amount = Store.money(Double.parseDouble(c.text("amount")));
        } catch (NumberFormatException e) {
            errors.add("amount", "Enter the amount to pay.");
        }
        LocalDate today = LocalDate.now();
        LocalDate date = null;
        try {
            date = LocalDate.parse(c.text("paymentDate"));
            if (date.isBefore(today)) errors.add("paymentDate", "The payment date can't be in the past.");
            if (date.isAfter(today.plusDays(settings.getInt("futurePaymentDays")))) {
                errors.add("paymentDate", "Payments can be scheduled up to " + settings.getInt("futurePaymentDays") + " days ahead.");
            }
        } catch (DateTimeParseException e) {
            errors.add("paymentDate", "Choose the payment date.");
        }
        Long depositId = null;
        if (c.has("depositId")) {
            depositId = number(c.text("depositId"), "depositId");
            final long id = depositId;
            if (depositsOwed(account).stream().noneMatch(d -> d.getLong("id") == id)) {
                errors.add("depositId", "This deposit has nothing left to pay.");
            }
        }
        errors.check();
        boolean ach = BANKS.contains(method.getString("source"));
        double min = settings.getDouble(ach ? "checkingMinimum" : "nonCheckingMinimum");
        double max = settings.getDouble(ach ? "checkingMaximum" : "nonCheckingMaximum");
        if (!ach && settings.getBoolean("enableMonthlyLimit")) {
            max = Math.min(max, settings.getDouble("ccMonthlyLimit") - cardPaymentsThisMonth(account));
        }
        if (amount < min || amount > max) {
            throw Fail.of(400, "amount", String.format("The amount must be between $%.2f and $%.2f.", min, Math.max(min, max)));
        }
        boolean declined = method.optBoolean("declines");
        JSONObject payment = new JSONObject().put("id", store.nextId()).put("date", date.toString()).put("amount", amount)
                .put("status", declined ? "Failure" : date.isAfter(today) ? "Pending" : "Processing")
                .put("source", Store.describe(method)).put("methodId", method.getLong("id")).put("ach", ach)
                .put("autopay", false).put("confirmationNumber", declined ? "" : store.confirmation());
        if (depositId != null) payment.put("depositId", depositId);
        JSONObject fee = settings.getJSONObject("convenienceFee");
        if (fee.getBoolean("allowed")) {
            double rate = fee.getDouble(ach ? "checkingFee" : "nonCheckingFee");
            boolean fixed = fee.getString(ach ? "checkingApplicationType" : "nonCheckingApplicationType").equals("FIXED");
            payment.put("fee", Store.money(fixed ? rate : amount * rate / 100));
        }
        account.getJSONArray("payments").put(payment);
        c.session.authorizationCodes.remove(key);
        if (declined) {
            return new JSONObject().put("accepted", false).put("confirmationNumber", "")
                    .put("text", "The card issuer declined this payment.");
        }
        String when = payment.getString("status").equals("Pending") ? "scheduled for " + Store.shown(date.toString()) : "received";
        return new JSONObject().put("accepted", true).put("confirmationNumber", payment.getString("confirmationNumber"))
                .put("text", String.format("Payment of $%.2f %s.", amount, when));
    }

    private Object payments(Call c) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : account(c).getJSONArray("payments")) rows.add((JSONObject) o);
        JSONArray out = new JSONArray();
        for (JSONObject p : page(c, rows, "date")) {
            out.put(new JSONObject().put("id", p.getLong("id")).put("amount", p.getDouble("amount"))
                    .put("paymentDate", Store.shown(p.getString("date"))).put("status", p.getString("status"))
                    .put("confirmationNumber", p.getString("confirmationNumber")).put("source", p.getString("source"))
                    .put("autopay", p.getBoolean("autopay")));
        }
        return new JSONObject().put("rows", out).put("total", rows.size());
    }

    private Object cancelPayment(Call c) {
        for (Object o : account(c).getJSONArray("payments")) {
            JSONObject payment = (JSONObject) o;
            if (String.valueOf(payment.getLong("id")).equals(c.vars.get("payment"))) {
                if (!payment.getString("status").equals("Pending")) {
                    throw Fail.of(400, "payment", "Only a scheduled payment can be cancelled.");
                }
                payment.put("status", "Canceled");
                return new JSONObject().put("id", payment.getLong("id")).put("status", "Canceled");
            }
        }
        throw Fail.of(404, "payment", "No such payment.");
    }

    // Statements, documents, service requests

    private Object statements(Call c) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : account(c).getJSONArray("statements")) rows.add((JSONObject) o);
        JSONArray out = new JSONArray();
        for (JSONObject s : page(c, rows, "statementDate")) {
            out.put(new JSONObject().put("statementFile", s.getString("id"))
                    .put("statementDate", Store.shown(s.getString("statementDate"))).put("statementTotal", s.getDouble("total")));
        }
        return new JSONObject().put("rows", out).put("total", rows.size());
    }

    private JSONObject statement(Call c) {
        for (Object o : account(c).getJSONArray("statements")) {
            if (((JSONObject) o).getString("id").equals(c.vars.get("statement"))) return (JSONObject) o;
        }
        throw Fail.of(404, "statementFile", "No statement " + c.vars.get("statement") + " on this account.");
    }

    private static JSONObject details(JSONObject statement) {
        JSONArray charges = new JSONArray();
        JSONObject byService = statement.getJSONObject("charges");
        for (String service : new java.util.TreeSet<>(byService.keySet())) {
            charges.put(new JSONObject().put("serviceType", service).put("total", byService.getDouble(service)));
        }
        return new JSONObject().put("statementFile", statement.getString("id"))
                .put("statementDate", Store.shown(statement.getString("statementDate")))
                .put("statementDueDate", Store.shown(statement.getString("dueDate")))
                .put("statementAmount", statement.getDouble("total")).put("budgetAmount", statement.getDouble("budgetAmount"))
                .put("penaltyAmount", statement.getDouble("penalty")).put("balanceForward", statement.getDouble("balanceForward"))
                .put("pdfAvailable", true).put("charges", charges);
    }

    private Object statementPdf(Call c) {
        JSONObject account = account(c);
        JSONObject s = details(statement(c));
        List<String> lines = new ArrayList<>(List.of(store.utility.getString("name"),
                "Statement " + s.getString("statementFile"), "Account " + account.getString("key"),
                account.getString("fullName"), account.getString("address1"), account.getString("address2"), "",
                "Statement date " + s.getString("statementDate"), "Due date " + s.getString("statementDueDate"), ""));
        for (Object o : s.getJSONArray("charges")) {
            JSONObject charge = (JSONObject) o;
            lines.add(String.format("%s charges  $%.2f", charge.getString("serviceType"), charge.getDouble("total")));
        }
        if (s.getDouble("balanceForward") != 0) lines.add(String.format("Balance forward  $%.2f", s.getDouble("balanceForward")));
        if (s.getDouble("penaltyAmount") != 0) lines.add(String.format("Late fees  $%.2f", s.getDouble("penaltyAmount")));
        lines.add(String.format("Total  $%.2f", s.getDouble("statementAmount")));
        return Pdf.of(lines);
    }

    private Object requestService(Call c) {
        String description = c.text("description");
        if (description.isEmpty()) throw Fail.of(400, "description", "Describe the service you need.");
        if (description.length() > 1000) throw Fail.of(400, "description", "Keep the description under 1000 characters.");
        JSONObject request = new JSONObject().put("id", store.nextId()).put("description", description)
                .put("status", "Received").put("created", LocalDate.now().format(Store.SHOWN));
        account(c).getJSONArray("serviceRequests").put(request);
        return request;
    }

    private Object documents(Call c) {
        JSONArray rows = new JSONArray();
        for (Object o : account(c).getJSONArray("documents")) {
            JSONObject d = (JSONObject) o;
            rows.put(new JSONObject().put("id", d.getString("id")).put("name", d.getString("name"))
                    .put("date", Store.shown(d.getString("date"))));
        }
        return new JSONObject().put("rows", rows);
    }

    private Object document(Call c) {
        for (Object o : account(c).getJSONArray("documents")) {
            JSONObject d = (JSONObject) o;
            if (d.getString("id").equals(c.vars.get("document"))) {
                List<String> lines = new ArrayList<>(List.of(store.utility.getString("name"), d.getString("name"),
                        Store.shown(d.getString("date")), ""));
                for (Object line : d.getJSONArray("text")) lines.add(String.valueOf(line));
                return Pdf.of(lines);
            }
        }
        throw Fail.of(404, "document", "No such document.");
    }

    // Usage

    private Object usageSettings(Call c) {
        JSONObject account = account(c);
        JSONObject services = account.getJSONObject("services");
        JSONObject units = new JSONObject();
        for (String service : services.keySet()) units.put(service, services.getJSONObject(service).getString("unit"));
        return new JSONObject()
                .put("settings", new JSONObject().put("chartInitialDisplay", store.usageConfig.getString("chartInitialDisplay")))
                .put("mdm", store.utility.getBoolean("mdmEnabled")).put("residential", account.getBoolean("residential"))
                .put("serviceTypes", new JSONArray(new java.util.TreeSet<>(services.keySet()))).put("units", units);
    }

    /** Demand charts use the electric readings, rate-of-consumption charts the gas readings. */
    private Object chart(Call c, String kind) {
        String key = account(c).getString("key");
        String service = switch (kind) {
            case "demand" -> "ELECTRIC";
            case "roc" -> "GAS";
            default -> c.vars.get("service").toUpperCase();
        };
        String interval = c.vars.get("interval");
        boolean known = kind.equals("cost") ? List.of("daily", "monthly").contains(interval)
                : List.of("interval", "daily", "monthly").contains(interval);
        if (!known) throw Fail.of(404, "interval", "No " + interval + " " + kind + " chart.");
        if (c.vars.containsKey("service") && !store.usage.has(key, service)) {
            throw Fail.of(400, "serviceType", "This account has no " + service + " service.");
        }
        LocalDate start = date(c.vars.get("start"), "startDate");
        LocalDate end = date(c.vars.get("end"), "endDate");
        if (start.isAfter(end)) throw Fail.of(400, "startDate", "The start date is after the end date.");
        return store.usage.points(key, service, kind, interval, start, end);
    }

    // Profile

    private static JSONObject profile(JSONObject user) {
        return new JSONObject().put("fullName", user.getString("fullName")).put("email", user.getString("email"))
                .put("phoneCell", user.optString("phoneCell")).put("createDate", Store.shown(user.getString("createDate")))
                .put("allowSms", user.getBoolean("allowSms")).put("allowEmail", user.getBoolean("allowEmail"))
                .put("reviewRequired", user.getBoolean("reviewRequired"));
    }

    private Object updateName(Call c) {
        String name = c.text("updatedProfileName");
        if (name.isEmpty()) throw Fail.of(400, "updatedProfileName", "Enter your name.");
        c.user.put("fullName", name);
        return profile(c.user);
    }

    private Object updateEmail(Call c) {
        String email = c.text("updatedEmail");
        if (!EMAIL.matcher(email).matches()) throw Fail.of(400, "updatedEmail", "Enter a valid email address.");
        JSONObject other = store.userByEmail(email);
        if (other != null && other != c.user) throw Fail.of(400, "updatedEmail", "Another profile uses this email address.");
        c.user.put("email", email);
        return profile(c.user);
    }

    /** The profile's phone route and the sign-in review both take updatedMobilePhone; the review also clears the flag. */
    private Object updatePhone(Call c, boolean review) {
        String phone = phone(c.text("updatedMobilePhone"));
        if (phone == null) throw Fail.of(400, "updatedMobilePhone", "Enter a 10-digit cell phone number with its area code.");
        c.user.put("phoneCell", phone);
        if (review) c.user.put("reviewRequired", false);
        return profile(c.user);
    }

    private Object updatePreferences(Call c) {
        Errors errors = new Errors();
        for (String key : new String[]{"allowSms", "allowEmail"}) {
            String value = c.text(key);
            if (!value.isEmpty() && !value.equals("true") && !value.equals("false")) errors.add(key, "Use true or false.");
        }
        errors.check();
        boolean sms = c.has("allowSms") ? c.text("allowSms").equals("true") : c.user.getBoolean("allowSms");
        if (sms && c.user.optString("phoneCell").isEmpty()) {
            throw Fail.of(400, "allowSms", "Add a cell phone number before turning on text messages.");
        }
        c.user.put("allowSms", sms);
        if (c.has("allowEmail")) c.user.put("allowEmail", c.text("allowEmail").equals("true"));
        return profile(c.user);
    }

    /** accountBillPrefs is "location_customer_code" entries joined by ';' (code P, E or B). */
    private Object billDelivery(Call c) {
        List<String[]> changes = new ArrayList<>();
        for (String entry : c.text("accountBillPrefs").split(";")) {
            String[] parts = entry.trim().split("_");
            JSONObject account = parts.length == 3 ? store.accounts.get(parts[0] + "-" + parts[1]) : null;
            if (account == null || !c.user.getJSONArray("accounts").toList().contains(account.getString("key"))) {
                throw Fail.of(400, "accountBillPrefs", "Account " + entry + " is not on your profile.");
            }
            if (account.getBoolean("prepay") || account.getBoolean("externalPrepay")) {
                throw Fail.of(400, "accountBillPrefs", "Prepay account " + account.getString("key") + " gets no bills.");
            }
            boolean both = store.utility.getBoolean("billDeliveryPreferencesAllowBoth");
            if (!List.of("P", "E").contains(parts[2]) && !(both && parts[2].equals("B"))) {
                throw Fail.of(400, "accountBillPrefs", "Choose paper or email delivery for " + account.getString("key") + ".");
            }
            changes.add(new String[]{account.getString("key"), parts[2]});
        }
        for (String[] change : changes) store.accounts.get(change[0]).put("billDeliveryPreference", change[1]);
        return userInfo(c);
    }

    private Object changePassword(Call c) {
        String current = c.raw("currentPassword");
        String next = c.raw("newPassword");
        Errors errors = new Errors();
        if (!current.equals(c.user.getString("password"))) errors.add("currentPassword", "The current password is incorrect.");
        if (!strong(next)) errors.add("newPassword", "Use at least 8 characters with a letter and a digit.");
        else if (next.equals(current)) errors.add("newPassword", "The new password must differ from the current one.");
        if (!next.equals(c.raw("newPasswordConfirmation"))) errors.add("newPasswordConfirmation", "The passwords do not match.");
        errors.check();
        c.user.put("password", next).put("passwordExpired", false);
        return new JSONObject().put("changed", true);
    }

    private Object deactivate(Call c) {
        String password = c.raw("deactivationPassword");
        Errors errors = new Errors();
        if (!password.equals(c.user.getString("password"))) errors.add("deactivationPassword", "The password is incorrect.");
        if (!password.equals(c.raw("deactivationPasswordConfirmation"))) {
            errors.add("deactivationPasswordConfirmation", "The passwords do not match.");
        }
        errors.check();
        c.user.put("status", "DEACTIVATED");
        store.endSessions(c.user.getLong("id"));
        return new JSONObject().put("status", "DEACTIVATED");
    }

    // Accounts on the profile

    private Object addAccount(Call c) {
        JSONObject account = verify(c, "ssn", "amount", null);
        if (c.user.getJSONArray("accounts").toList().contains(account.getString("key"))) {
            throw Fail.of(400, "customer", "This account is already on your profile.");
        }
        c.user.getJSONArray("accounts").put(account.getString("key"));
        return accountDetail(account, c.user);
    }

    private Object profileAccounts(JSONObject user) {
        JSONArray list = new JSONArray();
        for (JSONObject account : store.userAccounts(user)) {
            list.put(new JSONObject().put("location", account.getString("location")).put("customer", account.getString("customer"))
                    .put("customerId", account.getLong("customerId")).put("fullName", account.getString("fullName"))
                    .put("address1", account.getString("address1"))
                    .put("defaultAccount", account.getString("key").equals(user.getString("defaultAccount"))));
        }
        return list;
    }

    private JSONObject profileAccount(Call c) {
        for (JSONObject account : store.userAccounts(c.user)) {
            if (String.valueOf(account.getLong("customerId")).equals(c.vars.get("customerId"))) return account;
        }
        throw Fail.of(404, "customerId", "This account is not on your profile.");
    }

    private Object setDefault(Call c) {
        c.user.put("defaultAccount", profileAccount(c).getString("key"));
        return profileAccounts(c.user);
    }

    private Object detach(Call c) {
        String key = profileAccount(c).getString("key");
        JSONArray keys = c.user.getJSONArray("accounts");
        if (keys.length() == 1) throw Fail.of(400, "customerId", "A profile needs at least one account.");
        if (key.equals(c.user.getString("defaultAccount"))) {
            throw Fail.of(400, "customerId", "Make another account the default before detaching this one.");
        }
        keys.remove(keys.toList().indexOf(key));
        return profileAccounts(c.user);
    }

    // Payment methods

    private Object paymentMethods(Call c) {
        return new JSONObject().put("paymentProviderHost", store.payments.getString("paymentProviderHost"))
                .put("paymentMethods", methodsJson(c.user, false));
    }

    private JSONObject method(Call c) {
        JSONObject method = Store.method(c.user, number(c.vars.get("method"), "id"));
        if (method == null) throw Fail.of(404, "id", "No such payment method.");
        return method;
    }

    private Object deleteMethod(Call c) {
        JSONObject method = method(c);
        for (JSONObject account : store.userAccounts(c.user)) {
            JSONObject enrollment = account.getJSONObject("autopay");
            if (enrollment.getBoolean("active") && enrollment.getLong("paymentTokenId") == method.getLong("id")) {
                throw Fail.of(400, "id", "This method pays autopay for account " + account.getString("key")
                        + ". Change autopay first.");
            }
        }
        JSONArray methods = c.user.getJSONArray("paymentMethods");
        for (int i = 0; i < methods.length(); i++) {
            if (methods.getJSONObject(i) == method) methods.remove(i);
        }
        return new JSONObject().put("deleted", method.getLong("id"));
    }

    /** Url-encoded PUT from NewPaymentMethodActivity; the token comes from the payment SDK. */
    private Object newMethod(Call c, boolean card) {
        Errors errors = new Errors();
        String token = c.text("token");
        String source = c.text("source").toUpperCase();
        if (token.length() < 4) errors.add("token", "The payment details could not be read. Try again.");
        if (!(card ? CARDS : BANKS).contains(source)) errors.add("source", "This type of payment method is not accepted.");
        if (c.text("payeeName").isEmpty()) errors.add("payeeName", "Enter the name on the account.");
        if (card) {
            String expiry = c.text("expirationDate");
            if (!expiry.matches("(0[1-9]|1[0-2])\\d\\d")
                    || YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)))
                    .isBefore(YearMonth.now())) {
                errors.add("expirationDate", "Enter an expiration date that has not passed.");
            }
            if (!c.text("cardVerificationValue").matches("\\d{3,4}")) {
                errors.add("cardVerificationValue", "Enter the 3 or 4 digit security code.");
            }
            if (!c.text("zip").matches("\\d{5}(-\\d{4})?")) errors.add("zip", "Enter a 5-digit ZIP code.");
        }
        for (Object o : c.user.getJSONArray("paymentMethods")) {
            if (((JSONObject) o).getString("token").equals(token)) errors.add("token", "This payment method is already saved.");
        }
        errors.check();
        JSONObject method = new JSONObject().put("id", store.nextId()).put("source", source).put("token", token)
                .put("payeeName", c.text("payeeName"));
        if (card) method.put("expirationDate", c.text("expirationDate")).put("zip", c.text("zip"));
        c.user.getJSONArray("paymentMethods").put(method);
        return methodJson(method);
    }

    private JSONArray methodsJson(JSONObject user, boolean forAutopay) {
        JSONArray list = new JSONArray();
        for (Object o : user.getJSONArray("paymentMethods")) {
            JSONObject method = (JSONObject) o;
            if (!forAutopay || autopayAllows(method)) list.put(methodJson(method));
        }
        return list;
    }

    private static JSONObject methodJson(JSONObject method) {
        JSONObject json = new JSONObject().put("id", method.getLong("id")).put("source", method.getString("source"))
                .put("token", method.getString("token")).put("payeeName", method.getString("payeeName"));
        if (method.has("expirationDate")) json.put("expirationDate", method.getString("expirationDate"));
        return json;
    }

    private boolean autopayAllows(JSONObject method) {
        boolean ach = BANKS.contains(method.getString("source"));
        return switch (store.payments.getString("autopaySource")) {
            case "ALL_SOURCES" -> true;
            case "BANK_ACCOUNTS_ONLY" -> ach;
            case "CREDIT_CARDS_ONLY" -> !ach;
            default -> false;
        };
    }

    // Registration

    private Object verifyAccount(Call c) {
        JSONObject account = verify(c, "ssn", "amount", "phoneNumber");
        String token = store.token();
        store.registrations.put(token, new JSONObject().put("account", account.getString("key")));
        c.setCookie("REGISTRATION", token, false);
        return new JSONObject().put("location", account.getString("location")).put("customer", account.getString("customer"))
                .put("address1", account.getString("address1"));
    }

    /**
     * Finds the account by location and customer and checks each proof given: the last four of the
     * SSN, the latest statement's total, the phone on file. At least one proof is needed.
     */
    private JSONObject verify(Call c, String ssnField, String amountField, String phoneField) {
        Errors errors = new Errors();
        if (!c.has("location")) errors.add("location", "Enter the location number.");
        if (!c.has("customer")) errors.add("customer", "Enter the customer number.");
        errors.check();
        JSONObject account = store.accounts.get(c.text("location") + "-" + c.text("customer"));
        if (account == null) throw Fail.of(400, "customer", "No account has this location and customer number.");
        boolean proved = false;
        if (c.has(ssnField)) {
            proved = true;
            if (!c.text(ssnField).equals(account.getString("ssnLastFour"))) errors.add(ssnField, "The SSN digits do not match the account.");
        }
        if (c.has(amountField)) {
            proved = true;
            JSONObject latest = Store.latestStatement(account);
            try {
                double amount = Double.parseDouble(c.text(amountField).replace("$", "").replace(",", ""));
                if (latest == null || Math.abs(amount - latest.getDouble("total")) > 0.005) {
                    errors.add(amountField, "The amount does not match the last statement.");
                }
            } catch (NumberFormatException e) {
                errors.add(amountField, "Enter the last statement amount.");
            }
        }
        if (phoneField != null && c.has(phoneField)) {
            proved = true;
            if (!account.getString("phone").equals(phone(c.text(phoneField)))) {
                errors.add(phoneField, "The phone number does not match the account.");
            }
        }
        if (!proved) errors.add(ssnField, "Enter the last four digits of the SSN or the last statement amount.");
        errors.check();
        return account;
    }

    private Object signUp(Call c) {
        JSONObject pending = store.registrations.get(String.valueOf(c.cookie("REGISTRATION")));
        String key = c.text("location") + "-" + c.text("customer");
        if (pending == null || !pending.getString("account").equals(key)) {
            throw Fail.of(400, "customer", "Verify the account before creating a profile.");
        }
        Errors errors = new Errors();
        String email = c.text("email");
        if (c.text("name").isEmpty()) errors.add("name", "Enter your name.");
        if (!EMAIL.matcher(email).matches()) errors.add("email", "Enter a valid email address.");
        else if (store.userByEmail(email) != null) errors.add("email", "A profile already uses this email address.");
        if (phone(c.text("phone")) == null) errors.add("phone", "Enter a 10-digit phone number with its area code.");
        if (!strong(c.raw("password1"))) errors.add("password1", "Use at least 8 characters with a letter and a digit.");
        if (!c.raw("password1").equals(c.raw("password2"))) errors.add("password2", "The passwords do not match.");
        errors.check();
        long id = store.nextId();
        JSONObject user = new JSONObject().put("id", id).put("email", email).put("password", c.raw("password1"))
                .put("fullName", c.text("name")).put("phoneCell", phone(c.text("phone")))
                .put("createDate", LocalDate.now().toString()).put("status", "PENDING").put("allowSms", false)
                .put("allowEmail", true).put("passwordExpired", false).put("reviewRequired", false)
                .put("accounts", new JSONArray().put(key)).put("defaultAccount", key)
                .put("paymentMethods", new JSONArray()).put("activationMailsSent", 1);
        store.users.put(id, user);
        pending.put("email", email);
        return new JSONObject().put("email", email).put("status", "PENDING");
    }

    private Object resendActivation(Call c) {
        JSONObject pending = store.registrations.get(String.valueOf(c.cookie("REGISTRATION")));
        JSONObject user = pending == null ? null : store.userByEmail(pending.optString("email"));
        if (user == null || !user.getString("status").equals("PENDING")) {
            throw Fail.of(400, "email", "No profile is waiting for activation.");
        }
        user.put("activationMailsSent", user.getInt("activationMailsSent") + 1);
        return new JSONObject().put("email", user.getString("email")).put("activationMailsSent", user.getInt("activationMailsSent"));
    }

    // Helpers

    private JSONObject account(Call c) {
        return store.accounts.get(c.vars.get("account"));
    }

    private JSONObject accountDetail(JSONObject account, JSONObject user) {
        return new JSONObject().put("location", account.getString("location")).put("customer", account.getString("customer"))
                .put("customerId", account.getLong("customerId")).put("fullName", account.getString("fullName"))
                .put("address1", account.getString("address1")).put("address2", account.getString("address2"))
                .put("currentBalance", account.getDouble("balance"))
                .put("processingPaymentTotal", Store.total(account, "Processing", false))
                .put("eft", account.getBoolean("eft")).put("prepay", account.getBoolean("prepay"))
                .put("externalPrepay", account.getBoolean("externalPrepay"))
                .put("billDeliveryPreference", account.getString("billDeliveryPreference"))
                .put("defaultAccount", account.getString("key").equals(user.getString("defaultAccount")));
    }

    private static List<JSONObject> withStatus(JSONObject account, String status) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : account.getJSONArray("payments")) {
            if (((JSONObject) o).getString("status").equals(status)) list.add((JSONObject) o);
        }
        list.sort(Comparator.comparing(p -> p.getString("date")));
        return list;
    }

    /** Deposits with something left to pay once the payments under way are counted. */
    private static List<JSONObject> depositsOwed(JSONObject account) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : account.getJSONArray("deposits")) {
            JSONObject deposit = (JSONObject) o;
            double owed = deposit.getDouble("balance");
            for (Object p : account.getJSONArray("payments")) {
                JSONObject payment = (JSONObject) p;
                if (payment.optLong("depositId") == deposit.getLong("id")
                        && List.of("Pending", "Processing").contains(payment.getString("status"))) {
                    owed -= payment.getDouble("amount");
                }
            }
            if (owed > 0.005) {
                list.add(new JSONObject().put("id", deposit.getLong("id")).put("serviceType", deposit.getString("serviceType"))
                        .put("balance", Store.money(owed)));
            }
        }
        return list;
    }

    private double cardPaymentsThisMonth(JSONObject account) {
        double sum = 0;
        YearMonth month = YearMonth.now();
        for (Object o : account.getJSONArray("payments")) {
            JSONObject p = (JSONObject) o;
            if (!p.optBoolean("ach") && !List.of("Canceled", "Failure").contains(p.getString("status"))
                    && YearMonth.from(LocalDate.parse(p.getString("date"))).equals(month)) {
                sum += p.getDouble("amount");
            }
        }
        return Store.money(sum);
    }

    /** Sorted by the date key: dataOrder "column,true" is oldest first, anything else newest first. */
    private static List<JSONObject> page(Call c, List<JSONObject> rows, String dateKey) {
        String[] order = c.text("dataOrder").split(",");
        rows.sort(Comparator.comparing(r -> r.getString(dateKey)));
        if (order.length < 2 || !order[1].trim().equals("true")) Collections.reverse(rows);
        long offset = c.has("dataOffset") ? number(c.text("dataOffset"), "dataOffset") : 0;
        long limit = c.has("dataLimit") ? number(c.text("dataLimit"), "dataLimit") : Integer.MAX_VALUE;
        int from = (int) Math.min(rows.size(), Math.max(0, offset));
        return rows.subList(from, (int) Math.min(rows.size(), from + Math.max(0, limit)));
    }

    private static long number(String text, String source) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw Fail.of(400, source, "'" + text + "' is not a number.");
        }
    }

    private static LocalDate date(String text, String source) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw Fail.of(400, source, "'" + text + "' is not a date (yyyy-MM-dd).");
        }
    }

    /** Ten digits (a leading 1 is dropped), or null. */
    private static String phone(String text) {
        String digits = text.replaceAll("\\D", "");
        if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
        return digits.length() == 10 ? digits : null;
    }

    private static boolean strong(String password) {
        return password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }
}
