package jp.co.obraria.android.lib.cylibrary.http;

/**
 * Form fields of a POST made with AsyncHttpClient, sent as application/x-www-form-urlencoded.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
