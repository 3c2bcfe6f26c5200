/*
 * Sets up the application process at startup: it picks a UI language, loads logging settings, lays
 * out the automotive config files under external storage, initializes scope, services and user
 * settings, and installs crash handling. The flavor name in RuntimeConfig.appName steers three
 * choices: which languages count as supported, which automotive profile is selected and which
 * crash-report ID is used. From Android O on, English is forced in attachBaseContext; below O, it
 * is forced in onCreate and again on each return to the foreground.
 */
package com.brinodex.vds.launch

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.brinodex.util.log.LogConfig
import com.brinodex.util.log.LogSettings
import com.brinodex.vds.launch.automotive.AutomotiveFiles
import com.brinodex.vds.launch.automotive.AutomotivePaths
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.scope.ScopeSettings
import com.brinodex.vds.launch.userset.model.UserSetModel
import com.tencent.bugly.crashreport.CrashReport
import base.BaseApplication
import locale.LocaleHelper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import service.ServiceInit
import logging.Logger

class VdsApp : BaseApplication() {
    /**
     * Set when the started-activity count drops to zero and cleared on the next start, which then
     * re-applies the locale; only touched below Android O.
     */
    private var inBackground = false
    /**
     * Counts activities between onStart and onStop; moving from A to B goes 1, 2, 1, so it never
     * reaches zero and no locale refresh happens.
     */
    private var activityCount = 0
    /**
     * Copies assets/automotive/<name> to the same relative name under the external automotive
     * root, overwriting any existing file; a name with a subfolder needs that folder to exist
     * already.
     */
    private fun copyAssetToExternal(assetFileName: String) {
        val file =
            File(getExternalFilesDir(AutomotivePaths.rootDirName()), assetFileName)
        val outputStream: OutputStream = FileOutputStream(file)
        val inputStream = assets.open("automotive/$assetFileName")
        val buffer = ByteArray(1024)
        var length: Int
        // Copies in 1 KB chunks until read returns -1 at end of stream.
        while (inputStream.read(buffer).also { length = it } > 0) {
            outputStream.write(buffer, 0, length)
        }
        outputStream.flush()
        inputStream.close()
        outputStream.close()
    }

    /**
     * After an uncaught crash, CustomActivityOnCrash shows CustomErrorActivity, and its restart
     * action opens SplashActivity.
     */
    private fun setupCrashActivity() {
        CaocConfig.Builder.create()
            .restartActivity(SplashActivity::class.java)
            .errorActivity(CustomErrorActivity::class.java)
            .apply()
    }

    private fun initCrashReport() {
        //给bug上传增加设备信息
        CrashReport.setDeviceModel(applicationContext, Build.MODEL)
        // Chooses the Bugly app ID by flavor name; several flavors share one ID, and a name
        // matching none of these branches leaves crash reporting uninitialized.
        val appName = RuntimeConfig.appName
        if (appName == RuntimeConfig.TYPE.cnlaunch.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_A>", false)
        } else if (appName == RuntimeConfig.TYPE.thinkcar.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_B>", false)
        } else if (appName == RuntimeConfig.TYPE.owon.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_B>", false)
        } else if (appName == RuntimeConfig.TYPE.max4cscopea.name || appName == RuntimeConfig.TYPE.max4cscopeaBlue.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_C>", false)
        } else if (appName == RuntimeConfig.TYPE.bosch.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_B>", false)
        } else if (appName == RuntimeConfig.TYPE.auteltech.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_B>", false)
        } else if (appName == RuntimeConfig.TYPE.carscope.name) {
            CrashReport.initCrashReport(applicationContext, "<BUGLY_APP_ID_B>", false)
        }
    }

    private fun dumpLogIfPresent(
        filesDir: File,
        propertiesFileName: String,
    ) {
        // LogConfig stays enabled even when the settings file yields nothing; the early return
        // only skips Logger setup.
        LogConfig.enabled = true
        val files = LogSettings.loadSettings(File(filesDir, propertiesFileName))
        if (files.isEmpty()) {
            return
        }
        // Reached only when the settings produced entries; logging then goes verbose and is
        // written to a file in shared Download storage.
        Logger.configure(Log.VERBOSE, true)
        Logger.setOutput("/storage/emulated/0/Download/xds_log", writeToFile = true)
        Logger.start()
    }

    /**
     * Below Android O, switches the app to English unless the current language is in the flavor's
     * supported set; from O on, it returns at once because attachBaseContext has already done
     * this.
     */
    private fun applyLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return
        }
        val appName: String = RuntimeConfig.appName
        // These five flavors accept nine languages, and the rest accept seven, without pt and es;
        // a device set to es keeps es under thinkcar but is switched to en under cnlaunch.
        if (appName == RuntimeConfig.TYPE.thinkcar.name || appName == RuntimeConfig.TYPE.owon.name || appName == RuntimeConfig.TYPE.bosch.name || appName == RuntimeConfig.TYPE.auteltech.name || appName == RuntimeConfig.TYPE.carscope.name) {
            val preLanguage = LocaleHelper.isLanguage(
                this,
                "zh"
            ) || LocaleHelper.isLanguage(
                this,
                "en"
            ) || LocaleHelper.isLanguage(
                this,
                "it"
            ) || LocaleHelper.isLanguage(
                this,
                "de"
            ) || LocaleHelper.isLanguage(
                this,
                "ru"
            ) || LocaleHelper.isLanguage(
                this,
                "ko"
            ) || LocaleHelper.isLanguage(
                this,
                "pt"
            ) || LocaleHelper.isLanguage(
                this,
                "fr"
            ) || LocaleHelper.isLanguage(this, "es")
            if (!preLanguage) {
                LocaleHelper.setLanguage(this, "en")
            }
        } else {
            val preLanguage =
                (LocaleHelper.isLanguage(
                    this,
                    "zh"
                ) || LocaleHelper.isLanguage(
                    this,
                    "en"
                ) || LocaleHelper.isLanguage(
                    this,
                    "it"
                ) || LocaleHelper.isLanguage(
                    this,
                    "de"
                ) || LocaleHelper.isLanguage(
                    this,
                    "ru"
                ) || LocaleHelper.isLanguage(
                    this,
                    "fr"
                ) || LocaleHelper.isLanguage(this, "ko"))
            if (!preLanguage) {
                LocaleHelper.setLanguage(this, "en")
            }
        }
    }

    /**
     * Creates the config file and copies its asset only the first time, but copies every asset of
     * the config subfolder again on each start, so those files are refreshed from the bundled
     * assets on every launch.
     */
    private fun prepareAutomotiveFiles(
        destinationFile: File,
        sourceDirectory: File,
        destinationDirectory: File,
    ) {
        if (!destinationFile.exists()) {
            destinationFile.parentFile?.mkdirs()
            destinationFile.createNewFile()
            copyAssetToExternal(AutomotivePaths.configFileName())
        }

        sourceDirectory.mkdirs()
        sourceDirectory.createNewFile()
        // assets.list returns names relative to the folder, so the subfolder name is prefixed to
        // match the path copyAssetToExternal expects; a null list copies nothing.
        val assetList = assets.list("automotive/" + sourceDirectory.name)
        assetList?.forEach { assetName ->
            copyAssetToExternal(sourceDirectory.name + "/" + assetName)
        }

        // The data directory is only created; nothing is copied into it here.
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdirs()
            destinationDirectory.createNewFile()
        }
    }

    private fun prepareConfigFiles() {
        // The profile is selected before any path name below is read; unlisted flavors, including
        // cnlaunch and both max4cscopea names, get the default profile.
        when {
            RuntimeConfig.appName == RuntimeConfig.TYPE.thinkcar.name ||
                    RuntimeConfig.appName == RuntimeConfig.TYPE.owon.name ||
                    RuntimeConfig.appName == RuntimeConfig.TYPE.auteltech.name -> {
                AutomotivePaths.selectProfile(AutomotivePaths.sharedProfile())
            }

            RuntimeConfig.appName == RuntimeConfig.TYPE.bosch.name -> {
                AutomotivePaths.selectProfile(AutomotivePaths.alternateProfile())
            }

            RuntimeConfig.appName == RuntimeConfig.TYPE.carscope.name -> {
                AutomotivePaths.selectProfile(AutomotivePaths.secondAlternateProfile())
            }

            else -> {
                AutomotivePaths.selectProfile(AutomotivePaths.defaultProfile())
            }
        }
        val externalDirectory = getExternalFilesDir(AutomotivePaths.rootDirName())

        val defaultConfigFile =
            File(externalDirectory, AutomotivePaths.configFileName())
        val defaultConfigDir = File(externalDirectory, AutomotivePaths.configDirName())
        val automotiveConfigDir =
            File(externalDirectory, AutomotivePaths.dataDirName())

        // checkFiles sees the three paths before prepareAutomotiveFiles creates or refreshes them.
        AutomotiveFiles.checkFiles(
            defaultConfigFile, defaultConfigDir, automotiveConfigDir
        )
        prepareAutomotiveFiles(defaultConfigFile, defaultConfigDir, automotiveConfigDir)
    }

    private fun registerLifecycleCallbacks() {

        // Applied once at startup; it does nothing from Android O on.
        applyLocale()

        // Re-apply the language whenever the app comes back to the foreground
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            registerActivityLifecycleCallbacks(object :
                Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {
                    // A start that follows the count reaching zero marks a return from background
                    // and triggers the locale refresh.
                    activityCount++
                    if (inBackground) {
                        Log.e("TAG", "从后台进入前台")
                        inBackground = false
                        applyLocale()
                    }
                }

                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {
                    activityCount--
                    if (activityCount == 0) {
                        inBackground = true
                        Log.e("TAG", "进入了后台")
                    }
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }
    }

    /**
     * From Android O on, the context handed to the superclass is wrapped in English when the
     * device language is not in the flavor's supported set; below O, the base is passed unchanged
     * and applyLocale handles the language later.
     */
    override fun attachBaseContext(base: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.attachBaseContext(base)
        } else {
            val appName: String = RuntimeConfig.appName
            if (appName == RuntimeConfig.TYPE.thinkcar.name || appName == RuntimeConfig.TYPE.owon.name || appName == RuntimeConfig.TYPE.bosch.name || appName == RuntimeConfig.TYPE.auteltech.name || appName == RuntimeConfig.TYPE.carscope.name) {
                val preLanguage = LocaleHelper.isLanguage(
                    base,
                    "zh"
                ) || LocaleHelper.isLanguage(
                    base,
                    "en"
                ) || LocaleHelper.isLanguage(
                    base,
                    "it"
                ) || LocaleHelper.isLanguage(
                    base,
                    "de"
                ) || LocaleHelper.isLanguage(
                    base,
                    "ru"
                ) || LocaleHelper.isLanguage(
                    base,
                    "ko"
                ) || LocaleHelper.isLanguage(
                    base,
                    "pt"
                ) || LocaleHelper.isLanguage(
                    base,
                    "fr"
                ) || LocaleHelper.isLanguage(base, "es")
                if (preLanguage) {
                    super.attachBaseContext(base)
                } else {
                    super.attachBaseContext(LocaleHelper.setLanguage(base, "en"))
                }
            } else {
                // Uses the same seven-language set as the default branch of applyLocale.
                val preLanguage =
                    LocaleHelper.isLanguage(
                        base,
                        "zh"
                    ) || LocaleHelper.isLanguage(
                        base,
                        "en"
                    ) || LocaleHelper.isLanguage(
                        base,
                        "it"
                    ) || LocaleHelper.isLanguage(
                        base,
                        "de"
                    ) || LocaleHelper.isLanguage(
                        base,
                        "ru"
                    ) || LocaleHelper.isLanguage(
                        base,
                        "ko"
                    ) || LocaleHelper.isLanguage(
                        base,
                        "fr"
                    )
                if (!preLanguage) {
                    super.attachBaseContext(LocaleHelper.setLanguage(base, "en"))
                } else {
                    super.attachBaseContext(base)
                }
            }
        }
    }

    /**
     * Steps run in this order: locale and lifecycle callbacks, the scope base directory, logging,
     * config files, then scope, services and user settings; crash screens and Bugly are set up
     * last, so a crash in an earlier step happens before they are installed.
     */
    override fun onCreate() {
        super.onCreate()
        registerLifecycleCallbacks()
        ScopeSettings.setBaseDir(filesDir)
        dumpLogIfPresent(filesDir, "logSetting.properties")
        prepareConfigFiles()
        DeviceScope.initialize()
        ServiceInit.init()
        UserSetModel.load()
        setupCrashActivity()
        initCrashReport()
    }
}
