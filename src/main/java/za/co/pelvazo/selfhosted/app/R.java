package za.co.pelvazo.selfhosted.app;

public final class R {

    public static final class animator {
        public static int lift_on_touch = 2130837513;

        private animator() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int button_text_black = 2131034154;
        public static int button_text_color = 2131034155;
        public static int pelvazo_black = 2131034210;
        public static int pelvazo_blue = 2131034211;
        public static int pelvazo_green = 2131034212;
        public static int pelvazo_green_light = 2131034213;
        public static int pelvazo_grey = 2131034214;
        public static int pelvazo_light_blue = 2131034215;
        public static int pelvazo_lime = 2131034216;
        public static int pelvazo_navy = 2131034217;
        public static int purple_200 = 2131034883;
        public static int purple_500 = 2131034884;
        public static int purple_700 = 2131034885;
        public static int red = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034906;

        private color() {
        }
    }

    public static final class drawable {
        public static int car_front_fill = 2131165314;
        public static int custom_progress_bar = 2131165315;
        public static int custom_spinner = 2131165316;
        public static int failed = 2131165322;
        public static int ic_arrow_into_door = 2131165324;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int in = 2131165347;
        public static int input_border = 2131165349;
        public static int pelvazo_button = 2131165350;
        public static int pelvazo_button_alt = 2131165351;
        public static int pelvazo_icon = 2131165352;
        public static int pelvazo_white_button = 2131165353;
        public static int pelvazo_white_button_blue_border = 2131165354;
        public static int logo = 2131165355;
        public static int logo_pelvazo = 2131165356;
        public static int person_bounding_box = 2131165431;
        public static int rounded_corner_ok = 2131165432;
        public static int rounded_corner_warning = 2131165433;
        public static int spinner_arrow = 2131165434;
        public static int success = 2131165435;

        private drawable() {
        }
    }

    public static final class font {
        public static int custom_work_sans = 2131230720;
        public static int fa_solid_900 = 2131230721;
        public static int work_sans = 2131230722;
        public static int work_sans_bold = 2131230723;

        private font() {
        }
    }

    public static final class id {
        public static int VehicleAccessButton = 2131296270;
        public static int btnCancel = 2131296358;
        public static int btnDeviceLogout = 2131296359;
        public static int btnEditPhoto = 2131296360;
        public static int btnExit = 2131296361;
        public static int btnIn = 2131296362;
        public static int btnLogInOut = 2131296363;
        public static int btnLogin = 2131296364;
        public static int btnOut = 2131296365;
        public static int btnPlay = 2131296366;
        public static int btnRecord = 2131296367;
        public static int btnRecordVideo = 2131296368;
        public static int btnRecordVoiceNote = 2131296369;
        public static int btnSave = 2131296370;
        public static int btnScanID = 2131296371;
        public static int btnScanVehicle = 2131296372;
        public static int btnStop = 2131296373;
        public static int btnSubmit = 2131296374;
        public static int btnTakePhoto = 2131296375;
        public static int btnUseIMEI = 2131296376;
        public static int btnUserLogout = 2131296377;
        public static int btnUtility = 2131296378;
        public static int custom_spinner_item_text = 2131296420;
        public static int edtId = 2131296458;
        public static int edtNotes = 2131296459;
        public static int edtPassword = 2131296460;
        public static int edtPin = 2131296461;
        public static int edtUsername = 2131296462;
        public static int edtVehicle = 2131296463;
        public static int imageView = 2131296517;
        public static int imgIdPhoto = 2131296518;
        public static int imgLogo = 2131296519;
        public static int imgResult = 2131296520;
        public static int includedHeader = 2131296523;
        public static int main = 2131296545;
        public static int personAccessButton = 2131296655;
        public static int progressBar = 2131296662;
        public static int spinDestination1 = 2131296716;
        public static int spinDestination2 = 2131296717;
        public static int spinDestination3 = 2131296718;
        public static int spinReason = 2131296719;
        public static int svRecording = 2131296742;
        public static int text1 = 2131296758;
        public static int toolbar = 2131296780;
        public static int txtDebug = 2131296797;
        public static int txtDetails = 2131296798;
        public static int txtDevice = 2131296799;
        public static int txtFeedback = 2131296800;
        public static int txtHeading = 2131296801;
        public static int txtLoggedInUser = 2131296802;
        public static int txtMainMessage = 2131296803;
        public static int txtMessage = 2131296804;
        public static int txtMessageDetails = 2131296805;
        public static int txtOverlay = 2131296806;
        public static int txtPhotoCount = 2131296807;
        public static int txtPhotoLabel = 2131296808;
        public static int txtStatus = 2131296809;
        public static int txtTimestamp = 2131296810;
        public static int txtUptime = 2131296811;
        public static int txtUrl = 2131296812;
        public static int txtUser = 2131296813;
        public static int txtVideoLabel = 2131296814;
        public static int txtVideoStatus = 2131296815;
        public static int txtVoiceNoteLabel = 2131296816;
        public static int txtVoiceNoteStatus = 2131296817;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_check_in_person = 2131492893;
        public static int activity_check_in_vehicle = 2131492894;
        public static int activity_check_out_person = 2131492895;
        public static int activity_check_out_vehicle = 2131492896;
        public static int activity_debug = 2131492897;
        public static int activity_direction = 2131492898;
        public static int activity_login_device = 2131492899;
        public static int activity_login_staff = 2131492900;
        public static int activity_main = 2131492901;
        public static int activity_newland_scan = 2131492902;
        public static int activity_record_voice_note = 2131492903;
        public static int activity_result = 2131492904;
        public static int activity_scan_wrapper = 2131492905;
        public static int activity_startup_acitivity = 2131492906;
        public static int activity_take_photo = 2131492907;
        public static int activity_video = 2131492908;
        public static int activity_zxing_scan = 2131492909;
        public static int custom_spinner_dropdown_item = 2131492912;
        public static int custom_spinner_item = 2131492913;
        public static int custom_spinner_selected_item = 2131492914;
        public static int header = 2131492930;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int access_control = 2131820571;
        public static int app_name = 2131820573;
        public static int assign_to = 2131820576;
        public static int back = 2131820577;
        public static int bad_request = 2131820578;
        public static int bg_service_name = 2131820579;
        public static int category = 2131820593;
        public static int check_in = 2131820597;
        public static int check_in_person = 2131820598;
        public static int check_in_vehicle = 2131820599;
        public static int check_out = 2131820600;
        public static int check_out_person = 2131820601;
        public static int checking_in = 2131820602;
        public static int checking_out = 2131820603;
        public static int click_record_to_start_recording = 2131820605;
        public static int click_save_or_exit = 2131820606;
        public static int close_keyboard = 2131820608;
        public static int create = 2131820610;
        public static int create_incident = 2131820611;
        public static int debug_heading = 2131820613;
        public static int destination = 2131820617;
        public static int device_debug = 2131820618;
        public static int device_logout = 2131820619;
        public static int device_name_imei = 2131820620;
        public static int device_not_logged_in = 2131820621;
        public static int device_not_supported = 2131820622;
        public static int direction_in = 2131820623;
        public static int driver_id_number = 2131820624;
        public static int driver_name = 2131820625;
        public static int driver_name_and_surname = 2131820626;
        public static int edit_photos = 2131820628;
        public static int error_recording_voice_note = 2131820631;
        public static int error_stopping_recording = 2131820632;
        public static int exit = 2131820633;
        public static int fa_barcode = 2131820635;
        public static int fa_camera = 2131820636;
        public static int fa_close = 2131820637;
        public static int fa_edit = 2131820638;
        public static int fa_exclamation = 2131820639;
        public static int fa_keyboard = 2131820640;
        public static int fa_left_arrow = 2131820641;
        public static int fa_login = 2131820642;
        public static int fa_logout = 2131820643;
        public static int fa_mic = 2131820644;
        public static int fa_play = 2131820645;
        public static int fa_record = 2131820646;
        public static int fa_save = 2131820647;
        public static int fa_scanner = 2131820648;
        public static int fa_stop = 2131820649;
        public static int fa_video = 2131820650;
        public static int fg_service_name = 2131820653;
        public static int hint_message_details = 2131820655;
        public static int hint_password = 2131820656;
        public static int hint_username = 2131820657;
        public static int hint_username_imei = 2131820658;
        public static int history = 2131820659;
        public static int id_number = 2131820661;
        public static int id_photo = 2131820662;
        public static int in = 2131820663;
        public static int incident_slug = 2131820665;
        public static int inspection_checklist = 2131820667;
        public static int invalid_credentials = 2131820668;
        public static int loading = 2131820680;
        public static int log_an_incident = 2131820681;
        public static int log_in_or_out = 2131820682;
        public static int logged_in_as = 2131820683;
        public static int logging_in = 2131820684;
        public static int login = 2131820685;
        public static int logo = 2131820686;
        public static int logout = 2131820687;
        public static int message = 2131820782;
        public static int my_incidents = 2131820845;
        public static int network_error = 2131820847;
        public static int new_incident = 2131820848;
        public static int notes = 2131820853;
        public static int open_boom_gate = 2131820856;
        public static int out = 2131820857;
        public static int outcome = 2131820858;
        public static int phone_mode_not_supported_on_this_device = 2131820867;
        public static int photo_count = 2131820868;
        public static int photos = 2131820869;
        public static int please_login = 2131820870;
        public static int press_scan_button = 2131820871;
        public static int record_voice_note = 2131820874;
        public static int recorded = 2131820875;
        public static int recording = 2131820876;
        public static int recording_stopped = 2131820877;
        public static int report_problem = 2131820878;
        public static int result_image = 2131820879;
        public static int save = 2131820880;
        public static int scan = 2131820881;
        public static int scan_id_document = 2131820882;
        public static int scan_identity_document = 2131820883;
        public static int scan_status = 2131820884;
        public static int scan_trailers = 2131820885;
        public static int scan_vehicle_disk = 2131820886;
        public static int scanned_barcode = 2131820887;
        public static int scanning = 2131820888;
        public static int schedule_verification = 2131820889;
        public static int select_a_category = 2131820894;
        public static int select_a_destination = 2131820895;
        public static int select_a_reason = 2131820896;
        public static int select_a_source = 2131820897;
        public static int select_a_status = 2131820898;
        public static int select_an_assignee = 2131820899;
        public static int select_an_option = 2131820900;
        public static int select_an_outcome = 2131820901;
        public static int source = 2131820905;
        public static int status = 2131820906;
        public static int sub_heading = 2131820908;
        public static int subject = 2131820909;
        public static int submit = 2131820910;
        public static int tablet_mode_not_supported_on_this_device = 2131820913;
        public static int take_photo = 2131820914;
        public static int timestamp = 2131820916;
        public static int trailer_1 = 2131820919;
        public static int trailer_2 = 2131820920;
        public static int trailer_3 = 2131820921;
        public static int trailers_scanned_of = 2131820922;
        public static int trip_number = 2131820923;
        public static int update = 2131820924;
        public static int use_imei = 2131820925;
        public static int user_debug = 2131820926;
        public static int user_logout = 2131820927;
        public static int user_no_roles = 2131820928;
        public static int user_not_logged_in = 2131820929;
        public static int utility_button = 2131820930;
        public static int video = 2131820931;
        public static int voice_note = 2131820932;
        public static int voice_note_playing = 2131820933;
        public static int waybill_number = 2131820934;

        private string() {
        }
    }

    public static final class style {
        public static int CustomProgressBarStyle = 2131886374;
        public static int PelvazoButtonStyle = 2131886378;
        public static int PelvazoButtonStyleAlt = 2131886379;
        public static int Theme_PelvazoSelfHosted = 2131886646;
        public static int WhiteBluePelvazoButtonStyle = 2131886838;
        public static int WhitePelvazoButtonStyle = 2131886839;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
