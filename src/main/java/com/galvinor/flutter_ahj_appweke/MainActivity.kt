package com.galvinor.flutter_ahj_appweke

import io.flutter.embedding.android.FlutterActivity

/**
 * Empty body, so FlutterActivity's defaults start the engine and run Dart's main.
 */
class MainActivity: FlutterActivity()
