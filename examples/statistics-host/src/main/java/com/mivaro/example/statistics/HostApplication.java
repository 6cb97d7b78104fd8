package com.mivaro.example.statistics;

import android.app.Application;

/** The host app of the 002 SDK. Its Activity starts the SDK once the user has granted permissions. */
public class HostApplication extends Application {
}
