/*
 * Three outcomes a fetch can report, matching ConnectionState's three cases.
 */
package app.valderio.karoo.api

enum class FetchResult { SUCCESS, NO_PHONE, NO_INTERNET }
