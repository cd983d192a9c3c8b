// Stand-in for the Umeng feedback SDK's FeedbackAgent (umeng.com jar, not served).
// No network and no feedback screen: it keeps the welcome text, the user info (as the SDK keeps it
// between agents), the info last sent with updateUserInfo, and how often the feedback screen was asked for.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {

    public static volatile String welcomeInfo;
    public static volatile UserInfo userInfo;
    public static volatile UserInfo sentUserInfo;
    public static volatile int feedbackStarts;

    public FeedbackAgent(Context context) {
    }

    public void setWelcomeInfo(String welcome) {
        welcomeInfo = welcome;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    public boolean updateUserInfo() {
        sentUserInfo = userInfo;
        return true;
    }

    public void startFeedbackActivity() {
        feedbackStarts++;
    }
}
