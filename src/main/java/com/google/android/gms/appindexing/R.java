package com.google.android.gms.appindexing;

public final class R {
   public static final class attr {
      public static final int buttonSize = 2130772153;
      public static final int circleCrop = 2130772132;
      public static final int colorScheme = 2130772154;
      public static final int imageAspectRatio = 2130772131;
      public static final int imageAspectRatioAdjust = 2130772130;
      public static final int scopeUris = 2130772155;
   }

   public static final class color {
      public static final int common_action_bar_splitter = 2131492917;
      public static final int common_google_signin_btn_text_dark = 2131492994;
      public static final int common_google_signin_btn_text_dark_default = 2131492918;
      public static final int common_google_signin_btn_text_dark_disabled = 2131492919;
      public static final int common_google_signin_btn_text_dark_focused = 2131492920;
      public static final int common_google_signin_btn_text_dark_pressed = 2131492921;
      public static final int common_google_signin_btn_text_light = 2131492995;
      public static final int common_google_signin_btn_text_light_default = 2131492922;
      public static final int common_google_signin_btn_text_light_disabled = 2131492923;
      public static final int common_google_signin_btn_text_light_focused = 2131492924;
      public static final int common_google_signin_btn_text_light_pressed = 2131492925;
      public static final int common_plus_signin_btn_text_dark = 2131492996;
      public static final int common_plus_signin_btn_text_dark_default = 2131492926;
      public static final int common_plus_signin_btn_text_dark_disabled = 2131492927;
      public static final int common_plus_signin_btn_text_dark_focused = 2131492928;
      public static final int common_plus_signin_btn_text_dark_pressed = 2131492929;
      public static final int common_plus_signin_btn_text_light = 2131492997;
      public static final int common_plus_signin_btn_text_light_default = 2131492930;
      public static final int common_plus_signin_btn_text_light_disabled = 2131492931;
      public static final int common_plus_signin_btn_text_light_focused = 2131492932;
      public static final int common_plus_signin_btn_text_light_pressed = 2131492933;
   }

   public static final class dimen {
   }

   public static final class drawable {
      public static final int common_full_open_on_phone = 2130837639;
      public static final int common_google_signin_btn_icon_dark = 2130837640;
      public static final int common_google_signin_btn_icon_dark_disabled = 2130837641;
      public static final int common_google_signin_btn_icon_dark_focused = 2130837642;
      public static final int common_google_signin_btn_icon_dark_normal = 2130837643;
      public static final int common_google_signin_btn_icon_dark_pressed = 2130837644;
      public static final int common_google_signin_btn_icon_light = 2130837645;
      public static final int common_google_signin_btn_icon_light_disabled = 2130837646;
      public static final int common_google_signin_btn_icon_light_focused = 2130837647;
      public static final int common_google_signin_btn_icon_light_normal = 2130837648;
      public static final int common_google_signin_btn_icon_light_pressed = 2130837649;
      public static final int common_google_signin_btn_text_dark = 2130837650;
      public static final int common_google_signin_btn_text_dark_disabled = 2130837651;
      public static final int common_google_signin_btn_text_dark_focused = 2130837652;
      public static final int common_google_signin_btn_text_dark_normal = 2130837653;
      public static final int common_google_signin_btn_text_dark_pressed = 2130837654;
      public static final int common_google_signin_btn_text_light = 2130837655;
      public static final int common_google_signin_btn_text_light_disabled = 2130837656;
      public static final int common_google_signin_btn_text_light_focused = 2130837657;
      public static final int common_google_signin_btn_text_light_normal = 2130837658;
      public static final int common_google_signin_btn_text_light_pressed = 2130837659;
      public static final int common_ic_googleplayservices = 2130837660;
      public static final int common_plus_signin_btn_icon_dark = 2130837661;
      public static final int common_plus_signin_btn_icon_dark_disabled = 2130837662;
      public static final int common_plus_signin_btn_icon_dark_focused = 2130837663;
      public static final int common_plus_signin_btn_icon_dark_normal = 2130837664;
      public static final int common_plus_signin_btn_icon_dark_pressed = 2130837665;
      public static final int common_plus_signin_btn_icon_light = 2130837666;
      public static final int common_plus_signin_btn_icon_light_disabled = 2130837667;
      public static final int common_plus_signin_btn_icon_light_focused = 2130837668;
      public static final int common_plus_signin_btn_icon_light_normal = 2130837669;
      public static final int common_plus_signin_btn_icon_light_pressed = 2130837670;
      public static final int common_plus_signin_btn_text_dark = 2130837671;
      public static final int common_plus_signin_btn_text_dark_disabled = 2130837672;
      public static final int common_plus_signin_btn_text_dark_focused = 2130837673;
      public static final int common_plus_signin_btn_text_dark_normal = 2130837674;
      public static final int common_plus_signin_btn_text_dark_pressed = 2130837675;
      public static final int common_plus_signin_btn_text_light = 2130837676;
      public static final int common_plus_signin_btn_text_light_disabled = 2130837677;
      public static final int common_plus_signin_btn_text_light_focused = 2130837678;
      public static final int common_plus_signin_btn_text_light_normal = 2130837679;
      public static final int common_plus_signin_btn_text_light_pressed = 2130837680;
   }

   public static final class id {
      public static final int adjust_height = 2131558428;
      public static final int adjust_width = 2131558429;
      public static final int auto = 2131558438;
      public static final int dark = 2131558439;
      public static final int icon_only = 2131558435;
      public static final int light = 2131558440;
      public static final int none = 2131558414;
      public static final int normal = 2131558410;
      public static final int standard = 2131558436;
      public static final int wide = 2131558437;
      public static final int wrap_content = 2131558419;
   }

   public static final class integer {
      public static final int google_play_services_version = 2131427332;
   }

   public static final class layout {
   }

   public static final class raw {
   }

   public static final class string {
      public static final int auth_google_play_services_client_facebook_display_name = 2131099799;
      public static final int auth_google_play_services_client_google_display_name = 2131099800;
      public static final int common_google_play_services_api_unavailable_text = 2131099684;
      public static final int common_google_play_services_enable_button = 2131099685;
      public static final int common_google_play_services_enable_text = 2131099686;
      public static final int common_google_play_services_enable_title = 2131099687;
      public static final int common_google_play_services_install_button = 2131099688;
      public static final int common_google_play_services_install_text_phone = 2131099689;
      public static final int common_google_play_services_install_text_tablet = 2131099690;
      public static final int common_google_play_services_install_title = 2131099691;
      public static final int common_google_play_services_invalid_account_text = 2131099692;
      public static final int common_google_play_services_invalid_account_title = 2131099693;
      public static final int common_google_play_services_network_error_text = 2131099694;
      public static final int common_google_play_services_network_error_title = 2131099695;
      public static final int common_google_play_services_notification_ticker = 2131099696;
      public static final int common_google_play_services_restricted_profile_text = 2131099697;
      public static final int common_google_play_services_restricted_profile_title = 2131099698;
      public static final int common_google_play_services_sign_in_failed_text = 2131099699;
      public static final int common_google_play_services_sign_in_failed_title = 2131099700;
      public static final int common_google_play_services_unknown_issue = 2131099701;
      public static final int common_google_play_services_unsupported_text = 2131099702;
      public static final int common_google_play_services_unsupported_title = 2131099703;
      public static final int common_google_play_services_update_button = 2131099704;
      public static final int common_google_play_services_update_text = 2131099705;
      public static final int common_google_play_services_update_title = 2131099706;
      public static final int common_google_play_services_updating_text = 2131099707;
      public static final int common_google_play_services_updating_title = 2131099708;
      public static final int common_google_play_services_wear_update_text = 2131099709;
      public static final int common_open_on_phone = 2131099710;
      public static final int common_signin_button_text = 2131099711;
      public static final int common_signin_button_text_long = 2131099712;
   }

   public static final class style {
   }

   public static final class styleable {
      public static final int LoadingImageView_circleCrop = 2;
      public static final int LoadingImageView_imageAspectRatio = 1;
      public static final int LoadingImageView_imageAspectRatioAdjust = 0;
      public static final int[] LoadingImageView = new int[]{2130772130, 2130772131, 2130772132};
      public static final int SignInButton_buttonSize = 0;
      public static final int SignInButton_colorScheme = 1;
      public static final int SignInButton_scopeUris = 2;
      public static final int[] SignInButton = new int[]{2130772153, 2130772154, 2130772155};
   }
}
