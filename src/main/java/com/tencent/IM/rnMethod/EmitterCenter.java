/*
 * Holds one shared React context and sends named events from native code to JavaScript through it.
 * The YNNativeIMMethod constructor stores the context with setReactContext, and emit then looks up
 * the RCTDeviceEventEmitter JS module on that context for each event. The string constants are the
 * event names, each of which must match the name a JS listener subscribes to.
 */
package com.tencent.IM.rnMethod;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EmitterCenter {
    private static String TAG = "EmitterCenter";
    /**
     * Static and shared by all callers, and each setReactContext call replaces it. emit reads it
     * with no null check, so it must be set before the first emit.
     */
    private static ReactContext mReactContext;
    public static final String observeRecentContact = "observeRecentContact";//监听最近会话列表数据变化
    public static final String observeFriend = "observeFriend"; //监听好友关系变化
    public static final String observeTimLogin = "observeTimLogin"; //监听imSDK的登录状态
    public static final String didGetLoginUserProfile = "didGetLoginUserProfile"; //获取自己当前的用户信息
    public static final String observeBdocrResult = "observeBdocrResult"; //扫描身份证识别出来的数据回调
    public static final String observeArcResult = "observeArcResult"; //面部识别回调
    //云信相关
    public static final String receiveVideoCall = "receiveVideoCall";//来电广播
    public static final String videoCall = "videoCall"; //视频通话
    public static final String addVideo = "addVideo"; //视频通话
    public static final String quitRoom = "quitRoom"; //踢房间
    public static final String FinishVideo = "FinishVideo"; //结束通话
    public static final String RejectVideo = "RejectVideo"; //拒绝
    public static final String CancelVideo = "CancelVideo"; //取消呼叫
    public static final String VideoTimout = "VideoTimout"; //超时未接听
    public static final String BusylVideo = "BusylVideo"; //被叫繁忙
    public static final String HungupVideo = "HungupVideo"; //接听电话后挂断
    public static final String AddVideoRoom = "AddVideoRoom";
    //app状态
    public static final String ForegroundToBack = "ForegroundToBack";

    public static void setReactContext(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public static ReactContext getReactContext() {
        return mReactContext;
    }
    //向js发送事件
    public static void emit(String name, Object params) {
        // The JS module is fetched on every call rather than cached, so an emit after a context
        // swap goes to the newest context.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, params);
    }
}
