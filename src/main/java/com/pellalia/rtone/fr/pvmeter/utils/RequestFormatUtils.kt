/*
 * Builds the connection signature for a request. The mps and email are hashed with SHA-512 and
 * hex-encoded, the UTC date string is appended, and the result is hashed with SHA-1 into lowercase
 * hex. The date helpers format an epoch-millisecond time either in GMT or in the device's time
 * zone.
 */
package com.pellalia.rtone.fr.pvmeter.utils

import com.google.common.hash.Hashing
import com.google.common.io.BaseEncoding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets

class RequestFormatUtils {

    companion object {

        fun computeMpsConnectionString(time: Long, email: String, mps : String) : String {
            // S = hex(SHA-1(hex(SHA-512({mps}{email})) + D)), D being the UTC date

            // date format must be time zone UTC! ["2016-03-29T09:56:00"]
            val dateFormatUtcFormat = formatDateTimeZoneUtc(time)

            // Interpolation puts literal braces around the email, so mps "k" and email "a@b" give
            // "k{a@b}".
            val mpsWithEmail = "$mps{$email}"
            val shaWithEmailAndMps = Hashing.sha512()
                    .hashString(mpsWithEmail, Charsets.UTF_8).asBytes()

            val hexadecimalMpsSha512Encoding = BaseEncoding.base16().lowerCase()
                    .encode(shaWithEmailAndMps)

             return Hashing.sha1().hashString(hexadecimalMpsSha512Encoding + dateFormatUtcFormat,
                    Charsets.UTF_8).asBytes().let {
                 BaseEncoding.base16().lowerCase().encode(it)
             }
        }

        fun formatDateTimeZoneUtc(time: Long) : String{
            // Three y letters still print the full year, so time 0 formats as 1970-01-01T00:00:00.
            val sdf = SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale(""))

             // utc time zone
            sdf.timeZone = TimeZone.getTimeZone("gmt")
            return sdf.format(Date(time))
        }

        fun formatDateLocalTimeZone(time: Long) : String{
            // local time zone
            val dateFormat = SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            return dateFormat.format(Date(time))
        }
    }
}
