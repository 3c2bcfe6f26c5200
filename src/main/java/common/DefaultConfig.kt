package common

/** The app's built-in configuration; this build has no settings beyond the defaults in code. */
class DefaultConfig
