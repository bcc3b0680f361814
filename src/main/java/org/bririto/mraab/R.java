package org.bririto.mraab;

public final class R {
    private R() {
    }

    public static final class color {
        public static int cdv_background_color = 0x7f05002b;
        public static int cdv_splashscreen_background = 0x7f05002c;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_next_item = 0x7f070059;
        public static int ic_action_previous_item = 0x7f07005a;
        public static int ic_action_remove = 0x7f07005b;
        public static int ic_cdv_splashscreen = 0x7f070062;

        private drawable() {
        }
    }

    public static final class id {
        public static int camera_container = 0x7f080044;
        public static int camera_loader = 0x7f080045;
        public static int camera_loader_spinner = 0x7f080046;
        public static int frame_camera_cont = 0x7f080064;
        public static int frame_container = 0x7f080065;
        public static int frame_view = 0x7f080066;
        public static int picture_view = 0x7f080083;
        public static int video_view = 0x7f0800c5;

        private id() {
        }
    }

    public static final class layout {
        public static int camera_activity = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activity_name = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int launcher_name = 0x7f0d0025;

        private string() {
        }
    }

    public static final class style {
        public static int CameraPreviewTheme = 0x7f0e00a8;
        public static int Theme_App_SplashScreen = 0x7f0e0101;
        public static int Theme_Cordova_App_DayNight = 0x7f0e0118;

        private style() {
        }
    }

    public static final class xml {
        public static int camera_provider_paths = 0x7f100000;
        public static int cdv_core_file_provider_paths = 0x7f100001;
        public static int config = 0x7f100002;
        public static int device_admin_receiver = 0x7f100003;
        public static int provider_paths = 0x7f100004;

        private xml() {
        }
    }
}
