package com.valdelix.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answers of the server that carry no model object: a plain message, or the result of a check.
 */
public final class ServerResponse {

    public static final class Message {

        public String getMessage() {
            return message;
        }

        @SerializedName("message")
        private String message;
    }

    public static final class Check {

        public boolean getFraud() {
            return fraud;
        }

        public int getScore() {
            return score;
        }

        public String getTransactionId() {
            return transactionId;
        }

        @SerializedName("fraud")
        private boolean fraud;

        @SerializedName("score")
        private int score;

        @SerializedName("transaction_id")
        private String transactionId;
    }
}
