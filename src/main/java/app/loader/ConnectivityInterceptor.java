/*
 * Acts as an OkHttp interceptor that fails each request early with NoConnectionException when the
 * device has no connected network. Otherwise it adds a query parameter v with a fixed value to any
 * URL that lacks one, then passes the request on. Connectivity is read from the system
 * ConnectivityManager through the App singleton's application context.
 */
package app.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.rennonix.dating.App;

public class ConnectivityInterceptor implements Interceptor {

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {
        try {
            if (!isNetworkConnected()) {
                throw new NoConnectionException();
            }

            Request request = chain.request();

            HttpUrl url = request.url();

            // Add new parameter to original request:
            if (url.queryParameter("v") == null) {
                // A URL that already carries v keeps its own value and gets no second one.
                HttpUrl newUrl = url.newBuilder()
                        .addQueryParameter("v", "5.120")
                        .build();

                // Add new url to new request:
                request = request.newBuilder()
                        .url(newUrl)
                        .build();
            }

            return chain.proceed(request);
        } catch (Throwable t) {
            // The RuntimeException return type lets this be written as a throw. The call itself
            // rethrows t unchanged, so NoConnectionException and OkHttp's IOExceptions reach the
            // caller as they are.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails and the original throwable is
        // thrown.
        throw (T) thrown;
    }
}
