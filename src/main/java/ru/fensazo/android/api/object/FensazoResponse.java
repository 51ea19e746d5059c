package ru.fensazo.android.api.object;

/**
 * Base of every API answer. A failed call answers with HTTP 200 and only these two fields, e.g.
 * {"code":1302,"message":"Bad phone"}; a successful answer has no "code" (it stays null), and
 * its own fields sit at the top level next to it.
 */
public class FensazoResponse {
    protected Integer code;
    protected String message;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
