package com.quaravex.nitro.tools

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import java.util.HashMap
import java.util.Locale

/**
 * Helper to get country code, network connection
 */
object NetworkUtils {

    /**
     * Gets the country code of current country (where the device is at the moment).
     *
     * We try to obtain the country information based on several different methods and sort them
     * by reliability. First one is the most and last one less reliable. This detections are the
     * following:
     * 1- Gets the ISO 3166-1 alpha-2 country code for the SIM provider's country code.
     * 2- Gets the ISO country code equivalent for the MCC (Mobile Country Code) of the current
     * registered operator or the cell nearest to the device.
     * It's particularly used to obtain device info from CDMA mobile country codes.
     * 3- Get the country of the locale in the device configuration. A very low precision way to get the
     * device country.
     * 4- Get default param string in case of Locale can't detect the country
     *
     * @param context Context to get telephony service
     * @return The country code of current country (where the device is at the moment).
     */
    @JvmStatic
    fun getDeviceCountryCode(context: Context): String? {
        // Gets an object of TelephonyManager
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Gets the ISO 3166-1 alpha-2 country code for the SIM provider's country code.
        val simCountryIso = telephonyManager.simCountryIso
        // An empty or malformed SIM value is skipped here, so the lookup falls through to the
        // network source.
        if (simCountryIso != null && simCountryIso.length == 2) {
            return simCountryIso.toUpperCase(Locale.getDefault())
        }

        // Gets the ISO country code equivalent for the MCC (Mobile Country Code) of the current
        // registered operator or the cell nearest to the device.
        // It's particularly used to obtain device info from CDMA mobile country codes.
        val networkCountryIso = if (telephonyManager.phoneType == 2) getCDMACountryIso()
        else telephonyManager.networkCountryIso

        if (networkCountryIso != null && networkCountryIso.length == 2) {
            return networkCountryIso.toUpperCase(Locale.getDefault())
        }

        // Gets the country of the locale in the device configuration.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list, and only its first, preferred
            // entry is used.
            context.resources.configuration.locales[0].country
        } else {
            context.resources.configuration.locale.country
        }

        // The locale country may be empty, for example with a language-only locale, so the length
        // check still applies.
        if (locale.length == 2) {
            return locale.toUpperCase(Locale.getDefault())
        }

        // If unable to find a valid country code returns the default country code resource.
        return NitroApplication.getInstance().getString(R.string.defaultCountryCode)

    }

    /**
     * Obtain the country of the devices with CDMA networks.
     * Some devices are CDMA and others are GSM.
     *
     * SystemProperties is a private API, to call it we use reflection.
     *
     * @return The ISO country code for the CDMA network the user is connected.
     */
    @SuppressLint("PrivateApi")
    private fun getCDMACountryIso(): String? {
        // Any failure returns null: a missing class or method, a null property cast, a value
        // shorter than three characters, or non-digit characters.
        try {
            // We use CDMA plus reflection to detect the country iso code. This method is a private API so we MUST make reflection
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val methodGet = systemPropertiesClass.getMethod("get", String::class.java)
            // Only the first three characters are parsed; for example, a value starting with 310
            // gives 310, which maps to US.
            val countryIsoCode = java.lang.Integer.parseInt(
                (methodGet.invoke(
                    systemPropertiesClass,
                    "ro.cdma.home.operator.numeric"
                ) as String).substring(0, 3)
            )
            // The map is never null, so let always runs; a code missing from the map yields null.
            return getCDMANetworksMap()?.let { if (it.containsKey(countryIsoCode)) it[countryIsoCode] else null }
        } catch (e: Exception) {
            // Return default null value
            LoggerManager.warn(e, "Error occurred when trying to obtain country code for CDMA device")

        }
        return null
    }

    /**
     * Map with the ISO country code for each CDMA network id.
     */
    private fun getCDMANetworksMap(): HashMap<Int?, String?> {
        // A new anonymous map is built on every call.
        return object : HashMap<Int?, String?>() {
            init {
                put(330, "PR")
                put(310, "US")
                put(311, "US")
                put(312, "US")
                put(316, "US")
                put(283, "AM")
                put(460, "CN")
                put(455, "MO")
                put(414, "MM")
                put(619, "SL")
                put(450, "KR")
                put(634, "SD")
                put(434, "UZ")
                put(232, "AT")
                put(204, "NL")
                put(262, "DE")
                put(247, "LV")
                put(255, "UA")
            }
        }
    }

    @JvmStatic
    fun getMobileNetworkType(): String? {
        // With no active network, netInfo and subType are null, so the result is "Unknown network
        // type".
        val netInfo = getNetworkInfo()
        val subType = netInfo?.subtype
        return when {
            subType == TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
            subType == TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
            subType == TelephonyManager.NETWORK_TYPE_CDMA -> "2G"
            subType == TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
            subType == TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
            subType == TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            subType == TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_EVDO_0 -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_EVDO_A -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_HSDPA -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_HSUPA -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_HSPA -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            subType == TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            subType == TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
            subType == 19 -> "4G"
            subType == TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "Unknown network type"
        }
    }

    @JvmStatic
    fun getNetworkInfo(): NetworkInfo? {
        val cm = Utils.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is null when no default network is connected, so callers must handle null.
        return cm.activeNetworkInfo
    }
}
