package pps.ppssales.model;

import java.util.List;

/**
 * The error body the server sends with a non-2xx response: a message and a list of errors, each
 * with its own message. Java getters let Kotlin read these both as getErrors()/getMessage() and as
 * .errors/.message.
 */
public class APIError {
    private List<APIError> errors;
    private String message;

    public List<APIError> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }
}
