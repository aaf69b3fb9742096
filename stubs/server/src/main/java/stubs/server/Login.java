/*
 * Serves the login, phone, QR, registration, password-reset, profile and terms endpoints from the
 * data file's accounts. Every password, device link, code, counter and block is held only in this
 * object's maps, so a restart loses them. No SMS or e-mail is sent: each code comes from Random
 * and is kept for lastSmsCode and lastVerificationCode to hand to a test, and scanQrCode marks a
 * QR code as scanned by an account.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The login endpoints of PROTOCOL.md: logins of every kind, phone and QR login, profiles, terms, features,
 * social data, chat keys, fingerprint config, in-app registration and password reset. It checks what it is given
 * against the accounts and the codes it sent, keeps its state in memory and enforces the limits below.
 * The caller holds the server's lock.
 */
final class Login {
    private static final long MINUTE = 60_000L;
    /** Failed logins from one device or pid within the window that start a spam block, and its length. */
    private static final int MAX_BAD_LOGINS = 5;
    private static final long BAD_LOGIN_WINDOW = 10 * MINUTE;
    private static final long SPAM_BLOCK = 2 * MINUTE;
    /** The least time between two codes sent for one phone login, registration or password reset. */
    private static final long CODE_COOLDOWN = MINUTE;
    private static final long SMS_CODE_LIFETIME = 5 * MINUTE;
    private static final int MAX_SMS_PER_PHONE_PER_HOUR = 5;
    /** Wrong codes one phone login, registration code or password reset may take. */
    private static final int MAX_WRONG_CODES = 3;
    /** New codes one registration or password reset may ask for after the first. */
    private static final int MAX_RESENDS = 3;
    private static final int MAX_QR_PER_DEVICE = 10;
    private static final long QR_WINDOW = 10 * MINUTE;
    private static final long MAX_AWAIT_SECONDS = 30;
    private static final long RESET_LIFETIME = 30 * MINUTE;
    private static final int MAX_RESETS_PER_EMAIL_PER_HOUR = 3;
    private static final int MAX_PROFILES = 5;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._@-]+");
    private static final Pattern NAME = Pattern.compile("[\\p{L} .'-]{1,50}");
    private static final Pattern ZIP = Pattern.compile("[A-Za-z0-9 -]{3,10}");
    private static final Pattern COUNTRY = Pattern.compile("[A-Z]{2}");
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");

    private final MiddlewareServer server;
    private final Catalog catalog;
    private final Random random = new Random();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<Catalog.Profile>> profiles = new HashMap<>();
    private final Set<String> toaAccepted = new HashSet<>();
    /** Device ("SERIAL|MAC") to the account it is assigned to. */
    private final Map<String, String> devices = new HashMap<>();
    /** When things happened, by key: "device:", "pid:" (failed logins), "sms:", "qr:", "reset:" (codes sent). */
    private final Map<String, List<Long>> events = new HashMap<>();
    /** Spam blocks by key ("device:", "pid:", "account:") until a time. */
    private final Map<String, Long> blockedUntil = new HashMap<>();
    private final Map<String, ChatKeys> chatKeys = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, PhoneLogin> phoneLogins = new HashMap<>();
    private final Map<String, Qr> qrCodes = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, Reset> resets = new HashMap<>();
    long qrLifetimeMillis = 2 * MINUTE;
    private int registered;
    private int profileCount;

    private static final class PhoneLogin {
        String phone;
        String accountId;
        String code;
        long codeExpiresAt;
        long sentAt;
        int wrong;
    }

    private static final class Qr {
        String device;
        String deviceModel;
        long expiresAt;
        String scannedBy;
    }

    private static final class Registration {
        JsonObject fields;
        String email;
        String code;
        long sentAt;
        int wrong;
        int resends;
        String status = "WaitingForEmailConfirmation";
        String serial;
        String mac;
    }

    private static final class Reset {
        String accountId;
        String email;
        String code;
        long sentAt;
        long expiresAt;
        int wrong;
        int resends;
        boolean confirmed;
    }

    record LoginData(String accountNumber, String subscriberId, String subscriberName, String lastName,
                     String profileId, String packageName, String timezone, String location, String deviceIdentifier,
                     String deviceModel, String deviceExternalIP, int devices, long expirationTime, Integer startChannelId) {}

    record LoginAnswer(String sessionId, long expiresAt, boolean isToa, boolean isTvEnabled, boolean isEpgEnabled,
                       boolean isCatchUpEnabled, boolean isMoviesEnabled, boolean isTvshowEnabled,
                       boolean isLibraryEnabled, LoginData loginData) {}

    private record CodeSent(String id, long remainsSeconds) {}

    private record IdBody(String id) {}

    private record StatusBody(String id, String status) {}

    private record QrBody(String qrIdentifier, long expiresAt) {}

    private record QrCancelled(String qrIdentifier, boolean cancelled) {}

    private record SocialBody(String facebookAppId, String facebookClientToken, boolean isFacebookLoginAllowed) {}

    private record ProfilesBody(List<Catalog.Profile> content) {}

    private record ActiveProfile(String profileId) {}

    private record Accepted(boolean accepted) {}

    private record ChatKeys(String publishKey, String subscriberKey) {}

    private record FingerprintBody(String natsUrl, String subject, int intervalSeconds) {}

    Login(MiddlewareServer server, Catalog catalog) {
        this.server = server;
        this.catalog = catalog;
        for (Catalog.Account account : catalog.accounts()) {
            passwords.put(account.id(), account.password());
            profiles.put(account.id(), new ArrayList<>(account.profiles() == null ? List.of() : account.profiles()));
            if (account.toaAccepted()) {
                toaAccepted.add(account.id());
            }
        }
    }

    // ---- logins --------------------------------------------------------------------------------------------

    /**
     * POST /api/login. The fields given choose the kind: guest, access token, link code, username and password
     * (with or without pid), pid alone, or none (the device's own account).
     */
    Reply login(JsonObject in, String ip) {
        String serial = str(in, "serialNumber");
        String mac = str(in, "macAddress");
        if (blank(serial) || blank(mac)) {
            return Reply.error(400, "WG0091", "serialNumber and macAddress are required");
        }
        String device = device(serial, mac);
        String pid = blank(str(in, "pid")) ? null : str(in, "pid");
        String userName = str(in, "userName");
        String password = str(in, "password");
        String linkCode = str(in, "linkCode");
        String accessToken = str(in, "accessToken");
        Reply blocked = blocked("device:" + device, pid == null ? null : "pid:" + pid);
        if (blocked != null) {
            return blocked;
        }
        Catalog.Account account;
        if ("true".equals(str(in, "isGuestMode"))) {
            account = find(Catalog.Account::guest);
            if (account == null || !features().guestModeEnabled()) {
                return Reply.error(403, "GUEST_DISABLED", "Guest mode is disabled");
            }
            return loggedIn(account, null, str(in, "deviceModel"), ip);
        }
        if (!blank(accessToken)) {
            account = find(a -> accessToken.equals(a.accessToken()));
        } else if (!blank(linkCode)) {
            account = find(a -> linkCode.equals(a.linkCode()));
        } else if (!blank(userName) || !blank(password)) {
            if (pid != null && find(a -> pid.equals(a.pid())) == null) {
                return badLogin(device, pid, 404, "PID_IS_WRONG", "No subscriber has pid " + pid);
            }
            account = find(a -> a.username() != null && a.username().equalsIgnoreCase(userName)
                    && (pid == null || pid.equals(a.pid())) && password != null && password.equals(passwords.get(a.id())));
        } else if (pid != null) {
            account = find(a -> pid.equals(a.pid()));
            if (account == null) {
                return badLogin(device, pid, 404, "PID_IS_WRONG", "No subscriber has pid " + pid);
            }
        } else {
            String accountId = devices.get(device);
            if (accountId == null) {
                return Reply.error(404, "EC12", "The device has no subscriber");
            }
            account = server.accounts.get(accountId);
            return accountBlocked(account) != null ? accountBlocked(account) : loggedIn(account, device, str(in, "deviceModel"), ip);
        }
        if (account == null) {
            return badLogin(device, pid, 401, "EC10", "Bad credentials");
        }
        if (accountBlocked(account) != null) {
            return accountBlocked(account);
        }
        String securityCode = str(in, "securityCode");
        if (account.securityCode() != null && !account.id().equals(devices.get(device))) {
            if (blank(securityCode)) {
                return Reply.error(403, "EC15", "A new device needs the account's security code");
            }
            if (!securityCode.equals(account.securityCode())) {
                return badLogin(device, pid, 403, "EC15", "The security code is wrong");
            }
        }
        events.remove("device:" + device);
        events.remove("pid:" + pid);
        devices.put(device, account.id());
        return loggedIn(account, device, str(in, "deviceModel"), ip);
    }

    /** A logout: the device is no longer assigned to the account. */
    void release(String device, String accountId) {
        devices.remove(device, accountId);
    }

    /** Opens a session of the account and answers with it and what the app stores after a login. */
    private Reply loggedIn(Catalog.Account account, String device, String deviceModel, String ip) {
        MiddlewareServer.SessionBody session = server.openSession(account.id(), device);
        List<String> services = account.services() == null ? List.of() : account.services();
        List<Catalog.Profile> list = profiles.get(account.id());
        Catalog.Country country = features(account).countryLocation();
        Integer startChannel = catalog.channels().stream()
                .filter(c -> account.channelIds() != null && account.channelIds().contains(c.id()))
                .min(Comparator.comparingInt(Catalog.Channel::number)).map(Catalog.Channel::id).orElse(null);
        LoginData data = new LoginData(account.pid(), account.id(),
                account.firstName() != null ? account.firstName() : account.username(), account.lastName(),
                list.isEmpty() ? null : list.get(0).id(), account.packageName(),
                account.timezone() != null ? account.timezone() : "UTC", country == null ? null : country.country(),
                device == null ? null : device.substring(0, device.indexOf('|')), deviceModel, ip,
                (int) devices.values().stream().filter(account.id()::equals).count(), session.expiresAt(), startChannel);
        return Reply.ok(new LoginAnswer(session.sessionId(), session.expiresAt(), !toaAccepted.contains(account.id()),
                services.contains("TV"), services.contains("EPG"), services.contains("CATCHUP"),
                services.contains("MOVIES"), services.contains("TVSHOWS"), services.contains("LIBRARY"), data));
    }

    /** Counts a failed login for the device and the pid; the fifth within the window starts a spam block. */
    private Reply badLogin(String device, String pid, int status, String errorCode, String message) {
        long now = System.currentTimeMillis();
        for (String key : new String[] {"device:" + device, pid == null ? null : "pid:" + pid}) {
            if (key != null && count(key, BAD_LOGIN_WINDOW) >= MAX_BAD_LOGINS) {
                blockedUntil.put(key, now + SPAM_BLOCK);
            }
        }
        Reply blocked = blocked("device:" + device, pid == null ? null : "pid:" + pid);
        return blocked != null ? blocked : Reply.error(status, errorCode, message);
    }

    /** HTTP 429 while one of the keys is blocked, else null. */
    private Reply blocked(String... keys) {
        long now = System.currentTimeMillis();
        long until = 0;
        for (String key : keys) {
            if (key != null) {
                until = Math.max(until, blockedUntil.getOrDefault(key, 0L));
            }
        }
        return until > now ? Reply.spamBlock((until - now + 999) / 1000) : null;
    }

    private Reply accountBlocked(Catalog.Account account) {
        return blocked("account:" + account.id());
    }

    // ---- phone login ---------------------------------------------------------------------------------------

    /**
     * POST /api/login/phone/init: sends a code by SMS to the phone of an account, or, while in-app registration is
     * on, to a number no account has (its login then creates the subscriber).
     */
    Reply phoneInit(JsonObject in) {
        if (!features().signInWithPhoneEnabled()) {
            return Reply.error(403, "WG0094", "Sign-in by phone is disabled");
        }
        String phone = phone(str(in, "phoneNumber"));
        if (phone == null) {
            return Reply.error(400, "PHONE_NUMBER_NOT_VALID", "Not a phone number");
        }
        Catalog.Account account = find(a -> phone.equals(phone(a.phone())));
        if (account == null && !features().registrationEnabled()) {
            return Reply.error(400, "PHONE_NUMBER_NOT_VALID", "No subscriber has this phone number");
        }
        if (count("sms:" + phone, 60 * MINUTE) > MAX_SMS_PER_PHONE_PER_HOUR) {
            return Reply.error(403, "WG0097", "No more codes for this phone number now");
        }
        PhoneLogin login = new PhoneLogin();
        login.phone = phone;
        login.accountId = account == null ? null : account.id();
        String id = UUID.randomUUID().toString();
        phoneLogins.put(id, login);
        sendSms(login);
        return Reply.ok(new CodeSent(id, CODE_COOLDOWN / 1000));
    }

    /** POST /api/login/phone/new-code: a new SMS code for a phone login, once the wait is over. */
    Reply phoneNewCode(JsonObject in) {
        String id = str(in, "id");
        PhoneLogin login = id == null ? null : phoneLogins.get(id);
        if (login == null) {
            return Reply.error(401, "WG0098", "The phone login does not exist or has ended");
        }
        if (login.wrong >= MAX_WRONG_CODES) {
            return Reply.error(403, "WG0099", "No more SMS verification attempts for this login");
        }
        long wait = login.sentAt + CODE_COOLDOWN - System.currentTimeMillis();
        if (wait > 0) {
            return Reply.error(403, "WG0095", "Too many new code requests", (wait + 999) / 1000);
        }
        if (count("sms:" + login.phone, 60 * MINUTE) > MAX_SMS_PER_PHONE_PER_HOUR) {
            return Reply.error(403, "WG0097", "No more codes for this phone number now");
        }
        sendSms(login);
        return Reply.ok(new CodeSent(id, CODE_COOLDOWN / 1000));
    }

    /** POST /api/login/phone: logs in with the SMS code; wrong codes count, and the third ends the login. */
    Reply phoneLogin(JsonObject in, String ip) {
        if (!features().signInWithPhoneEnabled()) {
            return Reply.error(403, "WG0094", "Sign-in by phone is disabled");
        }
        String serial = str(in, "serialNumber");
        String mac = str(in, "macAddress");
        if (blank(serial) || blank(mac)) {
            return Reply.error(400, "WG0091", "serialNumber and macAddress are required");
        }
        String id = str(in, "id");
        PhoneLogin login = id == null ? null : phoneLogins.get(id);
        if (login == null) {
            return Reply.error(401, "WG0098", "The phone login does not exist or has ended");
        }
        if (login.wrong >= MAX_WRONG_CODES) {
            return Reply.error(403, "WG0099", "No more SMS verification attempts for this login");
        }
        if (System.currentTimeMillis() > login.codeExpiresAt) {
            return Reply.error(400, "WG0100", "The code has expired; ask for a new one");
        }
        if (!login.code.equals(str(in, "code"))) {
            login.wrong++;
            return login.wrong >= MAX_WRONG_CODES
                    ? Reply.error(403, "WG0099", "No more SMS verification attempts for this login")
                    : Reply.error(400, "WG0100", "Invalid verification code; " + (MAX_WRONG_CODES - login.wrong) + " attempts left");
        }
        phoneLogins.remove(id);
        Catalog.Account account = login.accountId != null ? server.accounts.get(login.accountId)
                : find(a -> login.phone.equals(phone(a.phone())));
        if (account == null) {
            account = newAccount(login.phone, null, null, login.phone, null, null, null);
        }
        if (accountBlocked(account) != null) {
            return accountBlocked(account);
        }
        String device = device(serial, mac);
        devices.put(device, account.id());
        return loggedIn(account, device, null, ip);
    }

    /**
     * No SMS leaves the server here: the new code is only stored in lastSms under the normalized
     * phone number, which is where lastSmsCode looks for it.
     */
    private void sendSms(PhoneLogin login) {
        login.code = code();
        login.sentAt = System.currentTimeMillis();
        login.codeExpiresAt = login.sentAt + SMS_CODE_LIFETIME;
        lastSms.put(login.phone, login.code);
    }

    // ---- QR login ------------------------------------------------------------------------------------------

    /** POST /api/login/qr/generate: a QR code for the device, which a logged-in phone scans. */
    Reply qrGenerate(JsonObject in) {
        String serial = str(in, "serialNumber");
        String mac = str(in, "macAddress");
        if (blank(serial) || blank(mac)) {
            return Reply.error(400, "WG0091", "serialNumber and macAddress are required");
        }
        if (!MAC.matcher(mac).matches()) {
            return Reply.error(400, "WG0093", "Invalid MAC address");
        }
        if (!features().signInByQrCodeEnabled()) {
            return Reply.error(403, "WG0092", "Sign-in by QR code is disabled");
        }
        String device = device(serial, mac);
        if (count("qr:" + device, QR_WINDOW) > MAX_QR_PER_DEVICE) {
            return Reply.error(403, "WG0086", "Too many QR code generation requests");
        }
        Qr qr = new Qr();
        qr.device = device;
        qr.deviceModel = str(in, "deviceModel");
        qr.expiresAt = System.currentTimeMillis() + qrLifetimeMillis;
        String key = UUID.randomUUID().toString();
        qrCodes.put(key, qr);
        return Reply.ok(new QrBody(key, qr.expiresAt));
    }

    /**
     * POST /api/login/qr/await: once the code is scanned, logs the device in to the scanning account; until then
     * waits up to waitSeconds for the scan and answers 202.
     */
    Reply qrAwait(JsonObject in, String ip) {
        String key = str(in, "qrIdentifier");
        long waitSeconds;
        try {
            waitSeconds = str(in, "waitSeconds") == null ? 0 : Long.parseLong(str(in, "waitSeconds"));
        } catch (NumberFormatException e) {
            return Reply.error(400, "WB0400", "waitSeconds is not a whole number");
        }
        waitSeconds = Math.max(0, Math.min(MAX_AWAIT_SECONDS, waitSeconds));
        long deadline = System.currentTimeMillis() + waitSeconds * 1000;
        while (true) {
            Qr qr = key == null ? null : qrCodes.get(key);
            if (qr == null) {
                return Reply.error(404, "WG0088", "The QR code was not found or was cancelled");
            }
            long now = System.currentTimeMillis();
            if (now >= qr.expiresAt) {
                qrCodes.remove(key);
                return Reply.error(410, "WG0090", "The QR code has expired");
            }
            if (qr.scannedBy != null) {
                qrCodes.remove(key);
                Catalog.Account account = server.accounts.get(qr.scannedBy);
                if (account.guest()) {
                    return Reply.error(403, "WG0087", "A guest cannot link a device");
                }
                if (accountBlocked(account) != null) {
                    return accountBlocked(account);
                }
                devices.put(qr.device, account.id());
                return loggedIn(account, qr.device, qr.deviceModel, ip);
            }
            if (now >= deadline) {
                return new Reply(202, new Reply.ErrorBody("QR_CODE_WASNT_SCANNED_BY_THIS_REQUEST",
                        "The QR code has not been scanned yet", null, null));
            }
            try {
                server.wait(Math.min(deadline, qr.expiresAt) - now);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Reply.error(503, "WG0500", "The server is stopping");
            }
        }
    }

    /** POST /api/login/qr/cancel: the code stops working. */
    Reply qrCancel(JsonObject in) {
        String key = str(in, "qrIdentifier");
        if (key == null || qrCodes.remove(key) == null) {
            return Reply.error(404, "WG0088", "The QR code was not found or was cancelled");
        }
        server.notifyAll();
        return Reply.ok(new QrCancelled(key, true));
    }

    void scanQrCode(String key, String accountId) {
        Qr qr = qrCodes.get(key);
        if (qr == null || System.currentTimeMillis() >= qr.expiresAt) {
            throw new IllegalArgumentException("No valid QR code " + key);
        }
        if (!server.accounts.containsKey(accountId)) {
            throw new IllegalArgumentException("No account " + accountId);
        }
        qr.scannedBy = accountId;
    }

    // ---- features, social data, profiles, terms, chat keys, fingerprint -------------------------------------

    /** GET /api/features: the session's account's features, or the global ones without a valid session. */
    Reply features(MiddlewareServer.Session session) {
        if (session == null) {
            return Reply.ok(features());
        }
        Catalog.Account account = server.accounts.get(session.accountId);
        if (account.geoBlocked()) {
            return Reply.error(403, "WG0062", "The IP address is not allowed by the geo block");
        }
        return Reply.ok(features(account));
    }

    /** GET /api/social. */
    Reply social() {
        Catalog.Social social = catalog.social();
        return Reply.ok(new SocialBody(social.facebookAppId(), social.facebookClientToken(),
                social.facebookLoginAllowed() && features().facebookLoginEnabled()));
    }

    Reply profiles(MiddlewareServer.Session session) {
        return Reply.ok(new ProfilesBody(List.copyOf(profiles.get(session.accountId))));
    }

    Reply createProfile(MiddlewareServer.Session session, JsonObject in) {
        String name = str(in, "name") == null ? "" : str(in, "name").trim();
        List<Catalog.Profile> list = profiles.get(session.accountId);
        if (name.isEmpty() || name.length() > 30) {
            return Reply.error(400, "WB0400", "A profile name has 1 to 30 characters");
        }
        if (list.stream().anyMatch(p -> p.name().equalsIgnoreCase(name))) {
            return Reply.error(409, "WB0400", "A profile with this name exists");
        }
        if (list.size() >= MAX_PROFILES) {
            return Reply.error(403, "WB0400", "An account has at most " + MAX_PROFILES + " profiles");
        }
        Catalog.Profile profile = new Catalog.Profile("p-" + ++profileCount, name);
        list.add(profile);
        return Reply.ok(profile);
    }

    Reply activateProfile(MiddlewareServer.Session session, JsonObject in) {
        String id = str(in, "id");
        if (profiles.get(session.accountId).stream().noneMatch(p -> p.id().equals(id))) {
            return Reply.error(404, "WB0400", "The account has no profile " + id);
        }
        session.profileId = id;
        return Reply.ok(new ActiveProfile(id));
    }

    Reply toa() {
        return Reply.ok(catalog.toa());
    }

    Reply acceptToa(MiddlewareServer.Session session) {
        toaAccepted.add(session.accountId);
        return Reply.ok(new Accepted(true));
    }

    /** GET /api/chat/keys: the account's keys, made on the first request. */
    Reply chatKeys(MiddlewareServer.Session session) {
        return Reply.ok(chatKeys.computeIfAbsent(session.accountId,
                id -> new ChatKeys("pub-" + UUID.randomUUID(), "sub-" + UUID.randomUUID())));
    }

    Reply fingerprintConfig(MiddlewareServer.Session session) {
        Catalog.Fingerprint fingerprint = catalog.fingerprint();
        return Reply.ok(new FingerprintBody(fingerprint.natsUrl(), "fingerprint." + session.accountId,
                fingerprint.intervalSeconds()));
    }

    // ---- in-app registration -------------------------------------------------------------------------------

    /** POST /api/registration: checks the subscriber's fields and e-mails a verification code. */
    Reply register(JsonObject in) {
        Reply invalid = checkSubscriber(in);
        if (invalid != null) {
            return invalid;
        }
        Registration registration = new Registration();
        registration.fields = in;
        registration.email = str(in, "email").trim();
        String id = UUID.randomUUID().toString();
        registrations.put(id, registration);
        sendRegistrationCode(id, registration);
        return Reply.ok(new IdBody(id));
    }

    /** The first field error of a subscriber, else null. Optional fields are checked when present. */
    private Reply checkSubscriber(JsonObject in) {
        String email = str(in, "email");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return Reply.error(400, "WG0024", "The e-mail is not valid");
        }
        if (find(a -> email.trim().equalsIgnoreCase(a.email())) != null) {
            return Reply.error(409, "WG0022", "The e-mail is already used");
        }
        if (in.has("username")) {
            String username = str(in, "username");
            if (blank(username)) {
                return Reply.error(400, "SUBSCRIBER_USERNAME_IS_REQUIRED", "The username is required");
            }
            if (username.length() > 80) {
                return Reply.error(400, "SUBSCRIBER_USERNAME_IS_TOO_LONG_MAXIMUM_80", "The username is longer than 80");
            }
            if (!USERNAME.matcher(username).matches()) {
                return Reply.error(400, "SUBSCRIBER_USERNAME_NOT_CORRESPOND_TO_PATTERN",
                        "A username has letters, digits and . _ @ - only");
            }
            if (find(a -> username.equalsIgnoreCase(a.username())) != null) {
                return Reply.error(409, "SUBSCRIBER_USERNAME_NOT_UNIQUE", "The username is already used");
            }
        }
        Object[][] checks = {
                {"firstName", NAME, "WG0025"}, {"lastName", NAME, "WG0026"}, {"phoneNumber", PHONE, "WG0027"},
                {"address", Pattern.compile(".{1,100}"), "WG0028"}, {"city", NAME, "WG0029"},
                {"zipCode", ZIP, "WG0030"}, {"country", COUNTRY, "WG0031"}, {"timeZone", null, "WG0032"},
                {"state", NAME, "WG0033"}};
        for (Object[] check : checks) {
            String name = (String) check[0];
            String value = str(in, name);
            if (!in.has(name)) {
                continue;
            }
            boolean valid = value != null && (check[1] == null ? isZone(value) : ((Pattern) check[1]).matcher(value).matches());
            if (!valid || value.isBlank()) {
                return Reply.error(400, (String) check[2], "The " + name + " is not valid");
            }
        }
        if (in.has("password") && !validPassword(str(in, "password"))) {
            return Reply.error(400, "PASSWORD_IS_NOT_VALID", "A password has at least 6 characters and no spaces");
        }
        return null;
    }

    /** POST /api/registration/verify: the e-mailed code; three wrong codes void it until a new one is sent. */
    Reply verifyRegistration(JsonObject in) {
        String id = str(in, "id");
        Registration registration = id == null ? null : registrations.get(id);
        if (registration == null) {
            return Reply.error(404, "WB0400", "No registration " + id);
        }
        if (!registration.status.equals("WaitingForEmailConfirmation")) {
            return Reply.error(409, "SUBSCRIBER_HAS_REGISTERED", "The subscriber is already verified");
        }
        if (registration.code == null) {
            return Reply.error(403, "WRONG_CODE_ATTEMPTS_EXCEEDED", "Too many wrong codes; ask for a new one",
                    remains(registration.sentAt));
        }
        if (!registration.code.equals(str(in, "code"))) {
            registration.wrong++;
            if (registration.wrong >= MAX_WRONG_CODES) {
                registration.code = null;
                return Reply.error(403, "WRONG_CODE_ATTEMPTS_EXCEEDED", "Too many wrong codes; ask for a new one",
                        remains(registration.sentAt));
            }
            return Reply.error(400, "WG0100", "Invalid verification code; "
                    + (MAX_WRONG_CODES - registration.wrong) + " attempts left");
        }
        registration.status = "InProcess";
        return Reply.ok(new StatusBody(id, registration.status));
    }

    /** POST /api/registration/code: e-mails a new code, once the wait is over and at most three times. */
    Reply resendRegistrationCode(JsonObject in) {
        String id = str(in, "id");
        Registration registration = id == null ? null : registrations.get(id);
        if (registration == null) {
            return Reply.error(404, "WB0400", "No registration " + id);
        }
        if (!registration.status.equals("WaitingForEmailConfirmation")) {
            return Reply.error(409, "SUBSCRIBER_HAS_REGISTERED", "The subscriber is already verified");
        }
        if (registration.resends >= MAX_RESENDS) {
            return Reply.error(403, "NO_MORE_REQUEST_ATTEMPTS_ARE_ALLOWED", "No more new codes for this registration");
        }
        long remains = remains(registration.sentAt);
        if (remains > 0) {
            return Reply.error(403, "TOO_MANY_REQUEST", "Wait before asking for a new code", remains);
        }
        registration.resends++;
        sendRegistrationCode(id, registration);
        return Reply.ok(new CodeSent(id, CODE_COOLDOWN / 1000));
    }

    /**
     * POST /api/registration/status: once the code is verified, creates the account (FAILED when its e-mail or
     * username was taken meanwhile) and assigns the device to it.
     */
    Reply registrationStatus(JsonObject in) {
        String id = str(in, "id");
        Registration registration = id == null ? null : registrations.get(id);
        if (registration == null) {
            return Reply.error(404, "WB0400", "No registration " + id);
        }
        if (registration.status.equals("InProcess")) {
            String serial = str(in, "serialNumber");
            String mac = str(in, "macAddress");
            JsonObject fields = registration.fields;
            String username = str(fields, "username") != null ? str(fields, "username") : registration.email;
            if (find(a -> registration.email.equalsIgnoreCase(a.email()) || username.equalsIgnoreCase(a.username())) != null) {
                registration.status = "FAILED";
            } else {
                Catalog.Account account = newAccount(username, str(fields, "password"), registration.email,
                        str(fields, "phoneNumber"), str(fields, "firstName"), str(fields, "lastName"), str(fields, "timeZone"));
                if (!blank(serial) && !blank(mac)) {
                    devices.put(device(serial, mac), account.id());
                }
                registration.status = "Registered";
            }
        }
        return Reply.ok(new StatusBody(id, registration.status));
    }

    /** A registered subscriber: the next pid, one profile, terms not accepted. */
    private Catalog.Account newAccount(String username, String password, String email, String phone, String first,
                                       String last, String timezone) {
        String accountId = "reg" + ++registered;
        Catalog.Account account = new Catalog.Account(accountId, String.valueOf(200000 + registered), username,
                password, List.of(), email, phone, null, null, null, first, last, timezone, null, List.of(), null,
                false, false, false, null);
        server.accounts.put(accountId, account);
        passwords.put(accountId, password);
        profiles.put(accountId, new ArrayList<>(List.of(new Catalog.Profile("p-" + ++profileCount,
                first != null ? first : username))));
        return account;
    }

    /**
     * No e-mail is sent here: the code is stored in lastCodes under both the registration id and
     * the lower-cased e-mail, so lastVerificationCode finds it by either.
     */
    private void sendRegistrationCode(String id, Registration registration) {
        registration.code = code();
        registration.sentAt = System.currentTimeMillis();
        registration.wrong = 0;
        lastCodes.put(id, registration.code);
        lastCodes.put(registration.email.toLowerCase(Locale.ROOT), registration.code);
    }

    // ---- password reset ------------------------------------------------------------------------------------

    /** POST /api/password-reset: starts a reset for the account with this e-mail or username and e-mails a code. */
    Reply initiateReset(JsonObject in) {
        if (!features().resetPasswordEnabled()) {
            return Reply.error(403, "PASSWORD_RESET_IS_DISABLED", "Password reset is disabled");
        }
        String name = str(in, "account") == null ? "" : str(in, "account").trim();
        if (name.isEmpty() || name.contains("@") && !EMAIL.matcher(name).matches()) {
            return Reply.error(400, "EMAIL_IS_NOT_VALID", "The e-mail is not valid");
        }
        Catalog.Account account = find(a -> name.equalsIgnoreCase(a.email()) || name.equalsIgnoreCase(a.username()));
        if (account == null) {
            return Reply.error(404, "EMAIL_IS_NOT_VALID", "No subscriber has this e-mail or username");
        }
        if (account.email() == null || account.guest()) {
            return Reply.error(403, "PASSWORD_RESET_IS_NOT_ALLOWED_FOR_ACCOUNT", "The account has no e-mail to send a code to");
        }
        if (count("reset:" + account.email().toLowerCase(Locale.ROOT), 60 * MINUTE) > MAX_RESETS_PER_EMAIL_PER_HOUR) {
            return Reply.error(403, "PASSWORD_RESET_NO_MORE_REQUEST_FROM_THIS_EMAIL_ARE_ALLOWED",
                    "No more password resets for this e-mail now");
        }
        Reset reset = new Reset();
        reset.accountId = account.id();
        reset.email = account.email();
        reset.expiresAt = System.currentTimeMillis() + RESET_LIFETIME;
        String id = UUID.randomUUID().toString();
        resets.put(id, reset);
        sendResetCode(id, reset);
        return Reply.ok(new IdBody(id));
    }

    /** POST /api/password-reset/code: e-mails a new code, once the wait is over and at most three times. */
    Reply resendResetCode(JsonObject in) {
        String id = str(in, "id");
        Reset reset = id == null ? null : resets.get(id);
        String email = str(in, "email");
        if (reset == null || email == null || !email.trim().equalsIgnoreCase(reset.email)) {
            return Reply.error(404, "PASSWORD_RESET_SESSION_IS_INVALID", "No such password reset for this e-mail");
        }
        Reply ended = resetEnded(reset);
        if (ended != null) {
            return ended;
        }
        if (reset.resends >= MAX_RESENDS) {
            return Reply.error(403, "PASSWORD_RESET_NO_MORE_NEW_CODE_REQUEST_ALLOWED", "No more new codes for this reset");
        }
        long remains = remains(reset.sentAt);
        if (remains > 0) {
            return Reply.error(403, "PASSWORD_RESET_TOO_MANY_NEW_CODE_REQUEST", "Wait before asking for a new code", remains);
        }
        reset.resends++;
        sendResetCode(id, reset);
        return Reply.ok(new CodeSent(id, CODE_COOLDOWN / 1000));
    }

    /** POST /api/password-reset/confirm: checks the e-mailed code; three wrong codes end the reset. */
    Reply confirmReset(JsonObject in) {
        String id = str(in, "id");
        Reset reset = id == null ? null : resets.get(id);
        if (reset == null) {
            return Reply.error(404, "PASSWORD_RESET_SESSION_IS_INVALID", "No password reset " + id);
        }
        Reply ended = resetEnded(reset);
        if (ended != null) {
            return ended;
        }
        if (!reset.code.equals(str(in, "code"))) {
            reset.wrong++;
            return reset.wrong >= MAX_WRONG_CODES
                    ? Reply.error(403, "PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED", "No more attempts for this reset")
                    : Reply.error(400, "PASSWORD_RESET_PASSWORD_CODE_IS_INVALID", "The code is not valid; "
                    + (MAX_WRONG_CODES - reset.wrong) + " attempts left");
        }
        reset.confirmed = true;
        return Reply.ok(new StatusBody(id, "CONFIRMED"));
    }

    /** POST /api/password-reset/password: sets the new password with the confirmed code; the reset then ends. */
    Reply resetPassword(JsonObject in) {
        String id = str(in, "id");
        Reset reset = id == null ? null : resets.get(id);
        if (reset == null) {
            return Reply.error(404, "PASSWORD_RESET_SESSION_IS_INVALID", "No password reset " + id);
        }
        Reply ended = resetEnded(reset);
        if (ended != null) {
            return ended;
        }
        if (!reset.confirmed || !reset.code.equals(str(in, "code"))) {
            return Reply.error(400, "PASSWORD_RESET_PASSWORD_CODE_IS_INVALID", "The code is not the confirmed one");
        }
        String password = str(in, "password");
        if (!validPassword(password)) {
            return Reply.error(400, "PASSWORD_IS_NOT_VALID", "A password has at least 6 characters and no spaces");
        }
        passwords.put(reset.accountId, password);
        resets.remove(id);
        return Reply.ok(new StatusBody(id, "PASSWORD_UPDATED"));
    }

    /** The error of a reset that expired or took all its wrong codes, else null. */
    private Reply resetEnded(Reset reset) {
        if (System.currentTimeMillis() > reset.expiresAt) {
            return Reply.error(410, "PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED", "The password reset has expired");
        }
        if (reset.wrong >= MAX_WRONG_CODES) {
            return Reply.error(403, "PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED", "No more attempts for this reset");
        }
        return null;
    }

    /**
     * As with registration, no e-mail is sent: the code goes into lastCodes under the reset id and
     * the lower-cased e-mail. A reset and a registration for the same address share that e-mail
     * key, so the later code replaces the earlier one there.
     */
    private void sendResetCode(String id, Reset reset) {
        reset.code = code();
        reset.sentAt = System.currentTimeMillis();
        reset.confirmed = false;
        lastCodes.put(id, reset.code);
        lastCodes.put(reset.email.toLowerCase(Locale.ROOT), reset.code);
    }

    // ---- test hooks ----------------------------------------------------------------------------------------

    String lastSmsCode(String phone) {
        return lastSms.get(phone(phone));
    }

    String lastVerificationCode(String emailOrId) {
        return emailOrId == null ? null : lastCodes.get(emailOrId.contains("@") ? emailOrId.toLowerCase(Locale.ROOT) : emailOrId);
    }

    void spamBlockAccount(String accountId, long seconds) {
        if (!server.accounts.containsKey(accountId)) {
            throw new IllegalArgumentException("No account " + accountId);
        }
        blockedUntil.put("account:" + accountId, System.currentTimeMillis() + seconds * 1000);
    }

    void resetLimits() {
        events.clear();
        blockedUntil.clear();
        phoneLogins.values().forEach(p -> {
            p.sentAt = 0;
            p.wrong = 0;
        });
        registrations.values().forEach(r -> {
            r.sentAt = 0;
            r.resends = 0;
        });
        resets.values().forEach(r -> {
            r.sentAt = 0;
            r.resends = 0;
            r.wrong = 0;
        });
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    private Catalog.Features features() {
        return catalog.features();
    }

    private Catalog.Features features(Catalog.Account account) {
        return account.features() != null ? account.features() : catalog.features();
    }

    private Catalog.Account find(Predicate<Catalog.Account> test) {
        return server.accounts.values().stream().filter(test).findFirst().orElse(null);
    }

    /** Records an event under the key and answers how many happened within the window, this one included. */
    private int count(String key, long window) {
        long now = System.currentTimeMillis();
        List<Long> times = events.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> t <= now - window);
        times.add(now);
        return times.size();
    }

    /** Seconds left of the wait between two codes sent at sentAt. */
    private static long remains(long sentAt) {
        return Math.max(0, (sentAt + CODE_COOLDOWN - System.currentTimeMillis() + 999) / 1000);
    }

    private String code() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static String device(String serial, String mac) {
        return serial.trim().toUpperCase(Locale.ROOT) + "|" + mac.trim().toUpperCase(Locale.ROOT);
    }

    /** The phone number without spaces, dashes and brackets, or null when it is not one. */
    private static String phone(String text) {
        String phone = text == null ? null : text.replaceAll("[\\s()-]", "");
        return phone != null && PHONE.matcher(phone).matches() ? phone : null;
    }

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 6 && !password.contains(" ");
    }

    private static boolean isZone(String zone) {
        try {
            ZoneId.of(zone);
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    /** A string field, or null when it is absent, null or not a string or number. */
    private static String str(JsonObject in, String name) {
        JsonElement element = in.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
