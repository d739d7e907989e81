/*
 * Tests RestClient's response parsing offline by handing JSON strings straight to the processors
 * of the configuration and sync-data requests for school 1; the strings use unquoted keys and
 * single quotes.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.List;

import org.junit.Test;

import projekte.hellwachmedien.de.hellwachappwrapper.AppTest;
import projekte.hellwachmedien.de.hellwachappwrapper.ConfigurationDto;
import projekte.hellwachmedien.de.hellwachappwrapper.OfflineDokument;

public class RestClientTest extends AppTest {

    private static ConfigurationDto config(String json) {
        return RestClient.getConfiguration(1).process.getResponse(json);
    }

    private static List<OfflineDokument> documents(String json) {
        return RestClient.getSyncData(1).process.getResponse(json);
    }

    @Test
    public void configurationColourIsPaddedHex() {
        // 0, 15 and 255 become 00, 0f and ff, each padded to two hex digits.
        ConfigurationDto dto = config("{appName:'A',appLayout:'1',appStartseite:'s',backgroundLoadingColorRed:0,"
                + "backgroundLoadingColorGreen:15,backgroundLoadingColorBlue:255}");
        assertEquals(Color.parseColor("#000fff"), dto.getProgressColor());
        assertEquals(Color.parseColor("#333333"), dto.getBackgroundColor());
        assertNull(dto.getImageUrl());
        assertEquals(0, dto.getOfflineModus());
    }

    @Test
    public void partialConfigurationKeepsFieldsReadBeforeTheGap() {
        // appLayout is missing, so appName before it is kept, appStartseite after it is not read
        // and layout stays "0"; null input gives an empty DTO.
        ConfigurationDto dto = config("{appName:'A',appStartseite:'s'}");
        assertEquals("A", dto.getAppName());
        assertEquals("0", dto.getAppLayout());
        assertNull(dto.getStartUrl());
        assertNull(config(null).getAppName());
    }

    @Test
    public void syncDataWrapsSingleDocumentAndLeavesOutPartialOnes() {
        List<OfflineDokument> one = documents("{dokumente:{name:'a.pdf',typ:'DOCUMENT',url:'u',lastModified:5}}");
        assertEquals(1, one.size());
        assertEquals(5.0, one.get(0).getLastModified(), 0);
        assertEquals("u", one.get(0).getUrl());

        // Entry b has no url and is dropped; a single object instead of an array becomes a
        // one-element list above.
        List<OfflineDokument> partial = documents("{dokumente:[{name:'b',lastModified:1,typ:'HTML'},{name:'c',lastModified:1,typ:'HTML',url:'v'}]}");
        assertEquals(1, partial.size());
        assertEquals("c", partial.get(0).getName());
        assertTrue(documents("kein json").isEmpty());
    }
}
