/*
 * Holds view ids as int compile-time constants in a final class with no instance members. The
 * values are inlined into every class compiled against them, so changing one means rebuilding
 * those classes. No two fields here share a value, and none equals a value in StringIds or
 * MenuIds, so an id from any of the three classes can be told apart by number alone.
 */
package app.crop.resources;

/**
 * This class contains all {@code View} ids that are inside the library
 * module.
 */
public final class ViewIds {

    /**
     * ImageView_image, CropOverlayView and CropProgressBar hold the three lowest values in the
     * class, below every name that starts lower-case.
     */
    public static final int ImageView_image = 2131296261;

    /**
     * The casing differs within this group: cropImageView starts lower-case while the next two
     * start upper-case. Java field names are case-sensitive, so each must be written exactly as
     * declared.
     */
    public static final int cropImageView = 2131296343;
    public static final int CropOverlayView = 2131296258;
    public static final int CropProgressBar = 2131296259;

    /**
     * These menu item ids are listed in menu order, but their values follow name order. flip,
     * flip_horizontally and flip_vertically take the three values just before rotate_left and
     * rotate_right.
     */
    public static final int crop_image_menu_crop = 2131296345;
    public static final int crop_image_menu_rotate_left = 2131296349;
    public static final int crop_image_menu_rotate_right = 2131296350;
    public static final int crop_image_menu_flip = 2131296346;
    public static final int crop_image_menu_flip_horizontally = 2131296347;
    public static final int crop_image_menu_flip_vertically = 2131296348;

    /**
     * From here to the end the values rise with every line, so the list stays sorted by value. The
     * values skipped between contentPanel and custom include those of cropImageView and the six
     * menu ids above.
     */
    public static final int action_bar = 2131296298;
    public static final int action_bar_activity_content = 2131296299;
    public static final int action_bar_container = 2131296300;
    public static final int action_bar_root = 2131296301;
    public static final int action_bar_spinner = 2131296302;
    public static final int action_bar_subtitle = 2131296303;
    public static final int action_bar_title = 2131296304;
    public static final int action_container = 2131296305;
    public static final int action_context_bar = 2131296306;
    public static final int action_divider = 2131296307;
    public static final int action_image = 2131296308;
    public static final int action_menu_divider = 2131296309;
    public static final int action_menu_presenter = 2131296310;
    public static final int action_mode_bar = 2131296311;
    public static final int action_mode_bar_stub = 2131296312;
    public static final int action_mode_close_button = 2131296313;
    public static final int action_text = 2131296314;
    public static final int actions = 2131296315;
    public static final int activity_chooser_view_content = 2131296316;
    public static final int add = 2131296318;
    public static final int alertTitle = 2131296319;
    public static final int async = 2131296325;
    public static final int blocking = 2131296327;
    public static final int bottom = 2131296328;
    public static final int buttonPanel = 2131296329;
    public static final int center = 2131296331;
    public static final int centerCrop = 2131296332;
    public static final int centerInside = 2131296333;
    public static final int checkbox = 2131296336;
    public static final int chronometer = 2131296337;
    public static final int content = 2131296341;
    public static final int contentPanel = 2131296342;
    public static final int custom = 2131296351;
    public static final int customPanel = 2131296352;
    public static final int decor_content_parent = 2131296356;
    public static final int default_activity_button = 2131296357;
    public static final int edit_query = 2131296360;
    public static final int end = 2131296361;
    public static final int expand_activities_button = 2131296362;
    public static final int expanded_menu = 2131296363;
    public static final int fitCenter = 2131296368;
    public static final int forever = 2131296369;
    public static final int group_divider = 2131296373;
    public static final int home = 2131296374;
    public static final int icon = 2131296376;
    public static final int icon_group = 2131296377;
    public static final int image = 2131296379;
    public static final int info = 2131296381;
    public static final int italic = 2131296382;
    public static final int left = 2131296386;
    public static final int line1 = 2131296387;
    /**
     * line3 takes the value right after line1, and no line2 field is declared in this class.
     */
    public static final int line3 = 2131296388;
    public static final int listMode = 2131296389;
    public static final int list_item = 2131296390;
    public static final int message = 2131296391;
    public static final int multiply = 2131296393;
    public static final int none = 2131296397;
    public static final int normal = 2131296398;
    public static final int notification_background = 2131296399;
    public static final int notification_main_column = 2131296400;
    public static final int notification_main_column_container = 2131296401;
    public static final int off = 2131296402;
    public static final int on = 2131296403;
    public static final int onTouch = 2131296404;
    public static final int oval = 2131296405;
    public static final int parentPanel = 2131296406;
    public static final int progress_circular = 2131296407;
    public static final int progress_horizontal = 2131296408;
    public static final int radio = 2131296409;
    public static final int rectangle = 2131296410;
    public static final int right = 2131296417;
    public static final int right_icon = 2131296418;
    public static final int right_side = 2131296419;
    public static final int screen = 2131296421;
    public static final int scrollIndicatorDown = 2131296422;
    public static final int scrollIndicatorUp = 2131296423;
    public static final int scrollView = 2131296424;
    public static final int search_badge = 2131296425;
    public static final int search_bar = 2131296426;
    public static final int search_button = 2131296427;
    public static final int search_close_btn = 2131296428;
    public static final int search_edit_frame = 2131296429;
    public static final int search_go_btn = 2131296430;
    public static final int search_mag_icon = 2131296431;
    public static final int search_plate = 2131296432;
    public static final int search_src_text = 2131296433;
    public static final int search_voice_btn = 2131296434;
    public static final int select_dialog_listview = 2131296437;
    public static final int shortcut = 2131296442;
    public static final int spacer = 2131296446;
    public static final int split_action_bar = 2131296448;
    public static final int src_atop = 2131296449;
    public static final int src_in = 2131296450;
    public static final int src_over = 2131296451;
    public static final int start = 2131296452;
    public static final int submenuarrow = 2131296454;
    public static final int submit_area = 2131296455;
    public static final int tabMode = 2131296456;
    /**
     * The three tag_ fields take consecutive values, one apart.
     */
    public static final int tag_transition_group = 2131296462;
    public static final int tag_unhandled_key_event_manager = 2131296463;
    public static final int tag_unhandled_key_listeners = 2131296464;
    public static final int text = 2131296465;
    /**
     * text2 has no matching text1 field, and text takes the value just below it.
     */
    public static final int text2 = 2131296466;
    public static final int textSpacerNoButtons = 2131296467;
    public static final int textSpacerNoTitle = 2131296468;
    public static final int time = 2131296469;
    public static final int title = 2131296470;
    public static final int titleDividerNoCustom = 2131296471;
    public static final int title_template = 2131296472;
    public static final int top = 2131296473;
    public static final int topPanel = 2131296474;
    public static final int uniform = 2131296476;
    public static final int up = 2131296477;
    /**
     * wrap_content holds the highest value in the class, so a field with a larger value belongs
     * after it to keep the list in value order.
     */
    public static final int wrap_content = 2131296484;
}
