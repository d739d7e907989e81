/*
 * Tests SyncUtil's offline copies against the test server, starting each test from a fresh
 * MainActivity whose WebView the URL checks read. file() writes a copy at the path SyncUtil picks
 * and sets its modification time, so each test fixes which copies count as older or newer than the
 * server's. The cases cover a full sync, page saves through syncStart with their 15-minute limit,
 * showCache for pages and documents, and the path check in getFile.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import projekte.hellwachmedien.de.hellwachappwrapper.AppTest;
import projekte.hellwachmedien.de.hellwachappwrapper.MainActivity;
import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;

public class SyncUtilTest extends AppTest {

    private MainActivity ma;

    @Before
    public void startMain() {
        ma = startMain(new Intent(app, MainActivity.class));
    }

    private File file(String typ, String name, String text, long modified) throws Exception {
        File file = SyncUtil.getFile(typ, name, ma);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void syncDownloadsListedAndDeletesUnlisted() throws Exception {
        // Time 0 is older than the server's file, so plan.pdf must be replaced by the real PDF;
        // one day ahead (86400000 ms) is newer, so info_termine.html keeps "neu".
        File old = file("DOCUMENT", "plan.pdf", "alt", 0);
        File newer = file("HTML", "info_termine.html", "neu", System.currentTimeMillis() + 86400000L);
        // weg.html is not in the server's list and must go, while the X folder is left alone.
        File gone = file("HTML", "weg.html", "weg", 0);
        File other = file("X", "andere.txt", "bleibt", 0);
        File index = file("HTML", "index.html", "gespeichert", System.currentTimeMillis() + 86400000L);
        File infos = file("HTML", "infos.html", "alt", 0);

        SyncUtil.sync(ma);
        // sync runs in the background; the test takes the deletion as the sign that it is done.
        waitFor(() -> !gone.exists());

        assertTrue(read(old).startsWith("%PDF"));
        assertEquals("neu", read(newer));
        assertTrue(other.exists());
        assertTrue(read(infos).contains("<title>Infos</title>"));
        assertTrue(SyncUtil.showCache(Constants.WEBSITE_URL + "1/", ma));
        assertEquals("file:///" + index.getAbsolutePath(), lastUrl(ma.getWebview()));
    }

    @Test
    public void syncStartSavesPagesAtMostEvery15Minutes() throws Exception {
        String start = Constants.WEBSITE_URL + "1/";
        SyncUtil.syncStart(start, "index", ma);
        File index = SyncUtil.getFile("HTML", "index.html", ma);
        waitFor(() -> index.length() > 0);
        assertTrue(read(index).contains("<title>Beispielschule</title>"));

        // One minute old is inside the 15-minute limit, so infos.html keeps "jung"; 16 minutes is
        // past it, so old.html is fetched again and grows beyond the 3 bytes of "alt".
        File infos = file("HTML", "infos.html", "jung", System.currentTimeMillis() - 60000);
        SyncUtil.syncStart(start + "infos/", "infos", ma);
        File stale = file("HTML", "old.html", "alt", System.currentTimeMillis() - 16 * 60000);
        SyncUtil.syncStart(start + "infos/", "old", ma);
        waitFor(() -> stale.length() > 3);
        assertEquals("jung", read(infos));

        File broken = SyncUtil.getFile("HTML", "abbruch.html", ma);
        SyncUtil.downloadFile(droppedDownload(), broken);
        assertFalse(broken.exists());
    }

    @Test
    public void showCacheShowsSavedCopies() throws Exception {
        String start = Constants.WEBSITE_URL + "1/";
        File index = file("HTML", "index.html", "index", 0);
        assertTrue(SyncUtil.showCache(start, ma));
        assertEquals("file:///" + index.getAbsolutePath(), lastUrl(ma.getWebview()));

        // Pages under infos/ are kept as info_<name>.html, the same names the server's list uses.
        File info = file("HTML", "info_termine.html", "termine", 0);
        assertTrue(SyncUtil.showCache(start + "infos/termine/", ma));
        assertEquals("file:///" + info.getAbsolutePath(), lastUrl(ma.getWebview()));

        file("DOCUMENT", "plan.pdf", "pdf", 0);
        assertTrue(SyncUtil.showCache(Constants.MAIN_WEBSITE_URL + "profiles/1/dokumente/plan.pdf", ma));
        assertEquals("application/pdf", shadowOf(ma).getNextStartedActivity().getType());

        // With no saved infos.html, showCache still returns true and shows an inline notice; a URL
        // outside the app's sites gives false.
        assertTrue(SyncUtil.showCache(start + "infos/", ma));
        assertTrue(shadowOf(ma.getWebview()).getLastLoadDataWithBaseURL().data.contains("nicht verf"));
        assertFalse(SyncUtil.showCache("https://example.org/", ma));
    }

    @Test(expected = IllegalArgumentException.class)
    public void getFileRefusesNameOutsideFolder() {
        SyncUtil.getFile("DOCUMENT", "../../../x", ma);
    }
}
