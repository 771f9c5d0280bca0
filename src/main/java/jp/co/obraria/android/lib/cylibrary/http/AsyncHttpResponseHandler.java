package jp.co.obraria.android.lib.cylibrary.http;

/**
 * Callbacks of an AsyncHttpClient request, onSuccess (2xx) or onFailure, delivered on the Looper
 * of the thread that created the handler.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
