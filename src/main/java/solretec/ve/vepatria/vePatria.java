/*
 * At process start, sets the default SSL socket factory for HttpsURLConnection to the one from the
 * platform's default SSLContext. It then stores the application context in a static field.
 */
package solretec.ve.vepatria;

import android.app.Application;
import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class vePatria extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        installSslSocketFactory();
        appContext = getApplicationContext();
    }

    private void installSslSocketFactory() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
