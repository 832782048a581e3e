package com.belvabex.sdk.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Local HTTP server on the loopback that serves the files under the ad root directory, so that
 * a stored creative loads from an http URL.
 */
public class AdHttpServer extends NanoHTTPD {

    private static final String HOST = "127.0.0.1";

    private final File mRootDir;
    private final int mPort;

    public AdHttpServer(String rootDir, int port) {
        super(HOST, port);
        mRootDir = new File(rootDir);
        mPort = port;
    }

    public String getBaseUrl() {
        return "http://" + HOST + ":" + mPort;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            // The canonical form resolves .. and links, and the check requires the result to lie
            // under the root plus a separator, so /../x or the root folder itself yields 404.
            File file = new File(mRootDir, uri).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(mRootDir.getCanonicalPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
    }
}
