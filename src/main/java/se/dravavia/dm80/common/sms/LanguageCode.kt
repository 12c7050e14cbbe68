/*
 * Enumerates the SMS language choices EN and SV.
 */
package se.dravavia.dm80.common.sms

enum class LanguageCode { EN, SV }
