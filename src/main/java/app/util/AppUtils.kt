/*
 * Holds app-wide helpers: typed read and write wrappers around the private "setting"
 * SharedPreferences file, identity-number checks that sort a numeric string into a one-letter
 * prefix by range, and small device, keyboard and text-size helpers. Every preference getter and
 * setter opens the same file by name, so a value stored by a put method is read back by the
 * matching get method with the same key. addCedulaType adds the prefix to a bare number, and
 * isCedulaValidWithType splits the first character off again before range-checking the rest.
 */
package app.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.HashSet
import java.util.Locale
import solretec.ve.vepatria.R

object AppUtils {
    private val hexDigits = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    )

    @JvmStatic
    fun getStringPref(context: Context, key: String?): String? {
        // A missing key reads back as an empty string rather than null.
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString(key, "")
    }

    @JvmStatic
    fun getBooleanPref(context: Context, key: String?): Boolean {
        // A key stored with another type throws here, and that is reported as false.
        return try {
            context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getBoolean(key, false)
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getIntPref(context: Context, key: String?): Int {
        // A missing key reads as 0, so a stored 0 and an absent key look the same.
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt(key, 0)
    }

    @JvmStatic
    fun getStringSetPref(context: Context, key: String?): Set<String>? {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE)
            .getStringSet(key, HashSet<String>())
    }

    @JvmStatic
    fun getUnixTime() = System.currentTimeMillis().div(1000).toString()

    @JvmStatic
    fun getAppVersionName(context: Context): String? {
        var pInfo: PackageInfo? = null
        try {
            pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return if (pInfo != null) pInfo.versionName +
                if (context.getString(R.string.url_service)
                        .contains("http://172")
                ) " dev" else ""
        else ""
    }

    @JvmStatic
    fun putStringPref(context: Context, key: String?, value: String?) {
        try {
            val editor = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
            editor.putString(key, value)
            // The write happens asynchronously, and any exception inside the try is dropped.
            editor.apply()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun putStringSetPref(context: Context, key: String?, value: Set<String?>?) {
        val editor = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
        editor.putStringSet(key, value)
        editor.apply()
    }

    @JvmStatic
    fun putBooleanPref(context: Context, key: String?, value: Boolean) {
        val editor = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    @JvmStatic
    fun putIntPref(context: Context, key: String?, value: Int) {
        try {
            val editor = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
            editor.putInt(key, value)
            editor.apply()
        } catch (e: java.lang.Exception) {
        }
    }

    /*
    *  1 - 1,999,999 --> V
    *  2,000,000 -- 32,000,000 --> V
    *  80,000,000 -- 99,999,999 --> E
    *  9 digits --> S
    *  */
    private fun isCedulaValid(cedulaType: String, cedulaValue: String): Boolean {
        return try {
            // An empty value stays 0, which is outside every V and E range. Non-numeric text, or
            // text beyond Int range, throws and yields false.
            var cedulaDigits = 0
            if (cedulaValue.isNotEmpty()) {
                cedulaDigits = cedulaValue.toInt()
            }
            // The two V ranges together cover 1..32,000,000. Type S only checks the length, but
            // toInt has already run, so the 9 characters must still parse as an Int.
            if (cedulaType == "V") (cedulaDigits in 1..1999999 || cedulaDigits in 2000000..32000000) else if (cedulaType == "E") cedulaDigits in 80000000..99999999 else if (cedulaType == "S") cedulaValue.length == 9 else false
        } catch (e: Exception) {
            false
        }
    }

    fun addCedulaType(cedula: String): String {
        if (cedula.isEmpty())
            return cedula
        var cedulaDigits = 0
        try {
            // Text that does not parse leaves 0, which matches no range. For example, "12345678"
            // becomes "V12345678", "85000000" becomes "E85000000", and "40000000" comes back
            // unchanged.
            cedulaDigits = cedula.toInt()
        } catch (e: Exception) {
        }


        return if (cedulaDigits in 1..1999999 || cedulaDigits in 2000000..32000000) "V$cedula"
        else if (cedulaDigits in 80000000..99999999) "E$cedula"
        else cedula
    }

    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // A case-insensitive check stops the maker name from appearing twice when the model
            // string already contains it.
            return if (model.lowercase(Locale.getDefault())
                    .contains(manufacturer.lowercase(Locale.getDefault()))
            ) {
                model
            } else manufacturer +
                    " " + model
        }

    fun hideKeyboard(view: View) {
        val inputMethodManager: InputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView: View = view
        focusedView.clearFocus()
        // This needs the view's window token, so the view must be attached for the keyboard to
        // hide.
        inputMethodManager.hideSoftInputFromWindow(
            focusedView.windowToken,
            0
        )
    }

    fun isCedulaValidWithType(cedula: String): Boolean {
        return try {
            // At least one character must follow the type letter. For example, "V123" splits into
            // "V" and "123" and passes. A lowercase "v" fails because the type is compared
            // exactly.
            if (cedula.length > 1) {
                val cedulaType: String = cedula.substring(0, 1)
                val cedulaValue: String = cedula.substring(1)
                isCedulaValid(cedulaType, cedulaValue)
            } else false
        } catch (e: java.lang.Exception) {
            false
        }
    }

    fun sp(sp: Int, context: Context): Float {
        // Converts sp to pixels using the current display metrics, which include the user's font
        // scale.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp.toFloat(),
            context.resources.displayMetrics
        )
    }

    fun spInt(sp: Float, context: Context): Int {
        // This is the same conversion, cast to Int, so fractional pixels are truncated toward
        // zero.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            context.resources.displayMetrics
        ).toInt()
    }

}
