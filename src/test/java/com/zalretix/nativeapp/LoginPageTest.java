/*
 * Starts PilotActivity with no stored session, expects the login page with account and password
 * fields, and checks that tapping login with both empty shows the prompt.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    @Test
    public void startWithoutSessionShowsLoginAndAsksForBothFields() {
        Screen.start();
        Screen.waitFor("欢迎回来");
        assertTrue(Screen.shows("邮箱或手机号"));
        assertTrue(Screen.shows("登录密码"));
        Screen.tap("登录");
        Screen.waitFor("请输入账号和密码");
    }
}
