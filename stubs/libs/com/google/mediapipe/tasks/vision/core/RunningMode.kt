/*
 * Stand-in for MediaPipe Tasks' running mode (not served by any registry here).
 */
package com.google.mediapipe.tasks.vision.core

/**
 * Has only LIVE_STREAM, whereas MediaPipe also has IMAGE and VIDEO.
 */
enum class RunningMode { LIVE_STREAM }
