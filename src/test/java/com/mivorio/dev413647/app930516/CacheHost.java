/*
 * Sets up the host side shared by the cache tests: a loopback HTTP server that serves fixed
 * bodies, a fresh local broadcast manager whose receiver records FileDownloader and AudioCache
 * broadcasts, and a map of service instances, one per class. deliver hands each intent recorded by
 * startService to that class's instance, and pump repeats delivery and runs every IntentService
 * worker looper and the main looper until no start is left. AsyncTasks run inline, so their work
 * is done by the time pump returns.
 */
package com.mivorio.dev413647.app930516;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of the cache tests, the host side: a loopback HTTP server, started services run as the system would, broadcasts heard. */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheHost {
    static final String P = "com.mivorio.dev413647.app930516.";
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * heard and names grow together, so the same index refers to the same broadcast in both.
     */
    final List<Intent> heard = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    volatile String accept;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Before
    public void startHost() throws IOException {
        // Port 0 lets the system choose a free port; url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        // AsyncTask work then runs on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A broadcast manager of its own, so no receiver of an earlier test hears this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each short name is registered for both the FileDownloader and the AudioCache prefix.
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR ALREADY_IN_CACHE DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                // Stripping the package prefix and ".broadcast" leaves names such as
                // AudioCache.DOWNLOADED.
                names.add(intent.getAction().substring(P.length()).replace(".broadcast", ""));
            }
        }, filter);
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    String serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    /** A string extra of the last broadcast heard of that short name, such as "AudioCache.DOWNLOADED". */
    String extra(String name, String key) {
        // lastIndexOf gives -1 when no such broadcast was heard, and get then throws.
        return heard.get(names.lastIndexOf(name)).getStringExtra(P + "extra." + key);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Created and started on first use, then reused, so every later intent reaches the same
        // instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    AudioCacheService bindCache() {
        return (AudioCacheService) ((ServiceBinder) service(AudioCacheService.class).onBind(null)).serviceRef.get();
    }

    /** Hands each recorded startService intent to its service's onStartCommand. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service(ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
    }

    /** Delivers, lets the IntentServices' workers finish and runs the main looper, until nothing more is started. */
    void pump() {
        // One round may start new services, for example a finished download that triggers the
        // cache; the loop runs until a round leaves none.
        do {
            deliver();
            for (Service service : services.values())
                if (service instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }
}
