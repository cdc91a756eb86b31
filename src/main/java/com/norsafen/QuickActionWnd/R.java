package com.norsafen.QuickActionWnd;

public final class R {
    public static final class anim {
        public static final int delete=0x7f040000;
        public static final int grow_from_bottom=0x7f040001;
        public static final int grow_from_bottomleft_to_topright=0x7f040002;
        public static final int grow_from_bottomright_to_topleft=0x7f040003;
        public static final int grow_from_top=0x7f040004;
        public static final int grow_from_topleft_to_bottomright=0x7f040005;
        public static final int grow_from_topright_to_bottomleft=0x7f040006;
        public static final int search_bar_hide=0x7f040007;
        public static final int search_bar_show=0x7f040008;
        public static final int search_title=0x7f040009;
        public static final int shrink_from_bottom=0x7f04000a;
        public static final int shrink_from_bottomleft_to_topright=0x7f04000b;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000c;
        public static final int shrink_from_top=0x7f04000d;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000e;
        public static final int shrink_from_topright_to_bottomleft=0x7f04000f;
    }
    public static final class array {
        public static final int books_sort_criteria=0x7f0b0000;
        public static final int books_sort_criteria_values=0x7f0b0001;
        public static final int reviews_sort_criteria=0x7f0b0002;
        public static final int reviews_sort_criteria_values=0x7f0b0003;
    }
    public static final class attr {
        public static final int enable_touch=0x7f010008;
        public static final int horizontal_alignment=0x7f010007;
        public static final int max_rating=0x7f010002;
        public static final int rating=0x7f010001;
        public static final int size=0x7f010003;
        public static final int stars_interval=0x7f010004;
        public static final int stars_num=0x7f010000;
        public static final int text_position=0x7f010006;
        public static final int text_visible=0x7f010005;
    }
    public static final class color {
        public static final int header=0x7f090001;
        public static final int separator=0x7f090002;
        public static final int title=0x7f090000;
    }
    public static final class dimen {
        public static final int book_image_height=0x7f0c0007;
        public static final int book_image_height_2=0x7f0c0009;
        public static final int book_image_width=0x7f0c0008;
        public static final int book_image_width_2=0x7f0c000a;
        public static final int douban_books=0x7f0c0003;
        public static final int normal=0x7f0c0004;
        public static final int normal_sub=0x7f0c0005;
        public static final int reader_size=0x7f0c0006;
        public static final int shade=0x7f0c0010;
        public static final int single_line_list_item_height=0x7f0c000c;
        public static final int spacer=0x7f0c000d;
        public static final int spacer_sub1=0x7f0c000e;
        public static final int spacer_sub2=0x7f0c000f;
        public static final int star=0x7f0c000b;
        public static final int title_bar_height=0x7f0c0000;
        public static final int title_text_size=0x7f0c0001;
        public static final int title_image_size=0x7f0c0002;
    }
    public static final class drawable {
        public static final int barcode=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int book=0x7f020002;
        public static final int books=0x7f020003;
        public static final int close=0x7f020004;
        public static final int close_normal=0x7f020005;
        public static final int close_pressed=0x7f020006;
        public static final int collection_bg=0x7f020007;
        public static final int collection_mark=0x7f020008;
        public static final int default_book=0x7f020009;
        public static final int default_reader=0x7f02000a;
        public static final int delete=0x7f02000b;
        public static final int editor=0x7f02000c;
        public static final int editor_focused=0x7f02000d;
        public static final int editor_normal=0x7f02000e;
        public static final int email=0x7f02000f;
        public static final int h_arrow_down=0x7f020010;
        public static final int h_arrow_up=0x7f020011;
        public static final int h_frame_bottom=0x7f020012;
        public static final int h_frame_top=0x7f020013;
        public static final int h_grip_left=0x7f020014;
        public static final int h_grip_right=0x7f020015;
        public static final int h_item=0x7f020016;
        public static final int h_item_normal=0x7f020017;
        public static final int h_item_pressed=0x7f020018;
        public static final int h_track=0x7f020019;
        public static final int home=0x7f02001a;
        public static final int log=0x7f02001b;
        public static final int logo=0x7f02001c;
        public static final int more=0x7f02001d;
        public static final int more2=0x7f02001e;
        public static final int network=0x7f02001f;
        public static final int next=0x7f020020;
        public static final int next_normal=0x7f020021;
        public static final int next_pressed=0x7f020022;
        public static final int participate=0x7f020023;
        public static final int prev=0x7f020024;
        public static final int prev_normal=0x7f020025;
        public static final int prev_pressed=0x7f020026;
        public static final int quit=0x7f020027;
        public static final int rate=0x7f020028;
        public static final int reader=0x7f020029;
        public static final int refresh=0x7f02002a;
        public static final int reviews=0x7f02002b;
        public static final int reviews_normal=0x7f02002c;
        public static final int reviews_pressed=0x7f02002d;
        public static final int search=0x7f02002e;
        public static final int search_normal=0x7f02002f;
        public static final int search_pressed=0x7f020030;
        public static final int settings=0x7f020031;
        public static final int shade=0x7f020032;
        public static final int share=0x7f020033;
        public static final int space_holder=0x7f020034;
        public static final int sure=0x7f020035;
        public static final int v_arrow_down=0x7f020036;
        public static final int v_arrow_up=0x7f020037;
        public static final int v_bg=0x7f020038;
        public static final int v_item=0x7f020039;
        public static final int v_item_selected=0x7f02003a;
        public static final int write=0x7f02003b;
    }
    public static final class id {
        public static final int arrow_down=0x7f080026;
        public static final int arrow_up=0x7f080023;
        public static final int author_summary=0x7f080018;
        public static final int author_summary_head=0x7f080017;
        public static final int banner=0x7f080042;
        public static final int barcode_scanner=0x7f080056;
        public static final int bg=0x7f080051;
        public static final int book_cover=0x7f08000b;
        public static final int book_info=0x7f08000f;
        public static final int book_misc=0x7f08001b;
        public static final int book_rating=0x7f08000c;
        public static final int book_reviews=0x7f080009;
        public static final int book_subtitle=0x7f08000e;
        public static final int book_summary=0x7f080016;
        public static final int book_summary_head=0x7f080015;
        public static final int book_title=0x7f08001a;
        public static final int bottom=0x7f080003;
        public static final int bottom_frame=0x7f080025;
        public static final int cancel=0x7f080055;
        public static final int center=0x7f080004;
        public static final int clear_keys=0x7f080031;
        public static final int commit=0x7f080054;
        public static final int delete=0x7f08004e;
        public static final int dou_header=0x7f08001d;
        public static final int dou_lists_group=0x7f080040;
        public static final int dou_lists_tip=0x7f080041;
        public static final int empty=0x7f080029;
        public static final int empty_message=0x7f08002a;
        public static final int full_screen_image=0x7f080019;
        public static final int image=0x7f08004a;
        public static final int introduction=0x7f08001e;
        public static final int item_icon=0x7f08001f;
        public static final int item_title=0x7f080020;
        public static final int left=0x7f080000;
        public static final int list=0x7f08002c;
        public static final int loading=0x7f08000a;
        public static final int log=0x7f080033;
        public static final int magnifier=0x7f080052;
        public static final int member_image=0x7f080044;
        public static final int member_introduction=0x7f080046;
        public static final int member_name=0x7f080045;
        public static final int modify=0x7f08004d;
        public static final int msg_tip=0x7f080006;
        public static final int name=0x7f080049;
        public static final int network=0x7f08002b;
        public static final int next_page=0x7f080028;
        public static final int participate=0x7f080059;
        public static final int prev_page=0x7f080027;
        public static final int quit=0x7f08005a;
        public static final int raters_num=0x7f08000d;
        public static final int rating=0x7f080005;
        public static final int read=0x7f080013;
        public static final int read_books_list=0x7f08003d;
        public static final int read_group=0x7f08003b;
        public static final int read_tip=0x7f08003c;
        public static final int reader_image=0x7f08001c;
        public static final int reader_intro=0x7f080034;
        public static final int reader_reviews_book=0x7f08004b;
        public static final int reading=0x7f080012;
        public static final int reading_books_list=0x7f080037;
        public static final int reading_group=0x7f080035;
        public static final int reading_tip=0x7f080036;
        public static final int recommend=0x7f080043;
        public static final int refresh=0x7f080057;
        public static final int review_contents=0x7f080053;
        public static final int review_full_text=0x7f08004f;
        public static final int review_op_group=0x7f08004c;
        public static final int review_rating=0x7f080048;
        public static final int review_title=0x7f080047;
        public static final int reviews_group=0x7f08003e;
        public static final int reviews_tip=0x7f08003f;
        public static final int right=0x7f080001;
        public static final int scroller=0x7f080022;
        public static final int search=0x7f080032;
        public static final int search_books=0x7f08002e;
        public static final int search_header=0x7f08002d;
        public static final int search_keys=0x7f080030;
        public static final int search_readers=0x7f08002f;
        public static final int search_type=0x7f080050;
        public static final int settings=0x7f080058;
        public static final int short_msg=0x7f080007;
        public static final int title=0x7f080008;
        public static final int to_read_books_list=0x7f08003a;
        public static final int to_read_group=0x7f080038;
        public static final int to_read_tip=0x7f080039;
        public static final int top=0x7f080002;
        public static final int top_frame=0x7f080021;
        public static final int tracks=0x7f080024;
        public static final int user_op_group=0x7f080010;
        public static final int wish=0x7f080011;
        public static final int write_review=0x7f080014;
    }
    public static final class layout {
        public static final int add_collection=0x7f030000;
        public static final int barcode_scanner=0x7f030001;
        public static final int book=0x7f030002;
        public static final int book_cover=0x7f030003;
        public static final int book_item=0x7f030004;
        public static final int doulist_header=0x7f030005;
        public static final int h_item=0x7f030006;
        public static final int h_wnd=0x7f030007;
        public static final int item=0x7f030008;
        public static final int items=0x7f030009;
        public static final int main=0x7f03000a;
        public static final int reader=0x7f03000b;
        public static final int reader_doulist_item=0x7f03000c;
        public static final int reader_item=0x7f03000d;
        public static final int reader_review_item=0x7f03000e;
        public static final int review=0x7f03000f;
        public static final int review_item=0x7f030010;
        public static final int search_bar=0x7f030011;
        public static final int searching_dialog=0x7f030012;
        public static final int v_item=0x7f030013;
        public static final int v_wnd=0x7f030014;
        public static final int write_review=0x7f030015;
    }
    public static final class menu {
        public static final int menu=0x7f0d0000;
    }
    public static final class raw {
        public static final int book=0x7f060000;
        public static final int books=0x7f060001;
        public static final int doulist_books=0x7f060002;
        public static final int doulists=0x7f060003;
        public static final int new_books=0x7f060004;
        public static final int reader_books=0x7f060005;
        public static final int reader_home_page_books=0x7f060006;
        public static final int reader_home_page_doulists=0x7f060007;
        public static final int reader_home_page_reviews=0x7f060008;
        public static final int reader_reviews=0x7f060009;
        public static final int readers=0x7f06000a;
        public static final int review=0x7f06000b;
        public static final int reviews=0x7f06000c;
    }
    public static final class string {
        public static final int admob_key=0x7f0a0001;
        public static final int app_name=0x7f0a0000;
        public static final int flurry_key=0x7f0a0002;
        public static final int network_error=0x7f0a0003;
        public static final int pref_init_search_books=0x7f0a0004;
        public static final int pref_show_images=0x7f0a0005;
        public static final int pref_items_num_per_page=0x7f0a0006;
        public static final int pref_root=0x7f0a0007;
        public static final int pref_category_general=0x7f0a0008;
        public static final int pref_category_sort=0x7f0a0009;
        public static final int pref_books_sort_criteria=0x7f0a000a;
        public static final int pref_reviewers_sort_criteria=0x7f0a000b;
    }
    public static final class style {
        public static final int PopDownMenuAnimCenter=0x7f070001;
        public static final int PopDownMenuAnimLeft=0x7f070000;
        public static final int PopDownMenuAnimRight=0x7f070002;
        public static final int PopUpMenuAnimCenter=0x7f070004;
        public static final int PopUpMenuAnimLeft=0x7f070003;
        public static final int PopUpMenuAnimRight=0x7f070005;
        public static final int SearchBarAnim=0x7f070007;
        public static final int title=0x7f070006;
    }
    public static final class styleable {
        public static final int[] FiveStarsView=new int[]{0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004,0x7f010005,0x7f010006,0x7f010007,0x7f010008};
        public static final int FiveStarsView_enable_touch=8;
        public static final int FiveStarsView_horizontal_alignment=7;
        public static final int FiveStarsView_max_rating=2;
        public static final int FiveStarsView_rating=1;
        public static final int FiveStarsView_size=3;
        public static final int FiveStarsView_stars_interval=4;
        public static final int FiveStarsView_stars_num=0;
        public static final int FiveStarsView_text_position=6;
        public static final int FiveStarsView_text_visible=5;
    };
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
