package com.weldetra.magandxxdownloadsmus;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int bgColor=0x7f010001;
        public static final int isNoAd=0x7f010003;
        public static final int refreshSlot=0x7f010000;
        public static final int txtColor=0x7f010002;
    }
    public static final class bool {
        public static final int enableads=0x7f060000;
        public static final int enableupdatecheck=0x7f060001;
    }
    public static final class drawable {
        public static final int btn_app=0x7f020000;
        public static final int btn_app_normal=0x7f020001;
        public static final int btn_app_normal_disable=0x7f020002;
        public static final int btn_app_normal_disable_focused=0x7f020003;
        public static final int btn_app_pressed=0x7f020004;
        public static final int btn_app_selected=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int infobtn=0x7f020007;
        public static final int marker=0x7f020008;
        public static final int menu_about=0x7f020009;
        public static final int menu_updatecheck=0x7f02000a;
    }
    public static final class id {
        public static final int aboutclosebtn=0x7f040005;
        public static final int abouttext=0x7f040004;
        public static final int aboutview=0x7f040003;
        public static final int ad2=0x7f040009;
        public static final int adbtn=0x7f040002;
        public static final int adimage=0x7f040001;
        public static final int adskipbtn=0x7f04000a;
        public static final int adsplashtext=0x7f040008;
        public static final int container=0x7f040006;
        public static final int inneractivesplash=0x7f040007;
        public static final int invitebtn=0x7f040011;
        public static final int inviteedit=0x7f04000f;
        public static final int mapinfobtn=0x7f04000e;
        public static final int maplayout=0x7f04000b;
        public static final int maplogo=0x7f04000c;
        public static final int mapview=0x7f04000d;
        public static final int pickbtn=0x7f040010;
        public static final int snack=0x7f040000;
        public static final int videoview=0x7f040012;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int app_display=0x7f030001;
        public static final int inneractivesplash=0x7f030002;
        public static final int mapview=0x7f030003;
        public static final int tellafriend=0x7f030004;
        public static final int video=0x7f030005;
    }
    public static final class string {
        public static final int MAPDATA_TAG=0x7f050022;
        public static final int about_closebtn=0x7f05001e;
        public static final int about_text1=0x7f05001b;
        public static final int about_text2=0x7f05001c;
        public static final int about_text3=0x7f05001d;
        public static final int about_title=0x7f05001a;
        public static final int adsplash_skip=0x7f050020;
        public static final int adsplash_text=0x7f05001f;
        public static final int apiUrl=0x7f050025;
        public static final int app_name=0x7f050000;
        public static final int appid=0x7f050021;
        public static final int dlg_expired=0x7f050005;
        public static final int dlg_updateavailable=0x7f050004;
        public static final int dlg_updateconfirm=0x7f050003;
        public static final int error_oldphone=0x7f050006;
        public static final int expiry=0x7f050027;
        public static final int inv_hint=0x7f050018;
        public static final int inv_sendbtn=0x7f050019;
        public static final int inv_text1=0x7f050017;
        public static final int language=0x7f050026;
        public static final int lbl_fetch=0x7f050011;
        public static final int lbl_no=0x7f050015;
        public static final int lbl_refresh=0x7f050012;
        public static final int lbl_submit=0x7f050013;
        public static final int lbl_yes=0x7f050014;
        public static final int menu_about=0x7f050001;
        public static final int menu_update=0x7f050002;
        public static final int mobileUrl=0x7f050023;
        public static final int msg_fetchad=0x7f05000e;
        public static final int msg_fetchfeed=0x7f050008;
        public static final int msg_servererror=0x7f05000f;
        public static final int msg_smserror=0x7f05000c;
        public static final int msg_smssending=0x7f05000d;
        public static final int msg_smssent=0x7f05000b;
        public static final int msg_submitfailed=0x7f05000a;
        public static final int msg_submitok=0x7f050009;
        public static final int msg_submitting=0x7f050007;
        public static final int msg_updatenotfound=0x7f050010;
        public static final int publishedversion=0x7f050028;
        public static final int sms_inv_text=0x7f050016;
        public static final int videoUrl=0x7f050024;
    }
    public static final class style {
        public static final int FunnyButton=0x7f070000;
    }
    public static final class styleable {
        public static final int[] com_innerActive_ads_InnerActiveAdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int com_innerActive_ads_InnerActiveAdView_bgColor=1;
        public static final int com_innerActive_ads_InnerActiveAdView_isNoAd=3;
        public static final int com_innerActive_ads_InnerActiveAdView_refreshSlot=0;
        public static final int com_innerActive_ads_InnerActiveAdView_txtColor=2;
    }
}
