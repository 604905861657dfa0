/*
 * Checks SocketTransport's connection lifecycle against local server sockets: the engine connects,
 * receives and sends bytes, and is told of each state change and error through EngineStub. A
 * dropped connection is reported once and reconnected after a delay. That delay grows on each
 * failed attempt up to kReconnectMax and returns to kReconnectDefault on success, and an explicit
 * disconnect stops it. TLS connections succeed only when the host matches the server certificate.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static testutil.Loopers.waitFor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SocketTransportTest {
    @Before
    public void startGame() {
        EngineStub.clear();
        Robolectric.buildActivity(eldorado.class).setup();
    }

    private static int count(String name) {
        return EngineStub.calls(name).size();
    }

    @Test
    public void theEngineTalksThroughTheSocketAndIsReconnectedWhenTheServerDrops() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            SocketTransport.androidConnectSocket("127.0.0.1", server.getLocalPort(), false);
            // The test treats state "4" as connected and waits for it before accepting.
            waitFor("connected", () -> EngineStub.calls("onAndroidSocketChangeState").contains("4"));
            Socket first = server.accept();

            first.getOutputStream().write("deal".getBytes(StandardCharsets.UTF_8));
            waitFor("bytes", () -> count("onAndroidReceiveBytes") == 1);
            assertEquals("4|deal", EngineStub.calls("onAndroidReceiveBytes").get(0));

            SocketTransport.androidSendBytes("bet".getBytes(StandardCharsets.UTF_8));
            byte[] sent = new byte[3];
            // Idling the looper before the blocking read lets any queued send reach the socket.
            testutil.Loopers.idleFor(10);
            assertEquals(3, first.getInputStream().readNBytes(sent, 0, 3));
            assertEquals("bet", new String(sent, StandardCharsets.UTF_8));

            first.close();
            // Closing the server side gives exactly one error, -100, and the reconnect delay at
            // that point is 0.15.
            waitFor("the reconnect error", () -> count("onAndroidSocketError") == 1);
            assertEquals(0.15f, SocketTransport.sharedManager().m_CurReconnectTime, 0.0001f);
            waitFor("reconnected", () -> count("onAndroidSocketReconnect") == 1);
            Socket second = server.accept();
            // The states run 3, 4 for the first connection, 6 on the drop, then 3, 4 again. After
            // the successful reconnect the delay is back at kReconnectDefault.
            assertEquals("[3, 4, 6, 3, 4]", EngineStub.calls("onAndroidSocketChangeState").toString());
            assertEquals("[-100]", EngineStub.calls("onAndroidSocketError").toString());
            assertEquals(SocketTransport.kReconnectDefault, SocketTransport.sharedManager().m_CurReconnectTime, 0.0001f);

            SocketTransport.androidDisconnectExplicitSocket();
            waitFor("disconnected", () -> count("onAndroidSocketChangeState") == 6);
            // After the explicit disconnect the server reads end of stream, and a second of idle
            // time brings no further error, so no reconnect is tried.
            assertEquals(-1, second.getInputStream().read());
            testutil.Loopers.idleFor(1000);
            assertEquals(1, count("onAndroidSocketError"));
        }
    }

    @Test
    public void aTlsConnectionIsMadeOnlyToTheHostItsCertificateNames() throws Exception {
        // the certificate names 127.0.0.1, not localhost
        final ServerSocket server = testutil.Tls.context().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Accepts in a loop and writes "deal" to each client; a failed handshake throws, and the
        // loop goes on until the server is closed.
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    server.accept().getOutputStream().write("deal".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // a refused handshake or the closed server
                }
            }
        }).start();
        try {
            SocketTransport.androidConnectSocket("127.0.0.1", server.getLocalPort(), true);
            waitFor("bytes", () -> count("onAndroidReceiveBytes") == 1);
            assertEquals("4|deal", EngineStub.calls("onAndroidReceiveBytes").get(0));
            SocketTransport.androidDisconnectExplicitSocket();

            // The same server reached as localhost fails the hostname check: an error is reported
            // and no further bytes arrive.
            SocketTransport.androidConnectSocket("localhost", server.getLocalPort(), true);
            waitFor("the refused handshake", () -> count("onAndroidSocketError") >= 1);
            assertEquals(1, count("onAndroidReceiveBytes"));
            SocketTransport.androidDisconnectExplicitSocket();
            testutil.Loopers.idleFor(61000);
        } finally {
            server.close();
        }
    }

    @Test
    public void theReconnectDelayGrowsWhileTheServerIsGoneAndStopsAtItsCap() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        SocketTransport.androidConnectSocket("127.0.0.1", server.getLocalPort(), false);
        waitFor("connected", () -> EngineStub.calls("onAndroidSocketChangeState").contains("4"));
        // The first connection is accepted and closed, then the server itself closes, so every
        // reconnect is refused.
        server.accept().close();
        server.close();

        final SocketTransport transport = SocketTransport.sharedManager();
        waitFor("failed retries", () -> transport.m_CurReconnectTime > 0.3f);
        // After n failed retries the delay is kReconnectDefault × kReconnectBackoffMult^n, so this
        // logarithm ratio must be a whole number.
        double retries = Math.log(transport.m_CurReconnectTime / SocketTransport.kReconnectDefault) / Math.log(SocketTransport.kReconnectBackoffMult);
        assertEquals(Math.round(retries), retries, 0.001);
        // each refused connect reports one error and is retried once: a single back-off chain
        for (int i = 0; i < 500 && count("onAndroidSocketError") < Math.round(retries); i++) {
            Thread.sleep(10);
        }
        // For n retries the states are 3, 4, then 6, 3 for each of the first n-1 retries, and a
        // final 6. For example, n = 2 gives [3, 4, 6, 3, 6].
        assertEquals("[3, 4" + ", 6, 3".repeat((int) Math.round(retries) - 1) + ", 6]", EngineStub.calls("onAndroidSocketChangeState").toString());
        // A delay above the cap is clamped to kReconnectMax on the next failed retry.
        transport.m_CurReconnectTime = 50f;
        waitFor("the retry past the cap", () -> transport.m_CurReconnectTime == SocketTransport.kReconnectMax);

        SocketTransport.androidDisconnectExplicitSocket();
        testutil.Loopers.idleFor(61000);
    }
}
