/*
 * Holds the message, status code and optional player list of one /api answer; the error form
 * leaves players null, while the list form always reports "OK" with code 200.
 */
package dalmedor.directbans.core.handler;

import java.util.ArrayList;

import dalmedor.directbans.core.data.PlayerInfo;

/**
 * Answer of the /api route, written out as JSON.
 */
public class ApiResponse {

    private final String message;
    private final int code;
    private final ArrayList<PlayerInfo> players;

    public ApiResponse(String message, int code) {
        this.message = message;
        this.code = code;
        this.players = null;
    }

    public ApiResponse(ArrayList<PlayerInfo> players) {
        this.message = "OK";
        this.code = 200;
        this.players = players;
    }

}
