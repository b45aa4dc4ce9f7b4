/*
 * Checks the bridge's save and load round trip, external saves, a failed save, and the menu,
 * billing-error and file-name helpers. Saved files are read straight from the activity's
 * directories and compared as exact text, and the page's replies are read as the last evaluated
 * script.
 */
package ralviro.com.ralviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ralviro.com.ralviro.MainActivityTest.page;
import static ralviro.com.ralviro.MainActivityTest.start;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void saveWritesCrlfAndLoadSendsItBack() throws Exception {
        MainActivity activity = start();
        String before = page(activity);
        activity.webInterface.load(false);
        // With no save yet, load sends nothing, and the page's last script stays unchanged.
        assertEquals("nothing to load", before, page(activity));

        // save(true, false, ...) writes to internal storage and answers with code 0 and an empty
        // path.
        activity.webInterface.save(true, false, "a^b", "{\"x\":1}");
        assertEquals("javascript:CallbackAndroidSave(0, \"\")", page(activity));
        // The ^ in the game text is written as CRLF, so a^b becomes a, CR, LF, b.
        assertEquals("a\r\nb", read(activity.getFilesDir(), "savegame.bun"));
        assertEquals("{\"x\":1}", read(activity.getFilesDir(), "savehiscores.bun"));

        activity.webInterface.load(false);
        // Load turns CRLF back into ^ and each double quote into #, so {"x":1} reaches the page as
        // {#x#:1}.
        assertEquals("javascript: CallbackAndroidLoad(false, \"a^b\", \"{#x#:1}\", \"\")", page(activity));

        activity.webInterface.save(true, false, "{\"a\":\"x\\\"y\"}", "h");
        activity.webInterface.load(false);
        // A backslash is doubled as well, so the saved x\"y comes back as x\\#y inside the page's
        // string.
        assertEquals("javascript: CallbackAndroidLoad(false, \"{#a#:#x\\\\#y#}\", \"h\", \"\")", page(activity));
    }

    @Test
    public void externalSaveKeepsDatedCopyAndPassesThePath() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = start();
        File dir = activity.getExternalFilesDir(null);

        activity.webInterface.save(false, true, "s", "h");
        // An external save answers with the external files directory, writes the hiscores to
        // hiscore.hi and keeps exactly one dated BUN-*.glf copy of the game.
        assertEquals("javascript:CallbackAndroidSave(0, \"" + dir.getPath() + "\")", page(activity));
        assertEquals("h", read(dir, "hiscore.hi"));
        assertTrue(dir.list((d, name) -> name.matches("BUN-.*\\.glf")).length == 1);

        activity.webInterface.load(true);
        // load(true) reads back from the external directory and passes its path on to the page.
        assertEquals("javascript: CallbackAndroidLoad(true, \"s\", \"h\", \"" + dir.getPath() + "\")", page(activity));
    }

    @Test
    public void failedSaveSetsItsBit() {
        MainActivity activity = start();
        // A directory where savegame.bun should be makes the game write fail, and the callback
        // reports this as 1.
        new File(activity.getFilesDir(), "savegame.bun").mkdirs();
        activity.webInterface.save(true, false, "s", "h");
        assertEquals("javascript:CallbackAndroidSave(1, \"\")", page(activity));
    }

    @Test
    public void menuBillingUnavailableAndDatedFilename() {
        MainActivity activity = start();
        activity.webInterface.returnToHtmlOnMyMenu("m");
        // The menu call clears modals first, then calls OnMyMenu with the argument quoted.
        assertEquals("javascript:OnMyMenuClearModals();OnMyMenu(\"m\");", page(activity));
        activity.webInterface.ErrorBillingUnavailable();
        // This script is handed over without the javascript: prefix that the others carry.
        assertEquals("ErrorBillingUnavailable()", page(activity));
        // The name is BUN-, then four digits, then five dash-led two-digit groups, then .glf.
        assertTrue(activity.webInterface.getCurrentDateFilename().matches("BUN-\\d{4}(-\\d{2}){5}\\.glf"));
    }
}
