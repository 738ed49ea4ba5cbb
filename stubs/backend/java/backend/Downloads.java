/*
 * Part of the backend stand-in (stubs/backend): stands for the download and image hosts. It makes
 * a small placeholder APK (a zip with one text entry) for any file name, served with support for
 * "Range: bytes=N-" so downloads can resume, and solid-colour PNG placeholder images whose colour
 * follows the image name, sized from a "_<width>x<height>" suffix.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Downloads {
    private static final Pattern SIZE = Pattern.compile(".*_(\\d+)x(\\d+)(\\.[A-Za-z]+)?");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private Downloads() {
    }

    static BackendServer.Resp apk(BackendServer.Req req, String name) throws IOException, BackendServer.HttpError {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("assets/placeholder.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            StringBuilder text = new StringBuilder("Placeholder package ").append(name).append('\n');
            for (int i = 0; i < 64; i++) {
                text.append(name).append(" line ").append(i).append('\n');
            }
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        byte[] apk = bytes.toByteArray();
        BackendServer.Resp resp = new BackendServer.Resp();
        resp.contentType = "application/vnd.android.package-archive";
        resp.headers.put("Accept-Ranges", "bytes");
        String range = req.header("Range");
        if (range == null) {
            resp.body = apk;
            return resp;
        }
        Matcher m = RANGE.matcher(range.trim());
        int from = m.matches() ? Integer.parseInt(m.group(1)) : -1;
        if (from < 0 || from >= apk.length) {
            throw new BackendServer.HttpError(416, "RANGE_NOT_SATISFIABLE", "The file has " + apk.length + " bytes");
        }
        int to = m.group(2).isEmpty() ? apk.length - 1 : Math.min(Integer.parseInt(m.group(2)), apk.length - 1);
        resp.status = 206;
        resp.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        resp.body = java.util.Arrays.copyOfRange(apk, from, to + 1);
        return resp;
    }

    static BackendServer.Resp image(String name) {
        int width = 96;
        int height = 96;
        Matcher m = SIZE.matcher(name);
        if (m.matches()) {
            width = Math.max(1, Math.min(2048, Integer.parseInt(m.group(1))));
            height = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
        }
        String base = m.matches() ? name.substring(0, name.lastIndexOf('_')) : name;
        // one colour per image name: the hue comes from the name, saturation and brightness are fixed
        double hue = (base.hashCode() & 0xffff) / 65536.0 * 6;
        int sector = (int) hue;
        double f = hue - sector;
        int v = 204;
        int p = (int) (v * 0.45);
        int q = (int) (v * (1 - 0.55 * f));
        int t = (int) (v * (1 - 0.55 * (1 - f)));
        int[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        BackendServer.Resp resp = new BackendServer.Resp();
        resp.contentType = "image/png";
        resp.body = png(width, height, rgb[sector][0], rgb[sector][1], rgb[sector][2]);
        return resp;
    }

    /** A PNG of one colour: truecolour, 8 bits per channel, rows without filter. */
    private static byte[] png(int width, int height, int r, int g, int b) {
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0; y < height; y++) {
            int row = y * (width * 3 + 1);
            for (int x = 0; x < width; x++) {
                raw[row + 1 + x * 3] = (byte) r;
                raw[row + 2 + x * 3] = (byte) g;
                raw[row + 3 + x * 3] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
