package cz.dorvezo.libsoftphone.network

/** The device's network, as far as the app's listeners need to know it. */
enum class Network { None, Connected }
