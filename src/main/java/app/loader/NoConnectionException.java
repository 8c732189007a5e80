/*
 * An IOException without a message, thrown by ConnectivityInterceptor when no network is
 * connected.
 */
package app.loader;

import java.io.IOException;

class NoConnectionException extends IOException {

    public NoConnectionException() {

        super();

    }
}
