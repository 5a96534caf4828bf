// Stand-in for the class platform's servers (can't be had here): one HTTP port for the APIs, pages,
// report beacons and the stream relay, and one socket.io port for the message channel, both on
// loopback. Start it, call pointAppHere() to set the wcr.server property the UrlConfig classes
// read, then run the app.
package platform.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlatformServer {

    /** The system property both UrlConfig classes read for the base of every address. */
    public static final String PROPERTY = "wcr.server";

    private final Journal journal = new Journal();
    private final Relay relay = new Relay();
    private final ScribbleServer scribble = new ScribbleServer();
    private Channel channel;
    private HttpApi api;
    private HttpServer http;
    private ExecutorService pool;
    private int channelPort;

    /** Starts the HTTP and socket.io servers on free loopback ports. */
    public PlatformServer start() throws IOException {
        channelPort = freePort();
        channel = new Channel(journal);
        channel.start(channelPort);
        scribble.start();
        api = new HttpApi(journal, channel, relay, channelPort, scribble.getAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", api);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        return this;
    }

    public void stop() {
        relay.stop();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (channel != null) channel.stop();
        scribble.stop();
        if (getBaseUrl().equals(System.getProperty(PROPERTY))) System.clearProperty(PROPERTY);
        http = null;
    }

    /** Points the app at this stand-in: sets the wcr.server system property to the base URL. */
    public PlatformServer pointAppHere() {
        System.setProperty(PROPERTY, getBaseUrl());
        return this;
    }

    public int getHttpPort() {
        return http == null ? 0 : http.getAddress().getPort();
    }

    public int getChannelPort() {
        return channelPort;
    }

    /** e.g. http://127.0.0.1:PORT, the base of every HTTP address. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    /** The channel address the channel-address API gives out; clients connect to it + "/control". */
    public String getChannelUrl() {
        return "http://127.0.0.1:" + channelPort;
    }

    /** The whiteboard server the room config points at. */
    public ScribbleServer getScribbleServer() {
        return scribble;
    }

    /** What the app posted: beacons, quiz results, log uploads, comments, channel messages. */
    public Journal getJournal() {
        return journal;
    }

    /** The user ids now in a class's channel room. */
    public List<String> members(String classId) {
        return channel.members(classId);
    }

    /** Puts a user out of a class: force_exit to that user, leave_room to the others. */
    public boolean forceExit(String classId, String userId) {
        return channel.forceExit(classId, userId);
    }

    /** Sets the room config's lightLevel of a class ("true" until set; "false": its end opens the comment screen). */
    public void setLightLevel(String classId, String value) {
        api.setLightLevel(classId, value);
    }

    /** A class recorded outside the channel, lasting seconds: its replay is ready at once. */
    public void addRecording(String classId, int seconds) {
        api.addRecording(classId, seconds);
    }

    /** Gives a user an award in a class; the award API answers the count. */
    public void award(String classId, String userId) {
        api.award(classId, userId);
    }

    /** Pushes a whole FLV on the relay as a PUT to /rtc/<stream id> does: its head, then its tags in turn at its onMetaData frame rate until unpublish. */
    public void publish(String streamId, byte[] flv) {
        relay.publish(streamId, flv);
    }

    public boolean unpublish(String streamId) {
        return relay.unpublish(streamId);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        final PlatformServer server = new PlatformServer().start().pointAppHere();
        System.out.println("class platform stand-in: " + server.getBaseUrl()
                + "  channel: " + server.getChannelUrl() + Channel.NAMESPACE);
        System.out.println("point the app at it with -D" + PROPERTY + "=" + server.getBaseUrl() + "; Ctrl-C stops it");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
