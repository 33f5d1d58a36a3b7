package com.caltania.cmod;

public final class R {
    public static final class integer
    {

        public static final int keycode_button_a = 0x7f0a0009;
        public static final int keycode_button_b = 0x7f0a000a;
        public static final int keycode_button_x = 0x7f0a0013;
        public static final int keycode_button_y = 0x7f0a0014;
        public static final int keycode_button_start = 0x7f0a0012;
        public static final int keycode_button_select = 0x7f0a0011;
        public static final int keycode_button_l1 = 0x7f0a000b;
        public static final int keycode_button_r1 = 0x7f0a000e;
        public static final int keycode_button_l2 = 0x7f0a000c;
        public static final int keycode_button_r2 = 0x7f0a000f;
        public static final int keycode_button_l3 = 0x7f0a000d;
        public static final int keycode_button_r3 = 0x7f0a0010;

        private integer()
        {
        }
    }

    public static final class interpolator
    {

        public static final int launch_task_micro_alpha = 0x7f0b0007;
        public static final int launch_task_micro_ydelta = 0x7f0b0008;

        private interpolator()
        {
        }
    }

    public static final class layout
    {

        public static final int about_dialog = 0x7f0c001c;
        public static final int activity_file_picker = 0x7f0c001d;
        public static final int activity_terminal = 0x7f0c001e;
        public static final int add_env_var_dialog = 0x7f0c001f;
        public static final int adrenotools_dashboard_item = 0x7f0c0020;
        public static final int adrenotools_fragment = 0x7f0c0021;
        public static final int adrenotools_list_item = 0x7f0c0022;
        public static final int analog_stick_config_dialog = 0x7f0c0023;
        public static final int big_picture_activity = 0x7f0c0024;
        public static final int big_picture_list_item = 0x7f0c0025;
        public static final int binding_field = 0x7f0c0026;
        public static final int box64_edit_preset_dialog = 0x7f0c0027;
        public static final int box64_env_var_list_item = 0x7f0c0028;
        public static final int checkbox_spinner = 0x7f0c0029;
        public static final int container_detail_fragment = 0x7f0c002a;
        public static final int container_selection_dialog = 0x7f0c002b;
        public static final int container_storage_info_dialog = 0x7f0c002c;
        public static final int content_dialog = 0x7f0c002d;
        public static final int content_file_list_item = 0x7f0c002e;
        public static final int content_info_dialog = 0x7f0c002f;
        public static final int content_list_item = 0x7f0c0030;
        public static final int content_untrusted_dialog = 0x7f0c0031;
        public static final int contents_fragment = 0x7f0c0032;
        public static final int control_element_settings = 0x7f0c0033;
        public static final int controls_editor_activity = 0x7f0c0034;
        public static final int cpu_list_dialog = 0x7f0c0035;
        public static final int cpu_list_item = 0x7f0c0036;
        public static final int custom_toast = 0x7f0c0038;
        public static final int debug_dialog = 0x7f0c0039;
        public static final int debug_toolbar = 0x7f0c003a;
        public static final int dialog_list_item_amoled = 0x7f0c004a;
        public static final int download_progress_dialog = 0x7f0c004b;
        public static final int drive_list_item = 0x7f0c004c;
        public static final int dxvk_config_dialog = 0x7f0c004d;
        public static final int env_vars_list_item = 0x7f0c004e;
        public static final int external_controller_binding_list_item = 0x7f0c0050;
        public static final int external_controller_bindings_activity = 0x7f0c0051;
        public static final int external_controller_list_item = 0x7f0c0052;
        public static final int extra_keys_config = 0x7f0c0053;
        public static final int file_list_item = 0x7f0c0054;
        public static final int file_manager_fragment = 0x7f0c0055;
        public static final int frame_rating = 0x7f0c0056;
        public static final int game_detail_fragment = 0x7f0c0057;
        public static final int graphics_driver_config_dialog = 0x7f0c0058;
        public static final int image_picker_view = 0x7f0c005a;
        public static final int input_controls_dialog = 0x7f0c005d;
        public static final int input_controls_fragment = 0x7f0c005e;
        public static final int installed_wine_list_item = 0x7f0c005f;
        public static final int left_sidebar = 0x7f0c0060;
        public static final int left_sidebar_original = 0x7f0c0061;
        public static final int magnifier_view = 0x7f0c0062;
        public static final int main_activity = 0x7f0c0063;
        public static final int main_menu_header = 0x7f0c0064;
        public static final int main_menu_storage_footer = 0x7f0c0065;
        public static final int number_picker = 0x7f0c0097;
        public static final int preference = 0x7f0c0098;
        public static final int preference_category = 0x7f0c0099;
        public static final int preference_category_material = 0x7f0c009a;
        public static final int preference_dialog_edittext = 0x7f0c009b;
        public static final int preference_dropdown = 0x7f0c009c;
        public static final int preference_dropdown_material = 0x7f0c009d;
        public static final int preference_information = 0x7f0c009e;
        public static final int preference_information_material = 0x7f0c009f;
        public static final int preference_list_fragment = 0x7f0c00a0;
        public static final int preference_material = 0x7f0c00a1;
        public static final int preference_recyclerview = 0x7f0c00a2;
        public static final int preference_widget_checkbox = 0x7f0c00a3;
        public static final int preference_widget_seekbar = 0x7f0c00a4;
        public static final int preference_widget_seekbar_material = 0x7f0c00a5;
        public static final int preference_widget_switch = 0x7f0c00a6;
        public static final int preference_widget_switch_compat = 0x7f0c00a7;
        public static final int preloader_dialog = 0x7f0c00a8;
        public static final int process_info_list_item = 0x7f0c00a9;
        public static final int proton_options_dialog = 0x7f0c00aa;
        public static final int renderer_options_dialog = 0x7f0c00ab;
        public static final int screen_effect_dialog = 0x7f0c00ac;
        public static final int settings_fragment = 0x7f0c00b0;
        public static final int shortcut_properties_dialog = 0x7f0c00b1;
        public static final int shortcut_settings_dialog = 0x7f0c00b2;
        public static final int spinner_dropdown_item_amoled = 0x7f0c00b3;
        public static final int spinner_dropdown_item_amoled_compact = 0x7f0c00b4;
        public static final int spinner_item_amoled = 0x7f0c00b5;
        public static final int task_manager_dialog = 0x7f0c00b7;
        public static final int wincomponent_list_item = 0x7f0c00c7;
        public static final int wine_debug_channel_list_item = 0x7f0c00c8;
        public static final int wine_install_options_dialog = 0x7f0c00c9;
        public static final int wined3d_config_dialog = 0x7f0c00ca;
        public static final int xserver_display_activity = 0x7f0c00cb;

        private layout()
        {
        }
    }

    public static final class menu
    {

        public static final int container_popup_menu = 0x7f0d0000;
        public static final int containers_menu = 0x7f0d0001;
        public static final int content_popup_menu = 0x7f0d0002;
        public static final int enhanced_bottom_navigation = 0x7f0d0003;
        public static final int extra_args_popup_menu = 0x7f0d0004;
        public static final int main_menu = 0x7f0d0005;
        public static final int open_file_popup_menu = 0x7f0d0006;
        public static final int process_popup_menu = 0x7f0d0007;
        public static final int shortcut_popup_menu = 0x7f0d0008;
        public static final int xserver_menu = 0x7f0d0009;


        private menu()
        {
        }
    }

    public static final class mipmap
    {

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_background = 0x7f0e0001;
        public static final int ic_launcher_foreground = 0x7f0e0002;
        public static final int ic_launcher_monochrome = 0x7f0e0003;
        public static final int ic_launcher_round = 0x7f0e0004;

        private mipmap()
        {
        }
    }

    public static final class string
    {

        public static final int _continue = 0x7f100000;
        public static final int _copy = 0x7f100001;
        public static final int _new = 0x7f100002;
        public static final int about = 0x7f10001e;
        public static final int add = 0x7f10001f;
        public static final int add_save = 0x7f100020;
        public static final int add_to_home_screen = 0x7f100021;
        public static final int add_to_homescreen = 0x7f100022;
        public static final int adrenotools_gpu_drivers = 0x7f100023;
        public static final int advanced = 0x7f100024;
        public static final int advanced_settings = 0x7f100025;
        public static final int all = 0x7f100026;
        public static final int analog_stick_settings = 0x7f100027;

        public static final int app_language = 0x7f100029;
        public static final int app_language_english = 0x7f10002a;
        public static final int app_language_pt_br = 0x7f10002b;
        public static final int app_language_system = 0x7f10002c;
        public static final int app_name = 0x7f10002d;
        public static final int arch = 0x7f10002f;
        public static final int arguments = 0x7f100030;
        public static final int aspect_ratio = 0x7f100031;
        public static final int audio_driver = 0x7f100032;
        public static final int auto = 0x7f100033;
        public static final int available_protons = 0x7f100035;
        public static final int background = 0x7f100036;
        public static final int backing_up_data = 0x7f100037;
        public static final int binding = 0x7f100038;
        public static final int binding_down = 0x7f100039;
        public static final int binding_left = 0x7f10003a;
        public static final int binding_right = 0x7f10003b;
        public static final int binding_secondary = 0x7f10003c;
        public static final int binding_up = 0x7f10003d;
        public static final int bindings = 0x7f10003e;
        public static final int box64 = 0x7f100041;
        public static final int box64_env_var_help__avx = 0x7f100042;
        public static final int box64_env_var_help__dynarec_aligned_atomics = 0x7f100043;
        public static final int box64_env_var_help__dynarec_bigblock = 0x7f100044;
        public static final int box64_env_var_help__dynarec_callret = 0x7f100045;
        public static final int box64_env_var_help__dynarec_df = 0x7f100046;
        public static final int box64_env_var_help__dynarec_dirty = 0x7f100047;
        public static final int box64_env_var_help__dynarec_fastnan = 0x7f100048;
        public static final int box64_env_var_help__dynarec_fastround = 0x7f100049;
        public static final int box64_env_var_help__dynarec_forward = 0x7f10004a;
        public static final int box64_env_var_help__dynarec_nativeflags = 0x7f10004b;
        public static final int box64_env_var_help__dynarec_pause = 0x7f10004c;
        public static final int box64_env_var_help__dynarec_safeflags = 0x7f10004d;
        public static final int box64_env_var_help__dynarec_strongmem = 0x7f10004e;
        public static final int box64_env_var_help__dynarec_wait = 0x7f10004f;
        public static final int box64_env_var_help__dynarec_weakbarrier = 0x7f100050;
        public static final int box64_env_var_help__dynarec_x87double = 0x7f100051;
        public static final int box64_env_var_help__maxcpu = 0x7f100052;
        public static final int box64_env_var_help__mmap32 = 0x7f100053;
        public static final int box64_env_var_help__unityplayer = 0x7f100054;
        public static final int box64_preset = 0x7f100055;
        public static final int box64_version = 0x7f100056;
        public static final int brightness = 0x7f100057;
        public static final int bring_to_front = 0x7f100058;
        public static final int browse = 0x7f100059;
        public static final int builtin_decoder = 0x7f10005a;
        public static final int button_a = 0x7f10005b;
        public static final int button_b = 0x7f10005c;
        public static final int button_grip = 0x7f10005d;
        public static final int button_trigger = 0x7f10005e;
        public static final int button_x = 0x7f10005f;
        public static final int button_y = 0x7f100060;
        public static final int cache = 0x7f100061;

        public static final int cancel = 0x7f100069;
        public static final int cannot_edit_default_profile = 0x7f10006a;
        public static final int cannot_remove_default_profile = 0x7f10006b;
        public static final int cannot_remove_default_sound_font = 0x7f10006c;

        public static final int check_for_driver_updates = 0x7f100070;

        public static final int clear_cache = 0x7f100072;


        public static final int codecs = 0x7f100076;
        public static final int color_adjustment = 0x7f100077;
        public static final int columns = 0x7f100078;
        public static final int compatibility = 0x7f100079;
        public static final int configuration = 0x7f10007a;
        public static final int configure = 0x7f10007b;
        public static final int configure_analog_sticks = 0x7f10007c;
        public static final int configure_container = 0x7f10007d;
        public static final int confirm_selection = 0x7f10007e;
        public static final int confirmation = 0x7f10007f;
        public static final int container = 0x7f100080;
        public static final int containers = 0x7f100081;
        public static final int content_already_exist = 0x7f100082;
        public static final int content_cannot_be_trusted = 0x7f100083;
        public static final int content_info = 0x7f100084;
        public static final int content_installed_success = 0x7f100085;
        public static final int content_is_incomplete = 0x7f100086;
        public static final int content_suffix_is_wcp_packed_xz_zst = 0x7f100087;
        public static final int content_type = 0x7f100088;
        public static final int contents = 0x7f100089;
        public static final int contrast = 0x7f10008a;
        public static final int controls_editor = 0x7f10008b;
        public static final int copy = 0x7f10008c;
        public static final int creating_container = 0x7f10008d;
        public static final int credits_and_third_party_apps = 0x7f10008e;
        public static final int csmt = 0x7f10008f;
        public static final int cursor_speed = 0x7f100090;
        public static final int custom_text = 0x7f100091;
        public static final int ddraw_wrapper = 0x7f100092;
        public static final int deadzone = 0x7f100093;

        public static final int default_profile = 0x7f100096;
        public static final int delete_proton = 0x7f100097;
        public static final int delete_proton_description = 0x7f100098;
        public static final int description = 0x7f100099;
        public static final int desktop = 0x7f10009a;
        public static final int direct3d = 0x7f10009b;
        public static final int directinput_mapper_type = 0x7f10009c;
        public static final int directmusic = 0x7f10009d;
        public static final int directplay = 0x7f10009e;
        public static final int directshow = 0x7f10009f;
        public static final int directsound = 0x7f1000a0;
        public static final int directx = 0x7f1000a1;
        public static final int disable = 0x7f1000a2;
        public static final int disable_mouse = 0x7f1000a3;
        public static final int disable_xinput_for_shortcut = 0x7f1000a4;
        public static final int disabled = 0x7f1000a5;
        public static final int dll_emulator = 0x7f1000a6;
        public static final int do_you_want_to_add_a_new_profile = 0x7f1000a7;
        public static final int do_you_want_to_download_the_selected_profiles = 0x7f1000a8;
        public static final int do_you_want_to_duplicate_this_container = 0x7f1000a9;
        public static final int do_you_want_to_duplicate_this_group = 0x7f1000aa;
        public static final int do_you_want_to_duplicate_this_preset = 0x7f1000ab;
        public static final int do_you_want_to_duplicate_this_process = 0x7f1000ac;
        public static final int do_you_want_to_duplicate_this_profile = 0x7f1000ad;
        public static final int do_you_want_to_end_this_process = 0x7f1000ae;
        public static final int do_you_want_to_install_content = 0x7f1000af;
        public static final int do_you_want_to_reconfigure_wine = 0x7f1000b0;
        public static final int do_you_want_to_reinstall_imagefs = 0x7f1000b1;
        public static final int do_you_want_to_remove_this_container = 0x7f1000b2;
        public static final int do_you_want_to_remove_this_content = 0x7f1000b3;
        public static final int do_you_want_to_remove_this_controller = 0x7f1000b4;
        public static final int do_you_want_to_remove_this_group = 0x7f1000b5;
        public static final int do_you_want_to_remove_this_preset = 0x7f1000b6;
        public static final int do_you_want_to_remove_this_process = 0x7f1000b7;
        public static final int do_you_want_to_remove_this_profile = 0x7f1000b8;
        public static final int do_you_want_to_remove_this_shortcut = 0x7f1000b9;
        public static final int do_you_want_to_remove_this_sound_font = 0x7f1000ba;
        public static final int do_you_want_to_remove_this_variable = 0x7f1000bb;
        public static final int do_you_want_to_remove_this_wine_version = 0x7f1000bc;
        public static final int do_you_want_to_restore_default_profile = 0x7f1000bd;
        public static final int download_file = 0x7f1000be;
        public static final int download_from_contents = 0x7f1000bf;
        public static final int download_from_contents_description = 0x7f1000c0;
        public static final int download_proton = 0x7f1000c1;
        public static final int download_proton_description = 0x7f1000c2;
        public static final int downloading_file = 0x7f1000c3;
        public static final int downloading_proton = 0x7f1000c4;
        public static final int drive_c = 0x7f1000c5;
        public static final int driver_repositories = 0x7f1000c6;
        public static final int drives = 0x7f1000c7;

        public static final int duplicate = 0x7f1000c9;
        public static final int duplicating_container = 0x7f1000ca;
        public static final int dxvk_version = 0x7f1000cb;
        public static final int dxwrapper = 0x7f1000cc;
        public static final int dxwrapper_help_content = 0x7f1000cd;
        public static final int edit = 0x7f1000ce;
        public static final int edit_container = 0x7f1000cf;
        public static final int edit_save = 0x7f1000d0;
        public static final int edit_save_title = 0x7f1000d1;
        public static final int enable = 0x7f1000d2;
        public static final int enable_box64_logs = 0x7f1000d3;
        public static final int enable_crt_shader = 0x7f1000d4;
        public static final int enable_dinput_for_wine_game = 0x7f1000d5;
        public static final int enable_experimental_wow64_mode = 0x7f1000d6;
        public static final int enable_file_provider = 0x7f1000d7;
        public static final int enable_fxaa = 0x7f1000d8;
    }

    public static final class id
    {

        public static final int TVCaltaniaPath = 0x7f0901ea;
        public static final int TVWrapperVersionLabel = 0x7f0901eb;
        public static final int TVXServer = 0x7f0901ec;
        public static final int TabLayout = 0x7f0901ed;
        public static final int TextView = 0x7f0901ee;
        public static final int ToggleButton = 0x7f0901ef;
        public static final int Toolbar = 0x7f0901f0;
        public static final int UpdatesRecyclerView = 0x7f0901f1;
        public static final int VPostFXDivider = 0x7f0901f2;
        public static final int XRTextInput = 0x7f0901f3;
        public static final int action_big_picture_mode = 0x7f09021d;
        public static final int analogStickConfigScrollView = 0x7f09022f;
        public static final int animationSelectorGroup = 0x7f090234;
        public static final int backButton = 0x7f09023c;
        public static final int backLabel = 0x7f09023d;
        public static final int bottom_nav_containers = 0x7f090244;
        public static final int bottom_nav_controls = 0x7f090245;
        public static final int bottom_nav_library = 0x7f090246;
        public static final int bottom_nav_settings = 0x7f090247;
        public static final int box64Frame = 0x7f090249;
        public static final int bring_to_front = 0x7f09024a;
        public static final int checkbox = 0x7f090252;

        public static final int codecs_settings = 0x7f09025f;
        public static final int commandInput = 0x7f090261;

        public static final int confirmButton = 0x7f090264;

        public static final int container_duplicate = 0x7f090268;
        public static final int container_edit = 0x7f090269;
        public static final int container_info = 0x7f09026a;
        public static final int container_remove = 0x7f09026b;
        public static final int containers_menu_add = 0x7f09026c;
        public static final int content_info = 0x7f09026f;
        public static final int darkBackgroundContainer = 0x7f090277;
        public static final int disableBgMusicButton = 0x7f090286;

        public static final int download_file = 0x7f09028b;

        public static final int executeButton = 0x7f09029d;
        public static final int extra_keys_config = 0x7f0902a1;
        public static final int extra_keys_config_description = 0x7f0902a2;
        public static final int fabPaste = 0x7f0902a3;
        public static final int fexcoreFrame = 0x7f0902a5;
        public static final int frameSpeedLabel = 0x7f0902b0;
        public static final int frameSpeedSeekBar = 0x7f0902b1;
        public static final int loadVideoButton = 0x7f0902dc;

        public static final int mainLayout = 0x7f0902df;

        public static final int main_menu_about = 0x7f0902e0;
        public static final int main_menu_containers = 0x7f0902e1;
        public static final int main_menu_disable_mouse = 0x7f0902e2;
        public static final int main_menu_exit = 0x7f0902e3;
        public static final int main_menu_file_manager = 0x7f0902e4;
        public static final int main_menu_input_controls = 0x7f0902e5;
        public static final int main_menu_keyboard = 0x7f0902e6;
        public static final int main_menu_logs = 0x7f0902e7;
        public static final int main_menu_magnifier = 0x7f0902e8;
        public static final int main_menu_pause = 0x7f0902e9;
        public static final int main_menu_pip_mode = 0x7f0902ea;
        public static final int main_menu_relative_mouse_movement = 0x7f0902eb;
        public static final int main_menu_screen_effects = 0x7f0902ec;
        public static final int main_menu_settings = 0x7f0902ed;
        public static final int main_menu_shortcuts = 0x7f0902ee;
        public static final int main_menu_steam = 0x7f0902ef;
        public static final int main_menu_task_manager = 0x7f0902f0;
        public static final int main_menu_toggle_fullscreen = 0x7f0902f1;
        public static final int main_menu_vibration = 0x7f0902f2;

        public static final int mp3RadioButton = 0x7f090311;
        public static final int musicSourceGroup = 0x7f09032a;
        public static final int musicSourceLabel = 0x7f09032b;
        public static final int open_file = 0x7f09033a;
        public static final int outputTextView = 0x7f09033c;
        public static final int parallaxBackgroundView = 0x7f090340;
        public static final int parallaxModeGroup = 0x7f090341;
        public static final int parallaxModeLabel = 0x7f090342;
        public static final int playButton = 0x7f09034d;

        public static final int play_count = 0x7f09034e;
        public static final int playtime = 0x7f09034f;
        public static final int rbCustomWallpaper = 0x7f09035c;

        public static final int process_affinity = 0x7f090356;
        public static final int process_end = 0x7f090357;
        public static final int rbDefaultAnimation = 0x7f09035d;
        public static final int rbFolderAnimation = 0x7f09035e;
        public static final int rbGearAnimation = 0x7f09035f;
        public static final int rbNoAnimation = 0x7f090360;

        public static final int rbParallaxDefault = 0x7f090361;
        public static final int rbParallaxFast = 0x7f090362;
        public static final int rbParallaxOff = 0x7f090363;
        public static final int rbParallaxSlow = 0x7f090364;
        public static final int rbQuiltAnimation = 0x7f090365;


        public static final int recyclerView = 0x7f090367;

        public static final int remove_content = 0x7f090369;

        public static final int resetMp3Button = 0x7f09036b;
        public static final int reset_properties = 0x7f09036c;
        public static final int scrollView = 0x7f09037d;
        public static final int selectMp3Button = 0x7f09038b;
        public static final int selectPngFolderButton = 0x7f09038c;
        public static final int selectWallpaperButton = 0x7f09038d;

        public static final int settingsButton = 0x7f090391;
        public static final int settingsContent = 0x7f090392;

        public static final int settingsDarkBackgroundContainer = 0x7f090393;
        public static final int settingsLabel = 0x7f090394;
        public static final int settingsLayout = 0x7f090395;
        public static final int shortcut_add_to_home_screen = 0x7f090397;
        public static final int shortcut_change_icon = 0x7f090398;
        public static final int shortcut_clone_to_container = 0x7f090399;
        public static final int shortcut_export = 0x7f09039a;
        public static final int shortcut_remove = 0x7f09039b;
        public static final int shortcut_settings = 0x7f09039c;

        public static final int spinner_container_selection = 0x7f0903aa;
        public static final int themeLabel = 0x7f0903e1;
        public static final int upButton = 0x7f0903f6;
        public static final int uploadText = 0x7f0903f7;
        public static final int webView = 0x7f090401;
        public static final int youtubeRadioButton = 0x7f090407;
        public static final int youtubeUrlInput = 0x7f090408;
        public static final int youtubeUrlLabel = 0x7f090409;

        private id()
        {
        }
    }

}
