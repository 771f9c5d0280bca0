package jp.co.obraria.android.lib.cylibrary.http;

/**
 * Asynchronous HTTP client for the app's form POSTs: setUserAgent, addHeader and
 * post(url, RequestParams, AsyncHttpResponseHandler), as provided by android-async-http.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
