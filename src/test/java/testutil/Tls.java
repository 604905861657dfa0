/*
 * Makes, on the first call only, a TLS context from a fresh key pair that keytool writes to a
 * temporary PKCS12 file. The same key store feeds both the key and the trust managers, so the code
 * under test trusts the certificate the test servers present. The context then becomes the JVM and
 * HttpsURLConnection default for every later connection.
 */
package testutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A self-signed certificate for 127.0.0.1, made once with the JDK's keytool. Its context serves
 * the test servers' TLS and is the default one the code under test trusts.
 */
public final class Tls {
    /**
     * Shared by every caller; synchronized keeps concurrent first calls from making two.
     */
    private static SSLContext context;

    private Tls() {
    }

    public static synchronized SSLContext context() throws Exception {
        if (context == null) {
            File store = File.createTempFile("localhost", ".p12");
            // The empty temporary file is deleted so keytool creates the store instead of failing
            // on an empty existing file.
            store.delete();
            char[] password = "password".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", new String(password), "-alias", "local", "-keyalg", "RSA",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // keytool's output is discarded, so a failure shows only this message.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            store.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            // Later connections using the defaults in this JVM trust this certificate.
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        return context;
    }
}
