/*
 * Manages ad assets kept under the app's private files directory, along with the local HTTP server
 * that serves them. Constructing the controller creates that server over the files directory if
 * none exists and starts it on a background task, moving to the next port when start fails.
 * Content comes from bundled assets or HTTP downloads and is written by writeToDisk or
 * writeToDiskWrap; the latter can wrap HTML fragments in a full page, and with MD5 on, files move
 * into ad/<hash> folders. Paths are checked against the files directory before writing or
 * deleting, and results reach the ad view as injected JavaScript.
 */
package com.belvabex.sdk.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.belvabex.sdk.view.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AssetController extends AdController  {
    private static String LOG_TAG = "AssetController";

    /**
     * Lower-case hex digits indexed by a 4-bit value, used by asHex.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public AssetController(AdView adView, Context context) {
        super(adView, context);
        startAdHttpServer();

    }

    /**
     * mAdHttpServer and mPort belong to the superclass; a server is created only when none exists,
     * but a start task is launched either way.
     */
    private void startAdHttpServer() {


        if(mAdHttpServer==null) {
            String adRootDirectory = getFilesDir();

            // Try to create root ad
            File adRoot = new File(adRootDirectory);
            // The mkdir result is ignored, so an existing directory is fine.
            adRoot.mkdir();
            mAdHttpServer = new AdHttpServer(adRoot.getAbsolutePath(), mPort);
        }
        new StartServerAsyncTask().execute();
    }

    /**
     * On an IOException from start, the port is incremented and the whole setup runs again,
     * building a new server and launching another task, so each failure triggers one more attempt
     * on the next port.
     */
    private class StartServerAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // isAlive lets a reused server skip a second start.
                if(!mAdHttpServer.isAlive()) {
                    Log.i(LOG_TAG, "Starting local ad server ...");
                    mAdHttpServer.start();
                }
                else {
                    Log.i(LOG_TAG, "local ad server already started. No need to restart");
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "The port "+mPort+" is already used. Try with another one");
                mPort++;
                mAdHttpServer = null;
                startAdHttpServer();


            }
            return null;
        }
    }

    /**
     * Copies a file from the app's bundled assets to a path under the files directory and returns
     * the written path, or null when opening or writing fails.
     */
    public String copyTextFromJarIntoAssetDir(String localAssetPath, String pathInJar) {

        InputStream in = null;
        try {
            in = mAdView.getContext().getAssets().open(pathInJar);
            Log.d(LOG_TAG, "source=" + pathInJar);
            String return_path = writeToDisk(in, localAssetPath, false);
            Log.d(LOG_TAG, "return=" + return_path);
            return return_path;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Downloads urlString, saves it under alias, then notifies the page through
     * OrmmaAdController.addedAsset. When the download fails, getHttpEntity returns null and
     * getContent throws inside the try, where it is caught; the consumeContent call below is
     * guarded the same way.
     */
    public void addAsset(String alias, String urlString) {
        HttpEntity entity = this.getHttpEntity(urlString);
        InputStream in = null;
        try {
            in = entity.getContent();
            writeToDisk(in, alias, false);

            String js = "OrmmaAdController.addedAsset('" + alias + "' )";
            mAdView.injectJavaScript(js);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }

            }
        }
        try {
            // Releases the remaining response content even when saving failed.
            entity.consumeContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a new client for each call; any failure is printed and null is returned instead of
     * throwing.
     */
    private HttpEntity getHttpEntity(String url) {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);

        HttpResponse response;
        HttpEntity entity = null;
        try {
            response = httpClient.execute(httpget);
            entity = response.getEntity();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public int cacheRemaining() {

        File files = mContext.getFilesDir();
        StatFs stat = new StatFs(files.getPath());
        // computed in long and capped so large free space does not overflow
        int remaining = (int) Math.min((long) stat.getFreeBlocks() * stat.getBlockSize(), Integer.MAX_VALUE);
        return remaining;
    }

    /**
     * Streams in through a 1 KB buffer into the file named by localAssetPath, optionally hashing
     * as it goes. With a hash, the file moves to ad/<hex> and the returned path points there;
     * otherwise the path is built from the files directory and localAssetPath. Errors from opening
     * or reading propagate to the caller, while the output stream is closed in every case.
     */
    public String writeToDisk(InputStream in, String localAssetPath, boolean storeWithMD5) throws IllegalStateException, IOException {
        FileOutputStream outStr = null;
        byte[] buff = new byte[1024];

        int len = 0;
        int total = 0;

        MessageDigest md5 = null;
        if (storeWithMD5) {
            try {
                // If MD5 is unavailable, md5 stays null and the write goes on with no hashing and
                // no move.
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }
        }

        try {

            outStr = this.getAssetOutputString(localAssetPath);

            // The loop ends when read returns -1 at end of stream.
            while ((len = in.read(buff)) > 0) {
                if ((storeWithMD5) && (md5 != null)) {
                    md5.update(buff, 0, len);
                }
                outStr.write(buff, 0, len);
                total += 1;
            }

            outStr.flush();

        } finally {
            if (outStr != null) {
                try {
                    outStr.close();
                } catch (Exception e) {
                }
            }
        }
        String path = getFilesDir();
        String asHex = "";
        if (storeWithMD5 && md5 != null) {
            asHex = asHex(md5);
            // moveToAdDirectory returns the hash folder with a trailing separator, so the result
            // is that folder plus localAssetPath.
            path = moveToAdDirectory(localAssetPath, path, asHex, null, null);
        }

        return path + localAssetPath;
    }

    /**
     * Reads the whole stream into memory first so the content can be inspected before writing.
     * Content that already contains </html> is written as is; anything else is wrapped in a page
     * with a viewport meta tag, an optional customJs script in the head and a centered transparent
     * body. Returns a URL on the local server, with ad/<hex>/ inserted when hashed.
     */
    public String writeToDiskWrap(InputStream in, String localAssetPath,
                                  boolean storeWithMD5, String customJs,
                                  String headerInjection, String bodyInjection)
            throws IllegalStateException, IOException {
        FileOutputStream outStr = null;
        byte[] buff = new byte[1024];

        int len = 0;

        MessageDigest md5 = null;
        if (storeWithMD5) {
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        try {

            while ((len = in.read(buff)) > 0) {
                if ((storeWithMD5) && (md5 != null)) {
                    md5.update(buff, 0, len);
                }
                bs.write(buff, 0, len);

            }

            // Decoded with the platform default charset for inspection; in the wrapping branch the
            // original bytes are written, not this string.
            String bufStr = bs.toString();
            Log.d("html", bufStr);

            boolean exists = bufStr.contains("</html>");

            // Any reference to mraid.js marks the ad as MRAID on the view.
            if(bufStr.contains("mraid.js")){
                mAdView.setCurrentAdType(AdView.AdType.AdTypeMRAID);
            }
            StringBuffer sb = null;
            if (exists) {
                sb = new StringBuffer(bufStr);
            }

            outStr = this.getAssetOutputString(localAssetPath);
            if (!exists) {

                outStr.write("<html>".getBytes());
                outStr.write("<head>".getBytes());

                outStr.write("<meta name='viewport' content='user-scalable=no initial-scale=1.0' />".getBytes());
                outStr.write("<title>Advertisement</title> ".getBytes());

                if (customJs != null) {

                    outStr.write("<script type=\"text/javascript\">".getBytes());

                    outStr.write(customJs.getBytes());
                    outStr.write("</script>".getBytes());
                }
                outStr.write("</head>".getBytes());

                outStr.write("<body style=\"margin:0; padding:0; overflow:hidden; background-color:transparent;\">".getBytes());

                outStr.write("<div align=\"center\"> ".getBytes());
            }

            // A complete page is re-encoded from the decoded string with the default charset,
            // while a fragment keeps its raw bytes.
            if (!exists) {
                outStr.write(bs.toByteArray());
            } else {
                outStr.write(sb.toString().getBytes());
            }

            if (!exists) {
                outStr.write("</div> ".getBytes());
                outStr.write("</body> ".getBytes());
                outStr.write("</html> ".getBytes());
            }
            outStr.flush();

        } finally {
            if (bs != null) {
                try {
                    bs.close();
                } catch (Exception e) {
                }
            }
            if (outStr != null) {
                try {
                    outStr.close();
                } catch (Exception e) {
                }
            }
        }
        String path = getFilesDir();
        String asHex = "";
        if (storeWithMD5 && md5 != null) {
            asHex = asHex(md5);
            // Unlike writeToDisk, the folder path that comes back is not used; the hash goes into
            // the returned URL instead, and header and body injection files are copied beside the
            // moved file.
            moveToAdDirectory(localAssetPath, path, asHex, headerInjection, bodyInjection);
        }
        // E.g. server base B, hash h and asset a.html give B/ad/h/a.html, and B/a.html without
        // hashing.
        return mAdHttpServer.getBaseUrl() + File.separator + (asHex.isEmpty() ? "" : "ad" + File.separator + asHex + File.separator) + localAssetPath;
    }

    /**
     * Creates ad and ad/<hex> under path, then moves the written file into the hash folder keeping
     * only its file name. Any header and body injection files are copied beside it under their own
     * names. A copy failure is printed and does not stop the rest.
     */
    private String moveToAdDirectory(String localAssetPath, String path, String asHex, String headerInjection, String bodyInjection) {
        File old = new File(path + File.separator + localAssetPath);

        File adDir = new File(path + File.separator + "ad");
        adDir.mkdir();
        File hashDir = new File(path + File.separator + "ad" + File.separator + asHex);
        hashDir.mkdir();
        old.renameTo(new File(hashDir, old.getName()));

        if (headerInjection != null) {

            File headerFile = new File(headerInjection);

            File newHeaderFile = new File(hashDir, headerFile.getName());
            try {
                FileUtils.copyFile(headerFile, newHeaderFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bodyInjection != null) {

            File bodyFile = new File(bodyInjection);

            File newBodyFile = new File(hashDir, bodyFile.getName());
            try {
                FileUtils.copyFile(bodyFile, newBodyFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        path = hashDir.getPath() + File.separator;
        return path;
    }

    /**
     * Each byte gives two hex digits, high nibble first; masking after the unsigned shift handles
     * negative bytes, e.g. 0xAB (-85) gives a then b. A 16-byte MD5 digest gives 32 characters,
     * and calling digest resets the MessageDigest.
     */
    private String asHex(MessageDigest md5) {
        int i = 0;
        byte[] bytes = md5.digest();
        char[] chars = new char[2 * bytes.length];

        for (int k = 0; k < bytes.length; ++k) {

            chars[i++] = HEX_CHARS[(bytes[k] >>> 4) & 0xf];
            chars[i++] = HEX_CHARS[bytes[k] & 0xf];

        }
        String asHex = new String(chars);
        return asHex;
    }

    private String getFilesDir() {
        File files = mContext.getFilesDir();
        return files.getPath();
    }

    /**
     * Splits localAssetPath into folder and name under the files directory, e.g. img/a.png becomes
     * img and a.png. Anything that resolves outside that directory is rejected with
     * FileNotFoundException; otherwise missing folders are created and the file is opened,
     * truncating any existing content.
     */
    public FileOutputStream getAssetOutputString(String localAssetPath) throws FileNotFoundException {

        File newDir = getAssetDir(getAssetPath(localAssetPath));
        File newFile = new File(newDir, getAssetName(localAssetPath));
        if (!isInsideFilesDir(newFile)) {
            throw new FileNotFoundException(localAssetPath);
        }
        newDir.mkdirs();

        return new FileOutputStream(newFile);
    }

    /**
     * Uses the same path rules as getAssetOutputString; a path outside the files directory is
     * logged and nothing is deleted or reported. Otherwise the page is told through
     * OrmmaAdController.assetRemoved whether or not the delete succeeded.
     */
    public void removeAsset(String localAssetPath) {

        File newDir = getAssetDir(getAssetPath(localAssetPath));
        File newFile = new File(newDir, getAssetName(localAssetPath));
        if (!isInsideFilesDir(newFile)) {
            Log.e(LOG_TAG, "Asset path outside of files directory: " + localAssetPath);
            return;
        }
        newDir.mkdirs();
        newFile.delete();
        String js = "OrmmaAdController.assetRemoved('" + localAssetPath + "' )";
        mAdView.injectJavaScript(js);
    }

    private boolean isInsideFilesDir(File file) {
        try {
            String base = mContext.getFilesDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve .. and links, and requiring the separator suffix keeps a
            // sibling such as files2 from matching files; the directory itself also counts as
            // inside. An IOException counts as outside.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private File getAssetDir(String joinedAssetName) {
        File files = mContext.getFilesDir();

        File file = new File(files.getPath() + File.separator + joinedAssetName);
        return file;

    }

    private String getAssetPath(String localAssetPath) {

        // With no separator the folder is /, so getAssetDir builds the files path plus two
        // separators, which File collapses to the files directory itself.
        if (localAssetPath.lastIndexOf(File.separatorChar) >= 0) {
            return localAssetPath.substring(0, localAssetPath.lastIndexOf(File.separatorChar));
        }
        return "/";
    }

    private String getAssetName(String localAssetPath) {
        if (localAssetPath.lastIndexOf(File.separatorChar) >= 0) {
            return localAssetPath.substring(localAssetPath.lastIndexOf(File.separatorChar) + 1);
        }
        return localAssetPath;
    }

    /**
     * A file URL for the files directory with a trailing slash; it is separate from the private
     * one-argument getAssetPath.
     */
    public String getAssetPath() {
        String path = "file://" + mContext.getFilesDir() + "/";

        return path;
    }

    public static boolean deleteDirectory(String filePath) {
        if (filePath != null) {
            return deleteDirectory(new File(filePath));
        } else {
            return false;
        }
    }

    /**
     * Deletes children recursively, then the directory itself, and returns only the result of that
     * last delete, so a child that could not be removed shows up as false there. A missing path
     * also returns false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Removes the whole ad folder, taking every hash folder made by moveToAdDirectory with it.
     */
    public void deleteOldAds() {
        String dir = getFilesDir();
        deleteDirectory(new File(dir + File.separator + "ad"));
    }

    /**
     * This controller registers no listeners of its own, so there is nothing to stop.
     */
    @Override
    public void stopAllListeners() {
    }
}
