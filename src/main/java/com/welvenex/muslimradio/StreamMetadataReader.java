package com.welvenex.muslimradio;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one ICY metadata block (StreamTitle='...';StreamUrl='...';) from a station's stream. Until
 * a fetch succeeds there are no fields, so getStreamTitle throws.
 */
public class StreamMetadataReader {
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");
    private URL streamUrl;
    private Map<String, String> metadata;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * Asks the station for metadata, skips the icy-metaint audio bytes before the first block and
     * keeps that block's fields. The block's length is its first byte times 16. A reply without
     * icy-metaint throws NumberFormatException.
     */
    public void fetchMetadata() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        try (DataInputStream stream = new DataInputStream(connection.getInputStream())) {
            int metaInterval = Integer.parseInt(connection.getHeaderField("icy-metaint"));
            stream.readFully(new byte[metaInterval]);
            byte[] block = new byte[stream.readUnsignedByte() * 16];
            stream.readFully(block);
            Map<String, String> fields = new HashMap<>();
            Matcher matcher = FIELD.matcher(new String(block, StandardCharsets.UTF_8));
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(2));
            }
            metadata = fields;
        } finally {
            connection.disconnect();
        }
    }

    public String getStreamTitle() {
        String title = metadata.get("StreamTitle");
        return title != null ? title : "";
    }
}
