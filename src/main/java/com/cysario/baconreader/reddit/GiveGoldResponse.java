/*
 * Maps the reply to a give-gold request. Success means the error list is missing or empty, which
 * also holds when json itself is absent.
 */
package com.cysario.baconreader.reddit;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class GiveGoldResponse {
    @JsonProperty("json") public Json json;

    public boolean isSuccess() {
        return json == null || json.errors == null || json.errors.isEmpty();
    }

    public boolean isInsufficientFunds() {
        // balance and price fall back to -1 when missing: with both missing, -1 < -1 is false;
        // with only the balance missing, -1 is below any real price, so the result is true.
        return balance() < price();
    }

    public int balance() {
        return json != null && json.data != null && json.data.accountBalance != null ? json.data.accountBalance : -1;
    }
    public int price() {
        return json != null && json.data != null && json.data.price != null ? json.data.price : -1;
    }

    public String error() {
        // Takes the second string of the first error entry, e.g. ["X", "msg", "f"] gives "msg"; a
        // missing list or an entry with fewer than two strings gives "Unknown error".
        return json == null || json.errors == null || json.errors.isEmpty() || json.errors.get(0).size() <= 1 ? "Unknown error" : json.errors.get(0).get(1);
    }

    public static class Json {
        @JsonProperty("errors") public List<List<String>> errors = null;
        @JsonProperty("data") public Data data;
    }

    public static class Data {
        @JsonProperty("account_balance") public Integer accountBalance;
        @JsonProperty("price") public Integer price;
    }
}
