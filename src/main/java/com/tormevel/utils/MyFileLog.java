/*
 * Appends timestamped log lines to one text file per day in a fixed folder on external storage.
 * Every level method funnels into log, which checks the global MYLOG_SWITCH and then calls
 * writeLogToFile. writeLogToFile creates the folder and the file when they are missing, and opens,
 * appends to and closes the file on every call. delFile removes only the file dated
 * SDCARD_LOG_FILE_SAVE_DAYS days back.
 */
package com.tormevel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyFileLog {
    /**
     * Starts on; RNCommonMethod.logToFile overwrites it from JavaScript.
     */
    public static Boolean MYLOG_SWITCH = true;
    private static char MYLOG_TYPE = 'e';
    // 可以改为自已的文件夹，读取数据时，记得加上/
    private static String MYLOG_PATH_SDCARD_DIR = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/00mst/";
    // 日志文件保存天数
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 1;
    // 日志的命名后缀
    private static String MYLOG_FILE_NAME = "msthospitalLog.txt";
    // 定义时间的格式
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the day part of the file name, so each calendar day gets a separate file.
     */
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");

    private static final Object mLogLock = new Object();


    public static void w(String tag, Object msg) {
        // A null msg in the Object overloads throws NullPointerException here, before anything is
        // written.
        log(tag, msg.toString(), 'w');
    }

    public static void e(String tag, Object msg) {
        log(tag, msg.toString(), 'e');
    }

    public static void d(String tag, Object msg) {
        log(tag, msg.toString(), 'd');
    }

    public static void i(String tag, Object msg) {
        log(tag, msg.toString(), 'i');
    }

    public static void v(String tag, Object msg) {
        log(tag, msg.toString(), 'v');
    }

    public static void w(String tag, String msg) {
        log(tag, msg, 'w');
    }

    public static void e(String tag, String msg) {
        log(tag, msg, 'e');
    }

    public static void d(String tag, String msg) {
        log(tag, msg, 'd');
    }

    public static void i(String tag, String msg) {
        log(tag, msg, 'i');
    }

    public static void v(String tag, String msg) {
        log(tag, msg, 'v');
    }


    private static void log(String tag, String msg, char level) {
        // When the switch is off, the call does nothing: no folder, file or line is created.
        if (!MYLOG_SWITCH) return;

        // Every branch, including the final else, writes the entry, so with the switch on every
        // level reaches the file whatever MYLOG_TYPE holds.
        if ('e' == level && ('e' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) { // 输出错误信息
            writeLogToFile(String.valueOf(level), tag, msg);
        } else if ('w' == level && ('w' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
            writeLogToFile(String.valueOf(level), tag, msg);
        } else if ('d' == level && ('d' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
            writeLogToFile(String.valueOf(level), tag, msg);
        } else if ('i' == level && ('i' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
            writeLogToFile(String.valueOf(level), tag, msg);
        } else {
            writeLogToFile(String.valueOf(level), tag, msg);
        }
    }

    /**
     * 打开日志文件并写入日志
     */
    private static void writeLogToFile(String mylogtype, String tag, String text) {
        try {
            Date nowtime = new Date();
            // Each line holds the timestamp, the level letter, the tag and the text, separated by
            // four spaces.
            String needWriteMessage = myLogSdf.format(nowtime) + "    "
                    + mylogtype + "    " + tag + "    " + text;
            String needWriteFile = logfile.format(nowtime);
            // 文件路径名称 外部存储/00mst/yyyy-MM-ddmsthospitalLog.txt
            makeFilePath(MYLOG_PATH_SDCARD_DIR, needWriteFile + MYLOG_FILE_NAME);
            File file = new File(MYLOG_PATH_SDCARD_DIR, needWriteFile
                    + MYLOG_FILE_NAME);
            // The true argument opens the file for appending, so earlier lines from the same day
            // are kept.
            FileWriter fileWriter = new FileWriter(file, true);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖。
            BufferedWriter bufWriter = new BufferedWriter(fileWriter);
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
            // Closing the BufferedWriter flushes the line into the file. An IOException is only
            // printed, so a failed write never reaches the caller.
            bufWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 删除指定的日志文件
     */
    public static void delFile() {// 删除日志文件
        // Only the single file for the day SDCARD_LOG_FILE_SAVE_DAYS back is removed; older files
        // are left in place.
        String needDelFile = logfile.format(getDateBefore());
        File file = new File(MYLOG_PATH_SDCARD_DIR, needDelFile + MYLOG_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 得到现在时间前的几天日期，用来得到需要删除的日志文件名
     */
    private static Date getDateBefore() {
        Date nowtime = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowtime);
        // Calendar rolls the day field over, so with SDCARD_LOG_FILE_SAVE_DAYS of 1, day 1 of a
        // month becomes the last day of the previous month.
        now.set(Calendar.DATE, now.get(Calendar.DATE)
                - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }


    private static File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            // The directory and file name are joined without a separator, so the directory must
            // end with "/", as MYLOG_PATH_SDCARD_DIR does.
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            if (MYLOG_SWITCH) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last folder in the path, so the parent directory must
                // already exist. An exception here is logged only while MYLOG_SWITCH is on.
                file.mkdir();
            }
        } catch (Exception e) {
            if (MYLOG_SWITCH) {
                Log.e("error:", e + "");
            }
        }
    }


}
