/*
 * Records debug audio and log text for one session. initFile creates a timestamped folder in the
 * cache directory, save appends bytes to a named file in that folder, and saveOut copies the
 * folder's files into a folder of the same name under BaseApplication.getFileDir(). The methods
 * are synchronized on the instance, so writes from several threads do not interleave inside a
 * file. The getters hand out the file names to use as keys.
 */
package com.melvilor.tranheadset.proxy;

import com.melvilor.basemodel.bean.LogBean;
import com.melvilor.tranheadset.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 调试用的音频与日志记录：本次会话先写在缓存目录，saveOut 时复制到 BaseApplication.getFileDir()
 * 名称：L/R 左右耳，H 手动模式，Na/Ns 降噪前后，S 自动模式断句
 */
public class FileProxy {
    public String aHL = "AHL.pcm";
    public String aHR = "AHR.pcm";
    public String hH = "HH.pcm";
    public String ALS = "ALS.pcm";
    public String ARS = "ARS.pcm";
    private String ALNa = "ALNa.pcm";
    private String ALNs = "ALNs.pcm";
    private String ARNa = "ARNa.pcm";
    private String ARNs = "ARNs.pcm";
    private String log = "log.txt";
    private File dir;

    public void initFile() {
        dir = new File(BaseApplication.getApplication().getCacheDir(), "session" + System.currentTimeMillis());
        dir.mkdirs();
    }

    public synchronized void save(String key, byte[] data) {
        // Nothing is written before initFile has run, or when data is null.
        if (dir == null || data == null) {
            return;
        }
        // Append mode: repeated saves under one key are concatenated, so two 640-byte chunks give
        // a 1280-byte file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, key), true)) {
            out.write(data);
        } catch (IOException ignored) {
        }
    }

    public synchronized void writeL(LogBean bean) {
        // Each entry becomes one line of the form "tag message"; the call into the synchronized
        // save re-enters the same lock.
        save(log, (bean.getTag() + " " + bean.getMsg() + "\n").getBytes());
    }

    /**
     * 把本次会话的文件复制到导出目录
     */
    public synchronized void saveOut() {
        // listFiles returns null when the folder is missing, and the export then stops here.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        File out = new File(BaseApplication.getFileDir(), dir.getName());
        out.mkdirs();
        for (File file : files) {
            try (FileInputStream in = new FileInputStream(file);
                 FileOutputStream copy = new FileOutputStream(new File(out, file.getName()))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
            }
        }
    }

    public String getALNa() {
        return ALNa;
    }

    public String getALNs() {
        return ALNs;
    }

    public String getARNa() {
        return ARNa;
    }

    public String getARNs() {
        return ARNs;
    }

    public String getAHL() {
        return aHL;
    }

    public String getAHR() {
        return aHR;
    }

    public String getALS() {
        return ALS;
    }

    public String getARS() {
        return ARS;
    }
}
