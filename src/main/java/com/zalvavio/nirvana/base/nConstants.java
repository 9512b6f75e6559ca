/*
 * Holds realm-wide constants and tunable settings: fixed channel names, channel type and mode
 * codes, message type codes and store defaults, plus static getters and setters for wait times,
 * water marks and reconnect behaviour. Some settings live in private static fields here, while the
 * connection ones are forwarded straight to fConnection and fConnectionSettings, so both kinds are
 * shared by every user of the class in the process. It also turns user-supplied resource names
 * into slash-separated paths through validate and validateMountPoint, both of which run checkName
 * to reject disallowed characters.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;

public class nConstants {
    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
    public static final String sharedQueueFolder = "namedsubqueues";
    public static final String sIllegalDeadEventHandler = "Cannot mix clustered and non clustered resources for Dead Event Handlers";
    public static final String sIllegalDeadEventHandlerNonExistant = "Could not find dead event handler store that was provided";
    public static final long EXCLUSIVE_SESSION_CHECK = -2;
    public static final String sRealmSpecific = "/RealmSpecific";
    public static final String sMyStatusChannelName = "/RealmSpecific/NirvanaStatusChannel";
    public static final String sMyTXChannelName = "/RealmSpecific/NirvanaTxChannel";
    public static final String sMyTXClusterChannelName = "/RealmSpecific/NirvanaTxClusterChannel";
    public static final String sDefContextChannelName = "/naming/defaultContext";
    public static final String lockFileName = "RealmServer.lck";
    public static final int DEFAULT_SERVER_WINDOW_SIZE = -1;
    public static final int INFINITE_WINDOW = 0;
    public static final int CHAN_RELIABLE = 1;
    public static final int CHAN_PERSISTENT = 2;
    public static final int CHAN_MIXED = 3;
    public static final int CHAN_SIMPLE = 4;
    public static final int CHAN_TRANSIENT = 5;
    public static final int CHAN_JDBC = 6;
    public static final int CHAN_OFF_HEAP = 7;
    public static final int CHAN_PAGED = 8;
    /**
     * Indexed by the CHAN_ codes above, so CHAN_TYPES[CHAN_JDBC] is "JDBC" and index 0 reads
     * "N/A"; a new channel type needs both a code and an entry at that position here.
     */
    public static final String[] CHAN_TYPES = {"N/A", "Reliable", "Persistent", "Mixed", "Simple", "Transient", "JDBC", "Off_Heap", "Paged"};
    public static final int CHAN_MODE_NORMAL = 100;
    public static final int CHAN_MODE_QUEUE = 101;
    public static final int DICTIONARY_STAMPING_ENABLED = 1;
    public static final int DICTIONARY_STAMPING_DISABLED = -1;
    public static final int DICTIONARY_STAMPING_DEFAULT = 0;
    /**
     * Unlike the surrounding defaults these two are not final, so any code can change them for
     * everyone that reads them afterwards.
     */
    public static int DEFAULT_STORE_TTL = 0;
    public static int DEFAULT_STORE_CAPACITY = 0;
    public static final int SERVER_DEFAULT_STORE_EVENTS_PER_SPINDLE = 0;
    public static final boolean SERVER_DEFAULT_STORE_CAPACITY_HONORING = false;
    public static final boolean SERVER_DEFAULT_STORE_AUTO_MAINTANANCE = false;
    public static final int INITIAL_EID = -1;
    public static final int DEFAULT_STORE_PRIVILEGES = -1;
    public static final byte JMS_BASE_MESSAGE_TYPE = 0;
    public static final byte JMS_MAP_MESSAGE_TYPE = 1;
    public static final byte JMS_BYTES_MESSAGE_TYPE = 2;
    public static final byte JMS_OBJECT_MESSAGE_TYPE = 3;
    public static final byte JMS_STREAM_MESSAGE_TYPE = 4;
    public static final byte JMS_TEXT_MESSAGE_TYPE = 5;
    /**
     * Reached only through the accessors below; a set changes the value for every later caller in
     * the process.
     */
    private static long EVENTWAIT = 60000;
    private static long TXPUBWAIT = 20000;
    private static long SLEEP = 50;
    public static final int WAIT_UNTIL_RESPONSE_IS_RECEIVED = -1;
    private static int sMySubLowWater = 1000;
    private static int sMySubHighWater = 3000;
    private static boolean sReconnectAfterAccessRevoked = true;
    private static boolean sReconnectImmediately = false;
    private static long sReconnectInterval = 2000;

    public static long getSLEEP() {
        return SLEEP;
    }

    public static void setSLEEP(long aSLEEP) {
        SLEEP = aSLEEP;
    }

    public static long getTXPUBWAIT() {
        return TXPUBWAIT;
    }

    public static void setTXPUBWAIT(long aTXPUBWAIT) {
        TXPUBWAIT = aTXPUBWAIT;
    }

    public static long getEVENTWAIT() {
        return EVENTWAIT;
    }

    public static void setEVENTWAIT(long aEVENTWAIT) {
        EVENTWAIT = aEVENTWAIT;
    }

    public static long getReconnectInterval() {
        return sReconnectInterval;
    }

    public static void setReconnectInterval(long aVal) {
        sReconnectInterval = aVal;
    }

    public static boolean getReconnectImmediately() {
        return sReconnectImmediately;
    }

    public static void setReconnectImmediately(boolean reconnectImmediately) {
        sReconnectImmediately = reconnectImmediately;
    }

    /**
     * Keep-alive is not stored here; the getter and setter pass straight through to fConnection.
     */
    public static long getKeepAliveInterval() {
        return fConnection.getKeepAlive();
    }

    public static void setKeepAliveInterval(long interval) {
        fConnection.setKeepAlive(interval);
    }

    public static int getSubLowWater() {
        return sMySubLowWater;
    }

    public static void setSubLowWater(int i) {
        sMySubLowWater = i;
    }

    /**
     * The connection water marks, block weighting, wait limits and connect timeout are likewise
     * held by fConnectionSettings, and these accessors only forward to it.
     */
    public static int getConnectionQueueHighWater() {
        return fConnectionSettings.getHWMark();
    }

    public static void setConnectionQueueHighWater(int highWater) {
        fConnectionSettings.setHWMark(highWater);
    }

    public static int getConnectionQueueLowWater() {
        return fConnectionSettings.getLWMark();
    }

    public static void setConnectionQueueLowWater(int lowWater) {
        fConnectionSettings.setLWMark(lowWater);
    }

    public static int getConnectionBlockWeighting() {
        return fConnectionSettings.getBlockWeighting();
    }

    public static void setConnectionBlockWeighting(int blockWeighting) {
        fConnectionSettings.setBlockWeighting(blockWeighting);
    }

    public static int getSubHighWater() {
        return sMySubHighWater;
    }

    public static void setSubHighWater(int aVal) {
        sMySubHighWater = aVal;
    }

    public static void setBlockLimit(int aVal) {
        fConnectionSettings.setBlockLimit(aVal);
    }

    public static void setAccessWaitLimit(int aVal) {
        fConnectionSettings.setAccessWaitLimit(aVal);
    }

    public static void setPushWaitLimit(int aVal) {
        fConnectionSettings.setPushWaitLimit(aVal);
    }

    /**
     * nConsumeEvent's retry loop waits this many milliseconds between attempts and adds it to the
     * time already waited.
     */
    public static int getPushWaitLimit() {
        return fConnectionSettings.getPushWaitLimit();
    }

    public static int getAccessWaitLimit() {
        return fConnectionSettings.getAccessWaitLimit();
    }

    public static int getBlockLimit() {
        return fConnectionSettings.getBlockLimit();
    }

    /**
     * Normalises a resource name: backslashes and "::" become "/", doubled slashes collapse, a
     * multi-segment name gains a leading slash and a trailing slash is dropped. For example
     * "a\b::c//" becomes "a/b/c/", then "/a/b/c/", and returns "/a/b/c".
     */
    public static String validate(String name) throws Exception {
        String val1 = name;
        if (val1.contains("\\")) {
            val1 = val1.replace('\\', '/');
        }

        if (val1.contains("::")) {
            val1 = val1.replaceAll("::", "/");
        }

        // replace works on non-overlapping pairs, so "///" only shrinks to "//"; the loop further
        // down removes what is left.
        if (val1.contains("//")) {
            val1 = val1.replace("//", "/");
        }

        // Runs after the separator rewrite, so ':' and '\' in the input no longer count as illegal
        // characters; the returned name is the same string, so ignoring it loses nothing.
        checkName(val1);
        if (val1.indexOf("/", 1) != -1 && val1.charAt(0) != '/') {
            val1 = '/' + val1;
        }

        // An empty name passes checkName and fails here with StringIndexOutOfBoundsException from
        // charAt(-1).
        if (val1.charAt(val1.length() - 1) == '/') {
            val1 = val1.substring(0, val1.length() - 1);
        }

        while (val1.indexOf("//") != -1) {
            val1 = val1.substring(0, val1.indexOf("//")) + val1.substring(val1.indexOf("//") + 1);
        }

        // A single-segment name loses its leading slash: "foo/" becomes "/foo/" at the earlier
        // prefix step, then "/foo", and finally "foo".
        if (val1.length() > 0 && val1.charAt(0) == '/' && val1.length() > 1 && val1.indexOf("/", 1) == -1) {
            val1 = val1.substring(1);
        }

        return val1;
    }

    /**
     * Like validate but without the "::" conversion or the first "//" replacement, so a ':' in the
     * input fails checkName, and a single-segment name keeps its leading slash: "/mnt" returns
     * "/mnt" where validate would return "mnt".
     */
    public static String validateMountPoint(String name) throws Exception {
        String val1 = name;
        if (val1.indexOf(32) != -1 || val1.indexOf(32) != -1) {
            throw new Exception("Illegal name");
        }
        val1 = val1.replace('\\', '/');
        val1 = checkName(val1);
        if (val1.indexOf("/", 1) != -1 && val1.charAt(0) != '/') {
            val1 = '/' + val1;
        }

        if (val1.charAt(val1.length() - 1) == '/') {
            val1 = val1.substring(0, val1.length() - 1);
        }

        while (val1.indexOf("//") != -1) {
            val1 = val1.substring(0, val1.indexOf("//")) + val1.substring(val1.indexOf("//") + 1);
        }

        return val1;
    }

    /**
     * Throws at the first character that is whitespace, ignorable, undefined, a control or space
     * character, or anything other than a letter, digit, '/', '-', '_' or '#', putting its index
     * in the message; an acceptable name is returned as given.
     */
    private static String checkName(String name) throws Exception {
        for(int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c)) {
                throw new Exception("Illegal name : Illegal charater at pos : " + i);
            }

            if (Character.isIdentifierIgnorable(c)) {
                throw new Exception("Illegal name : Illegal charater at pos : " + i);
            }

            if (!Character.isDefined(c)) {
                throw new Exception("Illegal name : Illegal charater at pos : " + i);
            }

            if (Character.isISOControl(c)) {
                throw new Exception("Illegal name : Illegal charater at pos : " + i);
            }

            if (Character.isSpaceChar(c)) {
                throw new Exception("Illegal name : Illegal charater at pos : " + i);
            }

            if (!Character.isLetterOrDigit(c) && c != '/' && c != '-' && c != '_' && c != '#') {
                throw new Exception("Illegal name : Illegal charater at pos : " + i);
            }
        }

        return name;
    }

    /**
     * Matches "RealmSpecific" without its leading slash anywhere in the channel name, so
     * "/RealmSpecific/NirvanaStatusChannel" and any other name containing that word both count as
     * system stores.
     */
    public static boolean isSystemStore(nChannelAttributes attrs) {
        return attrs.getName().indexOf("/RealmSpecific".substring(1)) != -1;
    }

    public static boolean doReconnectAfterACLRevoked() {
        return sReconnectAfterAccessRevoked;
    }

    public static void setReconnectAfterACLRevoked(boolean reconnectAfterAccessRevoked) {
        sReconnectAfterAccessRevoked = reconnectAfterAccessRevoked;
    }

    public static int getInitialConnectionTimeout() {
        return fConnectionSettings.getSocketConnectTimeout();
    }

    public static void setInitialConnectionTimeout(int initialConnectionTimeOut) {
        fConnectionSettings.setSocketConnectTimeout(initialConnectionTimeOut);
    }

    /**
     * Writes the field on fConnectionSettings directly rather than through a setter.
     */
    public static void setPermittedKeepAlivesMissed(int permittedMissedKeepAlives) {
        fConnectionSettings.sPermittedMissedKeepAlives = permittedMissedKeepAlives;
    }

    /**
     * Evaluated once when the class is initialised, so these flags keep the debug state seen at
     * that moment.
     */
    public static final boolean sNamedPriorityDebug = fEnvironment.isDebugEnabled("NamedPriority");
    public static final boolean sNamedExclusiveDebug = fEnvironment.isDebugEnabled("NamedExclusive");
    public static final long UNUSED = -1;

    /**
     * Only builds the path from the data folder, the platform separator and "RealmServer.lck"; it
     * neither creates nor checks the file.
     */
    public static File getNewLockFileRef(String dataFolderName) {
        return new File(dataFolderName + File.separator + lockFileName);
    }

    public static final boolean debug = false;
}
