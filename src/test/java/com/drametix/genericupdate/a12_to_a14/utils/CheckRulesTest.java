/*
 * Unit tests for the parsers the update check depends on: VersionXMLParser for the server's
 * firmware XML, StreamingUpdateConfig for the streaming JSON and SystemUpdateInfo for package
 * metadata. Each test feeds in literal text, or text built by UpdatePackages, and checks both the
 * fields that come out and the input that is refused, either by an exception or by a null result.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.drametix.genericupdate.a12_to_a14.UpdatePackages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the update check rests on: the server XML, the streaming config and the metadata. */
@RunWith(RobolectricTestRunner.class)
public class CheckRulesTest {

    @Test
    public void incrementalBlockOfTheDeviceBuildWinsAndEndsParsing() throws Exception {
        // The full Firmware block comes before the incremental one, so it is the one taken and the
        // incremental URL is never used.
        String xml = "<Firmwares><Firmware><Minimum>5</Minimum><BuildNumber>20260301</BuildNumber>"
                + "<URL>http://h/full.zip</URL></Firmware>"
                + "<build.20260101><INCREMENTAL_BuildNumber>20260201</INCREMENTAL_BuildNumber>"
                + "<INCREMENTAL_URL>http://h/inc.zip</INCREMENTAL_URL></build.20260101></Firmwares>";
        QueryXmlForUpdate.SystemUpdateServerXmlInfo info = VersionXMLParser.parse(xml, "build.20260101");
        assertEquals("http://h/full.zip", info.url);

        // With the block named after the device build first, its incremental URL and build number
        // win, the minimum is 0 and the Firmware block after it is never read.
        String incrementalFirst = "<Firmwares><build.20260101><INCREMENTAL_BuildNumber>20260201</INCREMENTAL_BuildNumber>"
                + "<INCREMENTAL_URL>http://h/inc.zip</INCREMENTAL_URL></build.20260101>"
                + "<Firmware><Minimum>5</Minimum><BuildNumber>20260301</BuildNumber><URL>http://h/full.zip</URL></Firmware></Firmwares>";
        info = VersionXMLParser.parse(incrementalFirst, "build.20260101");
        assertEquals("http://h/inc.zip", info.url);
        assertEquals("20260201", info.buildNumber);
        assertEquals(0L, info.minimumVer);

        // An empty block for the device build still ends parsing, and it yields a minimum of
        // Long.MAX_VALUE.
        String emptyIncremental = "<Firmwares><build.20260101></build.20260101>"
                + "<Firmware><Minimum>5</Minimum><BuildNumber>20260301</BuildNumber><URL>http://h/full.zip</URL></Firmware></Firmwares>";
        assertEquals(Long.MAX_VALUE, VersionXMLParser.parse(emptyIncremental, "build.20260101").minimumVer);
    }

    @Test
    public void firstCompleteFirmwareBlockIsTakenAndRepeatedTagsRefused() throws Exception {
        // The first Firmware block has no URL and is passed over, so the second one supplies the
        // URL, CONFIG and a minimum of 7.
        String xml = "<Firmwares><Firmware><BuildNumber>1</BuildNumber></Firmware>"
                + "<Firmware><Minimum>7</Minimum><BuildNumber>20260301</BuildNumber><URL>http://127.0.0.1:8080/a b/x.zip</URL>"
                + "<CONFIG>http://127.0.0.1:8080/c%20d/x.json?v=2&amp;k=a/b</CONFIG></Firmware></Firmwares>";
        QueryXmlForUpdate.SystemUpdateServerXmlInfo info = VersionXMLParser.parse(xml, "build.1");
        // The space in the URL becomes %20, while the %20 already in CONFIG is kept as it is and
        // &amp; is read back as &.
        assertEquals("http://127.0.0.1:8080/a%20b/x.zip", info.url);
        assertEquals("http://127.0.0.1:8080/c%20d/x.json?v=2&k=a/b", info.configUrl);
        assertEquals(7L, info.minimumVer);

        // A URL tag repeated within one block is refused, and so is a lone block with Minimum and
        // URL but no BuildNumber.
        assertThrows(VersionXMLParser.XmlFormatError.class, () -> VersionXMLParser.parse(
                "<Firmwares><Firmware><URL>http://h/a</URL><URL>http://h/b</URL></Firmware></Firmwares>", "build.1"));
        assertThrows(VersionXMLParser.XmlFormatError.class, () -> VersionXMLParser.parse(
                "<Firmwares><Firmware><Minimum>1</Minimum><URL>http://h/a</URL></Firmware></Firmwares>", "build.1"));
    }

    @Test
    public void streamingConfigNeedsAllFourPropertyFiles() throws Exception {
        Map<String, long[]> offsets = new LinkedHashMap<>();
        for (String name : new String[]{"payload.bin", "payload_properties.txt", "metadata", "care_map.pb", "compatibility.zip"}) {
            // Offsets run 100 to 104 in insertion order, each entry 10 bytes long, so care_map.pb,
            // the fourth entry, lies at 103.
            offsets.put(name, new long[]{100 + offsets.size(), 10});
        }
        StreamingUpdateConfig config = StreamingUpdateConfig.fromJson(UpdatePackages.streamingJson("http://h/x.zip", offsets,
                "payload.bin", "payload_properties.txt", "metadata", "care_map.pb", "compatibility.zip"));
        assertNotNull(config);
        assertEquals(103, StreamingUpdateConfig.findPackageFile(config.getPropertyFiles(), "care_map.pb").getOffset());

        // Leaving compatibility.zip out of the list, or having no property_files at all, makes
        // fromJson return null rather than throw.
        assertNull(StreamingUpdateConfig.fromJson(UpdatePackages.streamingJson("http://h/x.zip", offsets,
                "payload.bin", "payload_properties.txt", "metadata", "care_map.pb")));
        assertNull(StreamingUpdateConfig.fromJson("{\"name\":\"n\",\"url\":\"u\",\"ab_config\":{\"force_switch_slot\":false}}"));
    }

    @Test
    public void metadataGivesProductAndTimestamp() throws Exception {
        // The product comes from the second slash field of post-build and the timestamp from
        // post-timestamp.
        SystemUpdateInfo info = new SystemUpdateInfo(new ByteArrayInputStream(UpdatePackages.metadata("EXA10", 1234L)));
        assertEquals("EXA10", info.productType);
        assertEquals(1234L, info.buildTimestamp);

        // Metadata with only a post-build line is refused with InvalidMetaException.
        assertThrows(SystemUpdateInfo.InvalidMetaException.class, () -> new SystemUpdateInfo(new ByteArrayInputStream(
                "post-build=a/EXA10/c/d\n".getBytes(StandardCharsets.UTF_8))));
    }
}
