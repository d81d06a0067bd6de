// Stand-in for the dashcam (the "midr-cardvr-v1" device), which is not rebuilt. It answers the
// plug-in's commands (com.ralledor.cardvr.api.ApiUrls) on 127.0.0.1 over the JDK's HTTP server,
// with every reply computed from its state and the request:
// - GET /cgi-bin/Config.cgi?action=get|set|dir|del&property=..&value=..: replies of LF lines,
//   "0\nOK\n" then key=value lines, "701\n" while the authorisation waits for the device's user,
//   "709\n???\n" for a refusal; action=dir answers the directory XML (<DCIM><file>..).
// - the files of a folder: GET /SD/{Normal,Event,Share}/NAME with Content-Length and Range (206),
//   /thumb/{dir}/NAME a JPEG, /cgi-bin/liveMJPEG a live multipart JPEG stream.
// - POST /cgi-bin/FWupload.cgi: the firmware in segments NAME00, NAME01, .., NAMEnnend, assembled
//   into the folder as NAME; setUploadFailures(n) refuses the next n segments.
// - a short record copies the newest Normal recording into Share and, after shortRecordDelay ms,
//   pushes the UDP event packet naming it to the phone that asked, on the event port.
// Run by itself: java com.ralledor.cardvr.stub.DashcamServer PORT FOLDER [EVENT_PORT]
package com.ralledor.cardvr.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DashcamServer {
    public static final int DEFAULT_EVENT_PORT = 49152;
    private static final String OK = "0\nOK\n";
    private static final String BUSY = "701\n";
    private static final String REFUSED = "709\n???\n";
    private static final List<String> MODES = Arrays.asList("VIDEO", "CAMERA", "BURST", "TIMELAPSE");
    private static final List<String> SETTABLE = Arrays.asList("LCDPower", "GSensor", "ApkPwrOnWifi");
    private static final Pattern SEGMENT = Pattern.compile("filename=\"([^\"/\\\\]*?)(\\d{2,})(end)?\"");

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService clips = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<Integer, byte[]> segments = new TreeMap<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private String authorisation = "accept";
    private String mode = "VIDEO";
    private long clockOffset;
    private boolean browsing;
    private volatile int liveSession;
    private int eventPort = DEFAULT_EVENT_PORT;
    private long shortRecordDelay = 1000;
    private int uploadFailures;

    /**
     * port 0 takes a free port. The folder holds Normal, Event and Share, made when missing.
     */
    public DashcamServer(int port, File folder) throws IOException {
        this.folder = folder;
        for (String dir : new String[]{"Normal", "Event", "Share"}) {
            new File(folder, dir).mkdirs();
        }
        settings.put("LCDPower", "OFF");
        settings.put("GSensor", "OFF");
        settings.put("FWversion", "1.0.12 2024-01-31");
        settings.put("ApkPwrOnWifi", "ON");
        settings.put("ApkLanguage", "English");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the phone went away
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        DashcamServer device = new DashcamServer(Integer.parseInt(args[0]), new File(args[1]));
        if (args.length > 2) {
            device.setEventPort(Integer.parseInt(args[2]));
        }
        device.start();
        System.out.println("Dashcam stand-in at http://" + device.getHost() + "/ on " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        liveSession++;
        server.stop(0);
        executor.shutdownNow();
        clips.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * "127.0.0.1:port", the value of the plug-in's device_host setting.
     */
    public String getHost() {
        return server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public File getFolder() {
        return folder;
    }

    /**
     * How the device's user answers an authorisation: "accept", "refuse" or "wait" (no answer).
     */
    public synchronized void setAuthorisation(String answer) {
        authorisation = answer;
    }

    public synchronized String getMode() {
        return mode;
    }

    /**
     * VIDEO, CAMERA, BURST, TIMELAPSE, or any other name for a mode the plug-in does not show.
     */
    public synchronized void setMode(String mode) {
        this.mode = mode;
    }

    public synchronized String getSetting(String key) {
        return settings.get(key);
    }

    public synchronized void setSetting(String key, String value) {
        settings.put(key, value);
    }

    /**
     * The device clock in ms.
     */
    public synchronized long getClock() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized boolean isBrowsing() {
        return browsing;
    }

    public synchronized void setEventPort(int eventPort) {
        this.eventPort = eventPort;
    }

    public synchronized void setShortRecordDelay(long millis) {
        shortRecordDelay = millis;
    }

    /**
     * The next count firmware segments are refused (500), as by a device that fails to store them.
     */
    public synchronized void setUploadFailures(int count) {
        uploadFailures = count;
    }

    /**
     * The commands received, as "action property[ value]", oldest first; a firmware segment as
     * "upload NAMEnn[end]".
     */
    public List<String> getCommands() {
        return commands;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/cgi-bin/Config.cgi")) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw != null ? raw.split("&") : new String[0]) {
                int i = pair.indexOf('=');
                query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
            String action = query.get("action");
            String property = query.get("property");
            String value = query.get("value");
            commands.add(action + " " + property + (value != null ? " " + value : ""));
            String reply = command(action, property, value, query, exchange.getRemoteAddress().getAddress());
            send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cgi-bin/FWupload.cgi") && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
        } else if (path.equals("/cgi-bin/liveMJPEG")) {
            live(exchange);
        } else if (path.startsWith("/thumb/") && file(path.substring("/thumb/".length())) != null) {
            File file = file(path.substring("/thumb/".length()));
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(exchange, 200, jpeg(160, 90, file.getName().hashCode() & 0xffffff, (int) (file.length() % 160)));
        } else if (path.startsWith("/SD/") && file(path.substring("/SD/".length())) != null) {
            serveFile(exchange, file(path.substring("/SD/".length())));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private synchronized String command(String action, String property, String value, Map<String, String> query, InetAddress phone) {
        if ("get".equals(action) && "Camera.Preview.MJPEG.TimeStamp.*".equals(property)) {
            String[] fields = format("yyyy-MM-dd-HH-mm-ss", getClock()).split("-");
            String[] names = {"year", "month", "day", "hour", "minute", "second"};
            StringBuilder reply = new StringBuilder(OK);
            for (int i = 0; i < names.length; i++) {
                reply.append("Camera.Preview.MJPEG.TimeStamp.").append(names[i]).append('=').append(fields[i]).append('\n');
            }
            return reply.toString();
        } else if ("get".equals(action) && "Camera.Menu.*".equals(property)) {
            StringBuilder reply = new StringBuilder(OK);
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                reply.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            long freeMb = folder.getUsableSpace() / (1024 * 1024);
            return reply.append("ApkTFStatus=").append(folder.canWrite() ? "1" : "0").append('\n')
                    .append("ApkStorageStatus=").append(freeMb).append(' ').append(freeMb).append('\n').toString();
        } else if ("get".equals(action) && "Camera.Preview.MJPEG.status.*".equals(property)) {
            // the status names video and photo modes "Videomode" and "Capturemode"; events use the mode
            String statusMode = mode.equals("VIDEO") ? "Videomode" : mode.equals("CAMERA") ? "Capturemode" : mode;
            return OK + "Camera.Preview.MJPEG.status.record=" + recordStatus() + "\nCamera.Preview.MJPEG.status.mode=" + statusMode + "\n";
        } else if ("get".equals(action) && "Camera.Preview.RTSP.av".equals(property)) {
            // it streams MJPEG only: no RTSP stream type
            return OK + "Camera.Preview.RTSP.av=0\n";
        } else if ("set".equals(action) && "Connect".equals(property)) {
            return authorisation.equals("accept") ? OK : authorisation.equals("refuse") ? REFUSED : BUSY;
        } else if ("set".equals(action) && "Browse".equals(property)) {
            if ("keepalive".equals(value)) {
                return browsing ? OK : REFUSED;
            }
            browsing = "enter".equals(value);
            return OK;
        } else if ("set".equals(action) && "Mode".equals(property) && MODES.contains(value)) {
            mode = value;
            return OK;
        } else if ("set".equals(action) && "Live".equals(property) && "exit".equals(value)) {
            liveSession++;
            return OK;
        } else if ("set".equals(action) && "ShortRecord".equals(property)) {
            return shortRecord(phone);
        } else if ("set".equals(action) && "TimeStamp".equals(property)) {
            try {
                clockOffset = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(value).getTime() - System.currentTimeMillis();
                return OK;
            } catch (ParseException e) {
                return REFUSED;
            }
        } else if ("set".equals(action) && SETTABLE.contains(property) && value != null && !value.isEmpty()) {
            settings.put(property, value);
            return OK;
        } else if ("dir".equals(action) && property != null && property.matches("\\w+")) {
            return directory(property, query);
        } else if ("del".equals(action) && property != null && property.startsWith("/SD/")) {
            File file = file(property.substring("/SD/".length()));
            return file != null && file.delete() ? OK : REFUSED;
        }
        return REFUSED;
    }

    private String recordStatus() {
        // the device stops recording while the phone browses its files
        return browsing ? "Standby" : "Recording";
    }

    /**
     * Newest first from "from", at most "count" entries of the format asked for ("all" for any).
     */
    private String directory(String dir, Map<String, String> query) {
        List<File> files = listFiles(dir);
        String format = query.containsKey("format") ? query.get("format") : "all";
        if (!format.equals("all")) {
            files.removeIf(f -> !extension(f).equals(format));
        }
        int from = Math.min(files.size(), Integer.parseInt(query.containsKey("from") ? query.get("from") : "0"));
        int count = Integer.parseInt(query.containsKey("count") ? query.get("count") : "30");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
        for (File file : files.subList(from, Math.min(files.size(), from + count))) {
            xml.append("<file><name>/SD/").append(dir).append('/').append(file.getName()).append("</name><format>")
                    .append(extension(file)).append("</format><size>").append(file.length()).append("</size><time>")
                    .append(format("yyyy-MM-dd HH:mm:ss", file.lastModified())).append("</time></file>\n");
        }
        return xml.append("</DCIM>\n").toString();
    }

    private List<File> listFiles(String dir) {
        File[] found = new File(folder, dir).listFiles(File::isFile);
        List<File> files = new ArrayList<>(found != null ? Arrays.asList(found) : Collections.<File>emptyList());
        files.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        return files;
    }

    /**
     * Copies the newest Normal recording into Share as the clip; refused while not recording video.
     */
    private String shortRecord(final InetAddress phone) {
        List<File> recordings = listFiles("Normal");
        if (!mode.equals("VIDEO") || browsing || recordings.isEmpty()) {
            return REFUSED;
        }
        final File source = recordings.get(0);
        final File clip = new File(folder, "Share/SHORT_" + format("yyyyMMdd_HHmmss", getClock()) + ".MP4");
        final long recordedAt = getClock();
        clips.schedule(() -> {
            try {
                Files.copy(source.toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
                clip.setLastModified(recordedAt);
                pushEvent(phone, "SD:\\Share\\" + clip.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, shortRecordDelay, TimeUnit.MILLISECONDS);
        return OK;
    }

    /**
     * The event packet: LF lines of the record status keys, the clip and the device's address.
     */
    private void pushEvent(InetAddress phone, String clip) throws IOException {
        String packet;
        int port;
        synchronized (this) {
            packet = "Camera.Preview.MJPEG.status.mode=" + mode + "\nCamera.Preview.MJPEG.status.record=" + recordStatus()
                    + "\nShortRecord.file=" + clip + "\nDevice.ip=" + server.getAddress().getAddress().getHostAddress() + "\n";
            port = eventPort;
        }
        byte[] data = packet.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, phone, port));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Matcher segment = SEGMENT.matcher(body);
        int start = segment.find() ? body.indexOf("\r\n\r\n", segment.end()) + 4 : -1;
        int end = start >= 4 && boundary.find() ? body.indexOf("\r\n--" + boundary.group(1), start) : -1;
        if (end < 0 || segment.group(1).isEmpty()) {
            send(exchange, 400, REFUSED.getBytes(StandardCharsets.UTF_8));
            return;
        }
        int index = Integer.parseInt(segment.group(2));
        commands.add("upload " + segment.group(1) + segment.group(2) + (segment.group(3) != null ? "end" : ""));
        boolean complete = true;
        synchronized (this) {
            if (uploadFailures > 0) {
                uploadFailures--;
                send(exchange, 500, REFUSED.getBytes(StandardCharsets.UTF_8));
                return;
            }
            segments.put(index, body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
            if (segment.group(3) != null) {
                ByteArrayOutputStream firmware = new ByteArrayOutputStream();
                for (int i = 0; i <= index && complete; i++) {
                    complete = segments.containsKey(i);
                    firmware.write(complete ? segments.get(i) : new byte[0]);
                }
                if (complete) {
                    Files.write(new File(folder, segment.group(1)).toPath(), firmware.toByteArray());
                    segments.clear();
                }
            }
        }
        send(exchange, complete ? 200 : 400, (complete ? OK : REFUSED).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A JPEG every 200 ms until the phone leaves, the live stream is exited or the device stops.
     */
    private void live(HttpExchange exchange) throws IOException {
        int session = liveSession;
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        while (session == liveSession) {
            long clock = getClock();
            byte[] frame = jpeg(320, 180, 0x203040, (int) (clock / 100 % 320));
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(frame);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        boolean partial = range.find();
        if (partial) {
            start = Long.parseLong(range.group(1));
            end = range.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(range.group(2)));
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", extension(file).equals("mp4") ? "video/mp4" : "application/octet-stream");
        // -1: an empty file has no body (0 would mean a chunked one)
        exchange.sendResponseHeaders(partial ? 206 : 200, length > 0 ? end - start + 1 : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            OutputStream out = exchange.getResponseBody();
            for (long left = end - start + 1; left > 0; ) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, count);
                left -= count;
            }
        }
    }

    /**
     * The file at "dir/name" of the card, or null when there is none.
     */
    private File file(String relative) {
        String[] parts = relative.split("/");
        File file = new File(folder, relative);
        return parts.length == 2 && parts[0].matches("\\w+") && !parts[1].startsWith(".") && file.isFile() ? file : null;
    }

    /**
     * A plain picture: a colour with a light bar at x.
     */
    private static byte[] jpeg(int width, int height, int rgb, int x) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                image.setRGB(i, j, Math.abs(i - x) < 4 ? 0xf0f0f0 : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Replies are text unless the caller set another type.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
