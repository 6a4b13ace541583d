/*
 * Serves the JSON API from POST fields: when the action field equals search, in any case, it
 * returns the players whose name or UUID contains the search text. Any other request keeps the
 * default response with message Unknown call and code 404.
 */
package dalmedor.directbans.core.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import dalmedor.directbans.core.DirectBans;
import dalmedor.directbans.core.data.PlayerInfo;
import dalmedor.directbans.core.utils.HttpUtils;

public class ApiHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        ApiResponse response = new ApiResponse("Unknown call", 404);

        HashMap<String, String> post = HttpUtils.getPostData(exchange);

        // Writes every POST field and its value to standard output.
        for (String key : post.keySet()) {
            System.out.println(key+"="+post.get(key));
        }

        if (post.containsKey("action")) {
            String action = post.get("action");
            if (action.equalsIgnoreCase("search")) {
                // A missing search field becomes the empty string, which matches every player up
                // to the 50-row limit of findPlayers.
                ArrayList<PlayerInfo> playerInfos = DirectBans.getInstance().getUserDataManager().findPlayers(post.getOrDefault("search", ""));
                response = new ApiResponse(playerInfos);
            }
        }

        String json = gson.toJson(response);

        // The HTTP status is always 200, even for unknown calls, whose 404 lives only in the JSON
        // body. The declared length is the string's char count, which equals the bytes written
        // only while every character encodes to one byte.
        exchange.sendResponseHeaders(200, json.length());
        OutputStream os = exchange.getResponseBody();
        os.write(json.getBytes());
        os.close();
    }
}
