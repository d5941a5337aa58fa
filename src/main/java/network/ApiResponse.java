package network;

/**
 * The HTTP answer of a sign-in service's API: its status code.
 */
public class ApiResponse {
    private final int code;

    public ApiResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
