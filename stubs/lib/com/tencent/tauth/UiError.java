// Stand-in for the Tencent Open SDK's com.tencent.tauth.UiError (open_sdk jar, not served).
package com.tencent.tauth;

public class UiError {

    public String errorDetail;
}
