/*
 * Holds int constants for string resources, such as search view descriptions, menu shortcut labels
 * and the notification overflow text, each a literal with no logic around it. Declaration order
 * does not match numeric order.
 */
package app.resources;

/**
 * String resource ids.
 */
public final class StringIds {
    /**
     * At 2131886882 this is the highest string id; the abc_ strings fill 2131886693 to 2131886719
     * without gaps, and search_menu_title sits at 2131886878.
     */
    public static final int status_bar_notification_info_overflow = 2131886882;

    public static final int abc_searchview_description_voice = 2131886716;

    public static final int abc_searchview_description_clear = 2131886712;

    public static final int abc_toolbar_collapse_description = 2131886719;

    public static final int abc_capital_off = 2131886699;

    public static final int abc_activity_chooser_view_see_all = 2131886697;

    public static final int abc_shareactionprovider_share_with = 2131886717;

    public static final int search_menu_title = 2131886878;

    public static final int abc_searchview_description_query = 2131886713;

    public static final int abc_action_menu_overflow_description = 2131886695;

    public static final int abc_searchview_description_submit = 2131886715;

    public static final int abc_action_bar_home_description = 2131886693;

    public static final int abc_activitychooserview_choose_application = 2131886698;

    public static final int abc_search_hint = 2131886711;

    public static final int abc_shareactionprovider_share_with_application = 2131886718;

    public static final int abc_capital_on = 2131886700;

    public static final int abc_action_mode_done = 2131886696;

    public static final int abc_action_bar_up_description = 2131886694;

    /**
     * The shortcut label ids run without gaps from 2131886701 (alt) to 2131886709 (sym), and
     * abc_prepend_shortcut_label follows at 2131886710.
     */
    public static final int abc_menu_alt_shortcut_label = 2131886701;

    public static final int abc_menu_ctrl_shortcut_label = 2131886702;

    public static final int abc_menu_delete_shortcut_label = 2131886703;

    public static final int abc_menu_enter_shortcut_label = 2131886704;

    public static final int abc_menu_function_shortcut_label = 2131886705;

    public static final int abc_menu_meta_shortcut_label = 2131886706;

    public static final int abc_menu_shift_shortcut_label = 2131886707;

    public static final int abc_menu_space_shortcut_label = 2131886708;

    public static final int abc_menu_sym_shortcut_label = 2131886709;

    public static final int abc_prepend_shortcut_label = 2131886710;

    /**
     * 2131886714 falls between the query and submit descriptions declared earlier at 2131886713
     * and 2131886715.
     */
    public static final int abc_searchview_description_search = 2131886714;
}
