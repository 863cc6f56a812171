/*
 * String keys, action names, preference names, JSON field names and notification IDs, kept in one
 * place so that senders and readers of an intent, bundle, preference or JSON object use the same
 * literal. The class holds only public static final fields and has no behaviour. Several constants
 * in different groups share a value (for example "title", "url", "id", "artist"). Because equal
 * strings compare equal, code that tests against one of them also matches the others.
 */
package ru.syvitro.vkplayer.cons;

public class Constant {

    // Action
    public static final String PROG_MILLIS                          = "PROG_MILLIS";
    /**
     * Intent action names for the player. The values are plain short words rather than
     * package-qualified names, so a receiver that matches on them will also match any other intent
     * that uses the same word.
     */
    public static final String MAIN_ACTION                          = "main";
    public static final String STARTFOREGROUND_ACTION               = "startforeground";
    public static final String NEXT_ACTION                          = "next";
    public static final String PREV_ACTION                          = "prev";
    public static final String PLAY_ACTION                          = "play";
    public static final String ACTION_MUSIC                         = "music";
    public static final String STOPFOREGROUND_ACTION                = "stopforeground";
    public static final String EXCEPTION_ACTION                     = "exception";
    public static final String ITEM_NULL_ACTION                     = "item_null";
    public static final String PERMISSION_DENIED_ACTION             = "permission_denied";
    public static final String DOWNLOAD_SUCCESSFUL_ACTION           = "download_successful";
    /**
     * The value differs from the constant's name, so a lookup has to use this constant and not a
     * literal built from the name.
     */
    public static final String SET_COLOR                            = "setBackgroundColor";

    // Tag
    public static final String tag_title                            = "title";
    public static final String tag_url                              = "url";
    public static final String tag_inside_player                    = "inside_player";
    public static final String tag_dialog                           = "dialog";
    public static final String tag_user_id                          = "USER_ID";
    /**
     * The value is upper case and ACCESS_TOKEN below is lower case. String keys are
     * case-sensitive, so the two name different entries and cannot be swapped.
     */
    public static final String tag_token                            = "ACCESS_TOKEN";
    public static final String tag_item                             = "item";
    public static final String tag_search                           = "search";
    public static final String tag_close                            = "close";
    public static final String tag_cookies                          = "cookies";
    public static final String tag_position                         = "position";
    public static final String tag_shuffle                          = "shuffle";
    public static final String tag_repeat                           = "repeat";
    public static final String tag_section                          = "section";
    public static final String tag_id                               = "id";
    public static final String tag_artist                           = "artist";
    public static final String tag_duration                         = "duration";
    public static final String tag_uri                              = "uri";
    public static final String tag_owner_id                         = "owner_id";
    public static final String tag_query                            = "QUERY";

    // Firebase tag
    public static final String FIREBASE_TAG_URL                     = "url";
    public static final String FIREBASE_VALUE_SHOW                  = "show";
    public static final String FIREBASE_TAG_WALL_MESSAGE            = "wall_message";
    public static final String FIREBASE_TAG_PLAY_STORE_ICON         = "play_store_icon";
    public static final String FIREBASE_TAG_NAME_IMAGE              = "name_image";
    public static final String FIREBASE_TAG_WITH_IMAGE              = "with_image";
    public static final String FIREBASE_TAG_TITLE                   = "title";
    public static final String FIREBASE_TAG_BODY                    = "body";
    public static final String FIREBASE_TAG_TEXT                    = "text";
    public static final String FIREBASE_TAG_VERSION_CODE_APP        = "version_code_app";
    public static final String FIREBASE_TAG_UPDATE_URL              = "update_url";
    public static final String FIREBASE_TAG_ACTION                  = "action";
    public static final String FIREBASE_TAG_FRIEND_MESSAGE          = "friend_message";
    public static final String FIREBASE_TAG_ID                      = "id";
    public static final String FIREBASE_TAG_AUTO_PUSH               = "auto_push";
    public static final String FIREBASE_TAG_LIMIT_MESSAGE           = "limit_message";

    // Preference
    public static final String pref_followed_group                  = "is_followed_group";
    public static final String pref_kohne_user                      = "is_kohne_user";
    public static final String pref_app_is_open                     = "app_is_open";
    public static final String pref_is_admob_ads                    = "is_admob_ads";
    public static final String pref_shared                          = "is_shared";
    public static final String pref_file_path                       = "file_path";
    public static final String pref_sorted_id                       = "sorted_id";

    // Other
    public static final String SERVICE_COMMAND                      = "service_command";
    public static final String COMMAND                              = "COMMAND";
    public static final String EX_IS_PLAYING                        = "EX_IS_PLAYING";
    public static final String EX_IS_PAUSED                         = "EX_IS_PAUSED";
    public static final String ITEM                                 = "ITEM";
    public static final String ACCESS_DENIED                        = "access_denied";
    public static final String ACCESS_TOKEN                         = "access_token";
    public static final String GROUP_ID                             = "130168900";

    // Json
    public static final String json_count                           = "count";
    public static final String json_items                           = "items";
    public static final String json_artist                          = "artist";
    public static final String json_title                           = "title";
    public static final String json_url                             = "url";
    public static final String json_owner_id                        = "owner_id";
    public static final String json_duration                        = "duration";
    public static final String json_id                              = "id";
    public static final String json_response                        = "response";
    public static final String json_def                             = "NA";
    public static final String json_image                           = "photo_200";
    public static final String json_name                            = "first_name";
    public static final String json_surname                         = "last_name";

    // Notification ID
    public static final int NOTIFICATION_ID                         = 101;
    public static final int NOTIFICATION_PLAYER_ID                  = 102;
    public static final int NOTIFICATION_PROGRESS_ID                = 103;

    // Notification Channel ID
    public static final String NOTIFICATION_CHANNEL_ID              = "channel_notification";
    public static final CharSequence NOTIFICATION_CHANNEL_NAME      = "Default";
    public static final String NOTIFICATION_CHANNEL_PLAYER_ID       = "channel_player";
    public static final CharSequence NOTIFICATION_CHANNEL_PLAYER_NAME   = "Player";
    public static final String NOTIFICATION_CHANNEL_PROGRESS_ID     = "channel_progress";
    public static final CharSequence NOTIFICATION_CHANNEL_PROGRESS_NAME = "Progress";
}
