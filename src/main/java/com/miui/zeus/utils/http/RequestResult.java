package com.miui.zeus.utils.http;

/**
 * Outcome of a request: the parsed data on success, or the error type on failure.
 *
 * @param <T> type of the parsed data
 */
public final class RequestResult<T> {
    private final boolean success;
    private final T data;
    private final ErrorType error;

    private RequestResult(boolean success, T data, ErrorType error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public static <T> RequestResult<T> success(T data) {
        return new RequestResult<T>(true, data, null);
    }

    public static <T> RequestResult<T> failure(ErrorType error) {
        return new RequestResult<T>(false, null, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public ErrorType getError() {
        return error;
    }

    @Override
    public String toString() {
        return "RequestResult{success=" + success + ", data=" + data + ", error=" + error + "}";
    }
}
