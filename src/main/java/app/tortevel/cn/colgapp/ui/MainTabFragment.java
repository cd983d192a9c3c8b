/*
 * Builds the bottom-tab shell shown inside MainTabActivity: five tabs, each tied by index to a
 * name, a fragment class and a day or night icon, hosted by a FragmentTabHost on the child
 * fragment manager. On first launch a tutorial overlay hides the tabs until its button fades it
 * out and records that it was seen. On each resume it compares today's date with the stored one
 * and, on a new day, fetches a form hash and posts a daily sign-in. A receiver refreshes the
 * account tab after a login broadcast, and tab changes are forwarded to the host activity so its
 * title follows.
 */
package app.tortevel.cn.colgapp.ui;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserGroupData;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.forums.ForumMainPage;
import app.tortevel.cn.colgapp.ui.gamelobby.GameLobbyFragment;
import app.tortevel.cn.colgapp.ui.homepage.HomeTabHostFragment;
import app.tortevel.cn.colgapp.ui.user.FragmentContainer.LoginContainerFragment;
import app.tortevel.cn.colgapp.ui.user.FragmentContainer.UserCenter;
import app.tortevel.cn.colgapp.ui.user.FragmentContainer.UserCenterContainerFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainTabFragment extends ActivitySafeFragment{
	
    protected View basicLayout;
	private FragmentTabHost mTabHost;
	int currentTab;
	/**
	 * True while the first-launch tutorial should be shown, as read from preferences.
	 */
	boolean guild = false;
	
    private LayoutInflater layoutInflater;  
    /**
     * Tab names also serve as tab ids, fragment tags and icon descriptions. Index 4 is the account
     * tab that the receiver and onActivityResult look up. The fragment and icon arrays below must
     * keep the same order and length.
     */
    private String mTabViewNamesArray[] = {"首页","论坛","游戏库","福利","帐号"};
    private BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Only the login action is registered, but the check stops any other action from
            // casting the account tab.
            if (action.equals(getResources().getString(R.string.user_login_success)))
            {
            	// The account tab's fragment exists only after that tab has been opened, hence the
            	// null check.
            	UserCenter fragment = (UserCenter) getChildFragmentManager().findFragmentByTag(mTabViewNamesArray[4]);
            	if(fragment!=null)
            		fragment.showInfo();
            	
            }
        }
    };
    private Class<?>[] mTabFragmentArray = { 
    		HomeTabHostFragment.class,
    		ForumMainPage.class,
    		GameLobbyFragment.class,
    		WebViewFragment.class,
    		UserCenter.class};  
    
    private int defaultTabRes[] = {R.drawable.tab_news_btn, R.drawable.tab_forum_btn,
    		R.drawable.tab_game_btn, R.drawable.tab_fuli_btn, R.drawable.tab_account_btn};
    
    private int nightTabRes[] = {
    		R.drawable.night_tab_news_btn,
    		R.drawable.night_tab_forum_btn,
    		R.drawable.night_tab_game_btn,
    		R.drawable.night_tab_fuli_btn,
    		R.drawable.night_tab_account_btn
    };

	/**
	 * Each of these names serves as both the preferences file name and the key inside it.
	 */
	static final String firstOpen = "guildMark";
	static final String dailySign = "dailySign";
	/**
	 * Static, so the group request goes out once per process, on the first onCreateView, and later
	 * instances share the result.
	 */
	static UserGroupData userGroupData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns off incremental updates and starts the update agent's check each time the fragment
		// is created.
		UmengUpdateAgent.setDeltaUpdate(false);
		UmengUpdateAgent.update(mActivity);
	}
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.main_tab, null);
		CommonUtil.applyTheme(mActivity);
        // InitView looks up the tab host inside basicLayout, so it must follow the inflate.
        InitView();
        
        // init broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(getResources().getString(R.string.user_login_success));
        
        // load user info from cache
        UserSettingManager.getUserInfoCache(mActivity);
        
        // A missing key defaults to true, so a fresh install shows the tutorial.
        final SharedPreferences preferences = mActivity.getSharedPreferences(firstOpen, Context.MODE_PRIVATE);
        guild = preferences.getBoolean(firstOpen,true);
        if(guild) {
        	final Button btn = (Button)basicLayout.findViewById(R.id.btn_end_guild);
        	
        	final View mainContent = basicLayout.findViewById(R.id.mainContent);
        	final View tabView = basicLayout.findViewById(R.id.tab_view);
            final View guildView = basicLayout.findViewById(R.id.tutorial);
            // The tutorial takes the screen while the content area and tab bar are removed from
            // layout.
            guildView.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
            tabView.setVisibility(View.GONE);
            
            btn.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {

    	        	// One-second fade. The views are swapped back and the flag is saved as false
    	        	// only when the fade ends, so leaving mid-fade shows the tutorial again next
    	        	// time.
    	        	guildView.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
						 
						@Override
						public void onAnimationStart(Animator animation) {

						}
					 
						@Override
						public void onAnimationEnd(Animator animation) {
							basicLayout.findViewById(R.id.tutorial).setVisibility(View.GONE);
							basicLayout.findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
							basicLayout.findViewById(R.id.tab_view).setVisibility(View.VISIBLE);
		        			preferences.edit().putBoolean(firstOpen, false).apply();
							mActivity.runOnUiThread(new Runnable() {
								 
								@Override
								public void run() {
								 
								}
							});
						}
					 
						@Override
						public void onAnimationCancel(Animator animation) {
					 
						}
					 
						@Override
						public void onAnimationRepeat(Animator animation) {
					 
						}
					});
    				
    			}
    		});
        }
       
		if (userGroupData == null) {
			userGroupData = new UserGroupData();
			userGroupData.sendReqToServer();
		}
		
        // Paired with unregisterReceiver in onDetach.
        mActivity.registerReceiver(mReceiver, filter);
		return basicLayout;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * Compares the stored yyyyMMdd stamp with today's. On the same day it marks the user as signed
	 * and returns false. Otherwise, including when no stamp exists yet, it stores today's stamp
	 * and returns true. Example: a stamp from yesterday is replaced by today's and the call
	 * returns true, and a later resume the same day finds a match and returns false.
	 */
	boolean isNewDate() {
		final SharedPreferences preferences = mActivity.getSharedPreferences(dailySign, Context.MODE_PRIVATE);
		String oldDate = preferences.getString(dailySign, null);
		String newDate = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());

		if (oldDate != null && oldDate.equals(newDate)) {
			UserInfoData.hasSign = true;
			return false;
		} else {
			UserInfoData.hasSign = false;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(dailySign,newDate);
			editor.apply();
			return true;
		}
	}

	/**
	 * Reads Variables.formhash from the response, removes double quotes and stores it in
	 * HttpJumper.formhash, then calls DailySign(false) so only a success toast can appear. A null
	 * response or a missing field skips the sign-in.
	 */
	public void getFormHashAndSign() {
		String url = HttpJumper.GET_POST_FORMHASH();
		ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
			@Override
			public void onHttpStringRecieve(JsonObject jsonObject) {
				if (jsonObject != null) {
					String formhash = null;
					JsonObject variables = JsonUtil.getJsonObjectIfExists(jsonObject,"Variables");
					if (variables != null) {
						formhash = JsonUtil.getStringIfExists(variables, "formhash");
					}
					if(formhash != null) {
						HttpJumper.formhash = formhash.replace("\"","");
						DailySign(false);
					}
				}
			}
		},
		UserSettingManager.getCookie(mActivity));
	}


	/**
	 * Posts the stored hash, with the user cookie, to the sign-in endpoint and reads
	 * Message.messagestr. The already-signed text sets hasSign. The success text shows a toast,
	 * sets hasSign and returns. Any other message, and the already-signed case, is shown as a
	 * whole-response toast only when showResult is true.
	 */
	public void DailySign(final boolean showResult) {
		FormEncodingBuilder builder = new FormEncodingBuilder().add("hash", HttpJumper.formhash);
		RequestBody formBody = builder.build(); // 在这里构建RequestBody
		String url = "https://bbs.colg.cn/api/mobile/index.php?mobile=no&version=4&module=mobilesign";
		ColgNetwork.loadPostRequestToJsonString(url , formBody,new ColgNetwork.NetworkCallback() {
			@Override
			public void onHttpStringRecieve(JsonObject jsonObject) {
				if (jsonObject != null) {
					if(jsonObject.has("Message")) {
						JsonObject message = jsonObject.getAsJsonObject("Message");
						if(message.has("messageval")) {
							message.getAsJsonPrimitive("messageval");
							String messagestr = JsonUtil.getStringIfExists(message, "messagestr");
							if(messagestr != null) {
								if(messagestr.equals("已进行过签到")) {
									UserInfoData.hasSign = true;
								} else if(messagestr.equals("签到成功")) {
									ToastUtil.showMessage("签到成功",mActivity);
									UserInfoData.hasSign = true;
									return;
								}
							}
							if(showResult) {
								ToastUtil.showMessage(jsonObject,mActivity);
							}
						}
					}

				}
			}
		},
		UserSettingManager.getCookie(mActivity));
	}
	
	/**
	 * Binds the tab host to the child fragment manager with mainContent as the area where tab
	 * fragments appear, then adds one tab per fragment class, using the name at the same index as
	 * its tag.
	 */
	private void InitView() {
		layoutInflater = LayoutInflater.from(mActivity);
		
		mTabHost = (FragmentTabHost) basicLayout.findViewById(R.id.tabHost);
		mTabHost.setup(mActivity, getChildFragmentManager(), R.id.mainContent);
		int count = mTabFragmentArray.length;
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTabViewNamesArray[i])
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, mTabFragmentArray[i], null);
		}
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Every tab switch requests the private-message count again.
				ColgNetwork.requestForPMNum(UserSettingManager.getCookie(mActivity));

				FragmentManager manager = getChildFragmentManager();
				Fragment fr = manager.findFragmentByTag(tabId);
				if (fr != null) {
					FragmentTransaction ft = manager.beginTransaction();

					ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
					ft.commit();
				}

				// Forwards the tab id so a host such as MainTabActivity can update its toolbar
				// title.
				if (mActivity instanceof TabHost.OnTabChangeListener) {
					((TabHost.OnTabChangeListener) mActivity).onTabChanged(tabId);
				}
			}
		});
		mTabHost.getTabWidget().setDividerDrawable(null);

	}    

	/**
	 * Resolves the theme_name attribute and switches to the night icons when it equals the night
	 * theme string. index must be 0 to 4 to fit both icon arrays.
	 */
	private View getTabItemView(int index) {
		int[] tabRes = defaultTabRes;
		final View view = layoutInflater.inflate(R.layout.main_tab_item_view, null);
		
		TypedValue outValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.theme_name, outValue, true);
		
        if( outValue.string.equals( getString(R.string.night_theme)) )
        	tabRes = nightTabRes;
        
		ImageView imageView = (ImageView) view.findViewById(R.id.navigationIcon);
		imageView.setImageResource(tabRes[index]);
		imageView.setContentDescription(mTabViewNamesArray[index]);
		
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// For result code 1024, data must carry extras holding a boolean result, or getExtras
		// returns null and the call fails.
		if( resultCode == 1024 )
		{
			boolean result = data.getExtras().getBoolean("result");
			
			if( result )
			{
				LoginContainerFragment fragment = (LoginContainerFragment) getChildFragmentManager().findFragmentByTag(mTabViewNamesArray[4]);
			}
		}
		else if( resultCode == 2048 )
		{
			UserCenterContainerFragment fragment = (UserCenterContainerFragment) getChildFragmentManager().findFragmentByTag(mTabViewNamesArray[4]);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics session tracking, paired with the onResume call.
		MobclickAgent.onPause(mActivity);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set by MainTabActivity.restartActivity. It is cleared before recreate so the recreated
		// instance does not recreate again.
		if( CommonUtil.hasThemeChanged )
		{
			CommonUtil.hasThemeChanged = false;
			CommonUtil.applyTheme(mActivity);
			mActivity.recreate();
		}
		// The date check runs on every resume, but sign-in only on the first resume of a new day.
		if( isNewDate() )
			getFormHashAndSign();

		MobclickAgent.onResume(mActivity);
	}
}
