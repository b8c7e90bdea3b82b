package cn.hw.ics.locsdk.util;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WriteLogUtilTest {

    private static String readAll(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    @Test
    public void linesGoToTheCategoryFileUnderTheChosenFolder() throws Exception {
        File chosen = new File(Environment.getExternalStorageDirectory(), "app");
        assertTrue(WriteLogUtil.setSdPath(chosen.getPath()));
        WriteLogUtil.setLogLeave(WriteLogUtil.DEBUG_LEVEL);
        WriteLogUtil.saveLogToFile("first line");
        WriteLogUtil.saveLogToFile("second line");
        WriteLogUtil.saveBaowutong("debug line");

        File root = new File(chosen, "HpeLog_V2R2C3_Out");
        String log = readAll(new File(root, "log"));
        assertTrue(log.matches("(?s)\\d{4}-\\d{2}-\\d{2}_[0-9:]+: first line\n.*: second line\n"));
        assertTrue(readAll(new File(root, "baowutong")).contains("debug line"));

        // At the info level the debug categories are dropped, the info ones still written.
        WriteLogUtil.setLogLeave(WriteLogUtil.INFO_LEVEL);
        WriteLogUtil.saveBaowutong("dropped");
        WriteLogUtil.saveScanToFile("scan line");
        WriteLogUtil.setLogLeave(WriteLogUtil.DEBUG_LEVEL);
        assertFalse(readAll(new File(root, "baowutong")).contains("dropped"));
        assertTrue(readAll(new File(root, "scan")).contains("scan line"));
    }

    @Test
    public void logsOlderThanTwoDaysGoOnceTheCategoryFolderPassesOneGigabyte() throws Exception {
        File chosen = new File(Environment.getExternalStorageDirectory(), "full");
        assertTrue(WriteLogUtil.setSdPath(chosen.getPath()));
        WriteLogUtil.setLogLeave(WriteLogUtil.DEBUG_LEVEL);
        WriteLogUtil.saveLogToFile("first line");
        File logDir = new File(chosen, "HpeLog_V2R2C3_Out/log");
        // two 600 MB logs from three days ago (sparse files: nothing is written to disk)
        long threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
        File[] old = {new File(logDir, threeDaysAgo + ".txt"), new File(logDir, (threeDaysAgo + 1) + ".txt")};
        for (File f : old) {
            try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
                file.setLength(600L * 1024 * 1024);
            }
        }
        WriteLogUtil.saveLogToFile("next line");
        assertFalse(old[0].exists());
        assertFalse(old[1].exists());
        assertTrue(readAll(logDir).contains("next line"));
    }

    @Test
    public void aFolderOutsideExternalStorageGetsNoLines() throws Exception {
        File outside = Files.createTempDirectory("outside").toFile();
        assertTrue(WriteLogUtil.setSdPath(outside.getPath()));
        WriteLogUtil.saveLogToFile("never written");
        assertEquals("", readAll(new File(outside, "HpeLog_V2R2C3_Out/log")));
        // A path that climbs out of external storage is refused too.
        String climbing = Environment.getExternalStorageDirectory() + "/../" + outside.getName();
        assertFalse(CheckPath.isInSecureDir(climbing + "/x.txt"));
    }
}
