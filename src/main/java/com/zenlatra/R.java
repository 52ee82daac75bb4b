package com.zenlatra;

public final class R {
    private R() {}

    public static final class color {
        public static int accent=2131034137;
        public static int background=2131034142;
        public static int black=2131034147;
        public static int card_background=2131034158;
        public static int ic_launcher_background=2131034222;
        public static int primary=2131034876;
        public static int primary_dark=2131034877;
        public static int purple_200=2131034886;
        public static int purple_500=2131034887;
        public static int purple_700=2131034888;
        public static int teal_200=2131034901;
        public static int teal_700=2131034902;
        public static int text_primary=2131034903;
        public static int text_secondary=2131034904;
        public static int white=2131034907;

        private color() {}
    }

    public static final class drawable {
        public static int circle_button=2131165313;
        public static int compass_background=2131165333;
        public static int gradient_bottom=2131165341;
        public static int ic_camera=2131165349;
        public static int ic_launcher_foreground=2131165353;
        public static int navigation_arrow=2131165420;

        private drawable() {}
    }

    public static final class id {
        public static int action_logout=2131230782;
        public static int action_sync=2131230788;
        public static int appBar=2131230804;
        public static int bottomNavigation=2131230819;
        public static int btnBackToLogin=2131230824;
        public static int btnGoToLogin=2131230825;
        public static int btnGoToRegister=2131230826;
        public static int btnLogin=2131230827;
        public static int btnRegister=2131230828;
        public static int btnSendReset=2131230829;
        public static int buttonBack=2131230830;
        public static int buttonCancel=2131230831;
        public static int buttonCapture=2131230832;
        public static int buttonOpenMaps=2131230833;
        public static int cardForgot=2131230838;
        public static int cardLogin=2131230839;
        public static int cardRegister=2131230840;
        public static int compassCard=2131230860;
        public static int emptyView=2131230917;
        public static int etDisplayName=2131230922;
        public static int etEmail=2131230923;
        public static int etForgotEmail=2131230924;
        public static int etPassword=2131230925;
        public static int etUsername=2131230926;
        public static int fabAdd=2131230930;
        public static int fabSearch=2131230931;
        public static int imageArrow=2131230975;
        public static int imageCompass=2131230976;
        public static int imageView=2131230977;
        public static int infoCard=2131230982;
        public static int logoText=2131231000;
        public static int nav_chat=2131231061;
        public static int nav_friends=2131231062;
        public static int nav_locations=2131231063;
        public static int progressBar=2131231118;
        public static int recyclerView=2131231124;
        public static int textAccuracy=2131231210;
        public static int textCoordinates=2131231211;
        public static int textCurrentCoordinates=2131231212;
        public static int textDate=2131231213;
        public static int textDirection=2131231214;
        public static int textDistance=2131231215;
        public static int textTargetCoordinates=2131231220;
        public static int textTargetInfo=2131231221;
        public static int titleText=2131231235;
        public static int toolbar=2131231238;
        public static int tvForgotPassword=2131231250;
        public static int viewFinder=2131231257;

        private id() {}
    }

    public static final class layout {
        public static int activity_camera=2131427356;
        public static int activity_chat=2131427357;
        public static int activity_forgot_password=2131427358;
        public static int activity_friends=2131427359;
        public static int activity_login=2131427360;
        public static int activity_main=2131427361;
        public static int activity_navigation=2131427362;
        public static int activity_register=2131427363;
        public static int item_spot=2131427382;

        private layout() {}
    }

    public static final class menu {
        public static int menu_bottom_nav=2131558400;
        public static int menu_main=2131558401;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=2131623936;

        private mipmap() {}
    }

    public static final class string {
        public static int accuracy=2131755035;
        public static int add_spot=2131755036;
        public static int app_name=2131755038;
        public static int back=2131755040;
        public static int cancel=2131755054;
        public static int capture=2131755055;
        public static int current_location=2131755078;
        public static int direction=2131755079;
        public static int distance=2131755080;
        public static int no_spots=2131755189;
        public static int open_in_google_maps=2131755190;
        public static int target=2131755203;

        private string() {}
    }

    public static final class style {
        public static int CardSpot=2131820831;
        public static int Theme_MyPOI=2131821170;

        private style() {}
    }

    public static final class xml {
        public static int file_paths=2131951616;

        private xml() {}
    }
}
