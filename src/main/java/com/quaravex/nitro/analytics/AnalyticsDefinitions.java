/*
 * Holds the fixed names the app's analytics use: screen titles, page and event categories, event
 * titles and labels, query names, parameter keys and portal identifiers, all as compile-time
 * constants. Some titles are format templates with %s, %d or positional %1$s/%2$s slots that
 * callers fill through String.format before sending. The one method, getMarketingFlavor, reads the
 * portal tracking id from the application's settings manager and maps it to a portal name through
 * the portal id constants declared near the end. A nested Video interface keeps video-screen
 * titles apart from the rest.
 */
package com.quaravex.nitro.analytics;

import androidx.annotation.StringRes;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;

import java.util.Locale;

/**
 * Every field is implicitly public static final, so each value is a compile-time constant that
 * callers read through the interface name or by implementing the interface. Because the int ids
 * are constants, they can serve as switch case labels, as getMarketingFlavor does; the String
 * texts are the exact names reported, so editing one changes the reported name.
 */
public interface AnalyticsDefinitions {

    @StringRes
    int INSTALLER_FLAVOUR_CUSTOM = R.string.tracking_installer_flavour_custom;


    // Pages
    String PAGE_SPLASH_SCREEN = "Splash Screen";
    String PAGE_SPLASH_WIZARD = "Splash Wizard";
    String PAGE_MAIN = "Main";
    String PAGE_TERMS_OF_USE = "Terms of Use";
    String PAGE_APP_INSTALLER_TRAMPOLINE = "App installer trampoline";

    /**
     * PAGE_ERROR accepts a value of any type through %s, while the %d in PAGE_TUTORIAL accepts
     * only integral arguments; String.format(PAGE_TUTORIAL, 3) gives "Tutorial 3", and passing a
     * String there throws IllegalFormatConversionException.
     */
    String PAGE_ERROR = "Error Page %s";
    String PAGE_TUTORIAL = "Tutorial %d";

    String PAGE_PRIVACY_POLICY = "Privacy Policy";
    String PAGE_TERMS_AND_CONDITIONS = "Terms and Conditions";
    /**
     * "MySubscriptions" has no space, while MY_SUBSCRIPTION further down is "My Subscription"; the
     * two texts are distinct names, so a lookup by exact string finds only one of them.
     */
    String PAGE_MY_SUBSCRIPTIONS = "MySubscriptions";
    String PAGE_SEARCH_RESULT = "Search Result";

    String PAGE_MY_GAMES = "MyGames";

    String PAGE_ARTICLE_DETAIL = "Article Detail";
    String PAGE_ARTICLE_DETAIL_SCREENSHOT = "Article Detail Screenshot";
    String PAGE_FEEDBACK = "Feedback";

    String PAGE_INSTALL_REFERRER_CLICKED = "Install Clicked";

    String PAGE_CATEGORY_LANDING_PAGE = "Landing Page";
    String PAGE_CATEGORY_SERVICE = "Service";
    String PAGE_CATEGORY_SPECIAL_EVENT_VOUCHER = "Voucher";

    String PAGE_CATEGORY_CATEGORY = "Category";
    String PAGE_CATEGORY_HOME = "Home";
    String PAGE_CATEGORY_LOGIN = "Login";
    String PAGE_CATEGORY_SEARCH = "Search";
    String PAGE_CATEGORY_DEVELOPER = "Developer";
    String PAGE_CATEGORY_ERROR = "Error";
    String PAGE_CATEGORY_PURCHASE = "Purchase";
    String PAGE_CATEGORY_RECOMMENDATION = "Recommendation";
    String PAGE_CATEGORY_PURCHASE_IN_APP = "Purchase In App";
    String PAGE_CATEGORY_SUBSCRIBE = "Subscribe";
    String PAGE_CATEGORY_INSTALL_REFERRER = "Install Referrer";
    String PAGE_CATEGORY_PUSH_NOTIFICATION = "Push Notification";
    String PAGE_CATEGORY_MENU = "Menu";

    String CATEGORY_NEW = "Category New";
    String CATEGORY_TOP = "Category Top";
    String CATEGORY_FREE = "Category Free";
    String CATEGORY_EDITORS_CHOICE = "Category Editors Choice";
    String CATEGORY_RECOMMENDED = "Category Recommended";
    String CATEGORY_HIGHLIGHTS = "Category Highlights";
    String CATEGORY_GAMES_CLUB = "Category Games Club";

    String PAGE_SETTINGS = "Settings";
    String PAGE_ABOUT = "About";
    String PAGE_FAQ = "FAQ";
    String PAGE_HELP = "Help";
    String PAGE_REPORT_A_BUG = "Report a Bug";

    /**
     * MENU_PAGE_TITLE, CATEGORY_DETAIL and DEVELOPER_DETAIL each take one value of any type
     * through %s; RECOMMENDATION_DETAIL uses %d and so needs an integral id, for example
     * String.format(RECOMMENDATION_DETAIL, 42) yields "Recommendation Detail 42".
     */
    String MENU_PAGE_TITLE = "Menu %s";
    String CATEGORY_DETAIL = "Category Detail %s";
    String DEVELOPER_DETAIL = "Developer Detail %s";
    String RECOMMENDATION_DETAIL = "Recommendation Detail %d";

    String PAGE_PRE_PURCHASE = "Pre Purchase Page";
    String PAGE_POST_PURCHASE = "Post Purchase Page";
    String PAGE_LCM_SUBSCRIBE = "LCM Subscribe Page";
    String PAGE_LCM_UNSUBSCRIBE = "LCM Unsubscribe Page";
    String PAGE_TEASER_POPUP = "Teaser Popup";

    // Tracking
    String DELIVERY_WALLET_ITEM_HAS_BEEN_DOWNLOADED = "Delivery Wallet Item Downloaded";

    String DELIVERY_URL_TO_THE_ARTICLE_RETURNED = "Article Delivery URL Returned";

    /**
     * The title below uses the prefix "Delivery Request Failed | ", while every failure title
     * after it, down to the no-article case, uses "Delivery Failed | "; a prefix match on
     * "Delivery Failed" therefore does not catch this one.
     */
    String DELIVERY_REQUEST_FAILED_USER_LOST = "Delivery Request Failed | User Lost";
    String DELIVERY_REQUEST_FAILED_USER_NOT_LOGGED_IN =
            "Delivery Failed | User Not Logged In";
    String DELIVERY_FAILED_UNKNOWN_ERROR_OCCURRED_DURING_DOWNLOADING_WALLET_ITEM =
            "Delivery Failed | Download Error";
    String DELIVERY_FAILED_IO_ERROR_OCCURRED_DURING_DOWNLOADING_WALLET_ITEM =
            "Delivery Failed | Download IO Error ";
    String DELIVERY_FAILED_TIMEOUT =
            "Delivery Failed | Timeout";
    String DELIVERY_FAILED_ARTICLE_HAS_NO_MORE_VALID_LICENSE =
            "Delivery Failed | Article Has No More Valid License";
    String DELIVERY_FAILED_EXTERNAL_STORAGE_NOT_WRITABLE =
            "Delivery Failed | External Storage Not Writable";
    String DELIVERY_FAILED_NO_ACTIVE_UNLIMITED_SUBSCRIPTION =
            "Delivery Failed | No Active Unlimited Subscription";
    String DELIVERY_FAILED_UNKNOWN_ERROR =
            "Delivery Failed | Unknown Error";

    String DELIVERY_FAILED_COLLECTION_HAS_NO_MORE_VALID_LICENSE =
            "Delivery Failed | Collection items have no more valid licenses.";

    String DELIVERY_FAILED_NO_ARTICLE_EXISTS_FOR_THE_SPECIFIED_ID =
            "Delivery Failed | No Article Exists For The Specified Id";

    /**
     * START_APP and the two content-list titles below are fixed texts with no format slots, so
     * they can be sent as they stand without String.format.
     */
    String START_APP = "Start App";

    String CATEGORY_OVERVIEW = "Category Overview";

    String PAGE_CATEGORY_ARTICLE_DETAIL = "Article Detail";

    String PAGE_CONTENT_LIST_LOADED = "Content List Loaded";
    String PAGE_CONTENT_LIST_FAILED_TO_LOAD_WITH_REASON = "Content List Failed to Load with reason";

    /**
     * Written with an underscore, unlike the spaced titles around it, so it does not follow the
     * title pattern and a search for "No Connection" will not find it.
     */
    String ERROR_REASON_NO_CONNECTION = "No_Connection";

    // Queries
    String QUERY_DATA = "Query_Data_%s";
    /**
     * QUERY_DATA, above, is the generic form: String.format(QUERY_DATA, "Wallet") gives
     * "Query_Data_Wallet", the same text as QUERY_DATA_WALLET, so both ways of naming that query
     * produce one key.
     */
    String QUERY_DATA_ABOUT = "Query_Data_About";
    String QUERY_DATA_MAIN = "Query_Data_Main";
    String QUERY_DATA_MY_SUBSCRIPTIONS = "Query_Data_MySubscriptions";
    String QUERY_DATA_ARTICLE_DETAIL = "Query_Data_Article_Detail";
    String QUERY_DATA_WALLET = "Query_Data_Wallet";

    String QUERY_DATA_FAQ = "Query_Data_FAQ";
    String QUERY_DATA_PRIVACY_POLICY = "Query_Data_Privacy_Policy";
    String QUERY_DATA_TERMS_AND_CONDITIONS = "Query_Data_Terms_And_Conditions";

    String QUERY_DATA_SEARCH_RESULT = "Query_Data_Search_Result";
    /**
     * These four templates append one %s value after the last underscore, e.g. a category id "7"
     * gives "Query_Data_Category_Detail_7"; the value goes in exactly as passed, so any spaces or
     * separators in it become part of the query name.
     */
    String QUERY_DATA_CATEGORY_DETAIL = "Query_Data_Category_Detail_%s";
    String QUERY_DATA_CATEGORY_TEASER_DETAIL = "Query_Data_Category_Teaser_Detail_%s";
    String QUERY_DATA_RECOMMENDATION_DETAIL = "Query_Data_Recommendation_Detail_%s";
    String QUERY_DATA_DEVELOPER_DETAIL = "Query_Data_Developer_Detail_%s";
    String QUERY_SHOP_CONFIG = "Query_Shop_Config";
    String QUERY_DATA_TERMS_OF_USE = "Query_Data_Terms_Of_Use";

    // Installer event
    String INSTALL_PACKAGE_ADDED_BROADCAST_SUCCEEDED = "Install Package Added Broadcast Succeeded";
    /**
     * Each package-added outcome shares the prefix "Install Package Added Broadcast", so the four
     * variants can be grouped by that prefix; the matching package-removed set below follows the
     * same scheme with "Uninstall Package Removed Broadcast".
     */
    String INSTALL_PACKAGE_ADDED_BROADCAST_FAILED_TO_SET_AS_INSTALLED_IN_DATABASE =
            "Install Package Added Broadcast Failed To Set As Installed In Database";
    String INSTALL_PACKAGE_ADDED_BROADCAST_FOR_ALREADY_INSTALLED =
            "Install Package Added Broadcast For Already Installed";
    String INSTALL_PACKAGE_ADDED_BROADCAST_FOR_NOT_YET_INSTALLED =
            "Install Package Added Broadcast For Not Yet Installed";

    // Downloader event
    String DELIVERY_HTML5_URL_TO_THE_ARTICLE_RETURNED = "Delivery HTML5 URL Article Returned";

    String INSTALL_FAILED_PARSE_PACKAGE = "Install Failed | Parse Package";

    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_SUCCEEDED = "Uninstall Package Removed Broadcast Succeeded";
    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_FAILED_TO_SET_AS_UNINSTALLED_IN_DATABASE =
            "Uninstall Package Removed Broadcast Failed To Set As Uninstalled In Database";
    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_FOR_NOT_INSTALLED =
            "Uninstall Package Removed Broadcast For Not Installed";
    String UNINSTALL_PACKAGE_REMOVED_BROADCAST_FOR_INSTALLED =
            "Uninstall Package Removed Broadcast For Installed";

    //Cloud game activity
    String DELIVERY_CLOUD_GAME_URL_TO_THE_ARTICLE_RETURNED =
            "Delivery Cloud Game URL Article Returned";

    // Purchase
    String PURCHASE_TRACK_SUCCESS = "Purchase Track Success";
    String PURCHASE_ALBUM_SUCCESS = "Purchase Album Success";
    /**
     * The failure reason fills %s after a single space with no separator, so
     * String.format(PURCHASE_TRACK_FAILURE, "Timeout") gives "Purchase Track Failed Timeout".
     */
    String PURCHASE_TRACK_FAILURE = "Purchase Track Failed %s";
    String PURCHASE_ALBUM_FAILURE = "Purchase Album Failed %s";

    String CLICK_PURCHASE_CANCEL = "Click Purchase Cancel";
    String PURCHASE_MSISDN_OUT_OF_CHARGE = "Purchase Msisdn Out Of Charge";
    String PURCHASE_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED = "Purchase No Payment Option Could Be Retrieved";

    /**
     * These reason texts carry no title prefix; formatted into a failure template such as
     * PURCHASE_ALBUM_FAILURE, "No wallet items" yields "Purchase Album Failed No wallet items".
     */
    String PURCHASE_GAME_FAILED_NO_WALLET_ITEMS = "No wallet items";

    String PURCHASE_GAME_FAILED_ARTICLE_NOT_FOUND = "Article not found";

    String PURCHASE_GAME_FAILED_USER_HAS_ONLY_INACTIVE_SUBSCRIPTIONS
            = "User has only inactive subscriptions";

    String PURCHASE_GAME_FAILED_SUBSCRIPTION_PURCHASE_IS_PENDING
            = "Subscription purchase is pending";

    String PURCHASE_GAME_FAILED_SUBSCRIPTION_PURCHASED_BUT_ARTICLE_NOT_PURCHASED
            = "Subscription purchased but article not purchased";

    String PURCHASE_GAME_FAILED_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED
            = "No payment option could be retrieved";

    String PURCHASE_GAME_FAILED_MSISDN_OUT_OF_CHARGE = "MSISDN out of charge";

    String PURCHASE_GAME_FAILED_UNKNOWN = "Unknown";


    String PURCHASE_SUBSCRIPTION_SUCCESS = "Purchase Subscription Success";
    /**
     * Takes one reason through %s, for example PURCHASE_SUBSCRIPTION_FAILED_MSISDN_OUT_OF_CHARGE
     * gives "Purchase Subs Failed MSISDN out of charge"; PURCHASE_SUBSCRIPTION_FAILED_NO_ARGS,
     * further down, is a complete title that needs no formatting.
     */
    String PURCHASE_SUBSCRIPTION_FAILED = "Purchase Subs Failed %s";
    String PURCHASE_SUBSCRIPTION_SUCCEEDED_ARTICLE_FAILED = "Purchase Subscription Succeeded Article Failed";

    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_PROMOTION_FAILED = "Subscription promotion failed";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_CONFIRMATION_FAILED = "Subscription confirmation failed";
    String PURCHASE_SUBSCRIPTION_FAILED_PURCHASE_ARTICLE_FAILED = "Purchase article failed";

    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_TYPE_ALREADY_OWNED = "Subscription type already owned";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_TYPE_NOT_FOUND = "Subscription type not found";
    String PURCHASE_SUBSCRIPTION_FAILED_SUBSCRIPTION_PURCHASE_IS_PENDING = "Subscription purchase is pending";
    String PURCHASE_SUBSCRIPTION_FAILED_MSISDN_OUT_OF_CHARGE = "MSISDN out of charge";

    String PURCHASE_SUBSCRIPTION_FAILED_UNKNOWN = "Unknown";
    String PURCHASE_SUBSCRIPTION_FAILED_NO_ARGS = "Subscription Purchase Failed";


    //Events category

    String PUSH_NOTIFICATION_CLICKED = "Push Notification Clicked";
    String FIRST_APP_LAUNCH = "First App Launch ";

    String LANGUAGE_SELECTED = "Language Selected ";

    /**
     * Event category names; these texts are the grouping values, while the event titles and labels
     * elsewhere name the individual occurrence inside a group.
     */
    String PAGE_CATEGORY_EVENT_SETTINGS = "Event Settings";

    String PAGE_CATEGORY_EVENT_APP_START = "App Start";
    String PAGE_CATEGORY_EVENT_ONLINE_GAME = "Event HTML5 Game";
    String PAGE_CATEGORY_EVENT_MOBILE_GAME = "Event Mobile Game";
    String PAGE_CATEGORY_EVENT_LOGIN = "Event Login";

    String PAGE_CATEGORY_EVENT_APK = "Event Mobile Game";


    String PAGE_CATEGORY_EVENT_DELIVERY = "Event Delivery";
    String PAGE_CATEGORY_EVENT_GAME_INSTALL = "Event Game Install";
    String PAGE_CATEGORY_EVENT_POPUP = "Event Popup";
    String PAGE_CATEGORY_EVENT_PLAYER = "Event Player";
    String PAGE_CATEGORY_EVENT_APP_UPDATE = "App Update";
    String PAGE_CATEGORY_EVENT_CLOUD_GAME = "Event Cloud Game";
    String PAGE_CATEGORY_EVENT_APP = "Event App";

    /**
     * Each settings choice has its own title, the on and off states and the yes and no answers
     * included, so the reported title alone records which option was picked without any extra
     * parameter.
     */
    String SETTINGS_SEND_ANONYMOUS_TECHNICAL_PROBLEMS_TURNED_ON = "Settings Send Anonymous Technical Problems Turned On";
    String SETTINGS_SEND_ANONYMOUS_TECHNICAL_PROBLEMS_TURNED_OFF = "Settings Send Anonymous Technical Problems Turned Off";
    String SETTINGS_CLEAR_SEARCH_HISTORY = "Settings Clear Search History";
    String SETTINGS_CLEAR_SEARCH_HISTORY_YES = "Settings Clear Search History Yes";
    String SETTINGS_CLEAR_SEARCH_HISTORY_NO = "Settings Clear Search History No";

    // Login
    String AUTO_LOGIN_FAILED_GET_URL = "Auto Login Failed get URL";
    String AUTO_LOGIN_SUCCESS = "Auto Login Success";
    /**
     * Two %s slots are filled in argument order:
     * String.format(AUTO_LOGIN_FAILED_MOBILE_NETWORK_ERROR, "a", "b") gives "Auto Login failed |
     * mobile network | a | b"; passing only one argument throws MissingFormatArgumentException,
     * while extra arguments are ignored.
     */
    String AUTO_LOGIN_FAILED_MOBILE_NETWORK_ERROR = "Auto Login failed | mobile network | %s | %s";
    String AUTO_LOGIN_ERROR_DIALOG = "Error Auto Login Dialog";
    String AUTO_LOGIN_CANCELLED = "Auto Login Cancelled";
    String AUTO_LOGIN_FAILED_LOGIN_LCM_REFRESH_TOKEN = "Auto Login Failed Login LCM Refresh Token";
    String AUTO_LOGIN_FAILED_LOGIN_OE_REFRESH_TOKEN = "Auto Login Failed Login OE Refresh Token";

    String LOGIN = "Login";
    String LOGIN_SUCCESS = "Login success";
    String LOGIN_SUCCESS_WIFI_NETWORK = "Login success | wifi network";
    /**
     * The argument count depends on the template chosen: the wifi success title takes none, the
     * mobile success and wifi failure titles take one %s, and the mobile failure title takes two,
     * in the same order as the auto-login failure above.
     */
    String LOGIN_SUCCEEDED_MOBILE_NETWORK = "Login success | mobile network | %s";
    String LOGIN_FAILED_WIFI_NETWORK_ERROR = "Login failed | wifi network | %s";
    String LOGIN_FAILED_MOBILE_NETWORK_ERROR = "Login failed | mobile network | %s | %s";
    String LOGIN_FAILED_GET_URL = "Login failed Get URL";
    String LOGIN_FAILED_LOGIN_OE_REFRESH_TOKEN = "Login failed login OE Refresh Token";
    String LOGIN_CANCELLED = "Login cancelled";


    String INSTALLING_SUCCEEDED_DEFAULT_INSTALLER = "Android Installer Success %s";
    String INSTALLING_FAILED_DEFAULT_INSTALLER = "Android Installer Failed %s";
    String INSTALLING_CANCELLED_DEFAULT_INSTALLER = "Android Installer Cancel %s";
    /**
     * The custom-installer templates use explicit indexes, so %1$s is always the first argument
     * and %2$s the second wherever they sit; String.format(INSTALLING_FAILED_CUSTOM_INSTALLER,
     * "Custom", "game") gives "Custom Installer Failed game". The default-installer templates take
     * a single %s.
     */
    String INSTALLING_SUCCEEDED_CUSTOM_INSTALLER = "%1$s Installer Success %2$s";
    String INSTALLING_FAILED_CUSTOM_INSTALLER = "%1$s Installer Failed %2$s";
    String INSTALLING_NO_RESPONSE_CUSTOM_INSTALLER = "%1$s Installer No response %2$s";


    // Event Labels
    String APP_UPDATE_DOWNLOAD_SUCCEEDED = "Download Succeeded";
    String APP_UPDATE_DOWNLOAD_EXTERNAL_STORAGE_NOT_WRITABLE = "Download Storage not Writable";
    String APP_UPDATE_DOWNLOAD_NO_SPACE_LEFT = "Download no Space Left";
    String APP_UPDATE_DOWNLOAD_OTHER_ERROR = "Download Other Error";
    String APP_UPDATE_DOWNLOAD_CANCELLED = "Download Cancelled";
    String APP_UPDATE_APP_STORE_SUCCEEDED = "AppStore Succeeded";
    String APP_UPDATE_APP_STORE_FAILED = "AppStore Failed";
    String APP_UPDATE_LINK_SUCCEEDED = "Link Succeeded";
    String APP_UPDATE_LINK_FAILED = "Link Failed";
    String APP_UPDATE_URL_TYPE_NOT_SUPPORTED = "URL Type not Supported";
    /**
     * Takes one value through %s after "New App Info ", the only format slot among the app-update
     * labels; the other labels here are fixed texts.
     */
    String APP_UPDATE_NEW_APP_INFO_VERSION = "New App Info %s";
    String CLICK_UPDATE = "Click Update";

    String QUERY_APP_UPDATE = "Query_App_Update";

    // events varience:
    String USER_HAS_DEACTIVATED_THEIR_SUBSCRIPTION = "User has deactivated their subscription";
    String CLICK_SUBSCRIPTION_REPURCHASE_REMINDER_CONTINUE = "Click Subscription Repurchase Reminder Continue";

    String DEACTIVATING_SUBSCRIPTION_HAS_FAILED = "Deactivating subscription has failed ";

    String BACK_BUTTON_TAPPED = "Back button Tapped";
    String DEACTIVATE_BUTTON_TAPPED = "Deactivate button Tapped";
    String SUBSCRIBE_BUTTON_TAPPED = "Subscribe button Tapped ";
    String JOIN_NOW_BUTTON_TAPPED = "Join Now button tapped";

    //notification:
    String PROMO_POPUP_DIALOG_POPPED_UP = "Promotion Popup Dialog Popped Up";
    String PROMO_POPUP_DIALOG_CLICKED_NO = "Promotion Popup Dialog Clicked No";
    String PROMO_POPUP_DIALOG_CLICKED_YES = "Promotion Popup Dialog Clicked Yes";
    String CLICK_SUBSCRIPTION_TEASER_SUBSCRIBE = "Teaser Popup Overlay Clicked Purchase";
    String CLICK_SUBSCRIPTION_TEASER_LATER = "Teaser Popup Overlay Clicked Later";
    String TEASER_POPUP_DIALOG_CLICKED_YES = "Teaser Popup Dialog Clicked Yes";
    String TEASER_POPUP_DIALOG_CLICKED_NO = "Teaser Popup Dialog Clicked No";


    //parental control events:
    String PASSCODE_CHANGE_BUTTON_TAPPED = "Passcode Change button Tapped";
    String PARENTAL_CONTROLS = "Parental Controls";
    /**
     * The three logout titles keep user-initiated logout apart from the two automatic causes, so
     * each cause is reported under its own name.
     */
    String LOGOUT_BY_USER = "Logout By User";
    String LOGOUT_SESSION_EXPIRED = "Logout Session Expired";
    String LOGOUT_CANNOT_REFRESH_TOKEN = "Logout Cannot Refresh Token";

    String LANGUAGE_OVERLAY = "Language Overlay";
    String PASSCODE_OVERLAY = "Passcode Overlay";
    String CHANGE_PASSCODE_OVERLAY = "Change Passcode Overlay";
    String CREATE_NEW_PASSCODE_OVERLAY = "Create New Passcode Overlay";
    String FORGOT_PASSCODE_TAPPED = "Forgot Passcode tapped";
    String OK_PASSCODE_TAPPED = "Ok Passcode tapped";
    String NEW_PASSCODE_CREATE_BUTTON_TAPPED = "New Passcode Create button Tapped";

    String PLAYBACK_NO_MUSIC_PLAY_FOUND = "Playback no music play found";

    // game launcher
    String CLICK_PLAY_HTML5_GAME_CHROME_CUSTOM_TAB = "Click Play HTML5 Game|Chrome Custom Tab";
    /**
     * These labels join their parts with "|" and no spaces, unlike the " | " used in delivery and
     * login titles, so code that splits titles on the separator must handle both forms.
     */
    String CLICK_PLAY_HTML5_GAME_WEB_VIEW = "Click Play HTML5 Game|Web View";
    String CLICK_PLAY_MOBILE_GAME = "Click Play Mobile Game";
    String CLICK_UNINSTALL_MOBILE_GAME = "Click Uninstall Mobile Game";
    String CLICK_PLAY_HTML5_GAME_BROWSER = "Click Play HTML5 Game|Browser";

    /**
     * The AYCE, free and PPD variants each take one %s value, while the contingent variant is a
     * fixed title and is sent without formatting.
     */
    String CLICK_INSTALL_AYCE_GAME_BUSINESS_MODEL = "Click Install AYCE %s";
    String CLICK_INSTALL_CONTINGENT_GAME_BUSINESS_MODEL = "Click Install Contingent";
    String CLICK_INSTALL_FREE_GAME_BUSINESS_MODEL = "Click Install Free %s";
    String CLICK_INSTALL_PPD_GAME_BUSINESS_MODEL = "Click Install PPD %s";

    // restore
    String RESTORE_BUTTON_TAPPED = "Restore button Tapped";

    /**
     * A full user-facing sentence rather than a short title; its text is sent exactly as written,
     * punctuation included.
     */
    String NO_MUSIC_PLAYER_AVAILABLE = "No music player available on the device. Please install one from Google Play";

    // My Subscription
    String MY_SUBSCRIPTION = "My Subscription";

    /**
     * Confirm and cancel titles come in pairs for each subscription dialog, so a single title
     * records both which dialog was shown and which choice was made.
     */
    String CLICK_SUBSCRIPTION_UPGRADE_CONFIRM = "Click Subscription Upgrade Confirm";
    String CLICK_SUBSCRIPTION_UPGRADE_CANCEL = "Click Subscription Upgrade Cancel";

    String CLICK_SUBSCRIPTION_UPSELL_CONFIRM = "Click Subscription Upsell Confirm";
    String CLICK_SUBSCRIPTION_UPSELL_CANCEL = "Click Subscription Upsell Cancel";

    String CLICK_SUBSCRIPTION_CANCELLATION_CONFIRM = "Click Subs Cancellation Confirm";
    String CLICK_SUBSCRIPTION_CANCELLATION_CANCEL = "Click Subs Cancellation Cancel";

    String PAGE_SUBSCRIPTION_CONFIRMATION = "Subscription Confirmation Page";
    String PAGE_SUBSCRIPTION_OVERLAY = "Subscription Overlay";
    String PAGE_SUBSCRIPTION_PROMOTION = "Subscription Promotion Page";
    String PAGE_SUBSCRIPTION_ACTIVATION = "Subscription Activation Page";
    String CLICK_SUBSCRIPTION_CONFIRM = "Click Subscription Confirm";
    String CLICK_SUBSCRIPTION_CANCEL = "Click Subscription Cancel";

    String PAGE_SUBSCRIPTION_REPURCHASE_REMINDER = "Subscription Repurchase Reminder Page";
    String CLICK_SUBSCRIPTION_MANAGEMENT_CANCEL = "Click Subscription Management Cancel";
    String CLICK_SUBSCRIPTION_MANAGEMENT_CONFIRM = "Click Subscription Management Confirm";
    String PAGE_SUBSCRIPTION_TEASER = "Teaser Popup Overlay";

    String PAGE_SUBSCRIPTION_UPGRADE = "Subscription Upgrade Page";

    String PAGE_SUBSCRIPTION_UPSELL = "Subscription Upsell Page";

    // Voucher
    String PAGE_VOUCHER_REDEEMED = "Voucher Redeem";
    String VOUCHER_REDEEM_CLICKED = "Redeem Clicked";
    String VOUCHER_REDEEMED_SUCCESSFULLY = "Voucher Redeemed Successfully";
    String VOUCHER_REDEEMED_CANCELLED = "Voucher Redeem Cancelled";
    /**
     * Voucher failure labels use "Voucher Failed|" followed directly by the reason, with no spaces
     * around the bar, so they can be grouped by that prefix.
     */
    String VOUCHER_REDEEMED_FAILED_ALREADY_USED = "Voucher Failed|Already Used";
    String VOUCHER_REDEEMED_FAILED_CAMPAIGN_ENDED = "Voucher Failed|Campaign Ended";
    String VOUCHER_REDEEMED_FAILED_CAMPAIGN_NOT_STARTED = "Voucher Failed|Campaign Not Started";
    String VOUCHER_REDEEMED_FAILED_EXPIRED = "Voucher Failed|Expired";
    String VOUCHER_REDEEMED_FAILED_IS_NOT_SUPPORTED = "Voucher Failed|Is Not Supported";
    String VOUCHER_REDEEMED_FAILED_NOT_FOUND = "Voucher Failed|Not Found";
    String VOUCHER_REDEEMED_FAILED_REDEEMED_AND_AN_ERROR_OCCURRED_AFTERWARDS =
            "Voucher Failed|Redeemed and an Error Occurred Afterwards";
    String VOUCHER_REDEEMED_FAILED_REDEEM_UNKNOWN_ERROR = "Voucher Failed|Redeem Unknown Error";
    String VOUCHER_REDEEMED_FAILED_SUBSCRIPTION_ALREADY_OWNED = "Voucher Failed|Subs Already Owned";

    // Ratings
    String CLICK_SUBMIT_RATING = "Click Submit Rating";

    // Share
    String CLICK_SHARE_TO = "Click Share To %s"; // dynamic {2nd party}

    // Tags
    String EVENT_PARAM_SERVICE = "Service";
    String EVENT_PARAM_SEND_FACEBOOK_EVENT = "sendFacebookEvent";
    String EVENT_PARAM_CONTENT_CATEGORY = "Content Category";
    String EVENT_PARAM_ENVIRONMENT = "Environment";
    String EVENT_PARAM_AUTHORISATION_STATUS = "Authorisation Status";
    String AUTHORISATION_STATUS_LOGGED_IN = "Logged in";
    String AUTHORISATION_STATUS_NOT_LOGGED_IN = "Not logged in";

    String EVENT_PARAM_CUSTOMER_TYPE = "Customer Type";

    /**
     * Parameter keys are the names under which values are attached to an event; they hold spaces
     * and capitals, so they must be used exactly as written.
     */
    String EVENT_PARAM_PACKAGE_NAME = "Package Name";
    String EVENT_PARAM_SUBSCRIPTION_ID = "Subscription Id";
    String EVENT_PARAM_ARTICLE_NAME = "Article Name";
    String EVENT_PARAM_APP_VERSION = "App Version";
    String EVENT_PARAM_ARTICLE_ARTIST = "Article Artist";
    String EVENT_PARAM_ARTICLE_ID = "Article Id";
    String EVENT_PARAM_MARKETING_FLAVOR = "Marketing Flavor";
    String EVENT_PARAM_EVENT_TYPE = "Event Type";
    String EVENT_PARAM_SINGLE_PURCHASE_AMOUNT = "Purchase Amount";
    String EVENT_PARAM_DEVICE_ID = "Device Id";

    String EVENT_PARAM_CHANNEL = "Channel";
    String EVENT_PARAM_PARTNER = "Partner";
    String EVENT_PARAM_LICENSOR = "Licensor";

    // Campaign Tracking
    String EVENT_PARAM_CAMPAIGN_NAME = "Campaign Name";
    String EVENT_PARAM_AFFILIATE_ID = "Affiliate Id";
    String EVENT_PARAM_CAMPAIGN_SOURCE = "Campaign Source";
    String EVENT_PARAM_CAMPAIGN_CONTENT = "Campaign Content";

    // Other Tag
    String EVENT_PARAM_VISITOR_ID = "Visitor Id";
    String EVENT_PARAM_PAGE_TITLE = "Page Title";
    String EVENT_PARAM_PAGE_CATEGORY = "Page Category";
    String EVENT_PARAM_TRANSACTION_ID = "Transaction Id";
    String EVENT_PARAM_SEARCH_TERM = "Search Term";
    String EVENT_PARAM_SEARCH_RESULTS = "Search Result";
    String EVENT_PARAM_SEARCH_CLICK_POSITION = "Search Click Position";

    String EVENT_PARAM_EXISTING_SUBSCRIPTION_TYPES = "Subscription Types";
    String EVENT_PARAM_SERVICE_CATEGORY = "Service Category";

    /**
     * DEFAULT_PORTAL_ID and ON_PORTAL_ID share the value 1, so a missing tracking id resolves to
     * ON_PORTAL_NAME. ON_PORTAL_ID and OFF_PORTAL_ID must stay different because both are case
     * labels in one switch, and duplicate case labels do not compile.
     */
    int DEFAULT_PORTAL_ID = 1;
    int ON_PORTAL_ID = 1;
    String ON_PORTAL_NAME = "ONPORTAL";
    int OFF_PORTAL_ID = 2;
    String OFF_PORTAL_NAME = "OFFPORTAL";

    String DEFAULT_CHANNEL = "APP Android";
    String EVENT_TYPE_EVENT = "Event";
    String EVENT_TYPE_VIEW = "Screen View";

    String TRACKING_EVENT_CATEGORY = "trackingEventCategory";
    String EVENT_CATEGORY = "eventCategory";
    String TRACKING_EVENT_TITLE = "trackingEventTitle";
    String EVENT_TITLE = "eventTitle";
    /**
     * A limit of 36 characters for event parameter values; this interface only declares it and
     * does not apply it to any value.
     */
    int EVENT_PARAM_VALUE_STRING_MAX_LENGTH = 36;

    interface Games {

    }

    /**
     * Nested interfaces are implicitly static and their fields public static final; these values
     * are read as AnalyticsDefinitions.Video.NAME, or as Video.NAME inside a type that implements
     * AnalyticsDefinitions.
     */
    interface Video {
        String PAGE_CATEGORY_VIDEO_DETAILS = "Video Details";

        String DOWNLOAD_BUTTON_TAPPED = "Download button Tapped";
        String DELETE_ALL_DOWNLOADS_BUTTON_TAPPED = "Delete All Downloads button Tapped";
        String DELETE_DOWNLOAD_BUTTON_TAPPED = "Delete Download button Tapped";
        String ADD_TO_FAVORITES_BUTTON_TAPPED = "Add to Favorites button Tapped";
        String REMOVE_FROM_FAVORITES_BUTTON_TAPPED = "Remove from Favorites button Tapped";
        String STORAGE_FULL_OVERLAY = "Storage Full Overlay";
        String TIME_IS_UP_OVERLAY = "Time is Up Overlay";
        String ADD_TO_BLOCKED_BUTTON_TAPPED = "Add to Blocked button Tapped";
        String REMOVE_FROM_BLOCKED_BUTTON_TAPPED = "Remove from blocked button Tapped";
        String AUTO_PLAY_TAPPED = "Auto Play tapped";
        String AUTO_PLAY_OVERLAY = "Auto Play overlay";
        String TAP_ON_VIDEO_TO_FULL_SCREEN = "Tap on video to full screen";
        String TAP_ON_VIDEO_TO_RETRACT_SCREEN = "Tap on video to retract screen";
        String VIDEO_STREAM_LOADED = "Video Stream Loaded";
        String PAUSE_VIDEO = "Pause Video";
        String RESUME_VIDEO = "Resume Video";
        String SHARE_BUTTON_TAPPED = "Share button Tapped";
    }

    /**
     * Each text ends in "with new value" or "with new values" and holds no format slot, so any new
     * value has to travel separately from the title.
     */
    String EVENT_RESTRICT_MY_LIBRARY_CHANGED = "Restrict My Library Changed with new value";
    String EVENT_AGE_GROUP_CHANGED = "Age Group Changed with new values";
    String EVENT_TIME_ALLOWED_CHANGED = "Time Allowed Changed with new values";
    String EVENT_MAXIMUM_USAGE_CHANGED = "Maximum Usage Changed with new values";

    /**
     * A static interface method, so implementing classes do not inherit it and it must be called
     * as AnalyticsDefinitions.getMarketingFlavor(). It reads the settings manager of the
     * application singleton each time it is called, so it can run only once that singleton and its
     * settings manager exist.
     */
    static String getMarketingFlavor() {
        // A null tracking id falls back to DEFAULT_PORTAL_ID; otherwise value() is read a second
        // time and that Integer is used. The switch then unboxes the Integer to an int.
        Integer portalId = NitroApplication.getInstance().getSettingsManager()
                .portalTrackingId.value() == null ? DEFAULT_PORTAL_ID : NitroApplication
                .getInstance().getSettingsManager()
                .portalTrackingId.value();
        // Trace: a null id becomes 1 and returns "ONPORTAL"; an id of 2 returns "OFFPORTAL"; an id
        // of 3 falls through to the default branch.
        switch (portalId) {
            case ON_PORTAL_ID:
                return ON_PORTAL_NAME;
            case OFF_PORTAL_ID:
                return OFF_PORTAL_NAME;
            default:
                // Any id other than 1 or 2 throws IllegalArgumentException instead of returning a
                // fallback, so callers must handle it or make sure the stored id is valid; an id
                // of 5 gives the message "Invalid Value: 5 for the Marketing Flavor". Locale.US
                // fixes the formatting locale.
                throw new IllegalArgumentException(String.format(Locale.US, "Invalid Value: %s " +
                        "for the Marketing Flavor", portalId));
        }
    }

    /**
     * Opt-in and opt-out get separate titles, so the chosen data-sharing state can be read from
     * the title alone without an extra parameter.
     */
    String DATA_SHARING_OPT_IN = "Opt-In for Data Sharing";
    String DATA_SHARING_OPT_OUT = "Opt-Out for Data Sharing";

}
