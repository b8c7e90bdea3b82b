/*
 * Appends timestamped text lines to per-category log folders under a root folder on external
 * storage, with each category kept as a series of numbered .txt files. Public save methods pick a
 * category path and, for most of them, a level gate. saveMsgInPath adds the time prefix and
 * baseSaveMsg appends the line. getLastFileNameByType picks or starts the current file, then runs
 * deleteOldFileNameByType to prune that folder. All paths and the level are shared static state,
 * set by the static block and replaced together by setSdPath.
 */
package cn.hw.ics.locsdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WriteLogUtil {
    /**
     * Default base for rootDir, read once when the class loads; setSdPath replaces it.
     */
    private static String sdPath = Environment.getExternalStorageDirectory().getPath();
    private static String rootDir;
    private static String locinfoFile;
    private static String fileLog;
    private static String mapLog;
    private static String scan;
    private static String ble;
    private static String close;
    private static String mag;
    private static String serverIdFile;
    private static String acceptServerBody;
    private static String sensorManagerFlag;
    private static String baowutong;
    private static String crash;
    private static String loc_test_F;
    public static final int DEBUG_LEVEL = 0x2;   //调试等级
    public static final int INFO_LEVEL = 0x1;   //信息等级
    /**
     * Gate compared with >= in the two level helpers: at DEBUG_LEVEL (2) both debug and info
     * categories are written, at INFO_LEVEL (1) only info ones.
     */
    private static int settingLevel = DEBUG_LEVEL; //默认打开调试日志

    static {
        // Builds every category path from the default base; setSdPath repeats the same layout, so
        // a new category has to be added in both places.
        rootDir = sdPath + File.separator + "HpeLog_V2R2C3_Out";
        locinfoFile = rootDir + File.separator + "locinfo";
        fileLog = rootDir + File.separator + "log";
        mapLog = rootDir + File.separator + "maplog";
        scan = rootDir + File.separator + "scan";
        ble = rootDir + File.separator + "ble";
        close = rootDir + File.separator + "close";
        mag = rootDir + File.separator + "mag";
        serverIdFile = rootDir + File.separator + "serverId";
        acceptServerBody = rootDir + File.separator + "acceptServerBody";
        sensorManagerFlag = rootDir + File.separator + "sensorManagerFlag";
        baowutong = rootDir + File.separator + "baowutong";
        crash = rootDir + File.separator + "crash";
        loc_test_F = rootDir + File.separator + "loc_test_F";
    }

    /**
     * 设置日志等级
     *
     * @param leave
     */
    public static void setLogLeave(int leave) {
        // Any value other than DEBUG_LEVEL, unknown ones included, ends as INFO_LEVEL, which stops
        // all debug-only categories from being written.
        if (leave == DEBUG_LEVEL) {
            settingLevel = DEBUG_LEVEL;
        } else if (leave == INFO_LEVEL) {
            settingLevel = INFO_LEVEL;
        } else {
            settingLevel = INFO_LEVEL;
        }
    }

    /**
     * 设置日志的根路径
     *
     * @param sdPath1
     */
    public static boolean setSdPath(String sdPath1) {
        String rootDirTmp = sdPath1 + File.separator + "HpeLog_V2R2C3_Out";
        File rootFile = new File(rootDirTmp);
        // The root folder under the new base is made first; if it neither exists nor can be
        // created, false is returned and every current path stays as it was.
        if (!rootFile.isDirectory() && !rootFile.mkdirs()) {
            return false;
        }
        // The base and every category path switch only after the root exists; category subfolders
        // are made later, on the first write to each.
        sdPath = sdPath1;
        rootDir = sdPath + File.separator + "HpeLog_V2R2C3_Out";
        locinfoFile = rootDir + File.separator + "locinfo";
        fileLog = rootDir + File.separator + "log";
        mapLog = rootDir + File.separator + "maplog";
        scan = rootDir + File.separator + "scan";
        ble = rootDir + File.separator + "ble";
        close = rootDir + File.separator + "close";
        mag = rootDir + File.separator + "mag";
        serverIdFile = rootDir + File.separator + "serverId";
        acceptServerBody = rootDir + File.separator + "acceptServerBody";
        sensorManagerFlag = rootDir + File.separator + "sensorManagerFlag";
        baowutong = rootDir + File.separator + "baowutong";
        crash = rootDir + File.separator + "crash";
        loc_test_F = rootDir + File.separator + "loc_test_F";
        return true;
    }

    //判断最新日志文件的大小，若大于50M则新建
    private static final int maxFileSize = 50;
    /**
     * Serves two roles: the initial StringBuilder capacity in baseSaveMsg and the MB limit that
     * starts pruning in deleteOldFileNameByType.
     */
    private static final int maxDirectorySize = 1024;
    //是否打开log
    private static final boolean isLog = true;

    public static boolean isIsLog() {
        return isLog;
    }

    private static long time;

    /**
     * Crash lines, like loc_test_F lines below, skip the level gate and are written at any
     * setting.
     */
    public static void saveCrashToFile(String msg) {
        saveMsgInPath(crash, msg);
    }

    public static void saveLocTestFToFile(String msg) {
        saveMsgInPath(loc_test_F, msg);
    }

    public static void saveLogToFile(String msg) {
        // Besides the file, each message also goes to logcat under tag ccLog, whatever the level.
        Log.i("ccLog", msg);
        infoLevelSave(fileLog, msg);
    }

    public static void saveMapToFile(String msg) {
        debugLevelSave(mapLog, msg);
    }

    public static void saveScanToFile(String msg) {
        infoLevelSave(scan, msg);
    }

    public static void saveBleToFile(String msg) {
        debugLevelSave(ble, msg);
    }

    public static void saveCloseToFile(String msg) {
        debugLevelSave(close, msg);
    }

    public static void saveMagToFile(String msg) {
        debugLevelSave(mag, msg);
    }

    public static void saveLocinfoToFile(String msg) {
        debugLevelSave(locinfoFile, msg);
    }

    public static void saveServerIdToFile(String msg) {
        debugLevelSave(serverIdFile, msg);
    }

    public static void saveAcceptServerBody(String msg) {
        debugLevelSave(acceptServerBody, msg);
    }

    /**
     * Only the two known level values write; any other type writes nothing. With settingLevel at
     * INFO_LEVEL, a DEBUG_LEVEL type is dropped by debugLevelSave.
     */
    public static void saveAcceptServerBody(int type, String msg) {
        if (type == DEBUG_LEVEL) {
            debugLevelSave(acceptServerBody, msg);
        }
        if (type == INFO_LEVEL) {
            infoLevelSave(acceptServerBody, msg);
        }
    }

    public static void saveBaowutong(String baowutong1) {
        debugLevelSave(baowutong, baowutong1);
    }

    public static void saveSensorManagerFlag(String msg) {
        debugLevelSave(sensorManagerFlag, msg);
    }

    /**
     * Writes only when settingLevel is DEBUG_LEVEL, since 1 >= 2 fails at INFO_LEVEL.
     */
    private static void debugLevelSave(String fileName, String msg) {
        if (settingLevel >= DEBUG_LEVEL) {
            saveMsgInPath(fileName, msg);
        }
    }

    /**
     * Writes at both levels, as 1 and 2 are each >= INFO_LEVEL.
     */
    private static void infoLevelSave(String fileName, String msg) {
        if (settingLevel >= INFO_LEVEL) {
            saveMsgInPath(fileName, msg);
        }
    }

    private static void saveMsgInPath(String path, String msg) {
        // A new formatter on each call; the prefix goes down to milliseconds and is joined to the
        // message with ": ".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS", Locale.US);
        msg = simpleDateFormat.format(new Date()) + ": " + msg;

        baseSaveMsg(path, msg);
    }

    /**
     * Resolves the file to use, then opens it in append mode and writes the single line. Nothing
     * is written when CheckPath.isInSecureDir returns false for the path. Errors are logged, not
     * thrown, and the writer is closed in finally even after a failed write.
     */
    private static void baseSaveMsg(String path, String msg) {
        String fileName = null;
        StringBuilder strBuf = null;
        FileWriter fw = null;
        // 1024 is only the initial capacity; longer messages grow the buffer.
        strBuf = new StringBuilder(maxDirectorySize);
        strBuf.append(msg + '\n');
        // 写入sdcard 
        try {
            fileName = getLastFileNameByType(path);
            if (CheckPath.isInSecureDir(fileName)) {
                fw = new FileWriter(fileName, true);
                fw.write(strBuf.toString());
            }
        } catch (FileNotFoundException e) {
            Log.e("log", "an FileNotFoundException occurred when write crash file to sdcard", e);
        } catch (IOException e) {
            Log.e("log", "an IOException occurred when write crash file to sdcard", e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                Log.e("log", "an IOException occurred when write crash file to sdcard", e);
            }
        }
    }

    //获取路径的最新文件名
    private static String getLastFileNameByType(String typeName) {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String writableFileName = sdFormatter.format(nowTime);
        File directoryFile = new File(typeName);
        File rootFile = new File(rootDir);
        // The root is made with mkdir and the category folder with mkdirs; failures are only
        // logged, and the listing below then comes back null.
        if (!rootFile.isDirectory() && !rootFile.mkdir()) {
            Log.e("exception", "directionFile mkdirs fail");
        }
        if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
            Log.e("exception", "directionFile mkdirs fail");
        }
        File[] fileArray = directoryFile.listFiles();
        // Null covers a missing or unreadable folder; in that case, as with an empty one, a fresh
        // file is created.
        if (fileArray == null || fileArray.length == 0) {
            writableFileName = System.currentTimeMillis() + "";
            try {
                new File(typeName + File.separator + writableFileName + ".txt").createNewFile();
            } catch (IOException e) {
                Log.e("log", "an IOException occurred when getLastFileNameByType", e);
            }
        } else {
            long maxFileName = 0;
            long fileName = 0;
            for (int i = 0; i < fileArray.length; i++) {
                // The text between the last '/' and the last '.' must parse as a long; for example
                // .../scan/12345.txt gives 12345. Any name that does not parse, including one with
                // no dot, counts as 1111.
                int fromIndex = fileArray[i].getAbsolutePath().lastIndexOf("/");
                int toIndex = fileArray[i].getAbsolutePath().lastIndexOf(".");
                try {
                    fileName = Long.parseLong(fileArray[i].getAbsolutePath().substring(fromIndex + 1, toIndex));
                } catch (Exception e) {
                    fileName = 1111;
                }
                if (i == 0) {
                    maxFileName = fileName;
                } else {
                    if (fileName > maxFileName) {
                        maxFileName = fileName;
                    }
                }
            }

            // If no name parsed, this points to 1111.txt, which may not exist; its length then
            // reads 0, so it is reused and FileWriter creates it on append.
            File lastFile = new File(typeName + File.separator + maxFileName + ".txt");
            //代表log大小，初步估算log/maplog/scan,ble,close,mag,serverId,excutor等log整个日志文件在50M以内
            //若超过50M，就新建
            double filesize = lastFile.length();
            // Bytes to MB: 52,428,800 bytes is exactly 50.0 and is still reused, while one byte
            // more starts a new file.
            double fileSizeMb = filesize / 1024.0 / 1024.0;
            if (fileSizeMb > maxFileSize) {
                writableFileName = System.currentTimeMillis() + "";
                try {
                    new File(typeName + File.separator + writableFileName + ".txt").createNewFile();
                } catch (IOException e) {
                    Log.e("log", "an IOException occurred when getLastFileNameByType", e);
                }
            } else {
                writableFileName = maxFileName + "";
            }

        }
        // Pruning runs on every call, before the chosen path is returned.
        deleteOldFileNameByType(typeName);
        return typeName + File.separator + writableFileName + ".txt";

    }

    //目录超过大小上限时，删除两天以前的log
    private static void deleteOldFileNameByType(String typeName) {
        Long systemTime = System.currentTimeMillis();
        File directoryFile = new File(typeName);
        if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
            Log.e("exception", "" + directoryFile.getAbsolutePath() + "mkdirs failure");
        }
        long directorySize = 0;
        File[] fileArray = directoryFile.listFiles();
        if (fileArray != null) {
            for (File logFile : fileArray) {
                directorySize += logFile.length();
            }
        }
        double directorySizeMb = directorySize / 1024.0 / 1024.0;
        // Pruning only starts once this value exceeds maxDirectorySize (1024).
        if (directorySizeMb > maxDirectorySize) {
            for (int i = 0; i < fileArray.length; i++) {
                int fromIndex = fileArray[i].getAbsolutePath().lastIndexOf("/");
                int toIndex = fileArray[i].getAbsolutePath().lastIndexOf(".");
                Long fileTime = Long.parseLong(fileArray[i].getAbsolutePath().substring(fromIndex + 1, toIndex));
                // 2 * 60 * 60 * 24 * 1000 is 172,800,000 ms, two days; the int product fits below
                // Integer.MAX_VALUE.
                if ((systemTime - fileTime) > 2 * 60 * 60 * 24 * 1000) {
                    try {
                        // A failed delete is logged and the loop goes on to the next file.
                        if (!fileArray[i].delete()) {
                            Log.e("exception", "file delete fail");
                        }
                    } catch (Exception e) {
                        Log.e("log", "an IOException occurred when delete OldFileNameByType", e);
                    }
                }
            }
        }
    }
}
