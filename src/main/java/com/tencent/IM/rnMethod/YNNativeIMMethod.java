/*
 * Bridges JavaScript calls to the IM SDK and the UI kit. JS calls the ReactMethod entries by the
 * module name "YNNativeIMMethod". Login reports back through a Callback, while the friend
 * operations answer through a Promise that the SDK callbacks settle later. The constructor also
 * hands the React context to EmitterCenter so that native code can push events to JS.
 */
package com.tencent.IM.rnMethod;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendCheckResult;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.demo.beauty.utils.ResourceUtils;
import com.tencent.qcloud.tim.demo.login.UserInfo;
import com.tencent.qcloud.tim.demo.utils.DemoLog;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;
import com.tencent.qcloud.tim.uikit.utils.TUIKitLog;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;
import com.tormevel.R;

import java.util.ArrayList;
import java.util.List;

public class YNNativeIMMethod extends ReactContextBaseJavaModule {
	private static String TAG = "gnn--native--" + YNNativeIMMethod.class.getSimpleName();

	private ReactApplicationContext context;
	public YNNativeIMMethod(ReactApplicationContext reactContext) {
		super(reactContext);
		// Each new module instance replaces the context that EmitterCenter holds.
		context = reactContext;
		//关联JS对象
		EmitterCenter.setReactContext(context);
	}

	@Override
	public String getName() {
		return "YNNativeIMMethod";
	}

	@ReactMethod
	public void getRecentContactList(){

	}
	@ReactMethod
	public void queryMessageListEx(String sessionID, int count, Promise promise){
	}
	@ReactMethod
	public void readMessages(){

	}
	@ReactMethod
	public void deleteConversation(String id){

	}
	@ReactMethod
	public void startSession(String id, String nickName){

	}
	@ReactMethod
	public void stopSession(){

	}
	@ReactMethod
	public void startChatAct(String id, String nickName){

	}
	@ReactMethod
	public void regist(String userName, String password){

	}
	@ReactMethod
	public void loginWithSecrete(String userName, String password){

	}
	@ReactMethod
	public void onExit(){

	}
	@ReactMethod
	public void setMyNick(String nick, Promise promise){

	}
	@ReactMethod
	public void setHeadImage(String url, Promise promise){

	}
	@ReactMethod
	public void setRemarkName(String name, String nick, Promise promise){

	}
	@ReactMethod
	public void getMyNick(){

	}
	@ReactMethod
	public void getHeadImage(){

	}
	@ReactMethod
	public void videoLogin(String nick, String password){

	}
	@ReactMethod
	public void videoLogout(){

	}
	@ReactMethod
	public void loginWithSign(String sign, String userName, final Callback callback) {
		// The user id is stored before the login result is known, so it stays set even when the
		// login fails.
		UserInfo.getInstance().setUserId(userName);//TODO 这个信息是不是可以存到其他地方，一起存储更加合适
		TUIKit.login(userName, sign,  new IUIKitCallBack() {
			@Override
			public void onError(String module, final int code, final String desc) {
				// The toast and the false callback are posted to the UI thread, so the log line
				// below may run before them.
				UiThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.toastLongMessage(ResourceUtils.getString(R.string.failed_login_tip)+ ", errCode = " + code + ", errInfo = " + desc);
						callback.invoke(false);
					}
				});
				DemoLog.i(TAG, "zll1-----:notifyUserLoginSuccess globimLogin 1111"+ "errorCode = " + code + ", errorInfo = " + desc);
			}

			@Override
			public void onSuccess(Object data) {

				DemoLog.i(TAG, "zll1-----:notifyUserLoginSuccess globimLogin 1111"+ "successCode = " + data);
				// Auto-login is turned on only after a successful login, and JS then gets true.
				UserInfo.getInstance().setAutoLogin(true);
				callback.invoke(true);
			}
		});
	}

	@ReactMethod
	public void startActivityFromJS(String name, String params) {
		try {
			Activity currentActivity = getCurrentActivity();
			if (currentActivity != null) {
				// The name must be a fully qualified class name. If there is no current activity,
				// the call does nothing and reports nothing.
				Class toActivity = Class.forName(name);
				Intent intent = new Intent(currentActivity, toActivity);
				// The params string goes to the target activity unchanged, under the extra key
				// "params".
				intent.putExtra("params", params);
				currentActivity.startActivity(intent);
			}
		} catch (Exception e) {
			// Any failure, such as an unknown class name or an activity that cannot be started,
			// reaches JS as this exception with the original message attached.
			throw new JSApplicationIllegalArgumentException("不能打开Activity : " + e.getMessage());
		}
	}

	@ReactMethod
	public void addFriend(String toID, String reqMsg, String addSource, String friendRemark,Promise promise){
		V2TIMFriendAddApplication application = new V2TIMFriendAddApplication(toID);
		application.setAddWording(reqMsg);
		application.setAddSource(addSource);
		application.setFriendRemark(friendRemark);
		V2TIMManager.getFriendshipManager().addFriend(application, new V2TIMValueCallback<V2TIMFriendOperationResult>() {
			@Override
			public void onSuccess(V2TIMFriendOperationResult v2TIMFriendOperationResult) {
				DemoLog.i(TAG, "addFriend success");
				// The SDK can report success while the result code is non-zero. A code of 0
				// resolves with toID, and any other code rejects with the code as a string, so
				// code 5 gives "5".
				if (v2TIMFriendOperationResult.getResultCode() != 0) {
					promise.reject(v2TIMFriendOperationResult.getResultCode()+"");
				}else {
					promise.resolve(toID);
				}
			}
			@Override
			public void onError(int code, String desc) {
				DemoLog.e(TAG, "addFriend err code = " + code + ", desc = " + desc);
				ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
				promise.reject(code + "");
			}
		});
	}
	@ReactMethod
	public void deleteFriend(String id, Promise promise){
		// The SDK takes a list, so the single id is wrapped in a one-element list.
		List<String> deleteList = new ArrayList<>();
		deleteList.add(id);
		//删除类型 1-删除单向好友 2-删除双向好友
		V2TIMManager.getFriendshipManager().deleteFromFriendList(deleteList, 2, new V2TIMValueCallback<List<V2TIMFriendOperationResult>>() {
			@Override
			public void onSuccess(List<V2TIMFriendOperationResult> v2TIMFriendOperationResults) {
				TUIKitLog.i(TAG, "deleteFriends success");
				// The local conversation with the same id is removed before JS is told that the
				// delete succeeded.
				ConversationManagerKit.getInstance().deleteConversation(id, false);
				promise.resolve(id);
			}
			@Override
			public void onError(int code, String desc) {
				TUIKitLog.e(TAG, "deleteFriends err code = " + code + ", desc = " + desc);
				ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
				// Every error rejects with "-1" whatever the SDK code is, whereas addFriend passes
				// the code through.
				promise.reject("-1");
			}
		});
	}
	@ReactMethod
	public void isFriend(String id, Promise promise){
		//检查类型 1-单向好友 2-双向好友
		V2TIMManager.getFriendshipManager().checkFriend(id, 1, new V2TIMValueCallback<V2TIMFriendCheckResult>() {
			@Override
			public void onSuccess(V2TIMFriendCheckResult v2TIMFriendCheckResult) {
				if (v2TIMFriendCheckResult != null) {
					int type = v2TIMFriendCheckResult.getResultType();
					Log.d(TAG, "check follow state Success result type is : " + type);
					// JS receives strings, not numbers: result type 0 resolves "-1", and any other
					// type, such as 2, resolves "1".
					if (type == 0) {
						promise.resolve("-1");
					} else {
						promise.resolve("1");
					}
				}
			}

			@Override
			public void onError(int code, String desc) {
				Log.d(TAG, "check follow state onError: " + code);
				promise.reject(code + "");
			}
		});
	}

}
