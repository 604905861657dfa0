/*
 * Drives HttpManager against a local GameServer and checks the strings it hands to the engine, as
 * recorded by EngineStub under onHttpComplete. Each test queues replies on the server, fires a
 * request with a numeric id, then waits for the completion carrying that id and compares it field
 * by field. The server's recorded requests show what actually went out on the wire. Setup clears
 * the stub's call log and builds the activity before any request, so each test starts with no
 * recorded completions.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Loopers.waitFor;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private GameServer server;

    /**
     * The storage state is set before the activity is built, since the activity's setup runs
     * inside buildActivity.
     */
    @Before
    public void startGame() throws Exception {
        EngineStub.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new GameServer();
        Robolectric.buildActivity(eldorado.class).setup();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** The engine's onHttpComplete for a request: "err|code|length|body|header count". */
    private static String completion(final int requestId) throws Exception {
        // The request finishes on another thread, so this waits for the completion to be recorded
        // before reading it.
        waitFor("onHttpComplete " + requestId, () -> find(requestId) != null);
        return find(requestId);
    }

    private static String find(int requestId) {
        List<String> calls = EngineStub.calls("onHttpComplete");
        for (String call : calls) {
            // The pipe is part of the prefix, so id 1 never matches a call for id 11. The id and
            // its pipe are cut off, leaving the remaining fields.
            if (call.startsWith(requestId + "|")) {
                return call.substring(call.indexOf('|') + 1);
            }
        }
        return null;
    }

    @Test
    public void getAndPostAnswerTheEngineWithTheTrimmedBodyAndTheConfigVersion() throws Exception {
        server.reply(200, "  {\"chips\":5}\n", "ED-config-version", "42");
        // With the fifth argument true the parameters go out as a GET query string; the next
        // request passes false and they go out as a POST body.
        HttpManager.requestURL(1, server.url("/api/lobby/"), "a=1&b=2", "", true, false, false);
        // The length field, 14, counts the raw body with its two leading spaces and trailing
        // newline. The body itself is trimmed and gains config_version from the ED-config-version
        // header, here 42.
        assertEquals("0|200|14|{\"chips\":5, \"config_version\":42}|8", completion(1));

        server.reply(200, " ok ");
        HttpManager.requestURL(2, server.url("/api/seat/"), "seat=3", "", false, false, false);
        assertEquals("0|200|4|ok|6", completion(2));

        GameServer.Request get = server.requests.get(0);
        assertEquals("GET /api/lobby/?a=1&b=2", get.method + " " + get.target);
        assertTrue(get.headers.get("user-agent"), get.headers.get("user-agent").startsWith("eldorado/"));
        assertEquals(java.util.Locale.getDefault().toString(), get.headers.get("language"));
        GameServer.Request post = server.requests.get(1);
        assertEquals("POST /api/seat/ seat=3", post.method + " " + post.target + " " + post.body);
    }

    @Test
    public void downloadsGoToTheTempOrDocsFolderAndAnswerWithTheirJsonOrTheRawBody() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        server.reply(200, "image/png", png);
        HttpManager.requestURL(3, server.url("/img/card.png"), "", "", true, true, false);
        String tempFile = IGTempFolder.sharedManager().getCacheDir() + "/http___127_0_0_1_"
                + server.url("").substring(17) + "_img_card_png.png";
        // A download to the temp folder answers with a JSON object naming the file and the status,
        // while the length field still counts the four downloaded bytes.
        assertEquals("0|200|4|{\"result\":\"success\", \"filename\":\"" + tempFile + "\", \"http_status_code\":\"200\"}|6",
                completion(3));
        assertEquals(4, Files.readAllBytes(new File(tempFile).toPath()).length);

        File docs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "table.json");
        server.reply(200, "{\"t\":1}");
        // With a path given and the last flag set, the file goes to that path and the engine gets
        // the raw body instead of the JSON.
        HttpManager.requestURL(4, server.url("/table"), "", docs.getPath(), true, true, true);
        assertEquals("0|200|7|{\"t\":1}|6", completion(4));

        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hand.bin");
        server.reply(200, "hand");
        HttpManager.requestURLAndSave(5, server.url("/hand"), saved.getPath());
        // requestURLAndSave answers like a temp download, but names the absolute path of the file
        // it was given.
        assertEquals("0|200|4|{\"result\":\"success\", \"filename\":\"" + saved.getAbsolutePath()
                + "\", \"http_status_code\":\"200\"}|6", completion(5));
        assertEquals("{\"t\":1}", new String(Files.readAllBytes(docs.toPath()), StandardCharsets.UTF_8));
        assertEquals("hand", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void onlyA500IsRetriedAndARequestWithoutCallbackStillGoesOut() throws Exception {
        // reply() returns the server, so both replies queue in order. The 500 is followed by a
        // second request that gets the 200, leaving two requests on the server.
        server.reply(500, "busy").reply(200, "dealt");
        HttpManager.requestURL(6, server.url("/deal"), "", "", true, false, false);
        assertEquals("0|200|5|dealt|6", completion(6));
        assertEquals(2, server.requests.size());

        server.reply(404, "gone");
        HttpManager.requestURL(7, server.url("/gone"), "", "", true, false, false);
        // A 404 is not retried and reaches the engine with an empty body and zero length, although
        // the server sent "gone".
        assertEquals("0|404|0||6", completion(7));
        assertEquals(3, server.requests.size());

        server.reply(200, "seen");
        HttpManager.requestURLNoCallback(server.url("/track"), "e=1", false, false);
        // Nothing is recorded for a request without callback, so the test waits on the server's
        // request count instead.
        waitFor("the tracking request", () -> server.requests.size() == 4);
        assertEquals("e=1", server.requests.get(3).body);
        // Sleeping and idling the looper give any stray completion time to arrive; only the
        // completions for ids 6 and 7 may be recorded.
        Thread.sleep(200);
        testutil.Loopers.idleFor(200);
        assertEquals(2, EngineStub.calls("onHttpComplete").size());
    }
}
