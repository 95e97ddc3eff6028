/*
 * Builds the main screen: four activities are started inside a LocalActivityManager, their decor
 * views become ViewPager pages, and a JPTabBar linked to that pager switches between them. The tab
 * bar is also published through a static field, and the activity stores itself on MainApplication.
 * Selecting the fourth tab calls resume on MyTabActivity, and each resume calls refreshData on
 * ContactFragment. onCreate also asks the OCR SDK for an access token, reporting the outcome only
 * to the log.
 */
package com.tormevel.frame;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.jpeng.jptabbar.BadgeDismissListener;
import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;
import com.jpeng.jptabbar.anno.NorIcons;
import com.jpeng.jptabbar.anno.SeleIcons;
import com.jpeng.jptabbar.anno.Titles;
import com.tencent.qcloud.tim.demo.contact.ContactFragment;
import com.tormevel.MainApplication;
import com.tormevel.R;
import com.tormevel.frame.util.MyViewPagerAdapter;
import com.tormevel.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class RootTabActivity extends Activity implements BadgeDismissListener, OnTabSelectListener {
  /**
   * JPTabBar reads these three annotated arrays. Their order and length of four must match the
   * pages built in addActivitiesToViewPager.
   */
  @Titles
  private static final int[] mTitles = {R.string.tab0, R.string.tab1, R.string.tab2, R.string.tab3};

  @SeleIcons
  private static final int[] mSeleIcons = {R.mipmap.tab0_selected, R.mipmap.tab1_selected,
    R.mipmap.tab2_selected, R.mipmap.tab3_selected};

  @NorIcons
  private static final int[] mNormalIcons = {R.mipmap.tab0_normal, R.mipmap.tab1_normal,
    R.mipmap.tab2_normal, R.mipmap.tab3_normal};


  private static final String TAG = "zll---RootTabActivity";

  private ViewPager mPager;
  /**
   * Runs the embedded tab activities; single mode is on, and it relies on this activity to forward
   * dispatchCreate and dispatchDestroy.
   */
  private LocalActivityManager manager;
  private JPTabBar mTabbar;

  /**
   * Refers to the same object as mTabbar once onCreate has run, and is null before that.
   */
  public static JPTabBar bottomBar = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_root_tab);

    ((MainApplication)this.getApplicationContext()).mainActivity = this;

    manager = new LocalActivityManager(this, true);
    // Must come before any startActivity on the manager, which addActivitiesToViewPager calls
    // next.
    manager.dispatchCreate(savedInstanceState);
    mTabbar = findViewById(R.id.tabbar);
    mPager = findViewById(R.id.view_pager);

    mTabbar.setGradientEnable(true);
    mTabbar.setPageAnimateEnable(true);
    // The pager gets its adapter here, before setContainer links the tab bar to it.
    addActivitiesToViewPager();
    mTabbar.setContainer(mPager);//与viewpage进行联动
    mTabbar.setDismissListener(this);

    mTabbar.setTabListener(this);
    // Tab 0 and page 0 are both selected, so the bar and the pager start in step.
    mTabbar.setSelectTab(0);
    mPager.setCurrentItem(0);

    if (mTabbar.getMiddleView() != null) {
      mTabbar.getMiddleView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });
    }
    bottomBar = this.mTabbar;

    StatusBarUtil.setStatusBarMode(this, true, -1512725);

    initAccessTokenWithAkSk();
  }

  /**
   * 把要添加的activity加入到viewpager中
   */
  private void addActivitiesToViewPager() {
    final List<View> viewList = new ArrayList<>();

    // One Intent is reused; each step overwrites its class and id extra before the next getView
    // call, giving ids 0 to 3 in tab order.
    Intent intent = new Intent();
    intent.setClass(this, HospitalTabActivity.class);
    intent.putExtra("id", 0);
    viewList.add(getView("HospitalTabActivity", intent));

    intent.setClass(this, MessageActivity.class);
    intent.putExtra("id", 1);
    viewList.add(getView("MessageActivity", intent));

    intent.setClass(this, ContactTabActivity.class);
    intent.putExtra("id", 2);
    viewList.add(getView("ContactActivity", intent));

    intent.setClass(this, MyTabActivity.class);
    intent.putExtra("id", 3);
    viewList.add(getView("MyTabActivity", intent));

    viewPageAdapter=new MyViewPagerAdapter(viewList);
    mPager.setAdapter(viewPageAdapter);
  }
  private MyViewPagerAdapter viewPageAdapter;

  /**
   * 通过activity获取视图
   */
  private View getView(String id, Intent intent) {
    // startActivity runs the embedded activity under this string id and returns its Window, whose
    // decor view becomes the pager page.
    return manager.startActivity(id, intent).getDecorView();
  }

  @Override
  public void onDismiss(int position) {
  }

  @Override
  public boolean onInterruptSelect(int i) {
    // Returning false lets every tab selection go through.
    return false;
  }

  @Override
  public void onTabSelect(int index) {
    // Index 3 is the MyTabActivity page; selecting it calls resume on the instance that activity
    // stored in onCreate.
    if (index == 3) {
      MyTabActivity.getInstance().resume();
    }
  }

  /**
   * 以AK，SK方式初始化
   */
  private void initAccessTokenWithAkSk() {
    // Both callbacks only log, so getting or failing to get the token leaves the screen unchanged.
    OCR.getInstance(this).initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
      @Override
      public void onResult(AccessToken result) {
        Log.d(TAG, "AK，SK方式获取token成功");
      }

      @Override
      public void onError(OCRError error) {
        error.printStackTrace();
        Log.d(TAG, "AK，SK方式获取token失败: " + error);
      }
    }, getApplicationContext(),  "YOUR_OCR_API_KEY",  "YOUR_OCR_SECRET_KEY");
  }



  /**
   * 通过方法获取tabbar对象
   */
  public JPTabBar getTabbar(){
    return mTabbar;
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop: ");
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause: ");
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart: ");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart: ");
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: ");

    // Runs on every resume, including the first one after onCreate.
    ContactFragment.getInstance().refreshData();
  }

  @Override
  protected void onDestroy() {
    // Logs first, then dispatchDestroy passes isFinishing on to the embedded activities ahead of
    // the base teardown.
    Log.d(TAG, "onDestroy: ");
    // the four embedded pages end with this activity
    manager.dispatchDestroy(isFinishing());
    super.onDestroy();
  }

  @Override
  public Resources getResources() {
    // Every resource lookup rebuilds the configuration with fontScale fixed at 1, so text sizes
    // ignore the system font-size setting; the other fields come from a fresh Configuration.
    Resources resources = super.getResources();
    Configuration configuration = new Configuration();
    configuration.fontScale=1; //1 设置正常字体大小的倍数
    resources.updateConfiguration(configuration,resources.getDisplayMetrics());
    return resources;
  }
}
