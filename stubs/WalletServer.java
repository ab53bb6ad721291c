// Stand-in for the three wallet servers (prices.example, mainnet.example, stats.wallet.example):
// one HTTPS server on 127.0.0.1:443 that tells them apart by the Host header and answers from
// the data file given as its first argument. Run: java WalletServer.java <data> <p12> <password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WalletServer {
    private static final Pattern PRICE = Pattern.compile("/public-exchange/(\\w+)-price");
    private static final Pattern ACCOUNT = Pattern.compile("/api/addresses/([^/]+)/account");
    private static final Pattern ADDRESS = Pattern.compile("/address/([^/]+)");

    private static final Properties data = new Properties();

    public static void main(String[] args) throws Exception {
        try (FileInputStream in = new FileInputStream(args[0])) {
            data.load(in);
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WalletServer::handle);
        server.start();
        System.out.println("wallet servers' stand-in on https://127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String body = answer(host, exchange.getRequestURI().getPath());
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The body for a known path, "{}" for an address the data lacks, null for an unknown path. */
    static String answer(String host, String path) {
        Matcher m;
        if (host.equals("prices.example") && (m = PRICE.matcher(path)).matches()) {
            TreeMap<String, String> rates = rates(m.group(1));
            if (rates.isEmpty()) return null;
            StringJoiner json = new StringJoiner(", ", "{", "}");
            rates.forEach((fiat, rate) -> json.add(quote(fiat) + ": " + quote(rate)));
            return json.toString();
        }
        if (host.equals("mainnet.example") && (m = ACCOUNT.matcher(path)).matches()) {
            String balance = data.getProperty("balance." + m.group(1));
            return balance == null ? "{}" : "{\"data\": {\"confirmedBalance\": " + balance + "}}";
        }
        if (host.equals("stats.wallet.example") && (m = ADDRESS.matcher(path)).matches()) {
            String balance = data.getProperty("balance." + m.group(1));
            return balance == null ? "{}" : "{\"data\": {\"balance\": {\"confirmed_value\": " + balance + "}}}";
        }
        if (host.equals("stats.wallet.example") && path.equals("/rates")) {
            StringJoiner json = new StringJoiner(", ", "{\"data\": {", "}}");
            rates("umi").forEach((fiat, rate) -> json.add(quote(fiat) + ": {\"value\": " + rate + "}"));
            return json.toString();
        }
        return null;
    }

    private static TreeMap<String, String> rates(String coin) {
        TreeMap<String, String> rates = new TreeMap<>();
        String prefix = "rate." + coin + ".";
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) rates.put(key.substring(prefix.length()), data.getProperty(key));
        }
        return rates;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }
}
