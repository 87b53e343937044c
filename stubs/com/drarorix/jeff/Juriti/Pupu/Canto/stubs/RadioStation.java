/*
 * Stand-in for the internet radio station that the track data (R.array.Audio209485_track_files)
 * names. It serves on this machine, on localhost port 18000 by default:
 *   /radio.pls  a PLS list naming one live stream, /live
 *   /radio.m3u  the same as an extended M3U list
 *   /stream.wav a short WAV file (a "stream" track)
 *   /live       a live stream with an icy-name header; each open connection is a listener
 *   /7.html     the Shoutcast v1 status page, counted from this server's own /live connections
 */
package com.drarorix.jeff.Juriti.Pupu.Canto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class RadioStation {
    public static final int PORT = 18000;
    public static final String STATION_NAME = "Juriti Local Radio";
    public static final String SONG_TITLE = "Test Tone";
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;
    private static final int RATE = 8000;

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile boolean running;
    private static int current;
    private static int peak;
    private static final Set<String> unique = new HashSet<>();

    private RadioStation() {
    }

    /** Starts the station on localhost at the given port (0 picks a free one). */
    public static synchronized HttpServer start(int port) throws IOException {
        stop();
        current = 0;
        peak = 0;
        unique.clear();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/radio.pls", ex -> send(ex, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\n"
                + "File1=" + liveUrl(ex) + "\nTitle1=" + STATION_NAME + "\nLength1=-1\nVersion=2\n")
                .getBytes(StandardCharsets.UTF_8)));
        s.createContext("/radio.m3u", ex -> send(ex, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,"
                + STATION_NAME + "\n" + liveUrl(ex) + "\n").getBytes(StandardCharsets.UTF_8)));
        s.createContext("/stream.wav", ex -> send(ex, "audio/wav", wav(tone(RATE * 3 / 2), RATE * 3 / 2)));
        s.createContext("/live", RadioStation::live);
        s.createContext("/7.html", ex -> {
            ex.getResponseHeaders().set("icy-name", STATION_NAME);
            send(ex, "text/html", status().getBytes(StandardCharsets.UTF_8));
        });
        executor = Executors.newCachedThreadPool();
        s.setExecutor(executor);
        running = true;
        s.start();
        server = s;
        return s;
    }

    /** Stops the station and ends any open live streams. */
    public static synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println(STATION_NAME + " on http://localhost:" + s.getAddress().getPort() + "/");
    }

    static synchronized String status() {
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size()
                + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private static synchronized void listenerJoined(String address) {
        current++;
        peak = Math.max(peak, current);
        unique.add(address);
    }

    private static synchronized void listenerLeft() {
        current--;
    }

    private static String liveUrl(HttpExchange ex) {
        return "http://localhost:" + ex.getLocalAddress().getPort() + "/live";
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a WAV header and then a 440 Hz tone in real time until the client or the station stops. */
    private static void live(HttpExchange ex) throws IOException {
        listenerJoined(ex.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", STATION_NAME);
            ex.sendResponseHeaders(200, 0);
            byte[] second = tone(RATE);
            out.write(wav(new byte[0], Integer.MAX_VALUE - 36));
            for (int i = 0; running; i = (i + 1) % 10) {
                out.write(second, i * RATE / 10, RATE / 10);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException closed) {
            // The listener went away or the station stopped.
        } finally {
            listenerLeft();
            ex.close();
        }
    }

    /** 8-bit unsigned mono samples of a 440 Hz sine at 8 kHz. */
    private static byte[] tone(int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return data;
    }

    /** A WAV file: header declaring dataSize bytes of 8 kHz 8-bit mono PCM, then the given samples. */
    private static byte[] wav(byte[] samples, int dataSize) {
        byte[] out = new byte[44 + samples.length];
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize).put(samples);
        return out;
    }
}
