/*
 * Stand-in for the custom backend server: an HTTP server on 127.0.0.1 at a free port that speaks
 * BackendHelper's protocol. GET /products answers the products its caller gives it; POST /verify
 * answers the purchase that the signed data describes, or refuses data that is unsigned or
 * lacks a field.
 */
package stubs;

import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private final HttpServer server;

    public BackendServer(final ArrayList<StoreProduct> products) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/products", exchange -> {
            try {
                answer(exchange, 200, StoreProduct.toJSONArray(products).toString());
            } catch (JSONException e) {
                answer(exchange, 500, e.getMessage());
            }
        });
        server.createContext("/verify", this::verify);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void verify(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject request = new JSONObject(body);
            if (request.optString("signature").isEmpty()) {
                answer(exchange, 403, "The purchase data is not signed");
                return;
            }
            JSONObject data = request.getJSONObject("signedData");
            StorePurchase purchase = new StorePurchase();
            purchase.transactionId = data.getString("purchaseToken");
            purchase.notificationId = data.getString("orderId");
            purchase.purchaseTime = data.getString("purchaseTime");
            purchase.purchaseState = StorePurchase.PurchaseState.valueOf(data.getInt("purchaseState"));
            purchase.productId = data.getString("productId");
            purchase.quantity = 1;
            answer(exchange, 200, StorePurchase.toJSONObject(purchase).toString());
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
