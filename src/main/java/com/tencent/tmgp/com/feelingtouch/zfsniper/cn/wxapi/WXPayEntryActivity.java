/*
 * Declares an empty public class with no members or behavior.
 */
package com.tencent.tmgp.com.feelingtouch.zfsniper.cn.wxapi;

public class WXPayEntryActivity 
{

}
