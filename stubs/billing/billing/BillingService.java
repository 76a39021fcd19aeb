/*
 * Stand-in for the operator's SOAP billing service, which cannot be reached from here. It answers
 * getCallList (one string parameter, login_defintion, holding an XML request) from the accounts
 * in stubs/billing/accounts.json; every answer is computed from that data and the request.
 * Record dates are kept relative (month back, day of month), so the data never goes stale.
 * Start: mvn -B test-compile exec:java -Dexec.mainClass=billing.BillingService -Dexec.classpathScope=test
 */
package billing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class BillingService {
    public static final int PORT = 8089;
    private static final DateTimeFormatter RECORD_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MAX_RECORD_DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Map<String, String> KINDS = Map.of("voice", "DUR", "message", "EVT", "data", "VOL");

    private final JsonArray accounts;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public BillingService(String dataFile) throws IOException {
        accounts = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject().getAsJsonArray("accounts");
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Billing stand-in listening on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/callList");
    }

    public static HttpServer start(int port) throws IOException {
        BillingService service = new BillingService("stubs/billing/accounts.json");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Document envelope = parse(in.readAllBytes());
            Document request = parse(text(envelope.getDocumentElement(), "login_defintion").getBytes(StandardCharsets.UTF_8));
            answer = envelope("<ns1:getCallListResponse xmlns:ns1=\"urn:callListwsdl\"><return>"
                    + escape(answer(request.getDocumentElement())) + "</return></ns1:getCallListResponse>");
        } catch (Exception e) {
            status = 500;
            answer = envelope("<SOAP-ENV:Fault><faultstring>" + escape(String.valueOf(e)) + "</faultstring></SOAP-ENV:Fault>");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON string that getCallList answers for one request. */
    String answer(Element request) throws Exception {
        if ("accountInfo".equals(text(request, "action"))) {
            return accountInfo(text(request, "username"), text(request, "password"));
        }
        String number = text(request, "number");
        JsonObject access = null;
        for (JsonElement a : accounts) {
            for (JsonElement n : a.getAsJsonObject().getAsJsonArray("numbers")) {
                JsonObject candidate = n.getAsJsonObject();
                if (candidate.get("access").getAsString().equals(number)
                        && candidate.get("sap_id").getAsString().equals(text(request, "sap_id"))
                        && sentPassword(a.getAsJsonObject()).equals(strip(text(request, "password")))) {
                    access = candidate;
                }
            }
        }
        if (access == null) {
            return error(2, "Napaka: Številka ali geslo ni pravilno");
        }
        LocalDate from = LocalDate.parse(text(request, "date_from").substring(0, 8), DAY);
        LocalDate to = LocalDate.parse(text(request, "date_to").substring(0, 8), DAY);
        boolean hide = "true".equals(text(request, "hide_numbers"));

        List<JsonObject> records = new ArrayList<>();
        for (JsonElement r : access.getAsJsonArray("records")) {
            JsonObject record = r.getAsJsonObject();
            LocalDateTime date = recordDate(record);
            if (!date.toLocalDate().isBefore(from) && date.toLocalDate().isBefore(to)) {
                JsonObject copy = record.deepCopy();
                copy.addProperty("date", date.format(RECORD_DATE));
                records.add(copy);
            }
        }
        records.sort(Comparator.comparing((JsonObject r) -> r.get("date").getAsString()).reversed());

        JsonObject response = new JsonObject();
        response.add("units", units(access, records));
        if (!"units".equals(text(request, "service"))) {
            JsonObject details = new JsonObject();
            JsonObject destinations = new JsonObject();
            for (String kind : KINDS.keySet()) {
                JsonArray list = new JsonArray();
                Map<String, JsonObject> groups = new LinkedHashMap<>();
                for (JsonObject record : records) {
                    if (!kind.equals(record.get("kind").getAsString())) {
                        continue;
                    }
                    JsonObject detail = new JsonObject();
                    for (String field : new String[]{"date", "billingCode", "actualDuration", "amount", "description", "vat", "callDirection", "callee", "caller"}) {
                        detail.add(field, record.get(field));
                    }
                    if (hide) {
                        detail.addProperty("callee", mask(record.get("callee").getAsString()));
                        detail.addProperty("caller", mask(record.get("caller").getAsString()));
                    }
                    list.add(detail);
                    JsonObject group = groups.computeIfAbsent(record.get("billingCode").getAsString(), code -> {
                        JsonObject g = new JsonObject();
                        g.addProperty("billingCode", code);
                        g.addProperty("transCount", 0);
                        g.addProperty("amount", 0.0);
                        g.addProperty("actualQuantity", 0.0);
                        g.add("vat", record.get("vat"));
                        g.add("description", record.get("description"));
                        return g;
                    });
                    group.addProperty("transCount", group.get("transCount").getAsInt() + 1);
                    group.addProperty("amount", group.get("amount").getAsDouble() + record.get("amount").getAsDouble());
                    group.addProperty("actualQuantity", group.get("actualQuantity").getAsDouble() + record.get("actualDuration").getAsDouble());
                }
                details.add(kind, list);
                destinations.add(kind, gson.toJsonTree(groups.values()));
            }
            response.add("details", details);
            response.add("destinations", destinations);
        }
        JsonObject root = new JsonObject();
        root.add("response", response);
        return gson.toJson(root);
    }

    private String accountInfo(String username, String password) {
        for (JsonElement a : accounts) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("username").getAsString().equals(username) && sentPassword(account).equals(strip(password))) {
                JsonObject accountData = new JsonObject();
                for (String field : new String[]{"account_name", "bussines_customer", "sap_id"}) {
                    accountData.add(field, account.get(field));
                }
                JsonArray accessData = new JsonArray();
                for (JsonElement n : account.getAsJsonArray("numbers")) {
                    JsonObject access = new JsonObject();
                    for (String field : new String[]{"access", "sap_id", "type"}) {
                        access.add(field, n.getAsJsonObject().get(field));
                    }
                    accessData.add(access);
                }
                JsonObject accountResponse = new JsonObject();
                accountResponse.addProperty("status", "ok");
                accountResponse.add("accountData", accountData);
                accountResponse.add("accessData", accessData);
                JsonObject root = new JsonObject();
                root.add("accountResponse", accountResponse);
                return gson.toJson(root);
            }
        }
        return error(1, "Napaka: Uporabniško ime ali geslo ni pravilno");
    }

    private JsonObject units(JsonObject access, List<JsonObject> records) {
        JsonArray information = new JsonArray();
        JsonArray dataBalance = new JsonArray();
        for (JsonElement u : access.getAsJsonArray("allowances")) {
            JsonObject allowance = u.getAsJsonObject().deepCopy();
            String rum = allowance.get("rum").getAsString();
            double used = 0;
            String last = null;
            for (JsonObject record : records) {
                String recordRum = KINDS.get(record.get("kind").getAsString());
                boolean counted = "EUR".equals(rum) ? recordRum.equals(allowance.get("targeted_rum").getAsString()) : recordRum.equals(rum);
                if (counted) {
                    used += "EUR".equals(rum) ? record.get("amount").getAsDouble() : record.get("actualDuration").getAsDouble();
                    String date = LocalDateTime.parse(record.get("date").getAsString(), RECORD_DATE).format(MAX_RECORD_DATE);
                    if (last == null || date.compareTo(last) > 0) {
                        last = date;
                    }
                }
            }
            allowance.addProperty("used_unit", used);
            allowance.addProperty("free_units", Math.max(allowance.get("limit").getAsDouble() - used, 0));
            allowance.addProperty("access_login", access.get("access").getAsString());
            if (last != null) {
                allowance.addProperty("max_record_date", last);
            }
            ("VOL".equals(rum) ? dataBalance : information).add(allowance);
        }
        JsonObject units = new JsonObject();
        units.add("information", information);
        units.add("dataBalance", dataBalance);
        return units;
    }

    /** A record's date: its day of the month that lies "month" months back, never after today. */
    private static LocalDateTime recordDate(JsonObject record) {
        LocalDate today = LocalDate.now();
        LocalDate month = today.withDayOfMonth(1).minusMonths(record.get("month").getAsInt());
        int day = Math.min(record.get("day").getAsInt(), month.lengthOfMonth());
        if (month.getMonth() == today.getMonth() && month.getYear() == today.getYear()) {
            day = Math.min(day, today.getDayOfMonth());
        }
        return LocalDateTime.of(month.withDayOfMonth(day), LocalTime.parse(record.get("time").getAsString()));
    }

    /** The password as the app sends it: MD5 hex for an all-digit username, else Base64. */
    private static String sentPassword(JsonObject account) {
        String password = account.get("password").getAsString();
        if (account.get("username").getAsString().matches("[0-9]+")) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    private static String mask(String number) {
        return number.length() > 3 ? number.substring(0, number.length() - 3) + "***" : "***";
    }

    private String error(int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("err_code", code);
        error.addProperty("error_string", text);
        return gson.toJson(error);
    }

    private static String strip(String text) {
        return text == null ? "" : text.replaceAll("\\s", "");
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
