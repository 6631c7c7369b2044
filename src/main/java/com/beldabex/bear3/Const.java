/*
 * Holds shared constants: edition ids, carrier codes and names, registration types, platform and
 * sub-platform ids, social error codes and J2L message codes.
 */
package com.beldabex.bear3;

public class Const {
	//版本标识
		public static final String EDITION_NORMAL = "edition_normal";//普通版本
		public static final String EDITION_PD = "edition_pd";//PD版（单机版）
		
		//运营商
	    public static final int CARRY_CM = 0;//移动
	    public static final int CARRY_CU = 1;//联通
	    public static final int CARRY_CT = 2;//电信
	    /**
	     * Not a valid index into CARRY_NAMES.
	     */
	    public static final int CARRY_NONE = -1;
	    
	    public static final String CARRY_CM_NAME = "CM";//移动
	    public static final String CARRY_CU_NAME = "CU";//联通
	    public static final String CARRY_CT_NAME = "CT";//电信
	    
	    /**
	     * Indexed by carrier code, so CARRY_NAMES[CARRY_CU] is CU; the order must stay CM, CU, CT
	     * to match codes 0 to 2.
	     */
	    public static final String[] CARRY_NAMES = {CARRY_CM_NAME, CARRY_CU_NAME, CARRY_CT_NAME};
	    
		public static final int REGTYPE_NORMAL = 0;//手机注册类型
		public static final int REGTYPE_QREG = 1;//随机id注册类型
		public static final int REGTYPE_QQ = 2;//QQ注册类型
		public static final int REGTYPE_WEIBO = 3;//weibo注册类型
		public static final int REGTYPE_91 = 4;//91注册类型
		public static final int REGTYPE_FACEBOOK = 5;//facebook注册类型
		/**
		 * Robot uses 9, leaving 6 to 8 unassigned.
		 */
		public static final int REGTYPE_ROBOT=9;//robot注册类型
		
		public static final int UID_GOOGLEANDROID = 1;//google平台
		public static final int UID_CHINA =2 ;//中国平台
	    public static final int UID_GAMEBASE = 3;//进入游戏无网强制离线模式
	    public static final int UID_MM = 4;
		
		public static final int  SUB_UID_NONE= 0;//默认子登陆平台为0
	    public static final int  SUB_UID_HK= 1;//hkmanhua子登陆平台
	    public static final int  SUB_UID_YSJ= 2;//ysjmanhua子登陆平台

        /**
         * Error codes are shorts; the social ones count down from -10000.
         */
        public static final short ERR_OK = 0;
		public static final short ERR_SOCIAL_NET = -10000;  
	    public static final short ERR_SOCIAL_CANCEL = -10001;
	    public static final short ERR_SOCIAL_UNKOWN = -10002;
	    public static final short ERR_SOCIAL_TOKENEXPIRES = -10003;
	    
	    /**
	     * The J2L codes fall in 4088 to 4094 and are not declared in numeric order.
	     */
	    public static final short J2L_IAP_ERROR = 4089;	
	    public static final short J2L_MOD_ICON_URL = 4088;	
	    public static final short J2L_BILLBOARD_TITLE = 4090;
	    public static final short J2L_UPDATE_SOCIAL_INFO = 4091;
	    public static final short J2L_SOCIAL_AUTHORIZE_COMPLETE = 4092;
	    public static final short J2L_SOCIAL_LINKAGE = 4093;
	    public static final short J2L_SOCIAL_LOGIN = 4094;
	    /**
	     * ALL2C_ERROR is -1, outside the other code ranges.
	     */
	    public static final short  ALL2C_ERROR = -1;
}
