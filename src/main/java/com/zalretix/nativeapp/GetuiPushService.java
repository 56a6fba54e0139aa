/*
 * Empty subclass that gives the push SDK its service class.
 */
package com.zalretix.nativeapp;

import com.igexin.sdk.PushService;

public final class GetuiPushService extends PushService {}
