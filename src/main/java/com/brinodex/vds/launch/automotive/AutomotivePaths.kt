package com.brinodex.vds.launch.automotive

import java.io.File

/**
 * Names of the automotive test files under the app's external files: a config file listing the
 * tests, a config directory with one settings file per test (both copied from assets/automotive/)
 * and a data directory for what the user keeps. Each brand has its own names (a profile).
 */
object AutomotivePaths {
    class Profile(val root: String, val configFile: String, val configDir: String, val dataDir: String)

    private var profile = defaultProfile()

    fun selectProfile(profile: Profile) {
        this.profile = profile
    }

    fun sharedProfile() = Profile("automotive", "automotive.cfg", "automotive_config", "automotive_data")
    fun alternateProfile() = Profile("vehicle", "vehicle.cfg", "vehicle_config", "vehicle_data")
    fun secondAlternateProfile() = Profile("carscope", "carscope.cfg", "carscope_config", "carscope_data")
    fun defaultProfile() = Profile("scope", "scope.cfg", "scope_config", "scope_data")

    fun rootDirName() = profile.root
    fun configFileName() = profile.configFile
    fun configDirName() = profile.configDir
    fun dataDirName() = profile.dataDir
}

class AutomotiveFiles {
    companion object {
        /**
         * Clears what would block the copy: a config file left empty by an interrupted copy (it is
         * copied again only when missing) and plain files standing where the directories go.
         */
        fun checkFiles(configFile: File, configDir: File, dataDir: File) {
            if (configFile.isDirectory) configFile.deleteRecursively()
            else if (configFile.isFile && configFile.length() == 0L) configFile.delete()
            if (configDir.isFile) configDir.delete()
            if (dataDir.isFile) dataDir.delete()
        }
    }
}
