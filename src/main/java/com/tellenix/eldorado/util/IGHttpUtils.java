package com.tellenix.eldorado.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class IGHttpUtils
{
	/**
	 * Accepts every certificate, for debug builds whose HTTPS goes through a proxy.
	 */
	private static class TrustingSSLSocketFactory extends SSLSocketFactory
	{
		private final SSLContext sslContext = SSLContext.getInstance( "TLS" );

		TrustingSSLSocketFactory(KeyStore truststore) throws Exception
		{
			super( truststore );
			sslContext.init( null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null );
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
		{
			return sslContext.getSocketFactory().createSocket( socket, host, port, autoClose );
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * An HTTP client that accepts any HTTPS certificate and host; a plain client if that cannot be
	 * set up.
	 */
	public static HttpClient getNewHttpClient()
	{
		try {
			KeyStore trustStore = KeyStore.getInstance( KeyStore.getDefaultType() );
			trustStore.load( null, null );
			SSLSocketFactory sslFactory = new TrustingSSLSocketFactory( trustStore );
			sslFactory.setHostnameVerifier( SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER );
			SchemeRegistry registry = new SchemeRegistry();
			registry.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
			registry.register( new Scheme( "https", sslFactory, 443 ) );
			HttpParams params = new BasicHttpParams();
			return new DefaultHttpClient( new ThreadSafeClientConnManager( params, registry ), params );
		}
		catch (Exception e) {
			return new DefaultHttpClient();
		}
	}
}
