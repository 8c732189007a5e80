package app.loader;

/**
 * Fields have no setters; they are set once by the package-private constructor.
 */
public class ResultPair {

    private int code;
    private String message;

    ResultPair(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
