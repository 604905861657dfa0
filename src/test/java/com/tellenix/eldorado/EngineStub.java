package com.tellenix.eldorado;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine stand-in (stubs/native/eldorado_stub.c) received; these natives live in that
 * library. Each call is recorded as "name|arg|arg...".
 */
public final class EngineStub {
    private EngineStub() {
    }

    /**
     * All recorded calls as one string, one call per line.
     */
    public static native String calls();

    public static native void clear();

    /** Settings of the stand-in: "http_server", "log_level", "fb_app_id", or "debug.<key>". */
    public static native void set(String key, String value);

    /** The recorded calls of one native, each as its arguments joined by '|'. */
    public static List<String> calls(String name) {
        List<String> found = new ArrayList<String>();
        for (String line : calls().split("\n")) {
            // A call with no arguments is stored as the bare name and comes back as "".
            // "defaultsSetStringForKey|k|v" comes back as "k|v".
            if (line.startsWith(name + "|") || line.equals(name)) {
                found.add(line.substring(Math.min(line.length(), name.length() + 1)));
            }
        }
        return found;
    }

    /** What one Lua handler got through sendCallLuaHandlerWithString, each as "handler|response". */
    public static List<String> answers(int handler) {
        List<String> found = new ArrayList<String>();
        for (String call : calls("sendCallLuaHandlerWithString")) {
            // The "|" keeps handler 5 from matching 51.
            if (call.startsWith(handler + "|")) {
                found.add(call);
            }
        }
        return found;
    }

    /** Waits for a Lua handler's first answer and returns its response. */
    public static String answer(final int handler) throws Exception {
        testutil.Loopers.waitFor("handler " + handler, () -> !answers(handler).isEmpty());
        // Strips the "51|" prefix, leaving only the response.
        return answers(handler).get(0).substring(String.valueOf(handler).length() + 1);
    }
}
