package cn.hw.ics.locsdk;

/**
 * Receives locate results on the main thread: status and body, or the error.
 */
abstract class LocHttpResponseHandler {
    /**
     * 请求成功后的回调
     */
    abstract void onSuccess(final int code, final String response);

    /**
     * 请求失败后的回调
     */
    abstract void onFailed(final Throwable error);
}
