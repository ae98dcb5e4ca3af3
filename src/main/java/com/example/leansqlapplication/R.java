package com.example.leansqlapplication;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int lesson10_tests_multiple_choice = 2130903040;
        public static int lesson10_tests_open_questions = 2130903041;
        public static int lesson11_tests_multiple_choice = 2130903042;
        public static int lesson11_tests_open_questions = 2130903043;
        public static int lesson12_tests_multiple_choice = 2130903044;
        public static int lesson12_tests_open_questions = 2130903045;
        public static int lesson13_tests_multiple_choice = 2130903046;
        public static int lesson13_tests_open_questions = 2130903047;
        public static int lesson14_tests_multiple_choice = 2130903048;
        public static int lesson14_tests_open_questions = 2130903049;
        public static int lesson15_tests_multiple_choice = 2130903050;
        public static int lesson15_tests_open_questions = 2130903051;
        public static int lesson16_tests_multiple_choice = 2130903052;
        public static int lesson16_tests_open_questions = 2130903053;
        public static int lesson17_tests_multiple_choice = 2130903054;
        public static int lesson17_tests_open_questions = 2130903055;
        public static int lesson2_tests_multiple_choice = 2130903056;
        public static int lesson2_tests_open_questions = 2130903057;
        public static int lesson3_tests_multiple_choice = 2130903058;
        public static int lesson3_tests_open_questions = 2130903059;
        public static int lesson4_tests_multiple_choice = 2130903060;
        public static int lesson4_tests_open_questions = 2130903061;
        public static int lesson5_tests_multiple_choice = 2130903062;
        public static int lesson5_tests_open_questions = 2130903063;
        public static int lesson6_tests_multiple_choice = 2130903064;
        public static int lesson6_tests_open_questions = 2130903065;
        public static int lesson7_tests_multiple_choice = 2130903066;
        public static int lesson8_tests_multiple_choice = 2130903067;
        public static int lesson8_tests_open_questions = 2130903068;
        public static int lesson9_tests_multiple_choice = 2130903069;
        public static int lesson9_tests_open_questions = 2130903070;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int correct_green = 2131099695;
        public static int incorrect_red = 2131099744;
        public static int primary_text = 2131100375;
        public static int white = 2131100394;
    }

    public static final class drawable {
        private drawable() {}

        public static int bottom_sheet_background = 2131230842;
        public static int ic_arrow_right = 2131230857;
        public static int ic_launcher_background = 2131230861;
        public static int ic_launcher_foreground = 2131230862;
        public static int table_structure = 2131230943;
    }

    public static final class id {
        private id() {}

        public static int action_search = 2131296323;
        public static int answer1 = 2131296335;
        public static int answer2 = 2131296336;
        public static int answer3 = 2131296337;
        public static int bottom_navigation_view = 2131296354;
        public static int btnCheck = 2131296359;
        public static int btnCheckAnswers = 2131296360;
        public static int btnConfirm = 2131296361;
        public static int btnLogin = 2131296362;
        public static int btnLogout = 2131296363;
        public static int btnMultipleChoice = 2131296364;
        public static int btnOpenQuestions = 2131296365;
        public static int btnRegister = 2131296366;
        public static int btnReset = 2131296367;
        public static int btnSendCode = 2131296368;
        public static int buttonsLayout = 2131296370;
        public static int checkButton1 = 2131296383;
        public static int checkButton2 = 2131296384;
        public static int checkButton3 = 2131296385;
        public static int container = 2131296399;
        public static int definition_text = 2131296417;
        public static int editAnswer = 2131296447;
        public static int edit_button = 2131296448;
        public static int etCode = 2131296456;
        public static int etConfirmPassword = 2131296457;
        public static int etEmail = 2131296458;
        public static int etPass = 2131296459;
        public static int etPass2 = 2131296460;
        public static int etPassword = 2131296461;
        public static int input1_part1 = 2131296506;
        public static int input2_part1 = 2131296507;
        public static int input3_part1 = 2131296508;
        public static int instruction_button = 2131296509;
        public static int lesson_arrow = 2131296521;
        public static int lesson_title = 2131296522;
        public static int linearLayout = 2131296526;
        public static int menu_dictionary = 2131296555;
        public static int menu_main = 2131296556;
        public static int menu_profile = 2131296557;
        public static int menu_settings = 2131296558;
        public static int option1 = 2131296628;
        public static int option2 = 2131296629;
        public static int option3 = 2131296630;
        public static int option4 = 2131296631;
        public static int practice_button = 2131296649;
        public static int queryBuilder1 = 2131296653;
        public static int queryBuilder2 = 2131296654;
        public static int question1 = 2131296655;
        public static int question2 = 2131296656;
        public static int question3 = 2131296657;
        public static int questionText = 2131296658;
        public static int recyclerView = 2131296662;
        public static int recycler_view = 2131296663;
        public static int result1 = 2131296665;
        public static int result2 = 2131296666;
        public static int result3 = 2131296667;
        public static int save_button = 2131296675;
        public static int scrollView = 2131296684;
        public static int search = 2131296686;
        public static int section_content = 2131296697;
        public static int section_edit = 2131296698;
        public static int section_title = 2131296699;
        public static int sqlButtonsGrid1 = 2131296725;
        public static int sqlButtonsGrid2 = 2131296726;
        public static int studentsTable = 2131296740;
        public static int task1 = 2131296758;
        public static int task1Text = 2131296759;
        public static int task2 = 2131296760;
        public static int task2Text = 2131296761;
        public static int task3 = 2131296762;
        public static int template1 = 2131296763;
        public static int template2 = 2131296764;
        public static int template3 = 2131296765;
        public static int testRecyclerView = 2131296766;
        public static int test_button = 2131296767;
        public static int theme_switch = 2131296784;
        public static int theory_button = 2131296785;
        public static int toolbar = 2131296791;
        public static int tvAttemptsStats = 2131296803;
        public static int tvCompletedTests = 2131296804;
        public static int tvUserEmail = 2131296805;
        public static int txtFeedback = 2131296806;
        public static int txtQuestion = 2131296807;
        public static int update_banner = 2131296812;
        public static int word_text = 2131296827;
    }

    public static final class layout {
        private layout() {}

        public static int activity_admin_2fa = 2131492892;
        public static int activity_definition = 2131492893;
        public static int activity_dictionary = 2131492894;
        public static int activity_lesson = 2131492895;
        public static int activity_lesson_section = 2131492896;
        public static int activity_login = 2131492897;
        public static int activity_main = 2131492898;
        public static int activity_practice_lesson10 = 2131492899;
        public static int activity_practice_lesson11 = 2131492900;
        public static int activity_practice_lesson12 = 2131492901;
        public static int activity_practice_lesson13 = 2131492902;
        public static int activity_practice_lesson14 = 2131492903;
        public static int activity_practice_lesson15 = 2131492904;
        public static int activity_practice_lesson16 = 2131492905;
        public static int activity_practice_lesson17 = 2131492906;
        public static int activity_practice_lesson2 = 2131492907;
        public static int activity_practice_lesson3 = 2131492908;
        public static int activity_practice_lesson4 = 2131492909;
        public static int activity_practice_lesson5 = 2131492910;
        public static int activity_practice_lesson6 = 2131492911;
        public static int activity_practice_lesson7 = 2131492912;
        public static int activity_practice_lesson8 = 2131492913;
        public static int activity_practice_lesson9 = 2131492914;
        public static int activity_profile = 2131492915;
        public static int activity_register = 2131492916;
        public static int activity_request_reset = 2131492917;
        public static int activity_reset_password = 2131492918;
        public static int activity_settings = 2131492919;
        public static int activity_test_lesson2 = 2131492920;
        public static int activity_test_lesson_withoup_open_questions = 2131492921;
        public static int activity_test_lesson_without_open_questions = 2131492922;
        public static int bottom_sheet_definition = 2131492923;
        public static int item_lesson = 2131492940;
        public static int item_multiple_choice = 2131492941;
        public static int item_open_question = 2131492942;
        public static int item_word = 2131492943;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_navigation_menu = 2131623936;
        public static int menu_dictionary = 2131623937;
        public static int menu_search = 2131623938;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int instruction_button = 2131820591;
        public static int instruction_message = 2131820592;
        public static int instruction_title = 2131820593;
        public static int lesson10_theory = 2131820595;
        public static int lesson11_theory = 2131820596;
        public static int lesson12_theory = 2131820597;
        public static int lesson13_theory = 2131820598;
        public static int lesson14_theory = 2131820599;
        public static int lesson15_theory = 2131820600;
        public static int lesson16_theory = 2131820601;
        public static int lesson17_theory = 2131820602;
        public static int lesson1_theory = 2131820603;
        public static int lesson2_theory = 2131820604;
        public static int lesson3_theory = 2131820605;
        public static int lesson4_theory = 2131820606;
        public static int lesson5_theory = 2131820607;
        public static int lesson6_theory = 2131820608;
        public static int lesson7_theory = 2131820609;
        public static int lesson8_theory = 2131820610;
        public static int lesson9_theory = 2131820611;
        public static int show_instruction_button = 2131820721;
    }

    public static final class style {
        private style() {}

        public static int AppTheme_Settings = 2131886091;
        public static int Base_Theme_LeanSQLApplication = 2131886170;
        public static int BottomNavTextAppearance = 2131886369;
        public static int BottomNavTextBigCentered = 2131886370;
        public static int BottomNavigationView_NoPadding = 2131886371;
        public static int BottomSheetDialogTheme = 2131886372;
        public static int CustomBottomSheetStyle = 2131886376;
        public static int Theme_LeanSQLApplication = 2131886638;
        public static int WindowAnimationTransition = 2131887203;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
