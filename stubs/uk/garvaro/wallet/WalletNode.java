/*
 * Stand-in for the wallet node, which can't be had here; the tests point ReceivedPaymentsJob at it
 * through the wallet.node system property. An HTTPS server on localhost, its key pair the trust
 * store that the build makes with keytool, keeps a ledger of blocks that a test adds to: a payment
 * is a send block whose link is the receiving account, and receiving it is a receive block of that
 * account whose link is the send's hash. From that ledger it answers the three actions that rpc
 * sends: receivable, account_history and block_info.
 */
package uk.garvaro.wallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/** A wallet node on localhost with an in-memory ledger. */
final class WalletNode implements AutoCloseable {
  static final class Block {
    final String hash, account, type, link, amount;
    volatile boolean confirmed;
    Block(String hash, String account, String type, String link, String amount, boolean confirmed) {
      this.hash = hash; this.account = account; this.type = type; this.link = link;
      this.amount = amount; this.confirmed = confirmed;
    }
  }

  /** Oldest first. */
  final List<Block> ledger = new ArrayList<>();
  final HttpsServer server;
  final String url;

  WalletNode() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/rpc", this::handle);
    server.start();
    url = "https://localhost:" + server.getAddress().getPort() + "/rpc";
  }

  /** Appends a block and returns it; its hash is the SHA-256 of its fields and place in the ledger. */
  synchronized Block add(String account, String type, String link, String amount, boolean confirmed) throws Exception {
    String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(
        (ledger.size() + account + type + link + amount).getBytes(StandardCharsets.UTF_8)));
    Block block = new Block(hash, account, type, link, amount, confirmed);
    ledger.add(block);
    return block;
  }

  void handle(HttpExchange exchange) throws IOException {
    byte[] body;
    try { body = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
        StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8); }
    catch (Exception e) { throw new IOException(e); }
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  synchronized JSONObject answer(JSONObject request) throws Exception {
    String account = request.optString("account");
    switch (request.getString("action")) {
      case "receivable": {
        // Sends to the account that no receive block links to yet.
        JSONObject blocks = new JSONObject();
        for (Block send : ledger) if ("send".equals(send.type) && account.equals(send.link)
            && ledger.stream().noneMatch(b -> "receive".equals(b.type) && send.hash.equals(b.link)))
          blocks.put(send.hash, send.amount);
        return new JSONObject().put("blocks", blocks);
      }
      case "account_history": {
        JSONArray history = new JSONArray();
        for (int i = ledger.size() - 1; i >= 0; i--) { Block block = ledger.get(i);
          if (account.equals(block.account)) history.put(new JSONObject().put("type", block.type).put("hash", block.hash)); }
        return history.length() == 0 ? new JSONObject().put("error", "Account not found")
            : new JSONObject().put("history", history);
      }
      case "block_info":
        for (Block block : ledger) if (block.hash.equals(request.optString("hash")))
          return new JSONObject().put("confirmed", String.valueOf(block.confirmed)).put("contents",
              new JSONObject().put("type", block.type).put("account", block.account).put("link", block.link));
        return new JSONObject().put("error", "Block not found");
      default: return new JSONObject().put("error", "Unknown command");
    }
  }

  @Override public void close() { server.stop(0); }
}
