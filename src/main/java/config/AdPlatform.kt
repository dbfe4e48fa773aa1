package config

/** The ad platform the host app runs on. */
enum class AdPlatform { XIAOMI, XIAOMIMIG, VIVO, VIVOSUB }
