package com.beldabex.bear.yymm;

public final class R {
    public static final class array {
        public static final int UMageList=0x7f060000;
        public static final int UMgenderList=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int download_fail=0x7f020000;
        public static final int download_success=0x7f020001;
        public static final int downloading=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int info=0x7f020004;
    }
    public static final class id {
        public static final int ItemImage=0x7f07001d;
        public static final int ItemText=0x7f07001e;
        public static final int SubItemEditText=0x7f07001b;
        public static final int SubItemText=0x7f07001a;
        public static final int backbtn=0x7f07000d;
        public static final int configbtn=0x7f07000e;
        public static final int content=0x7f070011;
        public static final int icon=0x7f07000f;
        public static final int idSpinner=0x7f070006;
        public static final int linearLayout1=0x7f070001;
        public static final int linearLayout2=0x7f070004;
        public static final int linearLayout3=0x7f070007;
        public static final int linearLayout4=0x7f07000a;
        public static final int modifybtn=0x7f070018;
        public static final int progress_icon=0x7f070012;
        public static final int progress_loading_txt=0x7f070014;
        public static final int progress_title=0x7f070013;
        public static final int propertygridview=0x7f070019;
        public static final int relativeLayout1=0x7f070017;
        public static final int task_progress=0x7f070016;
        public static final int task_progress_layout=0x7f070015;
        public static final int tipsView=0x7f070000;
        public static final int title=0x7f070010;
        public static final int typeSpinner=0x7f070003;
        public static final int typeView=0x7f070002;
        public static final int typegridview=0x7f07001c;
        public static final int value=0x7f07000b;
        public static final int valueEdit=0x7f07000c;
        public static final int valueNameSpinner=0x7f070009;
        public static final int valueNameView=0x7f070008;
        public static final int valueidView=0x7f070005;
    }
    public static final class integer {
        public static final int notifi_download_timeout=0x7f050000;
    }
    public static final class layout {
        public static final int activity_config=0x7f030000;
        public static final int download_notification=0x7f030001;
        public static final int notification=0x7f030002;
        public static final int property_gridview=0x7f030003;
        public static final int property_item=0x7f030004;
        public static final int type_gridview=0x7f030005;
        public static final int type_item=0x7f030006;
    }
    public static final class string {
        public static final int Download_failure=0x7f040014;
        public static final int GameId=0x7f040001;
        public static final int Thread_updatasoft_warn2=0x7f040013;
        public static final int Thread_warn_no_net=0x7f040015;
        public static final int UMContentTooLong=0x7f04002a;
        public static final int UMDeleteFeedback=0x7f04003f;
        public static final int UMDeleteMsg=0x7f040041;
        public static final int UMDeleteThread=0x7f04003d;
        public static final int UMENG_APPKEY=0x7f040000;
        public static final int UMEmptyFbNotAllowed=0x7f040029;
        public static final int UMFbList_ListItem_State_Fail=0x7f04002e;
        public static final int UMFbList_ListItem_State_ReSend=0x7f04002b;
        public static final int UMFbList_ListItem_State_Resending=0x7f04002d;
        public static final int UMFbList_ListItem_State_Sending=0x7f04002c;
        public static final int UMFb_Atom_State_Fail=0x7f04002f;
        public static final int UMFb_Atom_State_Resending=0x7f040031;
        public static final int UMFb_Atom_State_Sending=0x7f040030;
        public static final int UMFeedbackContent=0x7f040036;
        public static final int UMFeedbackConversationTitle=0x7f040034;
        public static final int UMFeedbackGoBack=0x7f040038;
        public static final int UMFeedbackGotIt=0x7f040039;
        public static final int UMFeedbackListTitle=0x7f040033;
        public static final int UMFeedbackSeeDetail=0x7f04003a;
        public static final int UMFeedbackSummit=0x7f040037;
        public static final int UMFeedbackTitle=0x7f040035;
        public static final int UMFeedbackUmengTitle=0x7f040032;
        public static final int UMNewReplyAlertTitle=0x7f04003c;
        public static final int UMNewReplyFlick=0x7f040042;
        public static final int UMNewReplyHint=0x7f040044;
        public static final int UMNewReplyTitle=0x7f040043;
        public static final int UMResendFeedback=0x7f040040;
        public static final int UMViewFeedback=0x7f04003e;
        public static final int UMViewThread=0x7f04003b;
        public static final int app_download=0x7f040016;
        public static final int app_downloaded=0x7f040018;
        public static final int app_downloading=0x7f040017;
        public static final int app_name=0x7f04000d;
        public static final int backtitle=0x7f040008;
        public static final int channel=0x7f040002;
        public static final int configtitle=0x7f040009;
        public static final int confirm_install=0x7f04000c;
        public static final int confirm_install_hint=0x7f04000b;
        public static final int crop_discard_text=0x7f04001b;
        public static final int crop_label=0x7f04001e;
        public static final int crop_save_text=0x7f04001a;
        public static final int must_update_version_content=0x7f040010;
        public static final int remote_call_failed=0x7f04000a;
        public static final int savingImage=0x7f04001d;
        public static final int tipstitle=0x7f040007;
        public static final int type=0x7f040003;
        public static final int umeng_common_action_cancel=0x7f040025;
        public static final int umeng_common_action_continue=0x7f040024;
        public static final int umeng_common_action_info_exist=0x7f040021;
        public static final int umeng_common_action_pause=0x7f040023;
        public static final int umeng_common_download_failed=0x7f040028;
        public static final int umeng_common_download_notification_prefix=0x7f040026;
        public static final int umeng_common_info_interrupt=0x7f040022;
        public static final int umeng_common_network_break_alert=0x7f040027;
        public static final int upVersion=0x7f04001f;
        public static final int update_tips=0x7f040019;
        public static final int update_verion_cancel=0x7f040012;
        public static final int update_verion_ok=0x7f040011;
        public static final int update_version=0x7f04000e;
        public static final int update_version_content=0x7f04000f;
        public static final int updateload_fail=0x7f040020;
        public static final int value=0x7f040006;
        public static final int valueid=0x7f040005;
        public static final int valuename=0x7f040004;
        public static final int wallpaper=0x7f04001c;
    }
}
