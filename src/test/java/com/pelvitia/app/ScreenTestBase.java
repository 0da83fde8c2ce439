/*
 * Sets up each screen test by building Audio101601 through Robolectric from an intent aimed at
 * device.app and wrapping the result in a Screen. open and recreate both reread the activity from
 * the controller and rebuild the Screen, so tests always act on the live instance. Subclasses can
 * answer HTTP paths on localhost ports; servers are kept per port and stopped after each test, and
 * responseDelayMillis is volatile because it is written on the test thread and read on the
 * server's handler threads.
 */
package com.pelvitia.app;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Opens Audio101601 on the device, with the servers its track addresses name when asked. */
public abstract class ScreenTestBase {
    protected Device device;
    protected ActivityController<Audio101601> controller;
    protected Audio101601 activity;
    protected Screen screen;
    /**
     * One server per port, so a second serve call on the same port adds a context instead of
     * binding again, which would fail with the port already in use.
     */
    private final Map<Integer, HttpServer> servers = new HashMap<>();
    /** How long the servers wait before they send a body. */
    protected volatile long responseDelayMillis;

    @Before
    public void openScreen() {
        device = new Device();
        // Each test gets a fresh Device, and the intent names the activity class explicitly.
        open(new Intent(device.app, Audio101601.class));
    }

    protected void open(Intent intent) {
        // setup() drives the activity through create, start and resume, so tests begin on a
        // visible screen.
        controller = Robolectric.buildActivity(Audio101601.class, intent).setup();
        activity = controller.get();
        screen = new Screen(device, activity);
    }

    protected void recreate() {
        // recreate builds a new activity instance, so activity and screen must be refreshed or
        // they keep pointing at the destroyed one.
        controller.recreate();
        activity = controller.get();
        screen = new Screen(device, activity);
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers.values()) {
            // A delay of 0 stops each server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /** Answers a path on a localhost port with a status, content type and body. */
    protected void serve(int port, String path, int status, String contentType, byte[] body) throws IOException {
        HttpServer server = servers.get(port);
        if (server == null) {
            // A backlog of 0 leaves the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.start();
            servers.put(port, server);
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Headers go out with the exact body length before the delay; with a delay of 500, the
            // client has the status at once and waits half a second for the body.
            exchange.sendResponseHeaders(status, body.length);
            try {
                Thread.sleep(responseDelayMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the body is still written.
                Thread.currentThread().interrupt();
            }
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    protected byte[] asset(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = device.app.getAssets().open(name)) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }

    /** A context menu choice as the menu hands it to the activity, for a track the menu never offers. */
    protected static MenuItem contextItem(int group, int track) {
        // group and track become the item's group id and item id, with order 0 and a placeholder
        // title.
        return new ContextMenuBuilder(org.robolectric.RuntimeEnvironment.getApplication()).add(group, track, 0, "item");
    }
}
