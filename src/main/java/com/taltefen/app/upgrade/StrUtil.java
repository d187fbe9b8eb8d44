/*
 * Turns a full download URL into the scheme-host-port base URL that Retrofit needs.
 */
package com.taltefen.app.upgrade;

import java.net.MalformedURLException;
import java.net.URL;

public class StrUtil {

    /**
     * 取下载地址的协议、主机和端口，作为 Retrofit 的 baseUrl，
     * 如 "http://host:8080/a/b.apk" 得到 "http://host:8080"
     */
    public static String getHostName(String url) {
        try {
            URL u = new URL(url);
            String host = u.getProtocol() + "://" + u.getHost();
            if (u.getPort() != -1) {
                host += ":" + u.getPort();
            }
            return host;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL is returned unchanged, so the caller gets its input back rather than
            // null.
            return url;
        }
    }
}
