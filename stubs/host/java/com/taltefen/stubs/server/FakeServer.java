/*
 * Runs an in-memory HTTP service on a loopback port chosen at start(), which must be called before
 * baseUrl() or any version answer that builds a download path. Requests go from the single context
 * handler to download() for GET under /download/, to api() for POST on the two form paths, and to
 * a 404 otherwise. api() decrypts the data field, splits it with pairs() and hands it to answer(),
 * which records the method, rejects one sent to the wrong path and dispatches it. Handlers reply
 * with status 1, 0 or 2 (token no longer current). They share the accounts, locks, grants and SMS
 * state with the synchronized seeding and inspection methods the tests call, so both sides see one
 * state.
 */
package com.taltefen.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltefen.library.util.Des4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's server: the form endpoints /apirs/TDO.aspx (v1 methods) and /apirs/TDO20.aspx
 * (v2 methods), and the download files of the app and firmware upgrades. It listens on 127.0.0.1 only.
 * <p>
 * Each request carries {@code data} (the sorted "k=v&k=v" pairs, Des4 EncryptAsNet under {@code key}) and
 * {@code key} in clear; the answer is the JSON the app parses, encrypted under the same key. Every answer is
 * computed from the request and the state kept here: accounts (salted hashes of the md5 passwords, backup
 * phones, bound phone ids, the current token), SMS codes, locks with their keys, names, colours and
 * directions, grants with their kind and times, feedback, and the newest app and firmware versions.
 * The SMS "phone" is {@link #lastSmsCode(String)}.
 */
public class FakeServer {

    public static final String V1_PATH = "/apirs/TDO.aspx";
    public static final String V2_PATH = "/apirs/TDO20.aspx";
    private static final String DOWNLOAD_PATH = "/download/";

    private static final Set<String> V1_METHODS = new HashSet<>(Arrays.asList("findpwd", "getToken",
            "updateLockDateTime", "deleteLockByAccessid", "deleteLock", "LockUpdateDirection", "AddRsUserOpinion"));
    /**
     * Every field name the app sends; the pairs are split only before one of these (in sorted order), so a
     * value holding '&' or '=' (feedback text, key names) stays whole.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("BackupMobile", "HardwareCode",
            "Log_type", "Rtype", "VersionType", "access_id", "direction", "end_at", "lockColor",
            "lockName", "lock_id", "lock_key", "mac", "mac_no", "method", "mobile", "nowVersion",
            "opinion", "password", "sms_code", "start_at", "tag", "token", "user_id", "vicMobile"));

    private static final long SMS_LIFETIME = 10 * 60 * 1000L;
    private static final long TOKEN_LIFETIME = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Offline grace periods sent with every key: short grants in minutes, long grants in hours.
     */
    private static final String TEMP_KEEP_TIME = "30";
    private static final String FOREVER_KEEP_TIME = "72";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static class Account {
        public String userId;
        public String mobile;
        public String backupMobile;
        public String nickname;
        public String phoneId;
        public String token;
        long tokenTime;
        String salt;
        String passwordHash;
        String verifiedPhone;
        long verifiedTime;
    }

    public static class Lock {
        public String lockId;
        public String mac;
        public String ownerId;
        public String lockKey;
        public String lockName;
        public String lockColor;
        public String direction;
    }

    public static class Grant {
        public String accessId;
        public String lockId;
        public String userId;
        public String rtype;
        public String startAt;
        public String endAt;
        public String lockName;
        public String lockColor;
    }

    public static class Feedback {
        public String userId;
        public String mobile;
        public String opinion;
        public String time;
    }

    private static class Sms {
        String phone;
        String mobile;
        String tag;
        String code;
        long time;
        boolean used;
    }

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> lastUserOnPhone = new HashMap<>();
    private final List<Sms> smsList = new ArrayList<>();
    private final Map<String, String> pendingKeys = new HashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Grant> grants = new LinkedHashMap<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private final List<String> methods = new ArrayList<>();
    private int nextUserId = 10001;
    private int nextLockId = 2001;
    private int nextAccessId = 5001;

    private File apkFile;
    private int appVersionCode;
    private String appVersionName;
    private boolean appCompel;
    private String appNote = "";
    private final Map<String, String[]> firmwares = new HashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param apkFile the APK served for the app upgrade
     */
    public FakeServer(File apkFile) {
        this.apkFile = apkFile;
    }

    public synchronized FakeServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.startsWith(DOWNLOAD_PATH) && "GET".equals(exchange.getRequestMethod())) {
                        download(exchange, path.substring(DOWNLOAD_PATH.length()));
                    } else if ((V1_PATH.equals(path) || V2_PATH.equals(path))
                            && "POST".equals(exchange.getRequestMethod())) {
                        api(exchange, V1_PATH.equals(path));
                    } else {
                        send(exchange, 404, "text/plain", "Not Found".getBytes("UTF-8"));
                    }
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext("/", handler);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "FakeServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---------------------------------------------------------------- state for the host and the tests

    /**
     * The newest app version; clients with an older versionName are offered it.
     */
    public synchronized void setAppVersion(int versionCode, String versionName, boolean compel, String note) {
        appVersionCode = versionCode;
        appVersionName = versionName;
        appCompel = compel;
        appNote = note == null ? "" : note;
    }

    /**
     * The newest firmware for a hardware code; all three are 4 hex digits as the lock reports them, or
     * fwCode "" for a version that names the software code only.
     */
    public synchronized void setFirmwareVersion(String hardwareCode, String fwCode, String swCode) {
        firmwares.put(hardwareCode.toUpperCase(), new String[]{fwCode.toUpperCase(), swCode.toUpperCase()});
    }

    /**
     * @param phoneId the bound phone id (the app's mac_no), or null for none yet
     * @return the new user_id
     */
    public synchronized String addAccount(String mobile, String password, String phoneId) {
        return addAccount(mobile, password, phoneId, "");
    }

    public synchronized String addAccount(String mobile, String password, String phoneId, String backupMobile) {
        return newAccount(mobile, md5(password), phoneId, backupMobile).userId;
    }

    /**
     * A lock already paired by its owner; returns its lock_id.
     */
    public synchronized String addLock(String ownerMobile, String mac, String lockKey, String lockName,
                                       String direction) {
        Lock lock = new Lock();
        lock.lockId = String.valueOf(nextLockId++);
        lock.mac = mac;
        lock.ownerId = accounts.get(ownerMobile).userId;
        lock.lockKey = lockKey;
        lock.lockName = lockName;
        lock.lockColor = "1";
        lock.direction = direction;
        locks.put(lock.lockId, lock);
        return lock.lockId;
    }

    /**
     * A grant of a lock to a phone number: rtype "10" long (times ignored) or "20" short
     * (times "yyyy-MM-dd HH:mm:ss"); returns its access_id.
     */
    public synchronized String addGrant(String lockId, String granteeMobile, String rtype, String startAt,
                                        String endAt) {
        Lock lock = locks.get(lockId);
        boolean isShort = "20".equals(rtype);
        return newGrant(lock, accounts.get(granteeMobile), rtype, isShort ? startAt : "", isShort ? endAt : "",
                lock.lockName).accessId;
    }

    /**
     * The last SMS code sent to a phone (the account phone, or the backup phone for backupSend_codev2).
     */
    public synchronized String lastSmsCode(String phone) {
        for (int i = smsList.size() - 1; i >= 0; i--) {
            if (smsList.get(i).phone.equals(phone)) {
                return smsList.get(i).code;
            }
        }
        return null;
    }

    /**
     * Logs the account in on its bound phone, as loginv2 does; returns the new token (for a remembered login).
     */
    public synchronized String login(String mobile) {
        Account account = accounts.get(mobile);
        loginAnswer(account, account.phoneId);
        return account.token;
    }

    /**
     * Makes the account's token no longer current: its next token call gets TOKEN_FAIL.
     */
    public synchronized void expireToken(String mobile) {
        accounts.get(mobile).tokenTime = 0;
    }

    public synchronized Account account(String mobile) {
        return accounts.get(mobile);
    }

    public synchronized boolean checkPassword(String mobile, String password) {
        Account account = accounts.get(mobile);
        return account != null && passwordMatches(account, md5(password));
    }

    public synchronized List<Lock> locks() {
        return new ArrayList<>(locks.values());
    }

    public synchronized List<Grant> grants() {
        return new ArrayList<>(grants.values());
    }

    public synchronized List<Feedback> feedback() {
        return new ArrayList<>(feedbacks);
    }

    /**
     * The method of every request so far, in order.
     */
    public synchronized List<String> methods() {
        return new ArrayList<>(methods);
    }

    // ---------------------------------------------------------------- transport

    private void api(HttpExchange exchange, boolean v1) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Des4 des4 = new Des4();
        des4.secretKey = form.containsKey("key") ? form.get("key") : "";
        Map<String, Object> answer;
        try {
            answer = answer(v1, pairs(des4.DecryptAsNet(form.get("data"))), des4.secretKey);
        } catch (Exception e) {
            answer = fail("请求数据错误");
        }
        String json = gson.toJson(answer);
        System.out.println("[FakeServer] " + (v1 ? V1_PATH : V2_PATH) + " -> " + json);
        try {
            send(exchange, 200, "text/plain; charset=utf-8", des4.EncryptAsNet(json).getBytes("US-ASCII"));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "Server Error".getBytes("UTF-8"));
        }
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        File apk;
        byte[] zip = null;
        synchronized (this) {
            apk = name.equals("taltefen_" + appVersionCode + ".apk") ? apkFile : null;
            for (Map.Entry<String, String[]> e : firmwares.entrySet()) {
                String[] fw = e.getValue();
                if (name.equals("nrf51822_" + e.getKey() + "_" + fw[0] + "_" + fw[1] + ".zip")) {
                    zip = DfuPackage.build(e.getKey(), fw[0], fw[1]);
                }
            }
        }
        if (zip != null) {
            send(exchange, 200, "application/zip", zip);
        } else if (apk != null && apk.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length());
            OutputStream out = exchange.getResponseBody();
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        } else {
            send(exchange, 404, "text/plain", "Not Found".getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Splits "k=v&k=v" (keys in ascending order, values unescaped).
     */
    static Map<String, String> pairs(String plain) {
        Map<String, String> map = new HashMap<>();
        int eq = plain.indexOf('=');
        if (eq < 0) {
            return map;
        }
        String key = plain.substring(0, eq);
        int start = eq + 1;
        int from = start;
        while (true) {
            int amp = plain.indexOf('&', from);
            if (amp < 0) {
                map.put(key, plain.substring(start));
                return map;
            }
            int nextEq = plain.indexOf('=', amp + 1);
            String next = nextEq < 0 ? null : plain.substring(amp + 1, nextEq);
            if (next != null && FIELDS.contains(next) && next.compareTo(key) > 0) {
                map.put(key, plain.substring(start, amp));
                key = next;
                start = nextEq + 1;
                from = start;
            } else {
                from = amp + 1;
            }
        }
    }

    // ---------------------------------------------------------------- methods

    private synchronized Map<String, Object> answer(boolean v1, Map<String, String> p, String key) {
        String method = p.get("method");
        methods.add(method);
        if (method == null || V1_METHODS.contains(method) != v1) {
            return fail("不支持的接口：" + method);
        }
        switch (method) {
            case "checkMobilev2":
                return checkMobile(p);
            case "send_codev2":
                return sendCode(p);
            case "backupSend_codev2":
                return backupSendCode(p);
            case "registerv2":
                return register(p);
            case "loginv2":
                return login(p);
            case "backupLoginv2":
                return backupLogin(p);
            case "findpwd":
                return findPwd(p);
            case "getToken":
                return getToken(p);
            case "getLockOpenv2":
                return keyList(p);
            case "getLockByMainLockv2":
                return grantList(p);
            case "createKeyv2":
                return createKey(p, key);
            case "addMainLockv2":
                return addLock(p);
            case "updateLockNameColorv2":
                return updateNameColor(p);
            case "LockUpdateDirection":
                return updateDirection(p);
            case "deleteLock":
                return deleteLock(p);
            case "deleteLockByAccessid":
                return deleteGrant(p);
            case "addViceLockv2":
                return addGrant(p);
            case "updateLockDateTime":
                return updateGrantTime(p);
            case "AddRsUserOpinion":
                return addFeedback(p);
            case "GetVersionByTypev2":
                return version(p);
            default:
                return fail("不支持的接口：" + method);
        }
    }

    private Map<String, Object> checkMobile(Map<String, String> p) {
        Account account = accounts.get(p.get("mobile"));
        Map<String, Object> r = ok("");
        r.put("isregister", account == null ? 0 : 1);
        r.put("isMac", account == null || isEmpty(account.phoneId) || account.phoneId.equals(p.get("mac_no")) ? 1 : 0);
        return r;
    }

    /**
     * tag 1 register, 2 reset password, 3 log in on a new phone (sending it counts as verifying that phone).
     */
    private Map<String, Object> sendCode(Map<String, String> p) {
        String mobile = p.get("mobile");
        String tag = p.get("tag");
        Account account = accounts.get(mobile);
        if ("1".equals(tag)) {
            if (account != null) {
                return fail("该手机号已注册");
            }
        } else if ("2".equals(tag) || "3".equals(tag)) {
            if (account == null) {
                return fail("该手机号未注册");
            }
        } else {
            return fail("验证码类型错误");
        }
        Sms sms = sendSms(mobile, mobile, tag);
        if ("3".equals(tag)) {
            account.verifiedPhone = p.get("mac_no");
            account.verifiedTime = sms.time;
        }
        return codeAnswer(sms.code, "");
    }

    private Map<String, Object> backupSendCode(Map<String, String> p) {
        Account account = accounts.get(p.get("mobile"));
        if (account == null) {
            return fail("该手机号未注册");
        }
        if (isEmpty(account.backupMobile)) {
            return fail("该账号没有备用手机号");
        }
        Sms sms = sendSms(account.backupMobile, account.mobile, "backup");
        String backup = account.backupMobile;
        return codeAnswer(sms.code, backup.length() >= 7
                ? backup.substring(0, 3) + "****" + backup.substring(backup.length() - 4) : backup);
    }

    private Map<String, Object> register(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (accounts.containsKey(mobile)) {
            return fail("该手机号已注册");
        }
        if (!useCode(mobile, "1", p.get("sms_code"))) {
            return fail("验证码错误或已过期");
        }
        newAccount(mobile, p.get("password"), p.get("mac_no"), p.get("BackupMobile"));
        return ok("注册成功");
    }

    /**
     * A phone other than the bound one needs a recent tag-3 code or password reset from that phone.
     */
    private Map<String, Object> login(Map<String, String> p) {
        Account account = accounts.get(p.get("mobile"));
        if (account == null) {
            return fail("该手机号未注册");
        }
        if (!passwordMatches(account, p.get("password"))) {
            return fail("密码错误");
        }
        String macNo = p.get("mac_no");
        if (!isEmpty(account.phoneId) && !account.phoneId.equals(macNo)) {
            if (!macNo.equals(account.verifiedPhone) || now() - account.verifiedTime > SMS_LIFETIME) {
                return fail("该账号已绑定其他手机，请先验证");
            }
            account.verifiedPhone = null;
        }
        return loginAnswer(account, macNo);
    }

    private Map<String, Object> backupLogin(Map<String, String> p) {
        Account account = accounts.get(p.get("mobile"));
        if (account == null) {
            return fail("该手机号未注册");
        }
        if (!passwordMatches(account, p.get("password"))) {
            return fail("密码错误");
        }
        if (!useCode(account.mobile, "backup", p.get("sms_code"))) {
            return fail("验证码错误或已过期");
        }
        return loginAnswer(account, p.get("mac_no"));
    }

    private Map<String, Object> findPwd(Map<String, String> p) {
        Account account = accounts.get(p.get("mobile"));
        if (account == null) {
            return fail("该手机号未注册");
        }
        if (!useCode(account.mobile, "2", p.get("sms_code"))) {
            return fail("验证码错误或已过期");
        }
        setPassword(account, p.get("password"));
        account.verifiedPhone = p.get("mac_no");
        account.verifiedTime = now();
        return ok("密码修改成功");
    }

    /**
     * A fresh token for the account last logged in on this phone, if the phone is still bound to it.
     */
    private Map<String, Object> getToken(Map<String, String> p) {
        String macNo = p.get("mac_no");
        Account account = byId(lastUserOnPhone.get(macNo));
        if (account == null || !macNo.equals(account.phoneId)) {
            return fail("该手机未绑定账号");
        }
        issueToken(account);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", account.token);
        Map<String, Object> r = ok("");
        r.put("data", data);
        return r;
    }

    /**
     * Rtype "" every key I may use now, "00" owned, "30" granted to me ("10"/"20" one kind).
     */
    private Map<String, Object> keyList(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        String rtype = p.containsKey("Rtype") ? p.get("Rtype") : "";
        List<Map<String, Object>> list = new ArrayList<>();
        if (rtype.isEmpty() || "00".equals(rtype)) {
            for (Lock lock : locks.values()) {
                if (lock.ownerId.equals(account.userId)) {
                    list.add(keyItem(lock, null));
                }
            }
        }
        for (Grant grant : grants.values()) {
            if (grant.userId.equals(account.userId) && isValidNow(grant) && (rtype.isEmpty()
                    || "30".equals(rtype) || rtype.equals(grant.rtype))) {
                list.add(keyItem(locks.get(grant.lockId), grant));
            }
        }
        Map<String, Object> r = ok("");
        r.put("data", list);
        return r;
    }

    private Map<String, Object> grantList(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Lock lock = locks.get(p.get("lock_id"));
        if (lock == null || !lock.ownerId.equals(account.userId)) {
            return fail("只有钥匙的主人可以查看授权");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Grant grant : grants.values()) {
            if (grant.lockId.equals(lock.lockId) && grant.rtype.equals(p.get("Rtype"))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("access_id", grant.accessId);
                item.put("lock_id", lock.lockId);
                item.put("lockName", lock.lockName);
                item.put("lockColor", lock.lockColor);
                item.put("mobile", byId(grant.userId).mobile);
                item.put("start_at", grant.startAt);
                item.put("end_at", grant.endAt);
                list.add(item);
            }
        }
        Map<String, Object> r = ok("");
        r.put("data", list);
        return r;
    }

    /**
     * Pairing: a new 8-character key for (user, lock mac), kept until addMainLockv2. The request carries no
     * token, so the request key must be the start of the user's current token.
     */
    private Map<String, Object> createKey(Map<String, String> p, String key) {
        Account account = byId(p.get("user_id"));
        if (account == null || !isCurrent(account) || !account.token.substring(0, 8).equals(key)) {
            return tokenFail();
        }
        String mac = p.get("mac");
        if (isEmpty(mac)) {
            return fail("锁的地址为空");
        }
        Lock lock = byMac(mac);
        if (lock != null && !lock.ownerId.equals(account.userId)) {
            return fail("该锁已被其他用户添加");
        }
        StringBuilder lockKey = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            lockKey.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        pendingKeys.put(account.userId + "|" + mac, lockKey.toString());
        Map<String, Object> r = ok("");
        r.put("lock_key", lockKey.toString());
        return r;
    }

    /**
     * Registers a paired lock (or re-pairs an owned one, which takes the new key).
     */
    private Map<String, Object> addLock(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        String mac = p.get("mac");
        String pending = pendingKeys.get(account.userId + "|" + mac);
        if (pending == null || !pending.equals(p.get("lock_key"))) {
            return fail("钥匙信息不一致，请重新配对");
        }
        if (!"10".equals(p.get("direction")) && !"20".equals(p.get("direction"))) {
            return fail("请先选择开锁方向");
        }
        Lock lock = byMac(mac);
        if (lock != null && !lock.ownerId.equals(account.userId)) {
            return fail("该锁已被其他用户添加");
        }
        pendingKeys.remove(account.userId + "|" + mac);
        if (lock == null) {
            lock = new Lock();
            lock.lockId = String.valueOf(nextLockId++);
            lock.mac = mac;
            lock.ownerId = account.userId;
            locks.put(lock.lockId, lock);
        }
        lock.lockKey = pending;
        lock.lockName = p.get("lockName");
        lock.lockColor = "1";
        lock.direction = p.get("direction");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("lock_id", lock.lockId);
        Map<String, Object> r = ok("添加成功");
        r.put("data", data);
        return r;
    }

    /**
     * The owner renames the lock; a grantee renames only their own grant.
     */
    private Map<String, Object> updateNameColor(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Lock lock = locks.get(p.get("lock_id"));
        String name = p.get("lockName");
        String color = p.get("lockColor");
        if (lock == null) {
            return fail("钥匙不存在");
        }
        if (isEmpty(name)) {
            return fail("钥匙名称不能为空");
        }
        if (color == null || !color.matches("[1-5]")) {
            return fail("钥匙颜色错误");
        }
        if (lock.ownerId.equals(account.userId)) {
            lock.lockName = name;
            lock.lockColor = color;
            return ok("修改成功");
        }
        for (Grant grant : grants.values()) {
            if (grant.lockId.equals(lock.lockId) && grant.userId.equals(account.userId)) {
                grant.lockName = name;
                grant.lockColor = color;
                return ok("修改成功");
            }
        }
        return fail("无权修改该钥匙");
    }

    private Map<String, Object> updateDirection(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Lock lock = locks.get(p.get("lock_id"));
        if (lock == null || !lock.ownerId.equals(account.userId)) {
            return fail("只有钥匙的主人可以修改开锁方向");
        }
        String direction = p.get("direction");
        if (!"10".equals(direction) && !"20".equals(direction)) {
            return fail("开锁方向错误");
        }
        lock.direction = direction;
        return ok("修改成功");
    }

    private Map<String, Object> deleteLock(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Lock lock = locks.get(p.get("lock_id"));
        if (lock == null || !lock.ownerId.equals(account.userId)) {
            return fail("只有钥匙的主人可以删除钥匙");
        }
        locks.remove(lock.lockId);
        for (Grant grant : new ArrayList<>(grants.values())) {
            if (grant.lockId.equals(lock.lockId)) {
                grants.remove(grant.accessId);
            }
        }
        return ok("删除成功");
    }

    /**
     * The lock's owner revokes a grant, or the grantee gives it up.
     */
    private Map<String, Object> deleteGrant(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Grant grant = grants.get(p.get("access_id"));
        if (grant == null) {
            return fail("授权不存在");
        }
        if (!grant.userId.equals(account.userId) && !locks.get(grant.lockId).ownerId.equals(account.userId)) {
            return fail("无权删除该授权");
        }
        grants.remove(grant.accessId);
        return ok("删除成功");
    }

    private Map<String, Object> addGrant(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Lock lock = locks.get(p.get("lock_id"));
        if (lock == null || !lock.ownerId.equals(account.userId)) {
            return fail("只有钥匙的主人可以授权");
        }
        Account grantee = accounts.get(p.get("vicMobile"));
        if (grantee == null) {
            return fail("该手机号未注册");
        }
        if (grantee == account) {
            return fail("不能授权给自己");
        }
        for (Grant grant : grants.values()) {
            if (grant.lockId.equals(lock.lockId) && grant.userId.equals(grantee.userId)) {
                return fail("该手机号已有此钥匙的授权");
            }
        }
        String rtype = p.get("Rtype");
        String startAt = "";
        String endAt = "";
        if ("20".equals(rtype)) {
            Date start = parseTime(p.get("start_at"));
            Date end = parseTime(p.get("end_at"));
            if (start == null || end == null) {
                return fail("授权时间格式错误");
            }
            if (!start.before(end)) {
                return fail("开始时间必须早于结束时间");
            }
            startAt = formatTime(start);
            endAt = formatTime(end);
        } else if (!"10".equals(rtype)) {
            return fail("授权类型错误");
        }
        newGrant(lock, grantee, rtype, startAt, endAt, isEmpty(p.get("lockName")) ? lock.lockName : p.get("lockName"));
        return ok("授权成功");
    }

    /**
     * The owner changes a short grant's period, from start_at to end_at.
     */
    private Map<String, Object> updateGrantTime(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        Grant grant = grants.get(p.get("access_id"));
        if (grant == null || !locks.get(grant.lockId).ownerId.equals(account.userId)) {
            return fail("授权不存在");
        }
        if (!"20".equals(grant.rtype)) {
            return fail("长期授权没有有效期");
        }
        Date start = parseTime(p.get("start_at"));
        Date end = parseTime(p.get("end_at"));
        if (start == null || end == null) {
            return fail("授权时间格式错误");
        }
        if (!start.before(end)) {
            return fail("开始时间必须早于结束时间");
        }
        grant.startAt = formatTime(start);
        grant.endAt = formatTime(end);
        return ok("修改成功");
    }

    private Map<String, Object> addFeedback(Map<String, String> p) {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return tokenFail();
        }
        String opinion = p.get("opinion");
        if (opinion == null || opinion.trim().isEmpty()) {
            return fail("反馈内容不能为空");
        }
        Feedback feedback = new Feedback();
        feedback.userId = account.userId;
        feedback.mobile = account.mobile;
        feedback.opinion = opinion;
        feedback.time = formatTime(new Date());
        feedbacks.add(feedback);
        return ok("提交成功");
    }

    /**
     * VersionType 1: the app (path "" when nowVersion is not older than the newest); 3: the lock's firmware
     * for HardwareCode, its versionName "HHHH_VFFFF_VSSSS", or "HHHH_VSSSS" without a firmware code.
     */
    private Map<String, Object> version(Map<String, String> p) {
        String type = p.get("VersionType");
        if ("1".equals(type)) {
            Map<String, Object> r = ok("");
            boolean newer = appVersionName != null && compareVersion(appVersionName, p.get("nowVersion")) > 0;
            r.put("path", newer ? baseUrl() + DOWNLOAD_PATH + "taltefen_" + appVersionCode + ".apk" : "");
            r.put("isCompel", newer && appCompel ? "1" : "0");
            r.put("note", newer ? appNote : "");
            r.put("version", newer ? appVersionCode : 0);
            return r;
        } else if ("3".equals(type)) {
            String hardwareCode = p.containsKey("HardwareCode") ? p.get("HardwareCode").toUpperCase() : "";
            String[] fw = firmwares.get(hardwareCode);
            if (fw == null) {
                return fail("没有该硬件的固件");
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("versionName", hardwareCode + (fw[0].isEmpty() ? "" : "_V" + fw[0]) + "_V" + fw[1]);
            item.put("path", baseUrl() + DOWNLOAD_PATH + "nrf51822_" + hardwareCode + "_" + fw[0] + "_" + fw[1] + ".zip");
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(item);
            Map<String, Object> r = ok("");
            r.put("data", list);
            return r;
        }
        return fail("版本类型错误");
    }

    // ---------------------------------------------------------------- helpers

    private Account newAccount(String mobile, String passwordMd5, String phoneId, String backupMobile) {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.mobile = mobile;
        account.backupMobile = backupMobile == null ? "" : backupMobile;
        account.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        account.phoneId = phoneId;
        setPassword(account, passwordMd5);
        accounts.put(mobile, account);
        return account;
    }

    private Grant newGrant(Lock lock, Account grantee, String rtype, String startAt, String endAt, String name) {
        Grant grant = new Grant();
        grant.accessId = String.valueOf(nextAccessId++);
        grant.lockId = lock.lockId;
        grant.userId = grantee.userId;
        grant.rtype = rtype;
        grant.startAt = startAt;
        grant.endAt = endAt;
        grant.lockName = name;
        grant.lockColor = "1";
        grants.put(grant.accessId, grant);
        return grant;
    }

    private Map<String, Object> keyItem(Lock lock, Grant grant) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("lock_id", lock.lockId);
        item.put("access_id", grant == null ? "" : grant.accessId);
        item.put("user_id", grant == null ? lock.ownerId : grant.userId);
        item.put("lockName", grant == null ? lock.lockName : grant.lockName);
        item.put("lockColor", grant == null ? lock.lockColor : grant.lockColor);
        item.put("Rtype", grant == null ? "00" : grant.rtype);
        item.put("start_at", grant == null ? "" : grant.startAt);
        item.put("end_at", grant == null ? "" : grant.endAt);
        item.put("mac", lock.mac);
        item.put("direction", lock.direction);
        item.put("Lock_Key", lock.lockKey);
        item.put("MD5Mac", md5(lock.mac));
        item.put("tempKeepTime", TEMP_KEEP_TIME);
        item.put("foreverKeepTime", FOREVER_KEEP_TIME);
        return item;
    }

    private boolean isValidNow(Grant grant) {
        if (!"20".equals(grant.rtype)) {
            return true;
        }
        Date start = parseTime(grant.startAt);
        Date end = parseTime(grant.endAt);
        Date now = new Date();
        return start != null && end != null && !now.before(start) && !now.after(end);
    }

    private Sms sendSms(String phone, String mobile, String tag) {
        Sms sms = new Sms();
        sms.phone = phone;
        sms.mobile = mobile;
        sms.tag = tag;
        sms.code = String.format("%06d", random.nextInt(1000000));
        sms.time = now();
        smsList.add(sms);
        System.out.println("[FakeServer] SMS to " + phone + ": " + sms.code);
        return sms;
    }

    private Map<String, Object> codeAnswer(String code, String backupMobile) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        data.put("backupMobile", backupMobile);
        Map<String, Object> r = ok("验证码已发送");
        r.put("data", data);
        return r;
    }

    /**
     * Accepts an unused code of this kind sent for the account within its lifetime, once.
     */
    private boolean useCode(String mobile, String tag, String code) {
        for (Sms sms : smsList) {
            if (sms.mobile.equals(mobile) && sms.tag.equals(tag) && !sms.used && sms.code.equals(code)
                    && now() - sms.time <= SMS_LIFETIME) {
                sms.used = true;
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> loginAnswer(Account account, String macNo) {
        account.phoneId = macNo;
        lastUserOnPhone.put(macNo, account.userId);
        issueToken(account);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", account.token);
        data.put("user_id", account.userId);
        data.put("nickname", account.nickname);
        Map<String, Object> r = ok("登录成功");
        r.put("data", data);
        return r;
    }

    /**
     * A new token replaces the old one; its first 8 characters (the app's DES key) are unique.
     */
    private void issueToken(Account account) {
        String token;
        boolean taken;
        do {
            token = UUID.randomUUID().toString().replace("-", "");
            taken = false;
            for (Account other : accounts.values()) {
                if (other.token != null && other.token.startsWith(token.substring(0, 8))) {
                    taken = true;
                }
            }
        } while (taken);
        account.token = token;
        account.tokenTime = now();
    }

    private boolean isCurrent(Account account) {
        return account.token != null && now() - account.tokenTime < TOKEN_LIFETIME;
    }

    private Account byToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token != null && account.token.equals(token)) {
                return isCurrent(account) ? account : null;
            }
        }
        return null;
    }

    private Account byId(String userId) {
        for (Account account : accounts.values()) {
            if (account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    private Lock byMac(String mac) {
        for (Lock lock : locks.values()) {
            if (lock.mac.equalsIgnoreCase(mac)) {
                return lock;
            }
        }
        return null;
    }

    private void setPassword(Account account, String passwordMd5) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        account.salt = hex(salt);
        account.passwordHash = sha256(account.salt + passwordMd5.toLowerCase());
    }

    private boolean passwordMatches(Account account, String passwordMd5) {
        return passwordMd5 != null && account.passwordHash.equals(sha256(account.salt + passwordMd5.toLowerCase()));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", or epoch seconds / milliseconds.
     */
    private static Date parseTime(String s) {
        if (s == null) {
            return null;
        }
        if (s.matches("\\d{10}")) {
            return new Date(Long.parseLong(s) * 1000);
        }
        if (s.matches("\\d{13}")) {
            return new Date(Long.parseLong(s));
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setLenient(false);
        try {
            return format.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatTime(Date date) {
        return new SimpleDateFormat(TIME_FORMAT).format(date);
    }

    /**
     * Compares dotted version names number by number.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? number(x[i]) : 0;
            int n = i < y.length ? number(y[i]) : 0;
            if (m != n) {
                return m < n ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Map<String, Object> ok(String info) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", 1);
        r.put("info", info);
        return r;
    }

    private static Map<String, Object> fail(String info) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", 0);
        r.put("info", info);
        return r;
    }

    private static Map<String, Object> tokenFail() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", 2);
        r.put("info", "登录已失效，请重新登录");
        return r;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Wall-clock time, as a server has; under Robolectric a direct System.currentTimeMillis() call here would
     * read the paused test clock instead.
     */
    private static long now() {
        return new Date().getTime();
    }

    static String md5(String s) {
        return digest("MD5", s);
    }

    private static String sha256(String s) {
        return digest("SHA-256", s);
    }

    private static String digest(String algorithm, String s) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
