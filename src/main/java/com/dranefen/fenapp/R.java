package com.dranefen.fenapp;

public final class R {
    public static final class anim {
        public static final int alphain=0x7f040000;
        public static final int alphaout=0x7f040001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f060002;
        public static final int padding_medium=0x7f060001;
        public static final int padding_small=0x7f060000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int bloglay=0x7f09000c;
        public static final int blogli=0x7f09000e;
        public static final int blogrl=0x7f090011;
        public static final int buttolist=0x7f09000f;
        public static final int button1=0x7f090002;
        public static final int conbutton=0x7f09000a;
        public static final int editText1=0x7f090001;
        public static final int linearLayout1=0x7f090000;
        public static final int listView1=0x7f090003;
        public static final int listView1blog=0x7f09000d;
        public static final int litext=0x7f090015;
        public static final int lititle=0x7f090014;
        public static final int rl=0x7f090004;
        public static final int rll=0x7f09000b;
        public static final int textViewblogoff=0x7f090013;
        public static final int textvblogtitle=0x7f090012;
        public static final int textvievblogstatus=0x7f090010;
        public static final int tvvict_quest=0x7f090005;
        public static final int vbutton1=0x7f090006;
        public static final int vbutton2=0x7f090007;
        public static final int vbutton3=0x7f090008;
        public static final int vbutton4=0x7f090009;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_victo=0x7f030001;
        public static final int activityblog=0x7f030002;
        public static final int bloglistitem=0x7f030003;
        public static final int listitem=0x7f030004;
    }
    public static final class raw {
        public static final int data=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int menu_settings=0x7f070001;
        public static final int title_activity_main=0x7f070002;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
}
