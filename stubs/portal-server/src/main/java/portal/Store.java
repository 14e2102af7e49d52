// Replacement for the utility's customer-portal server, written from the app's calls.
package portal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal's state, held in memory: the utility, users, accounts (statements, payments,
 * deposits, autopay, documents, usage readings), sessions and pending registrations. Loaded from
 * the seed file at start; seed dates are relative to today.
 */
final class Store {

    /** Dates as the screens show them. The usage routes and the payment form use ISO dates. */
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final String ALPHANUMERIC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    final LocalDate today = LocalDate.now();
    final JSONObject utility;
    final JSONObject payments;
    final JSONObject registration;
    final JSONObject usageConfig;
    final JSONArray contacts;
    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** REGISTRATION cookie value to {account, email}: the account verified in step 1. */
    final Map<String, JSONObject> registrations = new HashMap<>();
    final Usage usage;
    private final Duration sessionIdle;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    /** A signed-in client, known by its PLAY_SESSION cookie. */
    static final class Session {
        final String token;
        final long userId;
        Instant lastSeen = Instant.now();
        /** Account name to the authorization code its last payment state handed out. */
        final Map<String, String> authorizationCodes = new HashMap<>();

        Session(String token, long userId) {
            this.token = token;
            this.userId = userId;
        }
    }

    static Store load(Path seed) throws IOException {
        return new Store(new JSONObject(Files.readString(seed)));
    }

    private Store(JSONObject seed) {
        utility = seed.getJSONObject("utility");
        payments = seed.getJSONObject("payments");
        registration = seed.getJSONObject("registration");
        usageConfig = seed.getJSONObject("usage");
        contacts = seed.getJSONArray("contacts");
        sessionIdle = Duration.ofMinutes(seed.optInt("sessionMinutes", 30));
        usage = new Usage(today, usageConfig.optInt("dailyDays", 400), usageConfig.optInt("intervalDays", 7));

        for (Object o : seed.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            user.put("status", user.optString("status", "ACTIVE"));
            user.put("passwordExpired", user.optBoolean("passwordExpired"));
            user.put("reviewRequired", user.optBoolean("reviewRequired"));
            user.put("allowSms", user.optBoolean("allowSms"));
            user.put("allowEmail", user.optBoolean("allowEmail"));
            user.put("createDate", today.plusDays(user.optInt("created")).toString());
            user.put("defaultAccount", user.getJSONArray("accounts").optString(0));
            users.put(user.getLong("id"), user);
        }
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) o;
            String key = account.getString("location") + "-" + account.getString("customer");
            account.put("key", key);
            account.put("customerId", Long.parseLong(account.getString("customer")));
            for (String flag : new String[]{"eft", "prepay", "externalPrepay", "budgetCustomer", "residential"}) {
                account.put(flag, account.optBoolean(flag));
            }
            if (!account.has("deposits")) account.put("deposits", new JSONArray());
            if (!account.has("autopay")) account.put("autopay", new JSONObject().put("active", false).put("paymentTokenId", 0));
            account.put("serviceRequests", new JSONArray());
            loadStatements(account);
            for (Object p : account.getJSONArray("payments")) {
                JSONObject payment = (JSONObject) p;
                JSONObject method = methodOwnedFor(key, payment.getLong("methodId"));
                payment.put("date", today.plusDays(payment.getInt("days")).toString());
                payment.put("source", method == null ? "" : describe(method));
                payment.put("ach", method != null && List.of("ECHK", "ESAV").contains(method.getString("source")));
                payment.put("autopay", payment.optBoolean("autopay"));
                payment.put("confirmationNumber", List.of("Pending", "Failure").contains(payment.getString("status")) ? "" : confirmation());
            }
            for (Object d : account.getJSONArray("documents")) {
                JSONObject document = (JSONObject) d;
                document.put("date", today.plusDays(document.getInt("days")).toString());
            }
            JSONObject latest = latestStatement(account);
            if (!account.has("balance")) account.put("balance", latest == null ? 0 : latest.getDouble("total"));
            account.put("pastDue", latest == null ? 0 : Math.max(0, latest.getDouble("balanceForward")));
            JSONObject services = account.getJSONObject("services");
            for (String service : services.keySet()) {
                usage.generate(key, service, services.getJSONObject(service));
            }
            accounts.put(key, account);
        }
    }

    /** The latest statement is issued 12 days ago; each earlier one a month before it. */
    private void loadStatements(JSONObject account) {
        LocalDate latest = today.minusDays(12);
        List<JSONObject> list = new ArrayList<>();
        for (Object o : account.getJSONArray("statements")) {
            JSONObject statement = (JSONObject) o;
            LocalDate issued = latest.minusMonths(statement.getInt("monthsAgo"));
            double total = statement.optDouble("balanceForward", 0) + statement.optDouble("penalty", 0);
            JSONObject charges = statement.getJSONObject("charges");
            for (String service : charges.keySet()) {
                total += charges.getDouble(service);
            }
            statement.put("id", account.getString("customer") + issued.format(DateTimeFormatter.ofPattern("yyMMdd")));
            statement.put("statementDate", issued.toString());
            statement.put("dueDate", issued.plusDays(21).toString());
            statement.put("balanceForward", statement.optDouble("balanceForward", 0));
            statement.put("penalty", statement.optDouble("penalty", 0));
            statement.put("budgetAmount", statement.optDouble("budgetAmount", 0));
            statement.put("total", money(total));
            list.add(statement);
        }
        list.sort((a, b) -> b.getString("statementDate").compareTo(a.getString("statementDate")));
        account.put("statements", new JSONArray(list));
    }

    private JSONObject methodOwnedFor(String accountKey, long methodId) {
        for (JSONObject user : users.values()) {
            if (user.getJSONArray("accounts").toList().contains(accountKey)) {
                JSONObject method = method(user, methodId);
                if (method != null) return method;
            }
        }
        return null;
    }

    long nextId() {
        return nextId++;
    }

    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    String confirmation() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String shown(String isoDate) {
        return LocalDate.parse(isoDate).format(SHOWN);
    }

    static String describe(JSONObject method) {
        String token = method.getString("token");
        return method.getString("source") + " ending " + token.substring(token.length() - 4);
    }

    // Sessions

    Session openSession(long userId) {
        Session session = new Session(token(), userId);
        sessions.put(session.token, session);
        return session;
    }

    /** The live session for a cookie value, touched; null when unknown, idle too long or the user is gone. */
    Session session(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) return null;
        JSONObject user = users.get(session.userId);
        if (Instant.now().isAfter(session.lastSeen.plus(sessionIdle)) || user == null
                || !user.getString("status").equals("ACTIVE")) {
            sessions.remove(token);
            return null;
        }
        session.lastSeen = Instant.now();
        return session;
    }

    void endSessions(long userId) {
        sessions.values().removeIf(s -> s.userId == userId);
    }

    // Lookups

    JSONObject userByEmail(String email) {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    static JSONObject method(JSONObject user, long id) {
        for (Object o : user.getJSONArray("paymentMethods")) {
            if (((JSONObject) o).getLong("id") == id) return (JSONObject) o;
        }
        return null;
    }

    static JSONObject latestStatement(JSONObject account) {
        return account.getJSONArray("statements").optJSONObject(0);
    }

    /** Sum of the account's payments in a status, split by whether they pay a deposit. */
    static double total(JSONObject account, String status, boolean deposits) {
        double sum = 0;
        for (Object o : account.getJSONArray("payments")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("status").equals(status) && p.has("depositId") == deposits) sum += p.getDouble("amount");
        }
        return money(sum);
    }

    List<JSONObject> userAccounts(JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        String preferred = user.optString("defaultAccount");
        if (accounts.containsKey(preferred)) list.add(accounts.get(preferred));
        for (Object key : user.getJSONArray("accounts")) {
            if (!key.equals(preferred) && accounts.containsKey(key)) list.add(accounts.get(key));
        }
        return list;
    }
}
