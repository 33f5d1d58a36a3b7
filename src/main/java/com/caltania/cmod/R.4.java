package com.caltania.cmod;

// Resource-constant nested classes for strings, styles, styleables and xml,
// which map resource names to their IDs.
public final class R {

  public static final class style {
    private style() {}

    public static final int AppTheme = 2131820552;

    public static final int AppThemeFullscreen = 2131820554;

    public static final int AppThemeFullscreen_Dark = 2131820555;

    public static final int AppTheme_Dark = 2131820553;

    public static final int BaseButton = 2131820776;

    public static final int BaseButton_Dark = 2131820777;

    public static final int BaseImageButton = 2131820778;

    public static final int Base_V7_Theme_AppCompat = 2131820696;

    public static final int Base_Widget_AppCompat_SeekBar = 2131820754;

    public static final int Base_Widget_AppCompat_SeekBar_Discrete = 2131820755;

    public static final int ButtonNeutral = 2131820780;

    public static final int ButtonNeutral_Dark = 2131820781;

    public static final int ButtonPositive = 2131820782;

    public static final int ButtonPositive_Dark = 2131820783;

    public static final int CheckBox = 2131820787;

    public static final int CheckBox_Dark = 2131820788;

    public static final int ComboBox = 2131820789;

    public static final int ComboBoxCompact = 2131820791;

    public static final int ComboBoxCompact_Dark = 2131820792;

    public static final int ComboBox_Dark = 2131820790;

    public static final int ContainerDetailCard = 2131820793;

    public static final int ContainerDetailCard_Dark = 2131820794;

    public static final int ContainerDetailLabel = 2131820795;

    public static final int ContainerDetailSectionTitle = 2131820796;

    public static final int ContentDialog = 2131820797;

    public static final int ContentDialog_Dark = 2131820798;

    public static final int EditText = 2131820802;

    public static final int EditText_Dark = 2131820803;

    public static final int EnhancedSettingsRow = 2131820805;

    public static final int FieldActionButton = 2131820806;

    public static final int FieldActionButton_Dark = 2131820807;

    public static final int FieldSeparator = 2131820808;

    public static final int FieldSeparator_Dark = 2131820809;

    public static final int FieldSet = 2131820810;

    public static final int FieldSetLabel = 2131820812;

    public static final int FieldSetLabel_Dark = 2131820813;

    public static final int FieldSet_Dark = 2131820811;

    public static final int GameSavesDialog = 2131820815;

    public static final int GlassToolbarTitle = 2131820816;

    public static final int HelpButton = 2131820817;

    public static final int HelpButton_Dark = 2131820818;

    public static final int HorizontalLine = 2131820819;

    public static final int HorizontalLine_Dark = 2131820820;

    public static final int IngameSidebarTheme_Amoled = 2131820821;

    public static final int IngameSidebarTheme_Black = 2131820822;

    public static final int IngameSidebarTheme_Blue = 2131820823;

    public static final int IngameSidebarTheme_Purple = 2131820824;

    public static final int IngameSidebarTheme_Red = 2131820825;

    public static final int IngameSidebarTheme_White = 2131820826;

    public static final int LeftSideButton = 2131820827;

    public static final int ListMenuButton = 2131820828;

    public static final int ListMenuButton_Dark = 2131820829;

    public static final int ListPopupWindow = 2131820830;

    public static final int ListPopupWindow_Dark = 2131820831;

    public static final int ModernInlineAction = 2131820842;

    public static final int ModernSettingsCard = 2131820843;

    public static final int ModernSettingsTitle = 2131820844;

    public static final int MultiSelectionComboBox = 2131820845;

    public static final int MultiSelectionComboBox_Dark = 2131820846;

    public static final int PopupMenu = 2131820861;

    public static final int PopupMenu_Dark = 2131820862;

    public static final int PopupWindow = 2131820863;

    public static final int PopupWindow_Dark = 2131820864;

    public static final int Preference = 2131820865;

    public static final int PreferenceCategoryTitleTextStyle = 2131820887;

    public static final int PreferenceFragment = 2131820888;

    public static final int PreferenceFragmentList = 2131820890;

    public static final int PreferenceFragmentList_Material = 2131820891;

    public static final int PreferenceFragment_Material = 2131820889;

    public static final int PreferenceSummaryTextStyle = 2131820892;

    public static final int PreferenceThemeOverlay = 2131820893;

    public static final int PreferenceThemeOverlay_v14 = 2131820894;

    public static final int PreferenceThemeOverlay_v14_Material = 2131820895;

    public static final int Preference_Category = 2131820866;

    public static final int Preference_Category_Material = 2131820867;

    public static final int Preference_CheckBoxPreference = 2131820868;

    public static final int Preference_CheckBoxPreference_Material = 2131820869;

    public static final int Preference_DialogPreference = 2131820870;

    public static final int Preference_DialogPreference_EditTextPreference = 2131820871;

    public static final int Preference_DialogPreference_EditTextPreference_Material = 2131820872;

    public static final int Preference_DialogPreference_Material = 2131820873;

    public static final int Preference_DropDown = 2131820874;

    public static final int Preference_DropDown_Material = 2131820875;

    public static final int Preference_Information = 2131820876;

    public static final int Preference_Information_Material = 2131820877;

    public static final int Preference_Material = 2131820878;

    public static final int Preference_PreferenceScreen = 2131820879;

    public static final int Preference_PreferenceScreen_Material = 2131820880;

    public static final int Preference_SeekBarPreference = 2131820881;

    public static final int Preference_SeekBarPreference_Material = 2131820882;

    public static final int Preference_SwitchPreference = 2131820883;

    public static final int Preference_SwitchPreferenceCompat = 2131820885;

    public static final int Preference_SwitchPreferenceCompat_Material = 2131820886;

    public static final int Preference_SwitchPreference_Material = 2131820884;

    public static final int RightSideButton = 2131820896;

    public static final int SpinnerDialogDark = 2131820935;

    public static final int TabLayoutBackground = 2131820936;

    public static final int TabLayoutBackground_Dark = 2131820937;

    public static final int TableHeadBackground = 2131820938;

    public static final int TableHeadBackground_Dark = 2131820939;

    public static final int TextView = 2131821035;

    public static final int TextView_Dark = 2131821036;

    public static final int ToolButton = 2131821163;

    public static final int ToolButton_Dark = 2131821164;

    public static final int Toolbox = 2131821165;

    public static final int VerticalLine = 2131821166;

    public static final int VerticalLine_Dark = 2131821167;

    public static final int Widget_AppCompat_SeekBar = 2131821231;

    public static final int Widget_AppCompat_SeekBar_Discrete = 2131821232;

    public static final int WinZDialogAnimation = 2131821374;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] NumberPicker = { 2130969197, 2130969208, 2130969404, 2130969490, 2130969557 };

    public static final int NumberPicker_maxValue = 0;

    public static final int NumberPicker_minValue = 1;

    public static final int NumberPicker_step = 2;

    public static final int NumberPicker_textSize = 3;

    public static final int NumberPicker_value = 4;

    public static final int[] SeekBar = { 2130968786, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969414 };

    public static final int SeekBar_colorSecondary = 0;

    public static final int SeekBar_sbMaxValue = 1;

    public static final int SeekBar_sbMinValue = 2;

    public static final int SeekBar_sbStep = 3;

    public static final int SeekBar_sbTextSize = 4;

    public static final int SeekBar_sbValue = 5;

    public static final int SeekBar_suffix = 6;
  }

  public static final class string {
    private string() {}

    public static final int ui_preset_group_graphics_renderer = 2131756511;

    public static final int ui_preset_import_failed = 2131756512;

    public static final int ui_preset_import_settings = 2131756513;

    public static final int ui_preset_import_shortcut = 2131756514;

    public static final int ui_preset_imported_shortcut_name = 2131756515;

    public static final int ui_preset_invalid_desktop = 2131756516;

    public static final int ui_preset_no_other_games = 2131756517;

    public static final int ui_preset_presets = 2131756518;

    public static final int ui_preset_settings_applied = 2131756519;

    public static final int ui_preset_settings_exported = 2131756520;

    public static final int ui_preset_shortcut_imported = 2131756521;

    public static final int ui_preset_shortcut_too_large = 2131756522;

    public static final int ui_preset_unable_to_open_file = 2131756523;

    public static final int ui_presets = 2131756524;

    public static final int ui_properties = 2131756525;

    public static final int ui_pure_black_background_for_oled_displays = 2131756526;

    public static final int ui_purple = 2131756527;

    public static final int ui_quality = 2131756528;

    public static final int ui_quality_preset = 2131756529;

    public static final int ui_ready_vulkan = 2131756530;

    public static final int ui_recent = 2131756531;

    public static final int ui_recommended = 2131756532;

    public static final int ui_red = 2131756533;

    public static final int ui_refresh_driver_information = 2131756534;

    public static final int ui_relative_mouse = 2131756535;

    public static final int ui_remove_container = 2131756536;

    public static final int ui_remove_controller = 2131756537;

    public static final int ui_remove_drive = 2131756538;

    public static final int ui_remove_profile = 2131756539;

    public static final int ui_remove_shortcut_title = 2131756540;

    public static final int ui_rename = 2131756541;

    public static final int ui_rename_failed = 2131756542;

    public static final int ui_renamed_to_plain = 2131756543;

    public static final int ui_renderer = 2131756544;

    public static final int ui_renderer_driver = 2131756545;

    public static final int ui_renderer_java_x11 = 2131756546;

    public static final int ui_renderer_options = 2131756547;

    public static final int ui_rendering = 2131756548;

    public static final int ui_rendering_mode = 2131756549;

    public static final int ui_replace_auto_latest_zip_when_the_game_exits = 2131756550;

    public static final int ui_reported_capabilities_not_features_enabled_in_a_running_game = 2131756551;

    public static final int ui_rescan_save_locations = 2131756552;

    public static final int ui_resource_type = 2131756553;

    public static final int ui_restore = 2131756554;

    public static final int ui_restore_failed_1_s = 2131756555;

    public static final int ui_restoring_latest_backup = 2131756556;

    public static final int ui_resume = 2131756557;

    public static final int ui_retry = 2131756558;

    public static final int ui_rootfs_not_found = 2131756559;

    public static final int ui_run_benchmark = 2131756560;

    public static final int ui_run_open = 2131756561;

    public static final int ui_run_the_benchmark_to_see_the_cube = 2131756562;

    public static final int ui_running = 2131756563;

    public static final int ui_running_3_gpu_tests = 2131756564;

    public static final int ui_runtime = 2131756565;

    public static final int ui_runtime_status = 2131756566;

    public static final int ui_sampled_textures_supported = 2131756567;

    public static final int ui_save_locations = 2131756568;

    public static final int ui_saved_results = 2131756569;

    public static final int ui_saves = 2131756570;

    public static final int ui_scanning_common_save_locations = 2131756571;

    public static final int ui_scanning_save_locations = 2131756572;

    public static final int ui_scheme_color = 2131756573;

    public static final int ui_screen = 2131756574;

    public static final int ui_search = 2131756575;

    public static final int ui_search_channels = 2131756576;

    public static final int ui_search_comparison = 2131756577;

    public static final int ui_search_games = 2131756578;

    public static final int ui_select_a_container = 2131756579;

    public static final int ui_select_profile = 2131756580;

    public static final int ui_select_values = 2131756581;

    public static final int ui_selected_driver = 2131756582;

    public static final int ui_selected_wine_proton_is_not_installed = 2131756583;

    public static final int ui_shading = 2131756584;

    public static final int ui_sharpness = 2131756585;

    public static final int ui_sharpness_denoise = 2131756586;

    public static final int ui_shortcut_copied_to_1_s = 2131756587;

    public static final int ui_shortcut_export_path = 2131756588;

    public static final int ui_shortcut_removed = 2131756589;

    public static final int ui_shortcut_settings = 2131756590;

    public static final int ui_simulated_touchscreen = 2131756591;

    public static final int ui_skip = 2131756592;

    public static final int ui_software = 2131756593;

    public static final int ui_solid_color = 2131756594;

    public static final int ui_startup_input = 2131756595;

    public static final int ui_stat_last_played = 2131756596;

    public static final int ui_stat_plays = 2131756597;

    public static final int ui_stat_playtime = 2131756598;

    public static final int ui_stat_size = 2131756599;

    public static final int ui_stick_radius = 2131756600;

    public static final int ui_storage = 2131756601;

    public static final int ui_storage_emulated_0 = 2131756602;

    public static final int ui_storage_is_not_accessible = 2131756603;

    public static final int ui_storage_usage = 2131756604;

    public static final int ui_success = 2131756605;

    public static final int ui_summary = 2131756606;

    public static final int ui_support_for_sampled_textures_using_optimal_tiling = 2131756607;

    public static final int ui_surface_format = 2131756608;

    public static final int ui_swap_red_blue_channels = 2131756609;

    public static final int ui_sync_cpu_topology = 2131756610;

    public static final int ui_sync_frame = 2131756611;

    public static final int ui_task_manager = 2131756612;

    public static final int ui_text_31eb8984b8fa = 2131756613;

    public static final int ui_text_41def7a0febe = 2131756614;

    public static final int ui_text_630932a2805e = 2131756615;

    public static final int ui_text_64aff31ebf10 = 2131756616;

    public static final int ui_text_c637aebe3a28 = 2131756617;

    public static final int ui_text_cda0c22ca700 = 2131756618;

    public static final int ui_text_d6554ee6d657 = 2131756619;

    public static final int ui_text_f388457ec89b = 2131756620;

    public static final int ui_texture_filter = 2131756621;

    public static final int ui_the_driver_returned_no_vulkan_capabilities_it_may_have_failed_to_ = 2131756622;

    public static final int ui_the_lsfg_shader_cache_could_not_be_created = 2131756623;

    public static final int ui_the_selected_dll_contains_invalid_spir_v_shaders = 2131756624;

    public static final int ui_the_selected_file_could_not_be_read = 2131756625;

    public static final int ui_the_selected_file_is_not_a_valid_lossless_dll = 2131756626;

    public static final int ui_the_selected_wine_proton_layer_is_no_longer_installed = 2131756627;

    public static final int ui_theme_color = 2131756628;

    public static final int ui_this_folder_is_empty = 2131756629;

    public static final int ui_this_lossless_dll_does_not_contain_the_required_spir_v_shaders_im = 2131756630;

    public static final int ui_this_page_shows_driver_capabilities_not_features_enabled_by_a_run = 2131756631;

    public static final int ui_touch_area_height = 2131756632;

    public static final int ui_touch_area_width = 2131756633;

    public static final int ui_try_the_system_driver_or_inspect_the_installed_driver_s_package_a = 2131756634;

    public static final int ui_ultra_performance = 2131756635;

    public static final int ui_unable_to_create_container = 2131756636;

    public static final int ui_unable_to_create_the_first_container = 2131756637;

    public static final int ui_unable_to_decode_image = 2131756638;

    public static final int ui_unable_to_install_1_s = 2131756639;

    public static final int ui_unable_to_prepare_the_first_container = 2131756640;

    public static final int ui_unable_to_save_image = 2131756641;

    public static final int ui_unable_to_set_wallpaper_image = 2131756642;

    public static final int ui_unable_to_take_persistable_permissions = 2131756643;

    public static final int ui_undo = 2131756644;

    public static final int ui_unknown_error = 2131756645;

    public static final int ui_up_directory = 2131756646;

    public static final int ui_use_the_components_bundled_with_caltania_and_configure_everything = 2131756647;

    public static final int ui_validate_and_benchmark_compatible_vulkan_drivers = 2131756648;

    public static final int ui_vertical_mode = 2131756649;

    public static final int ui_video_memory = 2131756650;

    public static final int ui_video_memory_mb = 2131756651;

    public static final int ui_view_details = 2131756652;

    public static final int ui_vk_1_s_2_s_ext = 2131756653;

    public static final int ui_vulkan_640 = 2131756654;

    public static final int ui_vulkan_driver = 2131756655;

    public static final int ui_vulkan_driver_timed_out = 2131756656;

    public static final int ui_vulkan_extensions = 2131756657;

    public static final int ui_vulkan_probe_failed = 2131756658;

    public static final int ui_vulkan_rendered_3d_cube = 2131756659;

    public static final int ui_wait_for_to_finish_installing_or_install = 2131756660;

    public static final int ui_wallpaper_image = 2131756661;

    public static final int ui_wallpaper_preview = 2131756662;

    public static final int ui_welcome_to_caltania = 2131756663;

    public static final int ui_white = 2131756664;

    public static final int ui_wine_1_s = 2131756665;

    public static final int ui_wine_debug_channels = 2131756666;

    public static final int ui_wine_proton = 2131756667;

    public static final int ui_wine_proton_dxvk_vkd3d_and_runtimes = 2131756668;

    public static final int ui_wine_renderer = 2131756669;

    public static final int ui_wined3d_renderer = 2131756670;

    public static final int ui_caltania_core_is_ready = 2131756671;

    public static final int ui_caltania_hud = 2131756672;

    public static final int ui_caltania_needs_storage_and_notification_access_to_manage_games_an = 2131756673;

    public static final int ui_caltania_path = 2131756674;

    public static final int ui_caltania_saves_1_s = 2131756675;

    public static final int ui_caltania_servers = 2131756676;

    public static final int ui_caltania_xserver_messages = 2131756677;

    public static final int ui_with_exclusive_input_disabled_xinput_and_dinput_stay_enabled_toge = 2131756678;

    public static final int ui_working = 2131756679;

    public static final int ui_wowbox64_version = 2131756680;

    public static final int ui_wrapper_options = 2131756681;

    public static final int ui_your_lightweight_pc_emulator_for_android = 2131756682;

    public static final int unable_to_download_file = 2131756683;

    public static final int unable_to_import_profile = 2131756684;

    public static final int unable_to_install_content = 2131756685;

    public static final int unable_to_install_proton = 2131756686;

    public static final int unable_to_install_soundfont = 2131756687;

    public static final int unable_to_install_system_files = 2131756688;

    public static final int unable_to_install_wine = 2131756689;

    public static final int unable_to_load_profile_list = 2131756690;

    public static final int unable_to_remove_content_since_container_using = 2131756691;

    public static final int unable_to_remove_this_wine_version = 2131756692;

    public static final int unable_to_set_icon = 2131756693;

    public static final int unable_to_transfer_save = 2131756694;

    public static final int unregister = 2131756695;

    public static final int untitled = 2131756696;

    public static final int up_directory = 2131756697;

    public static final int updated_save_path = 2131756698;

    public static final int updating_system_files = 2131756699;

    public static final int use_dri3_extension = 2131756700;

    public static final int use_secondary_executable = 2131756701;

    public static final int use_xr = 2131756702;

    public static final int value = 2131756705;

    public static final int variable_already_exists = 2131756706;

    public static final int variable_name = 2131756707;

    public static final int vcrun2010 = 2131756708;

    public static final int version = 2131756709;

    public static final int version_code = 2131756710;

    public static final int vertical = 2131756711;

    public static final int vibration = 2131756712;

    public static final int vibration_slot = 2131756713;

    public static final int video = 2131756714;

    public static final int video_decoder_compatibility_note = 2131756715;

    public static final int video_memory_size = 2131756716;

    public static final int vkbasalt = 2131756717;

    public static final int vkbasalt_sharpness_denoise = 2131756718;

    public static final int vkbasalt_sharpness_effects = 2131756719;

    public static final int vkbasalt_sharpness_level = 2131756720;

    public static final int vkd3d_feature_level = 2131756721;

    public static final int vkd3d_version = 2131756722;

    public static final int warning = 2131756723;

    public static final int warning_content_has_untrusted_files = 2131756724;

    public static final int warning_gamepad_mouse_mix = 2131756725;

    public static final int width = 2131756726;

    public static final int win_components = 2131756727;

    public static final int wine_configuration = 2131756728;

    public static final int wine_debug_channel = 2131756729;

    public static final int wine_version = 2131756730;

    public static final int wine_version_locked_for_existing_container = 2131756731;

    public static final int xaudio = 2131756732;

    public static final int xr = 2131756733;

    public static final int xserver = 2131756734;

    public static final int yes = 2131756735;

    public static final int you_cannot_remove_this_preset = 2131756736;
  }

  public static final class xml {
    private xml() {}

    public static final int accessibility_service_config = 2131951616;

    public static final int file_paths = 2131951617;

    public static final int locales_config = 2131951618;

    public static final int preferences = 2131951619;

    public static final int preferences_x11 = 2131951620;

    public static final int shortcuts = 2131951621;
  }
}
