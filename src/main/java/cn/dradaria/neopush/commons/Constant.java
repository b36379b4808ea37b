/*
 * Holds the shared string and int constants of the push client: dotted action names, short
 * identifier strings, message-type bit values and version numbers. Every member is a public static
 * final field with a literal value, so each is a compile-time constant that the compiler copies
 * into any class reading it. After changing a value, rebuild every class that refers to it, or
 * that class keeps the old text or number. The class has no state or methods, so there is no call
 * order to respect.
 */
package cn.dradaria.neopush.commons;

public class Constant {
    /**
     * The account type value lies outside the cn.dradaria namespace while the account app name
     * sits inside it; each is a standalone literal, so editing one leaves the other untouched.
     */
    public final static String NUBIA_ACCOUNT_TYPE = "com.ztemt";
    public final static String NUBIA_ACCOUNT_APP_NAME = "cn.dradaria.accounts";
    /**
     * This value is camelCase, unlike most snake_case values further down, and string matching is
     * case-sensitive, so keep the capital I.
     */
    public final static String NUBIA_ACCOUNT_FIELD_USER_ID = "userId";

    /**
     * These action strings carry the "cn.dradaria.neopush." prefix. The BEAT_HEART_* and PING_ALARM_*
     * values below are bare words without it. Keep each value exactly as it stands, since matching
     * is by the full string.
     */
    public final static String RECEIVE_MESSAGE_ACTION = "cn.dradaria.neopush.RECEIVE_MESSAGE";
    /**
     * Unlike the action strings around it, this value begins with a dot and has no package prefix,
     * so on its own it is only a suffix; a complete dotted name would need a prefix placed in
     * front of it.
     */
    public final static String RECEIVE_MESSAGE_PERMISSION = ".permission.NUBIAPUSH_RECEIVE";
    public final static String SEND_COMMAND = "cn.dradaria.neopush.SEND_COMMAND";
    public final static String SHOW_TIMER = "cn.dradaria.neopush.SHOW_TIMER";
    public final static String RESTART_PUSH_SERVICE = "cn.dradaria.neopush.RESTART_PUSH_SERVICE";
    public final static String CHECK_UPDATE_ACTION = "cn.dradaria.neopush.CHECK_UPDATE";
    public final static String TIMER = "cn.dradaria.neopush.TIMER";
    public final static String PING_TIMER = "cn.dradaria.neopush.PING_TIMER";
    public final static String RECONNECT = "cn.dradaria.neopush.RECONNECT";
    public final static String REPING_CHECK_TIMER = "cn.dradaria.neopush.REPING_CHECK_TIMER";
    public final static String MORNING_WAKEUP = "cn.dradaria.neopush.MORNING_WAKEUP";
    /**
     * Its value differs from RECONNECT's prefixed value, so the two never match each other even
     * though both end in RECONNECT; the same holds for the other bare words here if they are
     * compared to the prefixed actions.
     */
    public final static String BEAT_HEART_RECONNECT = "BEAT_HEART_RECONNECT";
    public final static String BEAT_HEART_STOP = "BEAT_HEART_STOP";
    public final static String BEAT_HEART_BY_TIMER = "BEAT_HEART_BY_TIMER";
    public final static String BEAT_HEART_BY_ALARM = "BEAT_HEART_BY_ALARM";
    public final static String PING_ALARM_START = "PING_ALARM_START";
    public final static String PING_ALARM_STOP = "PING_ALARM_STOP";
    public final static String BEAT_HEART_NORMAL = "BEAT_HEART_NORMAL";
    public final static String IFDEBUG = "ifdebug";
    public final static String USE_COMMON_CONTROL = "use_common_control";
    public final static String IMEI = "imei";
    public final static String PACKINFO = "packinfo";
    public final static String DESCRIPTION = "description";
    public final static String CONTENT = "content";
    public final static String TITLE = "title";
    public final static String REASON = "reason";
    public final static String REQUEST_ID = "requestId";
    public final static String REG_ID = "reg_id";
    /**
     * The identifier says DEVICE_ID but the string is relate_id, so renaming the constant changes
     * nothing at runtime while editing the string changes what every user of it reads and writes.
     */
    public final static String DEVICE_ID = "relate_id";
    public final static String PACKAGE_NAME = "package_name";
    public final static String TOPICS = "topics";
    public final static String BROADCAST_ACTION = "BROADCAST_ACTION";
    public final static String CAN_NOT_CONNECT_COUNT = "can_not_connect_count";
    public final static String PUSH_MESSAGE_ACK = "push_message_ack";
    public final static String PUSH_APP_START = "push_app_start";
    public final static String PUSH_APP_ACTIVE = "push_app_active";
    public final static String PUSH_APP_REGISTER = "push_app_register";
    public final static String PUSH_APP_REGID = "push_app_regid";
    public final static String PUSH_APP_UNREGISTER = "push_app_unregister";
    public final static String PUSH_APP_ALIAS = "push_app_alias";
    public final static String PUSH_APP_TOPIC = "push_app_topic";
    public final static String PUSH_DEVICE_INFO = "push_device_info";
    public final static String PUSH_MESSAGE_CLICK = "push_message_click";
    public final static String PUSH_MSG_ID = "push_message_id";
    public final static String PUSH_MSG_QOS = "push_message_qos";
    public final static String PUSH_MSG_RETCODE = "push_message_retcode";
    public final static String PUSH_UNREGISTER_REASON = "push_unregister_reason";
    public final static String SAVE_TICKET_INFO = "save_ticket_info";
    public final static String OVERDATE_TIME = "overdate_time";
    public final static String TICKET_TIME = "ticket_time";
    public final static String TICKET_CONTENT = "ticket_content";
    public final static String SP_FILE_NAME = "nubiapush_extra";
    public final static String LAST_CONFIGURATION_GET_TIME = "last_configuration_get_time";
    public final static String CHECK_UPGRADE_TIME = "check_upgrade_time";
    public final static String APP_VERSION = "app_version";
    public final static String APP_PACKAGE = "app_package";
    public final static String LAST_CONFIGURATION_CACHE_TIME = "last_configuration_cache_time";
    public final static String WAKEUP_CONFIGURATION = "wakeup_configuration";
    public final static String SEND_PING = "send_ping";
    public final static String LAST_TOPIC_GET_TIME = "topic_get_time";
    public final static String IS_ON_OPEN = "is_on_open";
    public final static String DEVICE_INFO_IMEI = "device_info_imei";
    public final static String DEVICE_INFO_MODEL = "device_info_model";
    public final static String DEVICE_INFO_DEVICE_BRAND = "device_info_device_brand";
    public final static String DEVICE_INFO_SOFTWARE = "device_info_software";
    public final static String DEVICE_INFO_OS_VERSION = "device_info_os_version";
    public final static String DEVICE_INFO_UI_VERSION = "device_info_ui_version";
    public final static String REG_FILE_NAME = "reg_apps";
    public final static String ALIAS = "alias";
    public final static String TOPIC_SET_TIME = "topic_set_time";
    public final static String REGISTER_SET_TIME = "register_set_time";
    public final static String ALIAS_SET_TIME = "alias_set_time";
    public final static String UNREG_FLAG = "unreg_flag";
    public final static String APPID = "appId";
    public final static String APPKEY = "appKey";
    public final static String PACKAGE_REMOVED = "PACKAGE_REMOVED";
    public final static String PACKAGE_REPLACED = "PACKAGE_REPLACED";
    public final static String PACKAGE_ADDED = "PACKAGE_ADDED";
    public static final String COMMON_ACTION = "common_action";
    public static final String COMMON_URI = "common_uri";
    public static final String COMMON_TYPE = "common_type";
    public static final String COMMON_CLASSNAME = "common_classname";
    public static final String COMMON_EXTRA = "common_extra";
    public static final String MESSAGE_SUB_TYPE = "message_sub_type";
    public final static String MESSAGE_ID = "message_id";
    public final static String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_RETURN_CODE = "message_return_code";
    public static final String EXTRA = "extra";
    public static final String COMMAND = "command";
    /**
     * Its value differs from IFDEBUG's value ifdebug in spelling and case, and from SET_ISDEBUG,
     * so String.equals treats all three as separate strings.
     */
    public static final String IS_DEBUG = "IS_DEBUG";
    public static final String PASSTHROUGH_CLICK = "PASSTHROUGH_CLICK";
    public static final String NOTIFICATION_CLICK = "NOTIFICATION_CLICK";
    public static final String MESSAGE_NUM = "message_num";
    public static final String CRASH_FILE_NAME_HEAD = "neoPushCrash";
    public static final String SEARCH_APP = "SEARCH_APP_IN_NEOSTORE";
    public static final String MARKET_APP_ID = "market_app_id";
    public static final String RESULT_CODE = "result_code";
    public static final String CLICK_NORMAL_APP = "CLICK_NORMAL_APP_BROADCAST";
    public static final String CLICK_SDK_APP = "CLICK_SDK_APP_BROADCAST";
    public static final String NOTIFICATION_MESSAGE_CLICK_EVENT = "NOTIFICATION_MESSAGE_CLICK_EVENT";
    /**
     * The four TYPE_ values are distinct single bits (8, 4, 2, 1), so any OR of them gives a
     * unique number: TYPE_CLICKED | TYPE_PASS_THROUGH is 9, and 9 & TYPE_UNNOTIFIED is 0, showing
     * that bit is absent. A new type added without clashing would need the next free bit, 16.
     */
    public static final int TYPE_CLICKED = 8;
    public static final int TYPE_NOTIFIED_BUT_NOT_CLICKED = 4;
    public static final int TYPE_UNNOTIFIED = 2;
    public static final int TYPE_PASS_THROUGH = 1;
    public static final String EXTRA_INTENT_URI = "intent_uri";
    public static final String EXTRA_WEB_URI = "web_uri";
    public static final String EXTRA_DOWNLOAD_URI = "download_uri";
    public static final String PASSTHTHROUGH_MESSAGE_CLICK_EVENT = "PASSTHTHROUGH_MESSAGE_CLICK_EVENT";
    public static final String NOTIFY_ID = "notify_id";
    public static final String MESSAGE_OBJ = "MESSAGE_OBJ";
    public static final String MESSAGE_ACK_QOS = "MESSAGE_ACK_QOS";
    public static final String CLIENT_APPID = "client_appid";
    public static final String CLIENT_APPKEY = "client_appkey";
    public static final String CLIENT_PACKNAME = "client_packname";
    public static final String SET_ISDEBUG = "SET_ISDEBUG";
    public final static String NOTIFY_TYPE = "notify_type";
    public final static String NOTIFY_TIME = "notify_time";
    public final static String UNKNOWN = "unknown";
    public final static String PUBLISH_REC_EVENT = "PUBLISH_REC_EVENT";
    public final static String PUBLISH_ACK_EVENT = "PUBLISH_ACK_EVENT";
    public final static String PUBLISH_COM_EVENT = "PUBLISH_COM_EVENT";
    public static final String MESSAGE_PACKAGENAME_ARRAY = "MESSAGE_PACKAGENAME_ARRAY";
    public static final String MESSAGE_ID_ARRAY = "MESSAGE_ID_ARRAY";
    public final static String QUERY_DATABASE_FLAG_TIME = "QUERY_DATABASE_FLAG_TIME";
    public final static String QUERY_DATABASE_NORMAL_TIME = "QUERY_DATABASE_NORMAL_TIME";
    public final static String SHOULD_QUERY_DATABASE = "SHOULD_QUERY_DATABASE";
    public final static String RECEVE_BROAD_CAST = "RECEVE_BROAD_CAST";
    public final static String COMMAND_STOP = "COMMAND_STOP";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    /**
     * Declared without static, yet it holds only compile-time String constants, so callers reach
     * them as Constant.ClientMessageType.NAME without creating an instance of either class.
     */
    public class ClientMessageType {
        /**
         * The only camelCase value in this group; the rest are snake_case, and matching is exact,
         * so keep each spelling as written.
         */
        public final static String GET_TOPICS = "getTopics";

        public final static String SEND_CLECK = "send_click";
        public final static String UNREGISTER_APP = "unregister_app";
        public final static String REGISTER_APP = "register_app";
        public final static String ACTIVE = "active";
        public final static String SET_ALIAS = "set_alias";
        public final static String SET_TOPIC = "set_topic";
        public final static String UNSET_TOPIC = "unset_topic";
    }

    /**
     * Same text as the prefix of the dotted action strings above, but those are separate literals,
     * so changing this value does not rename any action.
     */
    public final static String CONTROL_APP_PACKAGES_NAME = "cn.dradaria.neopush";
    /**
     * Both are plain ints compared by value; because they are inlined at compile time, a class
     * built against the old numbers keeps them until it is recompiled.
     */
    public final static int PROTOCOL_VERSION = 20;
    public final static int SDK_VERSION = 162;

    /**
     * These five use mixed-case identifiers; SaveSDK's value is SaveSdkVersion rather than its own
     * name, while the other four values repeat their identifiers exactly.
     */
    public static final String SaveSDK = "SaveSdkVersion";
    public static final String SetDeviceTime = "SetDeviceTime";
    public static final String SaveDeviceID = "SaveDeviceID";
    public static final String SaveCrashLog = "SaveCrashLog";
    public static final String SaveReg = "SaveReg";
}
