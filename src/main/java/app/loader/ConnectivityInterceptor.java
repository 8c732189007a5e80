package app.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import b5.a0_2;
import b5.f0_2;
import b5.h0_2;
import b5.z_2;

import com.rennonix.dating.App;

public class ConnectivityInterceptor implements a0_2 {

    /**
     * Always uses the application context from App, so no caller context is needed.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when there is no active network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public h0_2 a(a0_2.a_2 chain) {
        try {
            // Checked before the request is touched, so an offline call fails at once with
            // NoConnectionException.
            if (!isNetworkConnected()) {
                throw new NoConnectionException();
            }

            f0_2 request = chain.a();

            z_2 url = request.j();

            // Add new parameter to original request:
            if (url.p("v") == null) {
                z_2 newUrl = url.k()
                        .b("v", "5.120")
                        .c();

                // Add new url to new request:
                request = request.h()
                        .m(newUrl)
                        .b();
            }

            h0_2 response = chain.b(request);

            return response;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is. The method
        // never returns normally.
        throw (T) thrown;
    }
}
