package com.dalterio.facesdkreactnative

/**
 * Tag for helpers in this file, separate from the module's class-name TAG.
 */
private const val TAG = "FaceSdkReactNativeModule/Utils"
