/*
 * Builds the update content the tests work with: OTA package entries, their metadata, stored zips,
 * firmware XML and the streaming config JSON, and puts them in the update server's folder. ota()
 * gives the ordered entry map, zip() writes it and reports where each entry's bytes lie,
 * streamingJson() turns those offsets into property_files, and serveOffer() or
 * serveStreamingOffer() ties package, config and XML together under one URL base. Timestamps are
 * in seconds, as NEWER adds 86400 per day to the device's build date. Files go to
 * UpdateServerStandIn.folder() and URLs come from the string its start() returns, followed by the
 * file name.
 */
package com.drametix.genericupdate.a12_to_a14;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Device;
import standin.UpdateServerStandIn;

/** Update packages and server content that the tests make. */
public final class UpdatePackages {
    /** A build 200 days newer than the device's. */
    public static final long NEWER = Device.BUILD_DATE_UTC + 200L * 86400;
    public static final String NEWER_BUILD_NUMBER = "20260720";
    /**
     * The package file name on the server; url(PACKAGE_NAME) is the address the XML offers and the
     * engine is expected to receive.
     */
    public static final String PACKAGE_NAME = Device.PRODUCT + "_A14_01_" + Device.SKU + "_V2_" + NEWER_BUILD_NUMBER + ".zip";

    /**
     * The entry path of the metadata inside the zip; streaming configs list it under the short
     * name "metadata".
     */
    public static final String METADATA = "META-INF/com/android/metadata";

    private UpdatePackages() {
    }

    /** The payload: its magic, then bytes enough for a package of over 1 MiB. */
    public static byte[] payload() {
        // (1 << 20) + 4096 = 1,052,672 bytes, filled with i * 31 cut to a byte, so the contents
        // vary and a wrong offset in a ranged read shows up as different bytes.
        byte[] payload = new byte[(1 << 20) + 4096];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        // Overwrites the first four bytes with the ASCII magic and leaves the fill pattern after
        // it.
        System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        return payload;
    }

    public static byte[] metadata(String product, long timestamp) {
        // The product is the second slash-separated field of post-build, and post-timestamp
        // carries the timestamp; CheckRulesTest reads both back.
        return ("ota-type=AB\npost-build=Examplecorp/" + product + "/exa10:14/UP1A/2:user/release-keys\n"
                + "post-timestamp=" + timestamp + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The entries of an OTA package for product, built at timestamp, with the given payload. */
    public static Map<String, byte[]> ota(String product, long timestamp, byte[] payload) {
        // A LinkedHashMap keeps insertion order, so the zip always lays entries out in this order
        // and their offsets repeat from run to run.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(METADATA, metadata(product, timestamp));
        entries.put("care_map.pb", new byte[]{1, 2, 3});
        entries.put("compatibility.zip", new byte[]{4, 5});
        entries.put("payload_properties.txt", "FILE_HASH=abc\nFILE_SIZE=1\n".getBytes(StandardCharsets.UTF_8));
        // A null payload leaves payload.bin out of the package.
        if (payload != null) {
            entries.put("payload.bin", payload);
        }
        return entries;
    }

    /**
     * Writes a zip whose entries are all stored, and returns each entry's data offset and size.
     */
    public static Map<String, long[]> zip(File file, Map<String, byte[]> entries) throws IOException {
        Map<String, long[]> offsets = new LinkedHashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each entry is STORED with its size and CRC set in advance, so the data is written raw
        // with no data descriptor and its position can be computed.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setSize(entry.getValue().length);
                CRC32 crc = new CRC32();
                crc.update(entry.getValue());
                zipEntry.setCrc(crc.getValue());
                // Flushing pushes the previous entry's bytes into the buffer, so bytes.size() is
                // exactly where the next local header starts.
                zip.flush();
                long header = bytes.size();
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
                // Data begins after the 30-byte fixed local header and the name. That holds for
                // ASCII names, where length() equals the byte count, and with no extra field. For
                // the metadata path (29 chars) at offset 0, the data starts at 59.
                offsets.put(entry.getKey(), new long[]{header + 30 + entry.getKey().length(), entry.getValue().length});
            }
        }
        // The whole zip is built in memory first and written in one go, and parent folders are
        // created so a new path works.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
        return offsets;
    }

    /** Serves content under name and returns its URL. */
    public static String serve(String name, byte[] content) throws Exception {
        // Any folders in name are created under the server folder, and the URL is start() followed
        // by the same name.
        File file = new File(UpdateServerStandIn.folder(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return UpdateServerStandIn.start() + name;
    }

    /** Serves an OTA package and returns its entries' offsets. */
    public static Map<String, long[]> serveOta(Map<String, byte[]> entries) throws Exception {
        // The package always takes the fixed PACKAGE_NAME, so another package served in the same
        // test replaces it.
        return zip(new File(UpdateServerStandIn.folder(), PACKAGE_NAME), entries);
    }

    public static String url(String name) throws Exception {
        return UpdateServerStandIn.start() + name;
    }

    /** One Firmware block; config may be null. */
    public static String firmwareXml(long minimum, String buildNumber, String url, String config) {
        // A null config leaves the CONFIG element out, which is what makes the offer
        // non-streaming. Values go in as given, with no XML escaping.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Firmwares><Firmware><Name>generic</Name>"
                + "<Minimum>" + minimum + "</Minimum><BuildNumber>" + buildNumber + "</BuildNumber>"
                + "<URL>" + url + "</URL>" + (config == null ? "" : "<CONFIG>" + config + "</CONFIG>")
                + "</Firmware></Firmwares>";
    }

    public static void serveXml(String xml) throws Exception {
        // The XML goes to the path Device.updateXmlPath() gives.
        serve(Device.updateXmlPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The streaming config JSON for the package at url, listing the given entries. */
    public static String streamingJson(String url, Map<String, long[]> offsets, String... names) {
        StringBuilder files = new StringBuilder();
        for (String name : names) {
            // Each name must be a key of offsets; place[0] is the data offset and place[1] the
            // size. The comma is added only before the second and later entries.
            long[] place = offsets.get(name);
            files.append(files.length() == 0 ? "" : ",").append("{\"filename\":\"").append(name)
                    .append("\",\"offset\":").append(place[0]).append(",\"size\":").append(place[1]).append('}');
        }
        return "{\"name\":\"streaming\",\"url\":\"" + url + "\",\"ab_config\":{\"force_switch_slot\":false,"
                + "\"verify_payload_metadata\":true,\"property_files\":[" + files + "]}}";
    }

    /** Serves a streaming offer: package, its config JSON and the XML naming both. */
    public static Map<String, long[]> serveStreamingOffer(String product, long timestamp) throws Exception {
        Map<String, long[]> offsets = serveOta(ota(product, timestamp, payload()));
        // The short "metadata" name shares the range of the full META-INF path, so the JSON can
        // list it; the returned map holds both keys.
        offsets.put("metadata", offsets.get(METADATA));
        String url = url(PACKAGE_NAME);
        serve("config.json", streamingJson(url, offsets, "payload.bin", "payload_properties.txt",
                "metadata", "care_map.pb", "compatibility.zip").getBytes(StandardCharsets.UTF_8));
        // The XML points the URL at the package and CONFIG at config.json, with a minimum of 0 and
        // the newer build number.
        serveXml(firmwareXml(0, NEWER_BUILD_NUMBER, url, url("config.json")));
        return offsets;
    }

    /** Serves a non-streaming offer of a package for product, built at timestamp. */
    public static Map<String, long[]> serveOffer(String product, long timestamp) throws Exception {
        Map<String, long[]> offsets = serveOta(ota(product, timestamp, payload()));
        serveXml(firmwareXml(0, NEWER_BUILD_NUMBER, url(PACKAGE_NAME), null));
        return offsets;
    }

    /** Builds an APK of packageName with Debian's aapt, as the device's build would. */
    public static File apk(File out, String packageName) throws IOException, InterruptedException {
        // The manifest declares only the package name and an empty application, written to a new
        // temp folder.
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        out.getParentFile().mkdirs();
        // Needs aapt on the PATH and the framework resources at that fixed path; inheritIO shows
        // its output in the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // A non-zero exit fails loudly, so no test goes on with a missing or broken APK.
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + packageName);
        }
        return out;
    }

    public static byte[] head(byte[] data) {
        // Returns the first 16 bytes; Arrays.copyOf pads shorter input with zeros.
        return Arrays.copyOf(data, 16);
    }
}
