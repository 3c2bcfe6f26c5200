package com.brinodex.instr

import android.os.Build

/** True when files go to the shared Download folder through MediaStore rather than by path (Android 11+). */
fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
