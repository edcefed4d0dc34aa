package net.galrinia.greepachi;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int url_string_array=0x7f030000;
    }

    public static final class color {
        private color() {}

        public static int black=0x7f060036;
        public static int colorAccent=0x7f060049;
        public static int colorPrimary=0x7f06004a;
        public static int colorPrimaryDark=0x7f06004b;
    }

    public static final class drawable {
        private drawable() {}

        public static int acc_transfer_0=0x7f08007b;
        public static int acc_transfer_1=0x7f08007c;
        public static int acc_transfer_selector=0x7f08007d;
        public static int attention=0x7f0800b8;
        public static int chat_close=0x7f0800c3;
        public static int chat_close_tap=0x7f0800c4;
        public static int chat_start=0x7f0800c5;
        public static int chat_start_tap=0x7f0800c6;
        public static int chat_start_unread=0x7f0800c7;
        public static int chat_start_unread_tap=0x7f0800c8;
        public static int custombar_back=0x7f0800dc;
        public static int custombar_back_pressed=0x7f0800dd;
        public static int custombar_back_selector=0x7f0800de;
        public static int custombar_deposit=0x7f0800df;
        public static int custombar_deposit_pressed=0x7f0800e0;
        public static int custombar_deposit_selector=0x7f0800e1;
        public static int custombar_reload_selector=0x7f0800e2;
        public static int gacha=0x7f0800e8;
        public static int gacha_hi=0x7f0800e9;
        public static int gp_herder__btn_back_white_default=0x7f0800ec;
        public static int gp_herder__btn_home_white_default=0x7f0800ed;
        public static int gp_herder__btn_reload_white_default=0x7f0800ee;
        public static int gp_herder__gree_logo_white=0x7f0800ef;
        public static int gp_herder_depo=0x7f0800f0;
        public static int gp_herder_home=0x7f0800f1;
        public static int gree_login_0=0x7f0800f2;
        public static int gree_login_1=0x7f0800f3;
        public static int gree_login_selector=0x7f0800f4;
        public static int h_back=0x7f0800f5;
        public static int h_bg=0x7f0800f6;
        public static int h_coin=0x7f0800f7;
        public static int h_menu=0x7f0800f8;
        public static int h_reload=0x7f0800f9;
        public static int ic_action_search=0x7f080114;
        public static int ic_launcher=0x7f08011e;
        public static int ic_push=0x7f080126;
        public static int icon=0x7f080127;
        public static int info=0x7f080131;
        public static int login_bg=0x7f080132;
        public static int login_btn_login1=0x7f080133;
        public static int login_btn_login2=0x7f080134;
        public static int login_btn_play1=0x7f080135;
        public static int login_btn_play2=0x7f080136;
        public static int login_loginbtn_selector=0x7f080137;
        public static int login_playbtn_selector=0x7f080138;
        public static int menu_bottom=0x7f0801e6;
        public static int menu_top=0x7f0801e7;
        public static int mypage=0x7f08020d;
        public static int mypage_hi=0x7f08020e;
        public static int myreco=0x7f08020f;
        public static int myreco_hi=0x7f080210;
        public static int navinormal1=0x7f080212;
        public static int navinormal2=0x7f080213;
        public static int navinormal3=0x7f080214;
        public static int navinormal4=0x7f080215;
        public static int navinormal5=0x7f080216;
        public static int navinormal6=0x7f080217;
        public static int navinormalbutton1=0x7f080218;
        public static int navinormalbutton2=0x7f080219;
        public static int navinormalbutton3=0x7f08021a;
        public static int navinormalbutton4=0x7f08021b;
        public static int navinormalbutton5=0x7f08021c;
        public static int navinormalbutton6=0x7f08021d;
        public static int navinormalbutton7=0x7f08021e;
        public static int navinormalpush1=0x7f08021f;
        public static int navinormalpush2=0x7f080220;
        public static int navinormalpush3=0x7f080221;
        public static int navinormalpush4=0x7f080222;
        public static int navinormalpush5=0x7f080223;
        public static int navinormalpush6=0x7f080224;
        public static int obi=0x7f080232;
        public static int ranking=0x7f080236;
        public static int ranking_hi=0x7f080237;
        public static int regist_0=0x7f080238;
        public static int regist_1=0x7f080239;
        public static int regist_selector=0x7f08023a;
        public static int shop=0x7f08023b;
        public static int shop_hi=0x7f08023c;
        public static int start_game_0=0x7f08023d;
        public static int start_game_1=0x7f08023e;
        public static int start_game_selector=0x7f08023f;
        public static int title_bg=0x7f080241;
        public static int top=0x7f080244;
        public static int top_hi=0x7f080245;
        public static int utu=0x7f08029e;
        public static int utu_hi=0x7f08029f;
        public static int webview_btn_reload_white_default=0x7f0802a0;
        public static int webview_btn_reload_white_highlight=0x7f0802a1;
        public static int webview_sb_b_bg=0x7f0802a2;
        public static int webview_sb_b_board=0x7f0802a3;
        public static int webview_sb_b_board_pressed=0x7f0802a4;
        public static int webview_sb_b_board_selector=0x7f0802a5;
        public static int webview_sb_b_logo=0x7f0802a6;
        public static int webview_sb_w_bg=0x7f0802a7;
        public static int webview_sb_w_board=0x7f0802a8;
        public static int webview_sb_w_board_pressed=0x7f0802a9;
        public static int webview_sb_w_board_selector=0x7f0802aa;
        public static int webview_sb_w_logo=0x7f0802ab;
    }

    public static final class id {
        private id() {}

        public static int accTransferButton=0x7f09000e;
        public static int attentionImage=0x7f090076;
        public static int base=0x7f090080;
        public static int bootombarBase=0x7f090086;
        public static int bottomcustombackground=0x7f090088;
        public static int bottomcustomebar_layout=0x7f090089;
        public static int headercustombackground=0x7f090107;
        public static int imageButtonBack=0x7f09013e;
        public static int imageButtonDeposit=0x7f09013f;
        public static int imageButtonHome=0x7f090140;
        public static int imageButtonMenu=0x7f090141;
        public static int imageButtonReload=0x7f090142;
        public static int imageView=0x7f090143;
        public static int imageView2=0x7f090144;
        public static int movead_button=0x7f090243;
        public static int movead_textView=0x7f090244;
        public static int navibutton_layout=0x7f090266;
        public static int navinormalbutton1=0x7f09026e;
        public static int navinormalbutton2=0x7f09026f;
        public static int navinormalbutton3=0x7f090270;
        public static int navinormalbutton4=0x7f090271;
        public static int navinormalbutton5=0x7f090272;
        public static int navinormalbutton6=0x7f090273;
        public static int navinormalbutton7=0x7f090274;
        public static int newUserWebView=0x7f090278;
        public static int progress=0x7f09029c;
        public static int progressBar=0x7f09029d;
        public static int progressBarHolder=0x7f09029e;
        public static int progress_layout=0x7f0902a1;
        public static int registStartButton=0x7f0902a6;
        public static int sc21=0x7f0902b8;
        public static int sc22=0x7f0902b9;
        public static int sc23=0x7f0902ba;
        public static int sc24=0x7f0902bb;
        public static int sc25=0x7f0902bc;
        public static int sc26=0x7f0902bd;
        public static int sc27=0x7f0902be;
        public static int tapArea=0x7f09030e;
        public static int webView1=0x7f09033f;
        public static int webviewAppGuestLoginButton=0x7f090340;
        public static int webviewAppLoginLoadingFrame=0x7f090341;
        public static int webviewAppLoginLoadingIcon=0x7f090342;
        public static int webviewAppNormalLoginButton=0x7f090343;
        public static int webview_menu_bottombar=0x7f090344;
        public static int webview_menu_topbar=0x7f090345;
    }

    public static final class layout {
        private layout() {}

        public static int activity_terms_of_service=0x7f0c001c;
        public static int bottomcustombar_layout=0x7f0c0024;
        public static int csgp_main=0x7f0c0028;
        public static int csgp_title=0x7f0c0029;
        public static int dialog_progress=0x7f0c003a;
        public static int login_layout=0x7f0c004d;
        public static int navigationbar_layout=0x7f0c00bf;
        public static int topcustombar_layout=0x7f0c00db;
    }

    public static final class menu {
        private menu() {}

        public static int webview_menu=0x7f0e0002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0f0000;
        public static int icon_b=0x7f0f0001;
        public static int icon_f=0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int APPFLYER_ID=0x7f120000;
        public static int api_url=0x7f120028;
        public static int app_name=0x7f120029;
        public static int app_package_name_base=0x7f12002a;
        public static int dialog_acc_transferfaild_message=0x7f120060;
        public static int dialog_create_userfaild_message=0x7f120061;
        public static int dialog_init_chkfaild_button_retry=0x7f120062;
        public static int dialog_init_chkfaild_message=0x7f120063;
        public static int dialog_maintenance_message=0x7f120064;
        public static int dialog_ver_chkfaild_button_ok=0x7f120065;
        public static int dialog_ver_chkfaild_message=0x7f120066;
        public static int dialog_ver_chkfaild_title=0x7f120067;
        public static int dialog_ver_new_button_ok=0x7f120068;
        public static int dialog_ver_new_message=0x7f120069;
        public static int dialog_ver_new_title=0x7f12006a;
        public static int gcm_defaultSenderId=0x7f12008f;
        public static int google_api_key=0x7f120090;
        public static int google_app_id=0x7f120091;
        public static int google_crash_reporting_api_key=0x7f120092;
        public static int google_storage_bucket=0x7f120093;
        public static int inapp_cscoin100=0x7f1200a1;
        public static int inapp_cscoin1000=0x7f1200a2;
        public static int inapp_cscoin10000=0x7f1200a3;
        public static int inapp_cscoin2000=0x7f1200a4;
        public static int inapp_cscoin300=0x7f1200a5;
        public static int inapp_cscoin3000=0x7f1200a6;
        public static int inapp_cscoin500=0x7f1200a7;
        public static int inapp_cscoin5000=0x7f1200a8;
        public static int navi_button1_string=0x7f120139;
        public static int navi_button2_string=0x7f12013a;
        public static int navi_button3_string=0x7f12013b;
        public static int navi_button4_string=0x7f12013c;
        public static int navi_button5_string=0x7f12013d;
        public static int navi_button6_string=0x7f12013e;
        public static int navi_button7_string=0x7f12013f;
        public static int project_id=0x7f120152;
        public static int server=0x7f12015b;
        public static int url_adfuri=0x7f1201dc;
        public static int url_appliinfo=0x7f1201dd;
        public static int url_chat_data=0x7f1201de;
        public static int url_chat_oauth=0x7f1201df;
        public static int url_chat_use_check=0x7f1201e0;
        public static int url_coin=0x7f1201e1;
        public static int url_end_appli=0x7f1201e2;
        public static int url_gacha=0x7f1201e3;
        public static int url_greepachi_market=0x7f1201e4;
        public static int url_hall=0x7f1201e5;
        public static int url_init_check=0x7f1201e6;
        public static int url_mainte_check=0x7f1201e7;
        public static int url_menu=0x7f1201e8;
        public static int url_mypage=0x7f1201e9;
        public static int url_myreco=0x7f1201ea;
        public static int url_payment=0x7f1201eb;
        public static int url_rakuten_use=0x7f1201ec;
        public static int url_ranking=0x7f1201ed;
        public static int url_shop=0x7f1201ee;
        public static int url_shop_option=0x7f1201ef;
        public static int url_shop_pachidoll=0x7f1201f0;
        public static int url_termsofservice=0x7f1201f1;
        public static int url_termtransfer=0x7f1201f2;
        public static int url_top=0x7f1201f3;
        public static int url_version_check=0x7f1201f4;
    }

    public static final class style {
        private style() {}

        public static int AppTheme=0x7f130008;
        public static int Theme_api35=0x7f130272;
    }

    public static final class xml {
        private xml() {}

        public static int gree_platform_configuration=0x7f150004;
        public static int network_security_config=0x7f150006;
    }
}
