/*
 * Downloads one APK at a time through DownloadService and, when it finishes, opens the system
 * installer on it. start is the entry point: it records url and gid, and isRunning blocks further
 * starts until the task reports finished, error or cancel, or fails to be created. The file is
 * named from gid and must resolve inside the download directory before a task is made. From
 * Android 7.0 the file stays in private app storage and reaches the installer through a
 * FileProvider content URI; before that it may go to external storage and be passed as a file URI.
 */
package com.sf.flat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.sf.flat.http.DownloadService;
import com.sf.flat.http.DownloadTaskDefinition;
import com.sf.flat.http.DownloadTaskStatus;
import com.sf.flat.http.IDownloadTask;
import com.sf.flat.support.utils.IOUtils;
import com.sf.flat.support.utils.StringHelper;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.XFramework;

import java.io.File;
import java.io.IOException;

/**
 * @Description:回推帮助类
 */

public class HuiTuiHelper {


    /**
     * Created on class load and returned by get().
     */
    private static HuiTuiHelper huituiHelper = new HuiTuiHelper();
    public String url;
    public String gid;
    public int type;
    /**
     * True only while a created task has not yet reported finished, error or cancel.
     */
    public boolean isRunning ;
    private DownloadService downloadService = new DownloadService();
    private IDownloadTask downloadTask = null;

    public HuiTuiHelper()
    {
        this.isRunning = false;
    }
    public  static  HuiTuiHelper get()
    {
        return  huituiHelper;
    }


    public void start(String url,String gid)
    {
        // A start during a download is ignored, new url and gid included.
        if (isRunning) return;

        this.url = url;
        this.gid =gid;


        // True only if a task was created; any failure leaves it false so a later start can try
        // again.
        this.isRunning = download(url);
    }

    private void onError()
    {
        isRunning = false;
    }

    private void onSuccess(File file)
    {

        // The install intent is built and started through UIKit.post; both branches set
        // FLAG_ACTIVITY_NEW_TASK.
        UIKit.post(() ->
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(MainActivity.getMainActivity(), "com.sf.ga.kxmc.fileProvider", file);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }

                MainActivity.getMainActivity().startActivity(intent);
            }
        );

        // Cleared right after posting, not once the installer opens, so a new start may begin
        // while the intent is still pending.
        isRunning = false;

    }


    private String getAppDataPath() {
        String appDataPath;
        // 7.0 起安装包经 FileProvider 交给安装器，留在应用私有目录，免被他人替换
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && IOUtils.isAvailableSpaceSDCard(300)) {
            appDataPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + BASEDIR + File.separator;
        } else {
            appDataPath = XFramework.getApplicationContext()
                    .getDir(BASEDIR, Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator;
        }

        File appData = new File(appDataPath);
        if (!appData.exists()) {
            appData.mkdirs();
        }
        return appDataPath;
    }

    private String getAPPDownLoadPath() {
        StringBuilder str = new StringBuilder();
        str.append(getAppDataPath());
        str.append("download");
        str.append(File.separator);

        File downloadPathFile = new File(str.toString());
        if (!downloadPathFile.exists()) {
            downloadPathFile.mkdirs();
        }
        return str.toString();
    }

    private String getAppPath() {
        // Example: gid "123" gives <data path>download/123.apk; gid is used as given by the
        // caller.
        return getAPPDownLoadPath() + gid + ".apk";
    }

    /**
     * Canonical paths resolve ".." and links; adding a trailing separator to dir keeps a sibling
     * such as "download2" from matching. E.g. gid "../x" resolves to <data path>x.apk, outside
     * download, and is refused.
     */
    private static boolean isInsideDir(File file, File dir) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }



    private boolean download(String url) {

        try {
            // An empty url returns false without onError; start still stores false in isRunning.
            if (StringHelper.isEmptyContent(url)) {
                return false;
            }

            String filePath = getAppPath();
            File file = new File(filePath);
            if (!isInsideDir(file, new File(getAPPDownLoadPath()))) {
                onError();
                return false;
            }
            // The listener runs on the main handler: Finished passes the file to onSuccess, while
            // the error check reads the task's own status and clears isRunning on Error or
            // Canceled; Started changes nothing.
            DownloadTaskDefinition def = new DownloadTaskDefinition(url, file, (task, status, errorCode) ->
            {
                if (status == DownloadTaskStatus.Started) {
                    // 开始下载时无需处理
                } else if (status == DownloadTaskStatus.Finished) {

                    onSuccess(file);

                } else if (task.getStatus() == DownloadTaskStatus.Error || task.getStatus() == DownloadTaskStatus.Canceled) {
                    onError();
                }
            }, XFramework.getMainHandler());


            def.setParameter("@RESUME", true);
            downloadTask = downloadService.createTask(def, true);
            if (downloadTask == null) {
                onError();
                return false;
            }

        } catch (Throwable e) {
            onError();
            return false;
        }

        return true;
    } // end of download


    /**
     * Folder name used under external storage or as the private app dir name.
     */
    public static final String BASEDIR = "xgamecenter";

}
