/*
 * Builds a random password from up to four character sets, using one shared SecureRandom.
 * generatePassword first collects the allowed characters into one pool. It then places one
 * character from each enabled set, fills the remaining positions from the pool, shuffles the
 * result and trims it to the requested length. With the defaults the pool holds 80 characters (26
 * + 26 + 10 + 18). Four positions are guaranteed, one per set, and the other eight are drawn from
 * the whole pool.
 */
package com.velnoto.fortikey.util

import java.security.SecureRandom

/**
 * Utility class to generate secure random passwords.
 */
class PasswordGenerator {
    companion object {
        // Define character sets for password composition
        private const val LOWERCASE = "abcdefghijklmnopqrstuvwxyz"
        private const val UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        private const val DIGITS = "0123456789"
        private const val SPECIAL = "!@#$%^&*()_-+=<>?/"

        private val secureRandom = SecureRandom()

        /**
         * Generates a secure random password based on specified parameters
         *
         * @param length The desired length of the password (default: 12)
         * @param includeLowercase Whether to include lowercase letters
         * @param includeUppercase Whether to include uppercase letters
         * @param includeDigits Whether to include digits
         * @param includeSpecial Whether to include special characters
         * @return A randomly generated password string
         */
        fun generatePassword(
            length: Int = 12,
            includeLowercase: Boolean = true,
            includeUppercase: Boolean = true,
            includeDigits: Boolean = true,
            includeSpecial: Boolean = true
        ): String {
            // Build the character pool based on selected options
            val allowedChars = StringBuilder()
            if (includeLowercase) allowedChars.append(LOWERCASE)
            if (includeUppercase) allowedChars.append(UPPERCASE)
            if (includeDigits) allowedChars.append(DIGITS)
            if (includeSpecial) allowedChars.append(SPECIAL)

            // If nothing is selected, default to lowercase
            if (allowedChars.isEmpty()) {
                // This fallback only widens the pool: with every flag false, no guaranteed
                // character is added below, so all length characters are drawn from lowercase.
                allowedChars.append(LOWERCASE)
            }

            val chars = allowedChars.toString()
            val result = StringBuilder(length)

            // Add at least one character from each selected set
            if (includeLowercase)
                result.append(LOWERCASE[secureRandom.nextInt(LOWERCASE.length)])

            if (includeUppercase)
                result.append(UPPERCASE[secureRandom.nextInt(UPPERCASE.length)])

            if (includeDigits)
                result.append(DIGITS[secureRandom.nextInt(DIGITS.length)])

            if (includeSpecial)
                result.append(SPECIAL[secureRandom.nextInt(SPECIAL.length)])

            // Fill the remaining length with random characters from the combined set
            for (i in result.length until length) {
                // The range is empty when the guaranteed characters already meet or exceed length;
                // for example, length 2 with all four sets enabled leaves four characters here.
                result.append(chars[secureRandom.nextInt(chars.length)])
            }

            // Shuffle the characters to avoid predictable patterns
            val shuffled = result.toString().toCharArray()
            for (i in shuffled.indices) {
                // Each position is swapped with one picked from the whole array, so the guaranteed
                // characters do not stay at the front.
                val j = secureRandom.nextInt(shuffled.size)
                val temp = shuffled[i]
                shuffled[i] = shuffled[j]
                shuffled[j] = temp
            }

            // A length below the number of chosen sets keeps only that many of them
            return String(shuffled).take(length)
        }
    }
}
